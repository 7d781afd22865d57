/*
 * Drives a TLS 1.0 client handshake with RSA key exchange. startHandshake sends ClientHello.
 * processMessage then checks each server message against the fields set so far (clientRandom,
 * serverRandom, peerCerts, masterSecret, finished), which enforces message order. The
 * ServerHelloDone branch triggers the whole client flight, and keys come from the shared
 * Handshaker once the premaster secret is sent.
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
 * The client side of the handshake: ClientHello; then ServerHello,
 * Certificate, an optional CertificateRequest and ServerHelloDone
 * answered by [Certificate,] ClientKeyExchange, [CertificateVerify,]
 * ChangeCipherSpec and Finished; then the server's Finished.
 */
final class ClientHandshaker extends Handshaker {

    /**
     * Set by CertificateRequest and read only when ServerHelloDone arrives.
     */
    private boolean certRequested;

    ClientHandshaker(RecordTransport transport, SSLConfig config, ProtocolSet protocols) {
	super(transport, config, protocols, true);
    }

    void startHandshake() throws IOException {
	if (!sessionCreation)
	    transport.fail(DelegatingSSLSocket.ALERT_HANDSHAKE_FAILURE, "Session creation is disabled");
	active = true;
	clientRandom = randomBytes(32);
	ByteArrayOutputStream suites = new ByteArrayOutputStream();
	for (Iterator i = enabledCipherSuites.iterator(); i.hasNext(); ) {
	    int id = ((CipherSuite) i.next()).id;
	    // Each suite id goes out as two big-endian bytes; for example, 0x002F becomes 00 2F.
	    suites.write(id >>> 8);
	    suites.write(id);
	}
	ByteArrayOutputStream hello = new ByteArrayOutputStream();
	// Bytes 3 and 1 are the TLS 1.0 client version.
	hello.write(3);
	hello.write(1);
	hello.write(clientRandom, 0, 32);
	// The session id is empty, so no session is resumed.
	hello.write(0);				// no session id
	// Five suites give ten bytes behind the two-byte length 00 0A.
	putVector(hello, suites.toByteArray(), 2);
	putVector(hello, new byte[1], 1);	// null compression
	if (protocols.contains(ProtocolSet.SSL_2_HELLO))
	    output.record.setHelloVersion(ProtocolVersion.SSL_2);
	sendMessage(1, hello.toByteArray());
	output.flush();
    }

    void processMessage(int type, ByteBuffer m, int hashed)
	throws IOException, GeneralSecurityException
    {
	switch (type) {
	case 0:		// HelloRequest: answered unless this hello is already sent
	    // A HelloRequest is ignored once this ClientHello has gone out.
	    if (clientRandom == null)
		startHandshake();
	    break;
	case 2:		// ServerHello
	    expect(clientRandom != null && serverRandom == null, type);
	    if (ProtocolVersion.of(m.get(), m.get()) != ProtocolVersion.TLS_1)
		transport.fail(DelegatingSSLSocket.ALERT_PROTOCOL_VERSION, "Server chose an unsupported version");
	    serverRandom = new byte[32];
	    m.get(serverRandom);
	    sessionId = vector(m, 1);
	    // The mask reads the id as unsigned; an id not in CipherSuite.ALL gives null.
	    suite = CipherSuite.valueOf(m.getShort() & 0xffff);
	    if (suite == null || !enabledCipherSuites.contains(suite) || m.get() != 0)
		transport.fail(DelegatingSSLSocket.ALERT_ILLEGAL_PARAMETER, "Server chose a suite or compression not offered");
	    transport.setProtocolVersion(ProtocolVersion.TLS_1);
	    break;			// extensions, if any, are skipped
	case 11:	// Certificate
	    expect(serverRandom != null && peerCerts == null, type);
	    peerCerts = readCertificates(m);
	    try {
		config.trustManager.checkServerTrusted(peerCerts, "RSA");
	    } catch (CertificateException e) {
		transport.fail(DelegatingSSLSocket.ALERT_CERTIFICATE_UNKNOWN, "Server certificate not trusted: " + e);
	    } catch (IllegalArgumentException e) {
		transport.fail(DelegatingSSLSocket.ALERT_CERTIFICATE_UNKNOWN, "Server certificate not trusted: " + e);
	    }
	    break;
	case 13:	// CertificateRequest
	    // A null masterSecret means the key exchange has not yet been sent.
	    expect(peerCerts != null && masterSecret == null, type);
	    certRequested = true;
	    break;
	case 14:	// ServerHelloDone
	    expect(peerCerts != null && masterSecret == null, type);
	    sendKeyExchange();
	    break;
	case 20:	// Finished
	    expect(masterSecret != null && !finished, type);
	    // hashed is the transcript size before this message, so the server's hash covers
	    // everything through the client's Finished.
	    checkFinished(m, hashed);
	    finished = true;
	    break;
	default:
	    expect(false, type);
	}
    }

    /**
     * Answers ServerHelloDone: the client certificate when asked for,
     * the premaster secret under the server's RSA key, CertificateVerify
     * when a certificate was sent, then ChangeCipherSpec and Finished.
     */
    private void sendKeyExchange() throws IOException, GeneralSecurityException {
	PrivateKey key = null;
	if (certRequested) {
	    // Without a usable alias, localCerts stays unset and an empty Certificate is still sent,
	    // with no CertificateVerify.
	    String alias = config.keyManager.chooseClientAlias(new String[] { "RSA" }, null, null);
	    if (alias != null) {
		localCerts = config.keyManager.getCertificateChain(alias);
		key = config.keyManager.getPrivateKey(alias);
	    }
	    sendMessage(11, certificateMessage(localCerts));
	}
	byte[] preMaster = randomBytes(48);
	// The first two premaster bytes repeat the offered version 3.1.
	preMaster[0] = 3;
	preMaster[1] = 1;
	Cipher rsa = CryptoFactory.lookupCipher("RSA/ECB/PKCS1Padding");
	rsa.init(Cipher.ENCRYPT_MODE, peerCerts[0].getPublicKey(), random());
	ByteArrayOutputStream exchange = new ByteArrayOutputStream();
	// The encrypted secret gets a two-byte length; a 2048-bit key gives 256 bytes and the prefix
	// 01 00.
	putVector(exchange, rsa.doFinal(preMaster), 2);
	sendMessage(16, exchange.toByteArray());
	// Keys can be derived only here, after ServerHello has set suite and serverRandom.
	computeKeys(preMaster);
	if (key != null) {
	    // NONEwithRSA signs the 36-byte MD5 and SHA-1 hash as given, with no further digesting.
	    Signature signature = CryptoFactory.lookupSignature("NONEwithRSA");
	    signature.initSign(key, random());
	    // The hash covers every message so far, including ClientKeyExchange.
	    signature.update(handshakeHash(transcript.size()));
	    ByteArrayOutputStream verify = new ByteArrayOutputStream();
	    putVector(verify, signature.sign(), 2);
	    sendMessage(15, verify.toByteArray());
	}
	sendChangeCipherSpecAndFinished();
    }
}
