/*
 * Runs the server side of the handshake message by message. processMessage() receives each parsed
 * message with its type and guards each case with expect() on state fields that earlier messages
 * set: clientRandom, serverRandom, masterSecret, peerCerts and finished come from Handshaker,
 * certificateVerified from here. ClientHello picks the suite and the server key and sends the
 * whole first flight; ClientKeyExchange gives the premaster secret to computeKeys();
 * CertificateVerify checks the client's signature; the client's Finished is checked before the
 * server's ChangeCipherSpec and Finished go out. Every failure goes through transport.fail(),
 * which throws.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import javax.crypto.Cipher;

/**
 * The server side of the handshake: ClientHello answered by ServerHello,
 * Certificate, CertificateRequest when client authentication is wanted
 * or needed, and ServerHelloDone; then [Certificate,] ClientKeyExchange,
 * [CertificateVerify,] and the client's Finished, answered by
 * ChangeCipherSpec and Finished.
 */
final class ServerHandshaker extends Handshaker {

    /**
     * None, want or required: decides whether CertificateRequest is sent and whether an empty or
     * missing client chain fails the handshake.
     */
    private byte clientAuthMode;
    /**
     * Chosen in processClientHello() and used only to decrypt the premaster secret.
     */
    private PrivateKey privateKey;
    /**
     * The client's Finished is accepted only after this is set when a client chain was stored.
     */
    private boolean certificateVerified;
    /**
     * From ClientHello; decryptPreMaster() compares the premaster's first two bytes with it.
     */
    private ProtocolVersion clientVersion;

    ServerHandshaker(RecordTransport transport, SSLConfig config, ProtocolSet protocols, byte clientAuthMode) {
	super(transport, config, protocols, false);
	this.clientAuthMode = clientAuthMode;
    }

    /**
     * Affects only messages that arrive after the call.
     */
    void setClientAuth(byte mode) {
	clientAuthMode = mode;
    }

    /** Asks the client for a new handshake. */
    void startHandshake() throws IOException {
	// Sends handshake type 0 with an empty body and marks the handshaker active.
	active = true;
	sendMessage(0, new byte[0]);
    }

    void processMessage(int type, ByteBuffer m, int hashed)
	throws IOException, GeneralSecurityException
    {
	switch (type) {
	case 1:		// ClientHello
	    // Accepted only once, while clientRandom is still unset.
	    expect(clientRandom == null, type);
	    processClientHello(m);
	    break;
	case 11:	// Certificate
	    // Accepted only with client auth on, after ServerHello, before ClientKeyExchange, and
	    // once.
	    expect(clientAuthMode != JsseSSLEngine.CLIENT_AUTH_NONE && serverRandom != null && masterSecret == null && peerCerts == null, type);
	    X509Certificate[] certs = readCertificates(m);
	    // An empty chain fails only in required mode; in want mode peerCerts stays null, so no
	    // CertificateVerify is expected and Finished does not wait for one.
	    if (certs.length == 0) {
		if (clientAuthMode == JsseSSLEngine.CLIENT_AUTH_REQUIRED)
		    transport.fail(DelegatingSSLSocket.ALERT_HANDSHAKE_FAILURE, "Client certificate required");
		break;
	    }
	    try {
		// Auth type is fixed to "RSA"; an IllegalArgumentException from the trust manager is
		// handled like a rejected chain, and fail() throws before peerCerts is set.
		config.trustManager.checkClientTrusted(certs, "RSA");
	    } catch (CertificateException e) {
		transport.fail(DelegatingSSLSocket.ALERT_CERTIFICATE_UNKNOWN, "Client certificate not trusted: " + e);
	    } catch (IllegalArgumentException e) {
		transport.fail(DelegatingSSLSocket.ALERT_CERTIFICATE_UNKNOWN, "Client certificate not trusted: " + e);
	    }
	    peerCerts = certs;
	    break;
	case 16:	// ClientKeyExchange
	    expect(serverRandom != null && masterSecret == null, type);
	    // Catches required mode with no chain stored, whether the client sent an empty chain or
	    // none.
	    if (clientAuthMode == JsseSSLEngine.CLIENT_AUTH_REQUIRED && peerCerts == null)
		transport.fail(DelegatingSSLSocket.ALERT_HANDSHAKE_FAILURE, "Client certificate required");
	    // The encrypted premaster secret carries a two-byte length prefix.
	    computeKeys(decryptPreMaster(vector(m, 2)));
	    break;
	case 15:	// CertificateVerify
	    expect(peerCerts != null && masterSecret != null && !certificateVerified, type);
	    // NONEwithRSA verifies the bytes handshakeHash(hashed) gives without digesting them again.
	    Signature signature = CryptoFactory.lookupSignature("NONEwithRSA");
	    signature.initVerify(peerCerts[0].getPublicKey());
	    signature.update(handshakeHash(hashed));
	    if (!signature.verify(vector(m, 2)))
		transport.fail(DelegatingSSLSocket.ALERT_DECRYPT_ERROR, "CertificateVerify does not verify");
	    certificateVerified = true;
	    break;
	case 20:	// Finished
	    // Needs the master secret and, when a client chain was stored, a verified
	    // CertificateVerify; finished stops a second Finished.
	    expect(masterSecret != null && (peerCerts == null || certificateVerified) && !finished, type);
	    checkFinished(m, hashed);
	    sendChangeCipherSpecAndFinished();
	    finished = true;
	    break;
	default:
	    expect(false, type);
	}
    }

    /**
     * Picks the first enabled suite that the client offers and this
     * server can serve, and sends the server's first flight.
     */
    private void processClientHello(ByteBuffer m) throws IOException, GeneralSecurityException {
	// Every handshake here makes a new session, so with creation disabled none can succeed.
	if (!sessionCreation)
	    transport.fail(DelegatingSSLSocket.ALERT_HANDSHAKE_FAILURE, "Session creation is disabled");
	// Java evaluates arguments left to right, so the first byte is the major version; 3.1 gives
	// code 0x0301 = 769, so 3.0 (768) is refused and 3.3 (771) accepted.
	clientVersion = ProtocolVersion.of(m.get(), m.get());
	if (clientVersion.code < ProtocolVersion.TLS_1.code)
	    transport.fail(DelegatingSSLSocket.ALERT_PROTOCOL_VERSION, "Client version not supported");
	clientRandom = new byte[32];
	m.get(clientRandom);
	// The session id is read past and ignored.
	vector(m, 1);				// session id: no resumption
	// Offered suites are two-byte ids, read at every even offset with getShort and masked to
	// unsigned.
	ByteBuffer offered = ByteBuffer.wrap(vector(m, 2));
	boolean nullCompression = false;
	byte[] methods = vector(m, 1);
	// The client must offer compression method 0.
	for (int k = 0; k < methods.length; k++)
	    nullCompression |= methods[k] == 0;
	// Server preference wins: the outer loop walks the enabled suites in order and stops at the
	// first one the client offers and supports(candidate, true) accepts.
	for (Iterator i = enabledCipherSuites.iterator(); suite == null && i.hasNext(); ) {
	    CipherSuite candidate = (CipherSuite) i.next();
	    for (int k = 0; k < offered.limit(); k += 2)
		if ((offered.getShort(k) & 0xffff) == candidate.id && supports(candidate, true))
		    suite = candidate;
	}
	if (suite == null || !nullCompression)
	    transport.fail(DelegatingSSLSocket.ALERT_HANDSHAKE_FAILURE, "No cipher suite in common");
	// The alias comes from the key manager with no issuer list or socket; its key and chain become
	// the server's identity.
	String alias = config.keyManager.chooseServerAlias("RSA", null, null);
	privateKey = config.keyManager.getPrivateKey(alias);
	localCerts = config.keyManager.getCertificateChain(alias);
	serverRandom = randomBytes(32);
	sessionId = randomBytes(32);

	ByteArrayOutputStream hello = new ByteArrayOutputStream();
	// Answers with version 3.1 whatever higher version the client sent, and records switch to
	// TLS_1 before ServerHello goes out.
	hello.write(3);
	hello.write(1);
	hello.write(serverRandom, 0, 32);
	putVector(hello, sessionId, 1);
	hello.write(suite.id >>> 8);
	hello.write(suite.id);
	hello.write(0);
	transport.setProtocolVersion(ProtocolVersion.TLS_1);
	sendMessage(2, hello.toByteArray());
	sendMessage(11, certificateMessage(localCerts));
	// CertificateRequest lists certificate type 1, then each accepted issuer's DER-encoded subject
	// with a two-byte length, the whole list wrapped in another two-byte length.
	if (clientAuthMode != JsseSSLEngine.CLIENT_AUTH_NONE) {
	    ByteArrayOutputStream names = new ByteArrayOutputStream();
	    X509Certificate[] cas = config.trustManager.getAcceptedIssuers();
	    for (int k = 0; k < cas.length; k++)
		putVector(names, cas[k].getSubjectX500Principal().getEncoded(), 2);
	    ByteArrayOutputStream request = new ByteArrayOutputStream();
	    putVector(request, new byte[] { 1 }, 1);	// rsa_sign
	    putVector(request, names.toByteArray(), 2);
	    sendMessage(13, request.toByteArray());
	}
	sendMessage(14, new byte[0]);
	// Flushes the flight of ServerHello, Certificate, optional CertificateRequest and
	// ServerHelloDone.
	output.flush();
    }

    /**
     * Decrypts the premaster secret; one that does not decrypt or
     * carries another version than the client's hello is replaced by random bytes, so the
     * handshake fails at Finished without telling why.
     */
    private byte[] decryptPreMaster(byte[] encrypted) throws IOException {
	byte[] preMaster = null;
	try {
	    Cipher rsa = CryptoFactory.lookupCipher("RSA/ECB/PKCS1Padding");
	    rsa.init(Cipher.DECRYPT_MODE, privateKey);
	    preMaster = rsa.doFinal(encrypted);
	} catch (GeneralSecurityException e) {
	    // replaced below
	}
	// The secret must be 48 bytes and start with the hello's version bytes; for a hello of 3.3 the
	// first two bytes must be 3 and 3, and anything else becomes 48 random bytes.
	if (preMaster == null || preMaster.length != 48 || preMaster[0] != clientVersion.major
		|| preMaster[1] != clientVersion.minor)
	    preMaster = randomBytes(48);
	return preMaster;
    }
}
