package com.sl.security;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.file.Files;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;

import com.sl.util.FileUtils;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.SelfSignedCertificateGenerator;
import com.unboundid.util.ObjectPair;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

/**
 * A Tomcat home of a test class's own: webapps/surveyor/WEB-INF seeded with the shipped defaults,
 * and logs/. Each test class runs in a JVM of its own, so the singletons read this home.
 */
class TestHome {

	static File create() throws IOException {
		File home = Files.createTempDirectory("surveyor-home").toFile();
		File webInf = webInf(home);
		webInf.mkdirs();
		new File(home, "logs").mkdirs();
		File shipped = new File(System.getProperty("basedir", ".."), "src/main/webapp/WEB-INF");
		FileUtils.copyFile(new File(shipped, "default_roles.xml"), new File(webInf, "default_roles.xml"));
		FileUtils.copyFile(new File(shipped, "default_users.xml"), new File(webInf, "default_users.xml"));
		System.setProperty("user.dir", home.getPath());
		System.setProperty("tomcat.dir", home.getPath());
		System.setProperty("catalina.home", home.getPath());
		return home;
	}

	static File webInf(File home) {
		return new File(home, "webapps/surveyor/WEB-INF");
	}

	/** Collects the audit records written from now on, one a line. */
	static StringWriter captureAudit() {
		StringWriter out = new StringWriter();
		Appender appender = WriterAppender.newBuilder().setName("test-audit").setTarget(out)
				.setLayout(PatternLayout.newBuilder().withPattern("%m%n").build()).build();
		appender.start();
		((org.apache.logging.log4j.core.Logger) LogManager.getLogger(AuditLogger.class)).addAppender(appender);
		return out;
	}

	/**
	 * An in-memory directory on loopback loaded with sample.ldif, listening for LDAP ("ldap") and,
	 * with a self-signed certificate, LDAPS ("ldaps").
	 */
	static InMemoryDirectoryServer startDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		ObjectPair<File, char[]> keyStore = SelfSignedCertificateGenerator
				.generateTemporarySelfSignedCertificate("surveyor-test", "JKS");
		SSLUtil serverSsl = new SSLUtil(new KeyStoreKeyManager(keyStore.getFirst(), keyStore.getSecond(), "JKS", null),
				new TrustAllTrustManager());
		InetAddress loopback = InetAddress.getLoopbackAddress();
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", loopback, 0, null),
				InMemoryListenerConfig.createLDAPSConfig("ldaps", loopback, 0, serverSsl.createSSLServerSocketFactory(), null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.importFromLDIF(true, new File(TestHome.class.getResource("/sample.ldif").toURI()));
		server.startListening();
		return server;
	}

	/** Points ldap.properties at the directory with the service account, as the README does. */
	static void configureLdap(InMemoryDirectoryServer server) {
		LDAPConfig ldap = LDAPConfig.getInstance();
		ldap.setHost("localhost");
		ldap.setPort("" + server.getListenPort("ldap"));
		ldap.setBase("dc=example,dc=com");
		ldap.setUser_Filter("uid");
		ldap.setBind_Principal("cn=service,dc=example,dc=com");
		ldap.setBind_Credential("service-pass");
		ldap.setGroupSearch("(objectClass=groupOfNames)");
		ldap.setEnabled(true);
	}

	/** Points ldap.properties at the directory's LDAPS listener, or back at its LDAP one. */
	static void useLdaps(InMemoryDirectoryServer server, boolean ssl) {
		LDAPConfig ldap = LDAPConfig.getInstance();
		ldap.setUse_SSL("" + ssl);
		ldap.setPort("" + server.getListenPort(ssl ? "ldaps" : "ldap"));
	}
}
