/*
 * Gives each test class a temporary home, a way to read the audit log, and an in-memory LDAP
 * directory with the LDAPConfig settings that reach it. create must run before any singleton is
 * first used, because it sets the system properties and seeds the default files they read.
 * startDirectory must run before configureLdap or useListener, which read the ports the system
 * chose for each listener from the running server.
 */
package com.sl.security;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.file.Files;

import javax.net.ssl.SSLServerSocketFactory;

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
import com.unboundid.util.ssl.cert.ManageCertificates;

/**
 * A Tomcat home of a test class's own: webapps/surveyor/WEB-INF seeded with the shipped defaults,
 * and logs/. Each test class runs in a JVM of its own, so the singletons read this home.
 */
class TestHome {

	static File create() throws IOException {
		File home = Files.createTempDirectory("surveyor-home").toFile();
		File webInf = webInf(home);
		// mkdirs builds the whole webapps/surveyor/WEB-INF chain; its result is not checked, so a
		// failure shows up only in the copies below.
		webInf.mkdirs();
		new File(home, "logs").mkdirs();
		// The defaults are copied from the source tree, found under the basedir property or under
		// ".." when that property is unset.
		File shipped = new File(System.getProperty("basedir", ".."), "src/main/webapp/WEB-INF");
		FileUtils.copyFile(new File(shipped, "default_roles.xml"), new File(webInf, "default_roles.xml"));
		FileUtils.copyFile(new File(shipped, "default_users.xml"), new File(webInf, "default_users.xml"));
		// The same home is set under all three properties, so code reading any one of them finds
		// this directory.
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
		// The "%m%n" pattern writes each message alone on its own line, with no time or level, so
		// tests can match the lines exactly.
		Appender appender = WriterAppender.newBuilder().setName("test-audit").setTarget(out)
				.setLayout(PatternLayout.newBuilder().withPattern("%m%n").build()).build();
		// The appender is started before it is attached, and is never removed, so it keeps
		// collecting for the rest of the JVM.
		appender.start();
		((org.apache.logging.log4j.core.Logger) LogManager.getLogger(AuditLogger.class)).addAppender(appender);
		return out;
	}

	/**
	 * An in-memory directory on loopback loaded with sample.ldif, listening for LDAP ("ldap"),
	 * LDAPS ("ldaps") with a certificate for localhost that the JVM's trust store
	 * (javax.net.ssl.trustStore) holds, and LDAPS with a self-signed one that nobody trusts
	 * ("ldaps-untrusted").
	 */
	static InMemoryDirectoryServer startDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		File trusted = File.createTempFile("ldaps", ".jks");
		// Only the name is kept, so the certificate tool writes a new keystore at that path.
		trusted.delete();
		ManageCertificates.main((InputStream) null, null, null, "generate-self-signed-certificate", "--keystore", trusted.getPath(),
				"--keystore-password", "changeit", "--keystore-type", "JKS", "--alias", "server",
				"--subject-dn", "CN=localhost", "--subject-alternative-name-dns", "localhost");
		// This trust store holds the "ldaps" certificate, which lets later TLS clients in this JVM
		// accept that listener but not "ldaps-untrusted".
		System.setProperty("javax.net.ssl.trustStore", trusted.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		ObjectPair<File, char[]> untrusted = SelfSignedCertificateGenerator
				.generateTemporarySelfSignedCertificate("surveyor-test", "JKS");
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// Port 0 lets the system choose a free port for each listener; getListenPort reads the
		// port back by listener name.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", loopback, 0, null),
				InMemoryListenerConfig.createLDAPSConfig("ldaps", loopback, 0,
						serverSockets(trusted, "changeit".toCharArray()), null),
				InMemoryListenerConfig.createLDAPSConfig("ldaps-untrusted", loopback, 0,
						serverSockets(untrusted.getFirst(), untrusted.getSecond()), null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		// Passing true clears the directory before the entries of sample.ldif are loaded.
		server.importFromLDIF(true, new File(TestHome.class.getResource("/sample.ldif").toURI()));
		server.startListening();
		return server;
	}

	private static SSLServerSocketFactory serverSockets(File keyStore, char[] pin) throws Exception {
		// The key manager serves the keystore's certificate, and the trust manager accepts any
		// client certificate.
		return new SSLUtil(new KeyStoreKeyManager(keyStore, pin, "JKS", null), new TrustAllTrustManager())
				.createSSLServerSocketFactory();
	}

	/** Points ldap.properties at the directory with the service account, as the README does. */
	static void configureLdap(InMemoryDirectoryServer server) {
		LDAPConfig ldap = LDAPConfig.getInstance();
		ldap.setHost("localhost");
		// The port comes from the plain "ldap" listener and is stored as a string.
		ldap.setPort("" + server.getListenPort("ldap"));
		ldap.setBase("dc=example,dc=com");
		ldap.setUser_Filter("uid");
		ldap.setBind_Principal("cn=service,dc=example,dc=com");
		ldap.setBind_Credential("service-pass");
		ldap.setGroupSearch("(objectClass=groupOfNames)");
		ldap.setEnabled(true);
	}

	/** Points ldap.properties at one of the directory's listeners: "ldap", "ldaps" or "ldaps-untrusted". */
	static void useListener(InMemoryDirectoryServer server, String listener) {
		LDAPConfig ldap = LDAPConfig.getInstance();
		// Use_SSL becomes "true" for both ldaps listeners and "false" for "ldap", and the port
		// follows the listener named.
		ldap.setUse_SSL("" + listener.startsWith("ldaps"));
		ldap.setPort("" + server.getListenPort(listener));
	}
}
