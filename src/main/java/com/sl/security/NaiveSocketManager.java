/*
 * Supplies TLS sockets by passing every createSocket overload to one SSLSocketFactory built once,
 * when the class loads, from a TLS SSLContext. Instances hold no state of their own: getDefault
 * hands out a fresh wrapper each time, while getDefaultNonSSL and getDefaultSSL return the shared
 * static factories directly.
 */
package com.sl.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class NaiveSocketManager extends SocketFactory {
	private static SocketFactory naiveFactory = null;
	private static SSLSocketFactory naiveFactorySSL = null;

	static {
		try {
            // The server certificate is checked against the JVM's trust store (cacerts, or the
            // store named by javax.net.ssl.trustStore), and the host name by the LDAP client.
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered. SHA1PRNG is requested by
            // name, so a JVM without that algorithm throws here.
            sc.init(null, null, SecureRandom.getInstance("SHA1PRNG"));
            // Both fields come from the same SSLContext, so sockets from either are TLS sockets.
            naiveFactory = sc.getSocketFactory();
            naiveFactorySSL = sc.getSocketFactory(); 
        } catch (Exception e) {
        	// The failure is only printed, so both factories stay null and every later
        	// createSocket call fails with NullPointerException rather than at class load.
        	e.printStackTrace();
        }
	}

	/**
	 * This static method hides SocketFactory.getDefault, so callers that look it up on this class
	 * get this wrapper and its shared factory.
	 */
	public static SocketFactory getDefault() {
		return new NaiveSocketManager();
	}

	public Socket createSocket(String host, int port) throws IOException,
		UnknownHostException {
		return naiveFactory.createSocket( host, port );
    }

    public Socket createSocket(InetAddress address, int port) throws IOException {
    	return naiveFactory.createSocket(address, port );
    }

    public Socket createSocket(String host, int port, InetAddress clientAddress, 
			   int clientPort) 
	throws IOException, UnknownHostException {
    	return naiveFactory.createSocket( host, port, clientAddress, clientPort );  
    }

	public Socket createSocket(InetAddress address, int port, 
			   InetAddress clientAddress, int clientPort)
	throws IOException {
		return naiveFactory.createSocket( address, port, clientAddress, clientPort );
	}
	
	public static SocketFactory getDefaultNonSSL() {
		return naiveFactory;
	}
	
	public static SSLSocketFactory getDefaultSSL() {
		return naiveFactorySSL;
	}

}
