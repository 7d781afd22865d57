/*
 * Holds the fixed outcome of a handshake: id, suite, protocol, both certificate chains and the
 * peer address, plus a map of application values. NULL_SESSION stands for no completed handshake
 * and isValid() never returns true for it. The id and chains are returned as clones, so callers
 * cannot change the stored arrays. There is no session context, and the last access time is the
 * creation time.
 */
package com.ibm.jsse2;

import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/**
 * The session that a handshake creates.
 */
final class SessionImpl implements SSLSession {

    /**
     * Empty id, no certificate chains, no host and port -1; its getPeerCertificates() always
     * throws.
     */
    static final SessionImpl NULL_SESSION = new SessionImpl(new byte[0], "SSL_NULL_WITH_NULL_NULL", "NONE", null, null, null, -1);

    private final byte[] id;
    private final String cipherSuite;
    private final String protocol;
    private final X509Certificate[] peerCertificates;
    private final X509Certificate[] localCertificates;
    private final String peerHost;
    private final int peerPort;
    private final long creationTime = System.currentTimeMillis();
    private boolean valid = true;
    /**
     * A plain HashMap, not synchronized, unlike valid.
     */
    private final Map values = new HashMap();

    SessionImpl(byte[] id, String cipherSuite, String protocol,
		X509Certificate[] peerCertificates, X509Certificate[] localCertificates,
		String peerHost, int peerPort) {
	this.id = id;
	this.cipherSuite = cipherSuite;
	this.protocol = protocol;
	this.peerCertificates = peerCertificates;
	this.localCertificates = localCertificates;
	this.peerHost = peerHost;
	this.peerPort = peerPort;
    }

    public byte[] getId() {
	return id.clone();
    }

    public SSLSessionContext getSessionContext() {
	// No session context exists, so callers always get null.
	return null;
    }

    public long getCreationTime() {
	return creationTime;
    }

    public long getLastAccessedTime() {
	// Access is not tracked; this returns the creation time.
	return creationTime;
    }

    public synchronized void invalidate() {
	valid = false;
    }

    public synchronized boolean isValid() {
	// Explicit check so the shared NULL_SESSION stays invalid without anyone calling invalidate().
	return valid && this != NULL_SESSION;
    }

    public void putValue(String name, Object value) {
	values.put(name, value);
    }

    public Object getValue(String name) {
	return values.get(name);
    }

    public void removeValue(String name) {
	values.remove(name);
    }

    public String[] getValueNames() {
	return (String[]) values.keySet().toArray(new String[0]);
    }

    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
	// Null chain, as on a server whose client sent no certificate, gives an exception rather than
	// null.
	if (peerCertificates == null)
	    throw new SSLPeerUnverifiedException("Peer not authenticated");
	return peerCertificates.clone();
    }

    public Certificate[] getLocalCertificates() {
	return localCertificates == null ? null : localCertificates.clone();
    }

    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
	// The first certificate is taken as the peer's own, and its subject is the principal.
	return ((X509Certificate) getPeerCertificates()[0]).getSubjectX500Principal();
    }

    public Principal getLocalPrincipal() {
	// Null when there is no local chain, as in NULL_SESSION.
	return localCertificates == null ? null : localCertificates[0].getSubjectX500Principal();
    }

    public String getCipherSuite() {
	return cipherSuite;
    }

    public String getProtocol() {
	return protocol;
    }

    public String getPeerHost() {
	return peerHost;
    }

    public int getPeerPort() {
	return peerPort;
    }

    public int getPacketBufferSize() {
	return JsseSSLEngine.PACKET_BUFFER_SIZE;
    }

    public int getApplicationBufferSize() {
	return JsseSSLEngine.APP_BUFFER_SIZE;
    }
}
