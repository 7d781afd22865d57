package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

/**
 * The TLS 1.0 handshake with RSA key exchange, as much of it as client
 * and server share: message framing, the handshake hash, the PRF and
 * the keys it derives.  Sent handshake bytes reach the hash through the
 * handshake output record's handler, received ones through the input
 * record's; this handshaker is both handlers.
 */
abstract class Handshaker implements RecordHandler, HandshakeState {

    /**
     * Gathers the handshake messages of the records handed in, which
     * may hold several messages or part of one.
     */
    static final class InStream {
	final InputRecord record = new InputRecord();
    }

    final RecordTransport transport;
    final SSLConfig config;
    ProtocolSet protocols;
    boolean forEngine;
    CipherSuiteSet enabledCipherSuites = CipherSuiteSet.getDefault();
    boolean sessionCreation = true;
    final InStream stream = new InStream();
    final EngineOutputHandler output;

    private final boolean client;
    final ByteArrayOutputStream transcript = new ByteArrayOutputStream();
    private int lastDelivery;

    boolean active;
    boolean finished;
    private int messagesSent;
    /** A flight sent while processing the last record, not yet reported. */
    private boolean flightQueued;
    CipherSuite suite;
    byte[] clientRandom;
    byte[] serverRandom;
    byte[] sessionId;
    byte[] masterSecret;
    private byte[] keyBlock;
    X509Certificate[] peerCerts;
    X509Certificate[] localCerts;

    Handshaker(RecordTransport transport, SSLConfig config, ProtocolSet protocols, boolean client) {
	this.transport = transport;
	this.config = config;
	this.protocols = protocols;
	this.client = client;
	output = new EngineOutputHandler(transport, (byte) 22);
	output.record.setHandler(this);
	stream.record.setHandler(this);
	transport.getInputHandler().input.setHandler(this);
    }

    abstract void startHandshake() throws IOException;

    abstract void processMessage(int type, ByteBuffer body, int hashed)
	throws IOException, GeneralSecurityException;

    void setEnabledProtocols(ProtocolSet protocols) {
	this.protocols = protocols;
    }

    void setEnableSessionCreation(boolean flag) {
	sessionCreation = flag;
    }

    boolean isActive() {
	return active;
    }

    /**
     * HS_NEED_WRAP once after a record whose messages queued a flight;
     * the engine asks again only when the flight has been wrapped.
     */
    ProtoSSLEngineResult.Status getHandshakeStatus() throws IOException {
	boolean queued = flightQueued;
	flightQueued = false;
	return finished ? ProtoSSLEngineResult.Status.HS_FINISHED
		: queued ? ProtoSSLEngineResult.Status.HS_NEED_WRAP
			: ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
    }

    /**
     * Each flight is sent as soon as the message that calls for it is
     * processed, so there is nothing to do but report.
     */
    ProtoSSLEngineResult.Status continueHandshake() throws IOException {
	return getHandshakeStatus();
    }

    Runnable getDelegatedTask() {
	return null;
    }

    /** Warning alerts do not stop the handshake. */
    void handleWarning(byte description) {
    }

    /**
     * A server can serve an RSA suite when its key manager has an RSA
     * key; with checkCipher set, the suite's cipher must be available too.
     */
    public boolean supports(CipherSuite suite, boolean checkCipher) {
	if (config.keyManager.chooseServerAlias("RSA", null, null) == null)
	    return false;
	try {
	    if (checkCipher)
		CryptoFactory.lookupCipher(suite.transformation);
	    return true;
	} catch (NoSuchAlgorithmException e) {
	    return false;
	}
    }

    SessionImpl getSession() {
	return new SessionImpl(sessionId, suite.name, ProtocolSet.TLS_1, peerCerts, localCerts,
			       transport.peerHostName(), transport.getPort());
    }

    // RecordHandler: the handshake hash

    public void deliver(byte[] buf, int off, int len) {
	if (len == 4 && buf[off] == 0)
	    return;		// a HelloRequest is not hashed
	lastDelivery = transcript.size();
	transcript.write(buf, off, len);
    }

    public void flushPending() {
	byte[] all = transcript.toByteArray();
	transcript.reset();
	transcript.write(all, 0, lastDelivery);
    }

    /**
     * Reads the complete messages that the record adds to those
     * gathered so far and processes each in turn.
     */
    void processRecord(InputRecord in) throws IOException {
	InputRecord r = stream.record;
	r.append(in);
	int sent = messagesSent;
	while (r.available() >= 4) {
	    r.mark(0);
	    int type = r.read();
	    int len = (r.read() << 16) | (r.read() << 8) | r.read();
	    if (r.available() < len) {
		r.reset();
		break;
	    }
	    byte[] body = new byte[len];
	    r.read(body, 0, len);
	    int hashed = transcript.size();
	    r.flushPending();
	    active = true;
	    try {
		processMessage(type, ByteBuffer.wrap(body), hashed);
	    } catch (BufferUnderflowException e) {
		transport.fail(DelegatingSSLSocket.ALERT_DECODE_ERROR, "Malformed handshake message " + type);
	    } catch (GeneralSecurityException e) {
		transport.fail(DelegatingSSLSocket.ALERT_INTERNAL_ERROR, e.toString());
	    }
	}
	flightQueued = messagesSent != sent;
    }

    /**
     * Writes a handshake message into the output record and hashes it.
     */
    void sendMessage(int type, byte[] body) throws IOException {
	int len = body.length;
	output.write(new byte[] { (byte) type, (byte) (len >>> 16), (byte) (len >>> 8), (byte) len });
	output.write(body);
	output.record.flushPending();
	messagesSent++;
    }

    /**
     * Sends the flight so far, ChangeCipherSpec, then Finished under the
     * new write keys.
     */
    void sendChangeCipherSpecAndFinished() throws IOException {
	output.flush();
	OutputRecord ccs = new OutputRecord((byte) 20);
	ccs.write(1);
	transport.writeRecord(ccs);
	transport.initWriteKeys();
	sendMessage(20, finishedData(client, transcript.size()));
	output.flush();
    }

    /**
     * Checks a received Finished message against the hash of the
     * messages before it.
     */
    void checkFinished(ByteBuffer body, int hashed) throws IOException {
	byte[] data = new byte[12];
	body.get(data);
	if (!MessageDigest.isEqual(data, finishedData(!client, hashed)))
	    transport.fail(DelegatingSSLSocket.ALERT_DECRYPT_ERROR, "Finished message does not verify");
    }

    /** Fails with unexpected_message unless the message comes in order. */
    void expect(boolean inOrder, int type) throws SSLException {
	if (!inOrder)
	    transport.fail(DelegatingSSLSocket.ALERT_UNEXPECTED_MESSAGE, "Unexpected handshake message " + type);
    }

    byte[] randomBytes(int n) throws SSLException {
	try {
	    byte[] b = new byte[n];
	    CryptoFactory.getSecureRandom("SHA1PRNG").nextBytes(b);
	    return b;
	} catch (NoSuchAlgorithmException e) {
	    throw (SSLException) new SSLException(e.toString()).initCause(e);
	}
    }

    SecureRandom random() throws NoSuchAlgorithmException {
	return CryptoFactory.getSecureRandom("SHA1PRNG");
    }

    /**
     * MD5 followed by SHA-1 of the first len bytes of the handshake.
     */
    byte[] handshakeHash(int len) throws SSLException {
	byte[] all = transcript.toByteArray();
	try {
	    MessageDigest md5 = MessageDigest.getInstance("MD5");
	    MessageDigest sha = MessageDigest.getInstance("SHA-1");
	    md5.update(all, 0, len);
	    sha.update(all, 0, len);
	    return concat(md5.digest(), sha.digest());
	} catch (NoSuchAlgorithmException e) {
	    throw (SSLException) new SSLException(e.toString()).initCause(e);
	}
    }

    private byte[] finishedData(boolean ofClient, int hashed) throws SSLException {
	return prf(masterSecret, ofClient ? "client finished" : "server finished",
		   handshakeHash(hashed), 12);
    }

    /**
     * Derives the master secret and the key block from the premaster
     * secret and the two randoms.
     */
    void computeKeys(byte[] preMaster) throws SSLException {
	masterSecret = prf(preMaster, "master secret", concat(clientRandom, serverRandom), 48);
	int size = 2 * (suite.macSize + suite.keySize + suite.blockSize);
	keyBlock = prf(masterSecret, "key expansion", concat(serverRandom, clientRandom), size);
    }

    /**
     * One part of the key block: kind 0 is the MAC secret, 1 the key,
     * 2 the IV; the client's comes before the server's.
     */
    private byte[] keyPart(int kind, boolean ofClient) {
	int[] sizes = { suite.macSize, suite.keySize, suite.blockSize };
	int off = 0;
	for (int k = 0; k < kind; k++)
	    off += 2 * sizes[k];
	if (!ofClient)
	    off += sizes[kind];
	return Arrays.copyOfRange(keyBlock, off, off + sizes[kind]);
    }

    CipherBox newReadCipher() throws NoSuchAlgorithmException {
	return new CipherBox(suite, keyPart(1, !client), keyPart(2, !client), false);
    }

    CipherBox newWriteCipher() throws NoSuchAlgorithmException {
	return new CipherBox(suite, keyPart(1, client), keyPart(2, client), true);
    }

    MAC newReadMac() throws NoSuchAlgorithmException {
	return new MAC(suite.macAlgorithm, keyPart(0, !client), ProtocolVersion.TLS_1);
    }

    MAC newWriteMac() throws NoSuchAlgorithmException {
	return new MAC(suite.macAlgorithm, keyPart(0, client), ProtocolVersion.TLS_1);
    }

    /**
     * The TLS 1.0 PRF: P_MD5 over the first half of the secret XOR
     * P_SHA1 over the second half.
     */
    static byte[] prf(byte[] secret, String label, byte[] seed, int len) throws SSLException {
	byte[] labelSeed = concat(label.getBytes(StandardCharsets.US_ASCII), seed);
	int half = (secret.length + 1) / 2;
	byte[] out = pHash("HmacMD5", Arrays.copyOfRange(secret, 0, half), labelSeed, len);
	byte[] sha = pHash("HmacSHA1", Arrays.copyOfRange(secret, secret.length - half, secret.length), labelSeed, len);
	for (int i = 0; i < len; i++)
	    out[i] ^= sha[i];
	return out;
    }

    private static byte[] pHash(String algorithm, byte[] secret, byte[] seed, int len) throws SSLException {
	try {
	    Mac mac = Mac.getInstance(algorithm);
	    mac.init(new SecretKeySpec(secret, algorithm));
	    byte[] out = new byte[len];
	    byte[] a = seed;
	    for (int off = 0; off < len; ) {
		a = mac.doFinal(a);
		mac.update(a);
		byte[] chunk = mac.doFinal(seed);
		int n = Math.min(chunk.length, len - off);
		System.arraycopy(chunk, 0, out, off, n);
		off += n;
	    }
	    return out;
	} catch (GeneralSecurityException e) {
	    throw (SSLException) new SSLException(e.toString()).initCause(e);
	}
    }

    static byte[] concat(byte[] a, byte[] b) {
	byte[] c = Arrays.copyOf(a, a.length + b.length);
	System.arraycopy(b, 0, c, a.length, b.length);
	return c;
    }

    // message parts

    /** Reads a vector with a length prefix of lenBytes bytes. */
    static byte[] vector(ByteBuffer b, int lenBytes) {
	int len = 0;
	for (int i = 0; i < lenBytes; i++)
	    len = (len << 8) | (b.get() & 0xff);
	byte[] v = new byte[len];
	b.get(v);
	return v;
    }

    /** Writes a vector with a length prefix of lenBytes bytes. */
    static void putVector(ByteArrayOutputStream out, byte[] v, int lenBytes) {
	for (int i = lenBytes - 1; i >= 0; i--)
	    out.write(v.length >>> (8 * i));
	out.write(v, 0, v.length);
    }

    static X509Certificate[] readCertificates(ByteBuffer body) throws GeneralSecurityException {
	ByteBuffer list = ByteBuffer.wrap(vector(body, 3));
	CertificateFactory cf = CertificateFactory.getInstance("X.509");
	java.util.List certs = new java.util.ArrayList();
	while (list.hasRemaining())
	    certs.add(cf.generateCertificate(new ByteArrayInputStream(vector(list, 3))));
	return (X509Certificate[]) certs.toArray(new X509Certificate[0]);
    }

    static byte[] certificateMessage(X509Certificate[] chain) throws GeneralSecurityException {
	ByteArrayOutputStream list = new ByteArrayOutputStream();
	if (chain != null)
	    for (int i = 0; i < chain.length; i++)
		putVector(list, chain[i].getEncoded(), 3);
	ByteArrayOutputStream body = new ByteArrayOutputStream();
	putVector(body, list.toByteArray(), 3);
	return body.toByteArray();
    }
}
