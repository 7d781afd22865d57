/*
 * Carries SSL/TLS over an accepted connection. startHandshake() builds a client or server
 * handshaker from the current settings and pumps readRecord() until the handshaker reports
 * HS_FINISHED, then keeps its session and tells the listeners. The application input stream first
 * runs the handshake, then pulls records through readRecord() until application data is ready; the
 * output stream hands bytes to the output handler. readRecord() dispatches on content type:
 * ChangeCipherSpec swaps in the handshaker's read keys, alerts end or fail the connection, and
 * handshake records go to the handshaker. fail() keeps the first failure, sends one fatal alert
 * for it, and later handshakes rethrow it.
 */
package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

/**
 * A socket accepted by SSLServerSocketImpl.  It runs the handshake of
 * its mode on startHandshake() or on the first read or write, then
 * carries application data in records through its streams.
 */
final class SSLSocketImpl extends DelegatingSSLSocket implements RecordTransport {

    /**
     * Key manager, trust manager and protocols handed to each handshaker that newHandshaker()
     * builds.
     */
    private final SSLConfig config;
    /**
     * These settings are read only when a handshaker is built, so changing them after the
     * handshake has completed does not touch the current session.
     */
    private boolean serverMode;
    private CipherSuiteSet cipherSuites;
    private byte clientAuthMode;
    private boolean sessionCreation;
    private ProtocolSet protocols;

    /**
     * Holds the InputRecord that readRecord() fills and appInput reads from; handshakers reach it
     * through getInputHandler().
     */
    private final EngineInputHandler inputHandler = new EngineInputHandler(this);
    private final EngineOutputHandler outputHandler = new EngineOutputHandler(this);
    /**
     * readLock serializes application reads; writeLock serializes record writes, the close_notify
     * in close() and the closed check, so alerts and data records do not interleave on socketOut.
     */
    private final Object readLock = new Object();
    private final Object writeLock = new Object();
    /** Not the socket itself, whose close() locks it. */
    private final Object handshakeLock = new Object();
    /**
     * Plain ArrayList: the listeners present when a handshake completes are the ones notified.
     */
    private final List listeners = new ArrayList();

    /**
     * Non-null only while startHandshake() runs a handshake; readRecord() uses null to reject
     * ChangeCipherSpec and handshake records afterwards and to admit application data.
     */
    private Handshaker handshaker;
    /**
     * Stays NULL_SESSION until a handshake completes; startHandshake() compares against it by
     * identity to decide whether a handshake is still needed.
     */
    private SessionImpl session = SessionImpl.NULL_SESSION;
    /**
     * All four start as the NULL MAC and cipher so the first records go in the clear; readRecord()
     * replaces the read pair on ChangeCipherSpec and initWriteKeys() replaces the write pair.
     */
    private MAC readMac = MAC.NULL;
    private MAC writeMac = MAC.NULL;
    private CipherBox readCipher = CipherBox.NULL;
    private CipherBox writeCipher = CipherBox.NULL;
    /**
     * Null until finishAccept(); close() sends no alert while socketOut is still null.
     */
    private InputStream socketIn;
    private OutputStream socketOut;
    /**
     * Set on end of stream or close_notify; reads then return -1 and a handshake in progress fails
     * with an EOFException.
     */
    private boolean inboundDone;
    private boolean closed;
    /**
     * First fatal error, sent or received; startHandshake() rethrows it and close() skips
     * close_notify once it is set.
     */
    private SSLException failure;

    private final InputStream appInput = new InputStream() {
	// Goes through the array form and masks the byte to 0..255, so a byte of -1 returns 255 and
	// only end of stream returns -1.
	public int read() throws IOException {
	    byte[] b = new byte[1];
	    return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
	}

	public int read(byte[] b, int off, int len) throws IOException {
	    // Handshake first, outside readLock, so the loop below only meets records arriving after
	    // the handshaker is cleared.
	    startHandshake();
	    synchronized (readLock) {
		InputRecord in = inputHandler.input;
		// Loops because one record may be an alert, a ChangeCipherSpec or empty data; isReady()
		// turns true only after an application data record.
		while (!in.isReady() || in.available() == 0) {
		    if (inboundDone)
			return -1;
		    readRecord();
		}
		return in.read(b, off, len);
	    }
	}

	// Never touches the socket: 0 unless an application data record is already buffered.
	public int available() {
	    InputRecord in = inputHandler.input;
	    return in.isReady() ? in.available() : 0;
	}
    };

    private final OutputStream appOutput = new OutputStream() {
	public void write(int b) throws IOException {
	    write(new byte[] { (byte) b }, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException {
	    startHandshake();
	    synchronized (writeLock) {
		// Checked under writeLock, the same lock close() sets closed under, so a write cannot slip
		// in after close_notify.
		if (closed)
		    throw new SSLException("Socket closed");
		outputHandler.write(b, off, len);
		outputHandler.flush();
	    }
	}
    };

    SSLSocketImpl(SSLConfig config, boolean serverMode, CipherSuiteSet cipherSuites,
		  byte clientAuthMode, boolean sessionCreation, ProtocolSet protocols) {
	this.config = config;
	this.serverMode = serverMode;
	this.cipherSuites = cipherSuites;
	this.clientAuthMode = clientAuthMode;
	this.sessionCreation = sessionCreation;
	this.protocols = protocols;
    }

    /**
     * Takes the streams of the connection that accept() made.
     */
    void finishAccept() throws IOException {
	// Takes the superclass streams, which are the raw connection; this class's own
	// getInputStream() and getOutputStream() return the decrypting and encrypting wrappers.
	socketIn = super.getInputStream();
	socketOut = super.getOutputStream();
    }

    /**
     * Returns a freshly built handshaker from the current settings, not the one a running
     * handshake uses.
     */
    HandshakeState getHandshakeState() {
	return newHandshaker();
    }

    private Handshaker newHandshaker() {
	Handshaker h = serverMode
	    ? new ServerHandshaker(this, config, protocols, clientAuthMode)
	    : new ClientHandshaker(this, config, protocols);
	h.enabledCipherSuites = cipherSuites;
	h.setEnableSessionCreation(sessionCreation);
	return h;
    }

    /**
     * Runs the handshake unless it has already completed.
     */
    public void startHandshake() throws IOException {
	synchronized (handshakeLock) {
	    // A connection that has failed once keeps failing with the same exception.
	    if (failure != null)
		throw failure;
	    if (session != SessionImpl.NULL_SESSION)
		return;
	    handshaker = newHandshaker();
	    try {
		// Only a client speaks first; a server waits for the ClientHello that readRecord() feeds
		// to the handshaker.
		if (!serverMode)
		    handshaker.startHandshake();
		while (handshaker.getHandshakeStatus() != ProtoSSLEngineResult.Status.HS_FINISHED) {
		    if (inboundDone)
			throw new EOFException();
		    readRecord();
		}
	    } catch (EOFException e) {
		// End of stream during the handshake, either read from inboundDone or thrown, surfaces as
		// an SSLHandshakeException with the EOFException as cause.
		throw (SSLException) new SSLHandshakeException("Connection closed during handshake").initCause(e);
	    }
	    session = handshaker.getSession();
	    // Clearing the handshaker marks the handshake done for readRecord(), which then rejects
	    // handshake records and accepts application data.
	    handshaker = null;
	}
	// Runs outside handshakeLock over a snapshot array, so a listener may add or remove listeners;
	// a call that returned early above notifies nobody.
	HandshakeCompletedEvent event = new HandshakeCompletedEvent(this, session);
	Object[] current = listeners.toArray();
	for (int i = 0; i < current.length; i++)
	    ((HandshakeCompletedListener) current[i]).handshakeCompleted(event);
    }

    /**
     * Reads one record from the connection, checks it and hands it on:
     * handshake messages to the handshaker, alerts handled here,
     * application data left in the input record for the reader.
     */
    private void readRecord() throws IOException {
	InputRecord in = inputHandler.input;
	// Cleared first so that data left from an earlier record is not read once this record replaces
	// it.
	in.setReady(false);
	try {
	    in.readRecord(socketIn, socketOut);
	} catch (EOFException e) {
	    // End of stream returns normally with inboundDone set; callers check that flag rather than
	    // catching an exception.
	    inboundDone = true;
	    return;
	} catch (SSLException e) {
	    // fail() always throws, so the steps below run only on a record that read, decrypted and
	    // verified.
	    fail(ALERT_UNEXPECTED_MESSAGE, e.getMessage());
	}
	try {
	    // Decrypts before checking the MAC, which covers the plaintext; writeRecord() applies the
	    // two steps in the reverse order.
	    in.decryptInPlace(readCipher);
	} catch (BadPaddingException e) {
	    // A padding error gives the same bad_record_mac alert as a MAC mismatch.
	    fail(ALERT_BAD_RECORD_MAC, e.getMessage());
	}
	if (!in.verifyAndStripMac(readMac))
	    fail(ALERT_BAD_RECORD_MAC, "Bad record MAC");
	switch (in.getContentType()) {
	case 20:
	    // A ChangeCipherSpec must arrive during a handshake and hold exactly one byte of value 1;
	    // the short-circuit consumes that byte only when the length is 1.
	    if (handshaker == null || in.available() != 1 || in.read() != 1)
		fail(ALERT_UNEXPECTED_MESSAGE, "Unexpected ChangeCipherSpec");
	    try {
		// The new read keys take effect at once, so the next record, the peer's Finished, is
		// decrypted and checked with them.
		readCipher = handshaker.newReadCipher();
		readMac = handshaker.newReadMac();
	    } catch (NoSuchAlgorithmException e) {
		fail(ALERT_INTERNAL_ERROR, e.toString());
	    }
	    break;
	case 21:
	    // Alert body is two bytes, level then description; close_notify ends input at any level,
	    // other warnings are ignored, and a fatal alert is stored, closes the connection and is
	    // thrown.
	    int level = in.read();
	    byte description = (byte) in.read();
	    if (description == ALERT_CLOSE_NOTIFY) {
		inboundDone = true;
	    } else if (level != ALERT_WARNING) {
		failure = createException(description, "Received fatal alert: " + describeCode(description));
		super.close();
		throw failure;
	    }
	    break;
	case 22:
	    // Once the handshake has completed, a new handshake record is refused with
	    // unexpected_message.
	    if (handshaker == null)
		fail(ALERT_UNEXPECTED_MESSAGE, "Renegotiation is not supported");
	    handshaker.processRecord(in);
	    break;
	case 23:
	    if (handshaker != null)
		fail(ALERT_UNEXPECTED_MESSAGE, "Application data during the handshake");
	    // Marks the decrypted data readable for appInput.
	    in.setReady(true);
	    break;
	default:
	    fail(ALERT_UNEXPECTED_MESSAGE, "Unknown record type " + in.getContentType());
	}
    }

    // RecordTransport

    public void writeRecord(OutputRecord record) throws IOException {
	synchronized (writeLock) {
	    // Nothing is sent for an empty record.
	    if (record.isEmpty())
		return;
	    // Adds the MAC with the write MAC, then encrypts with the write cipher, the reverse of
	    // readRecord()'s order.
	    record.writeEncrypted(writeMac);
	    record.encryptInPlace(writeCipher);
	    record.flushTo(socketOut);
	}
    }

    public void fail(byte alertCode, String message) throws SSLException {
	// Only the first failure is recorded and alerted; a later call rethrows it without a second
	// alert.
	if (failure == null) {
	    failure = createSslException(alertCode, null, message);
	    try {
		// An IOException while sending the alert is dropped so that the alert failure, not the
		// send error, is what callers see.
		sendAlert(ALERT_FATAL, alertCode);
	    } catch (IOException e) {
		// already failing
	    }
	}
	throw failure;
    }

    public void initWriteKeys() throws SSLException {
	try {
	    // Depends on the running handshaker, so it is meant for the span of a handshake.
	    writeCipher = handshaker.newWriteCipher();
	    writeMac = handshaker.newWriteMac();
	} catch (NoSuchAlgorithmException e) {
	    throw (SSLException) new SSLException(e.toString()).initCause(e);
	}
    }

    public void setProtocolVersion(ProtocolVersion version) {
	outputHandler.record.setProtocolVersion(version);
    }

    public EngineInputHandler getInputHandler() {
	return inputHandler;
    }

    public String peerHostName() {
	// Textual IP address from getHostAddress(), no name lookup; null when there is no address.
	return getInetAddress() == null ? null : getInetAddress().getHostAddress();
    }

    private void sendAlert(byte level, byte description) throws IOException {
	// Alert record of content type 21 with level and description bytes, protected by whatever
	// write keys are in use.
	OutputRecord alert = new OutputRecord((byte) 21);
	alert.write(level);
	alert.write(description);
	writeRecord(alert);
    }

    /**
     * Sends close_notify, then closes the connection.
     */
    public void close() throws IOException {
	synchronized (writeLock) {
	    // close_notify goes out at most once, and not after a failure, whose fatal alert was
	    // already sent, nor before streams exist or after the socket closed; closed is set in
	    // every case.
	    if (!closed && failure == null && socketOut != null && !isClosed())
		sendAlert(ALERT_WARNING, ALERT_CLOSE_NOTIFY);
	    closed = true;
	}
	super.close();
    }

    public InputStream getInputStream() throws IOException {
	return appInput;
    }

    public OutputStream getOutputStream() throws IOException {
	return appOutput;
    }

    public SSLSession getSession() {
	// Runs the handshake if needed; on an IOException the caller gets NULL_SESSION, whose
	// isValid() is false, instead of an exception.
	try {
	    startHandshake();
	} catch (IOException e) {
	    // the session stays the null session
	}
	return session;
    }

    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
	listeners.add(listener);
    }

    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
	listeners.remove(listener);
    }

    public String[] getSupportedCipherSuites() {
	return CipherSuiteSet.getSupported().toStringArray();
    }

    public String[] getEnabledCipherSuites() {
	return cipherSuites.toStringArray();
    }

    public void setEnabledCipherSuites(String[] suites) {
	cipherSuites = new CipherSuiteSet(suites);
    }

    public String[] getSupportedProtocols() {
	return ProtocolSet.getSupported().toStringArray();
    }

    public String[] getEnabledProtocols() {
	return protocols.toStringArray();
    }

    public void setEnabledProtocols(String[] names) {
	// ProtocolSet throws IllegalArgumentException for any name other than TLSv1 or SSLv2Hello,
	// leaving the previous set in place.
	protocols = new ProtocolSet(names);
    }

    public void setUseClientMode(boolean mode) {
	// Stored inverted: client mode true means serverMode false.
	serverMode = !mode;
    }

    public boolean getUseClientMode() {
	return !serverMode;
    }

    public void setNeedClientAuth(boolean need) {
	// Need and want share clientAuthMode, so setNeedClientAuth(false) also clears a prior want,
	// and setWantClientAuth(true) replaces need.
	clientAuthMode = need ? JsseSSLEngine.CLIENT_AUTH_REQUIRED : JsseSSLEngine.CLIENT_AUTH_NONE;
    }

    public boolean getNeedClientAuth() {
	return clientAuthMode == JsseSSLEngine.CLIENT_AUTH_REQUIRED;
    }

    public void setWantClientAuth(boolean want) {
	clientAuthMode = want ? JsseSSLEngine.CLIENT_AUTH_WANT : JsseSSLEngine.CLIENT_AUTH_NONE;
    }

    public boolean getWantClientAuth() {
	return clientAuthMode == JsseSSLEngine.CLIENT_AUTH_WANT;
    }

    public void setEnableSessionCreation(boolean flag) {
	sessionCreation = flag;
    }

    public boolean getEnableSessionCreation() {
	return sessionCreation;
    }
}
