package com.ibm.jsse2;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * The keys, trust and protocols that server sockets and engines are
 * made with.
 */
final class SSLConfig {

    final X509KeyManager keyManager;
    final X509TrustManager trustManager;
    String[] enabledProtocols = { ProtocolSet.TLS_1 };

    SSLConfig(X509KeyManager keyManager, X509TrustManager trustManager) {
	this.keyManager = keyManager;
	this.trustManager = trustManager;
    }
}
