package com.sl.security;

import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Trusts every server certificate, whatever host it names. NaiveSocketManager uses it for LDAPS
 * when no trust file is configured.
 */
public class NaiveTrustManager extends X509ExtendedTrustManager {

	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
	}

	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
