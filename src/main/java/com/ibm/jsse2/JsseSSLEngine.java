/*
 * Runs a state machine that turns application bytes into protected TLS records (wrap) and turns
 * received records back into plaintext or handshake progress (unwrap). An integer state moves from
 * the initial handshake through data, renegotiation and the close states, and wrap and unwrap
 * branch on it. A Handshaker, built fresh by initHandshaker for each handshake, handles the
 * handshake messages, while the engine owns the read and write cipher/MAC pairs it installs.
 * Outbound records are protected into the shared RecordBuffer, which wrap drains into the caller's
 * buffers. Unwrap parses one record through the input handler's InputRecord, decrypts and verifies
 * it, then dispatches on content type; failures go through handleException and failWith, which
 * send a fatal alert, record the first error and throw it.
 */
package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

import com.ibm.compat.ByteBufferArrayInputStream;
import com.ibm.compat.ByteBufferInputStream;

/**
 * SSL engine that drives the handshakers and the record layer.
 */
final class JsseSSLEngine extends ProtoSSLEngine implements RecordTransport {


  /**
   * Possible values of state. Their order matters: unwrapRecords treats any value up to
   * STATE_HANDSHAKE as handshaking, and sendAlertRecord sends nothing at STATE_CLOSED or above.
   */
  private static final int STATE_HANDSHAKE = 1;
  private static final int STATE_DATA = 2;
  private static final int STATE_RENEGOTIATE = 3;
  private static final int STATE_DATA_RENEGOTIATE = 4;
  private static final int STATE_PENDING = 5;
  private static final int STATE_OUTBOUND_CLOSED = 6;
  private static final int STATE_INBOUND_CLOSED = 7;
  private static final int STATE_CLOSED = 8;
  /**
   * Most plaintext bytes wrapAppData puts into one record, and the value getApplicationBufferSize
   * reports. PACKET_BUFFER_SIZE is 2048 bytes larger; it sizes recordLayer and is what
   * getPacketBufferSize reports.
   */
  static final int APP_BUFFER_SIZE = 16384;
  static final int PACKET_BUFFER_SIZE = 18432;

  /**
   * Set only by the three-argument constructor, so otherwise null and 0. Read back only through
   * getPeerHost, getPeerPort, peerHostName, getPort and peerAddress.
   */
  private String peerHost;
  private int peerPort;

  /**
   * Values for clientAuthMode that are passed to ServerHandshaker. Need and want share the one
   * field, so setting either overwrites the other.
   */
  static final byte CLIENT_AUTH_NONE = 0;
  static final byte CLIENT_AUTH_WANT = 1;
  static final byte CLIENT_AUTH_REQUIRED = 2;

  /**
   * Current STATE_ value; initialize starts it at STATE_HANDSHAKE.
   */
  private int					state;
  /**
   * Set after any alert record is written successfully; both close methods then skip close_notify.
   */
  private boolean			alertSent;
  /**
   * Set by a ChangeCipherSpec record and cleared by the next handshake record; an application-data
   * record arriving while it is set is rejected with SSLProtocolException.
   */
  private boolean			changeCipherReceived;
  /**
   * inboundDone and outboundDone are set once by the close helpers, so a second close call does
   * nothing.
   */
  private boolean			inboundDone;
  private boolean			outboundDone;
  /**
   * First fatal error. Once it is non-null, isOpen throws and failWith rethrows it instead of
   * sending another alert.
   */
  private SSLException	handshakeError;

  /** The current client authentication type. */
  private byte clientAuthMode;

  /** The set of ciphersuites for this engine. */
  private CipherSuiteSet cipherSuites;

  /** Whether client may create new sessions. */
  private boolean sessionCreation = true;

  /**
   * Chooses ServerHandshaker over ClientHandshaker in initHandshaker; defaults to false, so a new
   * engine is in client mode.
   */
  private boolean			serverMode;

  /**
   * Monitor held while records are protected and copied into recordLayer, by writeRecord and
   * wrapAppData alike; getLock hands the same object out.
   */
  private Object			lock;

  /** MAC for inbound records, replaced when ChangeCipherSpec is received */
  private MAC					readMac;

  /** MAC for outbound records */
  private MAC					writeMac;

  /** Cipher for inbound records, replaced when ChangeCipherSpec is received */
  private CipherBox	readCipher;

  /** Cipher for outbound records */
  private CipherBox	writeCipher;

  /** The configuration and preferences of this SSL engine. */
  private SSLConfig config;

   /**
    * True when the handshaker has finished but its last records are still queued, so the wrap that
    * empties recordLayer completes the handshake; initHandshaker resets it.
    */
   private boolean			finishedPending;

  /**
   * The SSLSession of the last handshake completed with this engine.
   */
  private SessionImpl session;

  /**
   * Null after a handshake completes, until initHandshaker builds the next one.
   */
  private Handshaker handshaker;

  /**
   * The record layer buffer.
   */
  private RecordBuffer recordLayer;

  /**
   * Its input field is the InputRecord that both unwrap methods pass to unwrapRecords.
   */
  private EngineInputHandler inputHandler;

  /**
   * Its record is the staging OutputRecord that wrapAppData fills and setProtocolVersion updates.
   */
  private EngineOutputHandler outputHandler;

  /**
   * The list of protocol versions.
   */
  private ProtocolSet protocolList;

  /** The protocol version of outbound records. */
  private ProtocolVersion protocolVersion;


  /**
   * Engine with no known peer: peerHost stays null and peerPort 0.
   */
  JsseSSLEngine(SSLConfig config) {
    protocolVersion = ProtocolVersion.DEFAULT;
    initialize(config);
  }

  /**
   * Host and port are only stored for reporting; nothing here opens a connection.
   */
  JsseSSLEngine(SSLConfig config, String host, int port) {
    protocolVersion = ProtocolVersion.DEFAULT;
    peerHost = host;
    peerPort = port;
    initialize(config);
  }

  /**
   * Allowed only in STATE_HANDSHAKE while the handshaker has not started. Changing the mode
   * rebuilds the handshaker so its type matches. Any other state throws IllegalArgumentException,
   * after optional debug output of the state.
   */
  public synchronized void setUseClientMode(boolean useClientMode) {

    switch (state) {
     case STATE_HANDSHAKE:
      if (handshaker.isActive()) {
	// Can't change right now
	throw new IllegalArgumentException(
	  decryptString(""));
      }
      // True only when the requested mode differs from the current one, so repeated calls with the
      // same value keep the existing handshaker.
      if (serverMode != !useClientMode) {
	// Change (client to server) or (server to client);
	// recreate handshake machinery
	serverMode = !useClientMode;
	initHandshaker();
      }
      break;

    default:
      if (Debug.isOn (decryptString(""))) {
	Debug.println (Debug.out,
		  decryptString("") + state);
      }
      throw new IllegalArgumentException (
	decryptString(""));
    }
  }

  /**
   * Return true if the engine is currently handshaking.
   *
   * @return true if the engine is within the handshaking phase
   */
  public boolean isHandshaking() {

    // Only the initial handshake counts; STATE_RENEGOTIATE and STATE_DATA_RENEGOTIATE return false
    // here.
    if (state == STATE_HANDSHAKE) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * initHandshaker runs last because it reads state, serverMode, clientAuthMode, cipherSuites and
   * sessionCreation, which must already hold their starting values.
   */
  private void initialize(SSLConfig config) {

      this.config = config;
      // Cipher suites start from the global default set, while protocols come from the
      // configuration.
      cipherSuites = CipherSuiteSet.getDefault ();
      protocolList = new ProtocolSet (config.enabledProtocols);

      session = SessionImpl.NULL_SESSION;

      state = STATE_HANDSHAKE;
      // Records start out with the NULL cipher and MAC until initReadKeys and initWriteKeys
      // install the pairs negotiated by the handshaker.
      readCipher = CipherBox.NULL;
      readMac = MAC.NULL;
      writeCipher = CipherBox.NULL;
      writeMac = MAC.NULL;
      lock = new Object();

      recordLayer = new RecordBuffer (getPacketBufferSize());
      inputHandler = new EngineInputHandler (this);
      outputHandler = new EngineOutputHandler ( this );
      initHandshaker();
    }

  private synchronized int getState(){
    return state;
  }

  /**
   * Returns quietly only while isOpen reports false, which is during the initial handshake or a
   * renegotiation; in those states the engine cannot be closed. Any other state throws, and isOpen
   * itself throws if a handshake error was recorded.
   */
  public void ensureHandshaking() throws IOException {
    if (!isOpen() && getState() != STATE_CLOSED)
      return;
    throw new IOException (decryptString(""));
  }

  public void onPeerMessage(InputRecord aData) throws IOException {}

  public Object getLock() {
    return lock;
  }

  private synchronized void setState(int newState) {
    state = newState;
  }

  /**
   * Protects a whole record in place: MAC with the current write MAC, then encryption with the
   * current write cipher, then a copy into recordLayer and recordLayer.flush(). Nothing reaches a
   * caller's buffer until wrap drains recordLayer. Empty records are skipped.
   */
  public void writeRecord(OutputRecord output) throws IOException {
    synchronized (lock) {
      if (!output.isEmpty()) {
        output.writeEncrypted(writeMac);
        output.encryptInPlace(writeCipher);
        output.flushTo(recordLayer);
        recordLayer.flush();
      }
    }
  }

  /**
   * Handshake and renegotiation states return false. Other states return true unless
   * handshakeError is set, in which case an SSLException with that error as cause is thrown
   * instead.
   */
  public boolean isOpen() throws IOException {
    switch (getState()) {
    case STATE_HANDSHAKE:
    case STATE_RENEGOTIATE:
    case STATE_DATA_RENEGOTIATE:
      return false;
    default:
      if (handshakeError == null) {
        return true;
      }
    }
    IOException exception = new SSLException(
        decryptString("")
        + handshakeError);
    exception.initCause(handshakeError);
    throw exception;
  }

  /**
   * Reads one record from the sources into in, decrypts it, checks its MAC, then acts on its
   * content type. ChangeCipherSpec installs read keys, alerts go to processAlert, handshake
   * records go to the handshaker, and application data is copied into dst. Source positions are
   * saved first so the underflow and overflow paths can rewind them. bytesConsumed is the sum of
   * how far each source position moved.
   */
  private ProtoSSLEngineResult unwrapRecords(InputRecord in, ByteBuffer[] src, ByteBuffer[] dst) throws IOException {

    ProtoSSLEngineResult.Status handStatus = null;
    int bytesConsumed = 0, bytesProduced = 0;

    InputStream srcStream = null;
    int[] pos = null;

    // Total free space across all destinations. in.overflows compares the record against it before
    // decrypting.
    int outCap = 0;
    for (int i = 0; i < dst.length; i++) {
      outCap += dst[i].remaining();
    }

    // A single source is read through a plain stream, and several sources as one stream running
    // through them in order; either way each starting position is kept for rewinding.
    if (src.length == 1) {
      srcStream = new ByteBufferInputStream(src[0]);
      pos = new int[1];
      pos[0] = src[0].position();
    } else {
      srcStream = new ByteBufferArrayInputStream(src);
      pos = new int[src.length];
      for (int i = 0; i < src.length; i++) {
        pos[i] = src[i].position();
      }
    }

    // Nothing has been read yet, so consumed and produced are both 0 and the status stays null.
    if (getState() == STATE_CLOSED) {
      // nothing is read once the engine is closed
      for (int i = 0; i < src.length; i++) {
        bytesConsumed += src[i].position() - pos[i];
      }
      return new ProtoSSLEngineResult(handStatus, bytesConsumed, bytesProduced);
    }

    try {
      // Cleared before each read; only the application-data branch sets it again, after decryption
      // and the MAC check.
      in.setReady(false);
      in.readRecord(srcStream, recordLayer);

    } catch (SSLHandshakeException e) {

      // A handshake exception with output still queued closes the inbound side without
      // close_notify and rethrows the exception unchanged. With the queue empty, failWithCause
      // sends a fatal unexpected_message alert and throws.
      if (recordLayer.isEmpty() == false) {
        closeInboundInternal(false);
        throw e;
      } else {
        failWithCause(DelegatingSSLSocket.ALERT_UNEXPECTED_MESSAGE, e);
      }

    } catch (SSLException e) {
      // A BufferUnderflowException cause means the sources hold only part of a record. The
      // positions are rewound and BUFFER_UNDERFLOW is returned with zero counts, so the caller can
      // add bytes and retry the same record.
      Throwable cause = e.getCause();
      if (cause != null && cause instanceof BufferUnderflowException) {
        for (int i = 0; i < src.length; i++) {
          src[i].position(pos[i]);
        }
        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0);
      } else {
        failWithCause(DelegatingSSLSocket.ALERT_UNEXPECTED_MESSAGE, e);
      }
    } catch (EOFException eof) {
      // End of stream raises SSLHandshakeException while handshaking (state up to STATE_HANDSHAKE)
      // and SSLProtocolException afterwards; no alert is sent on this path.
      SSLException e;
      boolean handshaking = (getState() <= STATE_HANDSHAKE);

      if (handshaking) {
        e = new SSLHandshakeException(decryptString(""));
      } else {
        e = new SSLProtocolException(decryptString(""));
      }
      throw e;
    }

    // Checked before decryption, so a record that cannot fit leaves the sources rewound. unwrap
    // turns the IOException with a BufferOverflowException cause into BUFFER_OVERFLOW.
    if (in.overflows(outCap, readMac)) {
      for (int i = 0; i < src.length; i++) {
        src[i].position(pos[i]);
      }
      throw (IOException) new IOException().initCause(new BufferOverflowException());
    }
    try {
      // Bad padding is reported as bad_record_mac through failWith, which always throws.
      in.decryptInPlace(readCipher);
    } catch (BadPaddingException e) {
      failWith(DelegatingSSLSocket.ALERT_BAD_RECORD_MAC, decryptString(""), e);
    }

    // A MAC failure on a handshake record (type 22) is reported as handshake_failure; on any other
    // type it is bad_record_mac.
    if (!in.verifyAndStripMac(readMac)) {
      if (in.getContentType() == 22) {
        fail(DelegatingSSLSocket.ALERT_HANDSHAKE_FAILURE, decryptString(""));
      } else {
        fail(DelegatingSSLSocket.ALERT_BAD_RECORD_MAC, decryptString(""));
      }
    }
    // sync handshake and data state machine transition
    synchronized (this) {

      // Runs under the engine monitor, the same one the synchronized setters use, so a setting
      // change cannot interleave with a state transition.
      switch (in.getContentType()) {
      // ChangeCipherSpec is valid only during a handshake or renegotiation and must hold exactly
      // one byte equal to 1; otherwise fail throws. The new read keys apply from the next record
      // on.
      case 20:
        if ((state != STATE_HANDSHAKE
            && state != STATE_RENEGOTIATE)
            || in.available() != 1
            || in.read() != 0x01) {
          fail(DelegatingSSLSocket.ALERT_UNEXPECTED_MESSAGE,
              decryptString("")
              + state);
        }
        initReadKeys();
        changeCipherReceived = true;
        handStatus = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
        break;

      case 21:
        if (Debug.isOn (decryptString(""))) {
          Debug.println (Debug.out, decryptString(""));
        }
        handStatus = processAlert(in);
        break;

      case 22:

        // A handshake record in STATE_DATA_RENEGOTIATE is a renegotiation started by the peer. The
        // state becomes STATE_RENEGOTIATE and a fresh handshaker is built before the record is
        // processed.
        if (state == STATE_DATA_RENEGOTIATE) {
          state = STATE_RENEGOTIATE;
          initHandshaker();
        }
        changeCipherReceived = false;

        try {
           handshaker.processRecord(in);
        } catch (IOException e) {
          throw e;
        }
        handStatus = handshaker.getHandshakeStatus();
        // The handshaker has finished, but its last messages are still queued. HS_NEED_WRAP is
        // reported instead, and wrap completes the transition once the queue is empty.
        if (handStatus == ProtoSSLEngineResult.Status.HS_FINISHED
          && recordLayer.isEmpty() == false) {
           // the last handshake message is still queued
           finishedPending = true;
           handStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
        }
        // Completion installs the new session, drops the handshaker and enters STATE_DATA.
        if (handStatus == ProtoSSLEngineResult.Status.HS_FINISHED) {
          session = handshaker.getSession();
          handshaker = null;
          state = STATE_DATA;
        }
        break;

      case 23:

         // The first application record after a handshake moves STATE_DATA to
         // STATE_DATA_RENEGOTIATE. Application data is also accepted during renegotiation and in
         // the two half-closed states; in STATE_HANDSHAKE it raises SSLProtocolException.
         if (state == STATE_DATA) {
           state = STATE_DATA_RENEGOTIATE;
         } else if(state != STATE_DATA_RENEGOTIATE &&
             state != STATE_RENEGOTIATE &&
             state != STATE_OUTBOUND_CLOSED &&
             state != STATE_INBOUND_CLOSED) {
           throw new SSLProtocolException(decryptString("") + state);
         }

        if (changeCipherReceived) {
          throw new SSLProtocolException(
          decryptString(""));
        }

        in.setReady(true);

        // Plaintext length left after decryption and removal of the MAC.
        int payLen = in.available();

       // The whole payload must fit the single destination; if not, the source is rewound and an
       // overflow is raised, so no partial record is delivered.
       if(dst.length == 1) {

	 if(dst[0].remaining() < payLen) {
	   src[0].position(pos[0]);
	   throw (IOException) new IOException().initCause(new BufferOverflowException());
         }

         int dstStart = dst[0].position();
         // A heap buffer is filled straight through its backing array, whose position does not
         // move. A direct buffer is filled from a temporary array with put.
         if (!dst[0].isDirect()) {
           in.read(dst[0].array(), dstStart + dst[0].arrayOffset(), payLen);
         } else {
           byte [] b = new byte[in.available()];
           in.read(b, 0, b.length);
           dst[0].put(b, 0, b.length);
         }

         // Leaves position at the start of the new plaintext and limit at its end, so the caller
         // reads exactly this record. Example: position 10 and payLen 100 give position 10 and
         // limit 110.
         dst[0].limit(dstStart + payLen);
         dst[0].position(dstStart);
         handStatus = ProtoSSLEngineResult.Status.OK;
         bytesProduced = payLen;

       } else {
	 // Several destinations must together hold the whole payload, or the sources are rewound and
	 // an overflow is raised.
	 int dstRemaining = 0;
	 boolean isDirect = false;
	 for (int i = 0; i < dst.length; i++) {
           dstRemaining += dst[i].remaining();
         }

         if (dstRemaining < payLen) {
           for (int i = 0; i < src.length; i++) {
             src[i].position(pos[i]);
           }
           throw (IOException) new IOException().initCause(new BufferOverflowException());
         }

         // If any destination is direct, the whole payload goes through a temporary array;
         // otherwise each heap buffer is filled through its backing array.
         for (int i = 0; i < dst.length; i++) {
           isDirect = dst[i].isDirect();
           if (isDirect) {
             break;
           }
         }

         int[] dstPos = new int[dst.length];
         for (int i = 0; i < dst.length; i++) {
           dstPos[i] = dst[i].position();
         }

         // Each buffer gets min(remaining, payLeft) bytes and is framed to exactly that chunk.
         // Buffers after the payload runs out get limit equal to position, so there is nothing to
         // read in them. Example: remaining 50 and 80 with payLen 70 give chunks of 50 and 20.
         int payLeft = payLen;
         if (!isDirect) {
           for(int i = 0; i < dst.length; i++) {
	     dstPos[i] = dst[i].position();
             int chunk = dst[i].remaining();
             if (chunk > payLeft) {
               chunk = payLeft;
             }

             if(payLeft > 0) {
               in.read(dst[i].array(), dstPos[i] + dst[i].arrayOffset(), chunk);
               dst[i].limit(dstPos[i] + chunk);
               dst[i].position(dstPos[i]);
               payLeft = payLeft - chunk;
             } else {
               dst[i].limit(dst[i].position());
             }
           }
         } else {
           // put advances position, so limit is set to the new position and position is restored,
           // giving the same chunk-sized window as the heap path. Once the array is used up, chunk
           // becomes 0.
           byte [] b = new byte[in.available()];
           in.read(b, 0, b.length);
           int srcIndex = 0;

           for(int i = 0; i < dst.length; i++) {
             int chunk = dst[i].remaining();
             dstPos[i] = dst[i].position();

             if (b.length - srcIndex < chunk) {
               chunk = b.length - srcIndex;
	     }

             dst[i].put(b, srcIndex, chunk);
             srcIndex += chunk;

             dst[i].limit(dst[i].position());
             dst[i].position(dstPos[i]);
           }
         }

         handStatus = ProtoSSLEngineResult.Status.OK;
         bytesProduced = payLen;
       }

      // Other content types are dropped once their bytes have been consumed.
      default:
        break;       /* Ignore */
      }
    }


    // Consumption is measured from the saved start positions, so it covers the header as well as
    // the body.
    for (int i = 0; i < src.length; i++) {
	bytesConsumed += src[i].position() - pos[i];
    }

    return new ProtoSSLEngineResult(handStatus, bytesConsumed, bytesProduced);
  }

  public EngineInputHandler getInputHandler () {
    return inputHandler;
  }

  /**
   * Builds a handshaker for the current mode and copies the engine's suites, session-creation flag
   * and, for servers, client-auth mode into it. It is rerun after a mode change and for each
   * renegotiation. finishedPending is reset so a stale flag cannot end the new handshake early.
   */
  private void initHandshaker() {

    if (serverMode) {
      handshaker = new ServerHandshaker(this, config, protocolList, clientAuthMode);
    } else {
      handshaker = new ClientHandshaker(this, config, protocolList);
    }
    handshaker.forEngine = true;
    handshaker.enabledCipherSuites = cipherSuites;
    handshaker.setEnableSessionCreation(sessionCreation);

    // A renegotiation keeps the record version already in use instead of the handshaker's default.
    if (state == STATE_RENEGOTIATE) {
	handshaker.stream.record.setVersion(protocolVersion);
    }

    finishedPending = false;
  }

  /**
   * Does nothing in STATE_RENEGOTIATE or when the handshaker is already active.
   * STATE_DATA_RENEGOTIATE gets a fresh handshaker, and every other non-handshake state throws
   * SocketException.
   */
  private synchronized void resumeHandshake() throws IOException {

      switch (state) {
      case STATE_HANDSHAKE:
        break;

      case STATE_RENEGOTIATE:
	return;

      case STATE_DATA_RENEGOTIATE:
        initHandshaker();
        break;

      default:
        throw new SocketException (
          decryptString(""));
      }

      if (handshaker.isActive () == true) {
        return;
      }

      // start the handshake; a server only starts one when renegotiating
      if (handshaker instanceof ClientHandshaker) {
        handshaker.startHandshake();
      } else {
        if (state != STATE_HANDSHAKE) {
          handshaker.startHandshake();
          handshaker.output.flush();
        }
      }
    }

  /**
   * Sends a warning-level alert with the given description through the normal record path.
   */
  public void sendAlert(byte description) throws IOException {
    sendAlertRecord(DelegatingSSLSocket.ALERT_WARNING, description);
  }

  public synchronized void fail(byte alertCode, String message) throws SSLException {
    failWith(alertCode, message, null);
  }

  public synchronized void failWithCause(byte alertCode, Throwable cause) throws SSLException {
    failWith(alertCode, null, cause);
  }

  /**
   * Always ends by throwing handshakeError. The first failure closes the inbound side, sends a
   * fatal alert and records the error, keeping an SSLException cause as it is and wrapping
   * anything else. Later failures only shut the engine down and rethrow the first error. The
   * session is invalidated on every call so it cannot be resumed.
   */
  public synchronized void failWith(byte alertCode, String message, Throwable cause) throws SSLException {

    session.invalidate();

    if (handshakeError == null) {
      // Immediately refuse any input data.
      closeInboundInternal(false);

      // Hand the alert to the peer. If that fails, swallow that
      // error since we're already reporting a handshake problem.
      try {
        sendAlertRecord(DelegatingSSLSocket.ALERT_FATAL, alertCode);
      } catch (IOException e) {
        // If the alert cannot be sent and no output is queued, the engine shuts down at once; with
        // output still queued, wrap can still drain it.
        if (recordLayer.isEmpty() == true) {
          shutdown();
        }
      }

      if (cause instanceof SSLException) {
        handshakeError = (SSLException) cause;
      } else {
        handshakeError = DelegatingSSLSocket.createSslException(alertCode, cause, message);
      }
    } else {
      shutdown();
    }

    throw handshakeError;
  }

  /**
   * Closes both directions without close_notify, then forces STATE_CLOSED over whatever
   * intermediate state the close helpers set.
   */
  void shutdown() {
    if (Debug.isOn (decryptString(""))) {
      Debug.println (Debug.out, decryptString(""));
    }
    closeInboundInternal(false);
    closeOutboundInternal(false);
    state = STATE_CLOSED;
  }

  /**
   * Sends nothing once closed. The two-byte body, level then description, goes through writeRecord
   * and so is protected with the current write keys. alertSent is set only if the write succeeds.
   */
  private void sendAlertRecord(byte level, byte code) throws IOException {

    if (state >= STATE_CLOSED) {
      return;
    }
    // Content type 21 is an alert record.
    OutputRecord alert = new OutputRecord((byte) 21);
    boolean trace = Debug.isOn (decryptString(""));

    if (trace) {
      Debug.println (Debug.out,
                currentThreadName()
                + decryptString("") + protocolVersion
                + decryptString(""));
      if (level == DelegatingSSLSocket.ALERT_FATAL) {
        Debug.print (Debug.out, decryptString(""));
      } else if (level == DelegatingSSLSocket.ALERT_WARNING) {
        Debug.print (Debug.out, decryptString(""));
      } else {
        Debug.print (Debug.out,
                    decryptString("")
                    + (level & 0xff) + decryptString(""));
      }
      Debug.println (Debug.out,
                 decryptString("")
                 + DelegatingSSLSocket.describeCode(code));
    }

    alert.write(level);
    alert.write(code);
    try {
      writeRecord(alert);
    } catch (IOException e) {
      if (trace) {
        Debug.println (Debug.out,
                  decryptString("")
                   + e);
      }
      throw e;
    }
    alertSent = true;
  }

  /**
   * Replaces the read cipher and MAC with ones from the handshaker, but only during a handshake or
   * renegotiation. A missing algorithm becomes an SSLException whose cause is the original
   * exception.
   */
  private void initReadKeys() throws SSLException {

    if (state != STATE_HANDSHAKE && state != STATE_RENEGOTIATE) {
      throw new SSLProtocolException(decryptString(""));
    }

    try {
      readCipher = handshaker.newReadCipher();
      readMac = handshaker.newReadMac();
    } catch (NoSuchAlgorithmException e) {
      throw (SSLException) new SSLException(
      decryptString(""))
        .initCause(e);
    }
  }

  /**
   * Write-side counterpart of initReadKeys: records protected after this call, by writeRecord or
   * wrapAppData, use the new pair.
   */
  public void initWriteKeys() throws SSLException {

    if (state != STATE_HANDSHAKE && state != STATE_RENEGOTIATE) {
      throw new SSLProtocolException(decryptString(""));
    }

    try {
      writeCipher = handshaker.newWriteCipher();
      writeMac = handshaker.newWriteMac();
    } catch (NoSuchAlgorithmException e) {
      throw (SSLException) new SSLException(
      decryptString(""))
          .initCause(e);
    }
  }

  /**
   * Updates both the field used in debug output and in initHandshaker for renegotiation, and the
   * staging record used for application data.
   */
  public synchronized void setProtocolVersion(ProtocolVersion version) {
    protocolVersion = version;
    outputHandler.record.setProtocolVersion(version);
  }

  /**
   * NULL_SESSION until the first handshake completes; replaced each time a handshake completes.
   */
  public SSLSession getSession() {
    synchronized (this){
      return session;
    }
  }

  /**
   * False clears a previous want setting as well. A server handshaker that has not started gets
   * the new mode at once. Otherwise the mode applies when initHandshaker next builds a server
   * handshaker.
   */
  public synchronized void setNeedClientAuth(boolean needClientAuth) {
    clientAuthMode = needClientAuth ? CLIENT_AUTH_REQUIRED : CLIENT_AUTH_NONE;
    if (handshaker != null) {
      if (handshaker instanceof ServerHandshaker) {
        if (!handshaker.isActive()) {
          ((ServerHandshaker) handshaker).setClientAuth(clientAuthMode);
        }
      }
    }
  }

  public synchronized boolean getNeedClientAuth() {
    return (clientAuthMode == CLIENT_AUTH_REQUIRED);
  }

 /**
  * Same rules as setNeedClientAuth; true stores CLIENT_AUTH_WANT, and false clears a previous need
  * setting as well.
  */
 public synchronized void setWantClientAuth(boolean wantClientAuth) {
    clientAuthMode = wantClientAuth ? CLIENT_AUTH_WANT : CLIENT_AUTH_NONE;
    if (handshaker != null) {
      if (handshaker instanceof ServerHandshaker) {
        if (!handshaker.isActive()) {
          ((ServerHandshaker) handshaker).setClientAuth(clientAuthMode);
        }
      }
    }
  }

  public synchronized boolean getWantClientAuth() {
    return (clientAuthMode == CLIENT_AUTH_WANT);
  }

  public synchronized boolean getUseClientMode() {
    return !serverMode;
  }

  /**
   * Calls initSupported before reading the supported set, so the list is filled before it is
   * converted.
   */
  public String[] getSupportedCipherSuites() {
    CipherSuiteSet.initSupported();
    return CipherSuiteSet.getSupported().toStringArray();
  }

  /**
   * The new set reaches the current handshaker only if it has not started; otherwise it applies at
   * the next initHandshaker.
   */
  public synchronized void setEnabledCipherSuites(String[] suites) {
    cipherSuites = new CipherSuiteSet(suites);
    if (handshaker != null && !handshaker.isActive()) {
      handshaker.enabledCipherSuites = cipherSuites;
    }
  }

  public synchronized String[] getEnabledCipherSuites() {
    return cipherSuites.toStringArray();
  }

  public String[] getSupportedProtocols() {
    return ProtocolSet.getSupported().toStringArray();
  }

  /**
   * Same rule as setEnabledCipherSuites: an active handshaker keeps its protocols.
   */
  public synchronized void setEnabledProtocols(String[] protocols) {
    protocolList = new ProtocolSet(protocols);
    if (handshaker != null && !handshaker.isActive()) {
      handshaker.setEnabledProtocols(protocolList);
    }
  }

  public synchronized String[] getEnabledProtocols() {
    return protocolList.toStringArray();
  }

  private static String currentThreadName() {
      return Thread.currentThread().getName();
    }

  /**
   * Has no effect while already handshaking. From a data state it moves to STATE_RENEGOTIATE with
   * a fresh handshaker, and the next wrap starts the exchange. Closed states throw
   * IllegalStateException.
   */
  public void beginHandshake(){

		switch ( state ){
		case STATE_HANDSHAKE:
		case STATE_RENEGOTIATE:
			return;

		case STATE_DATA:
		case STATE_DATA_RENEGOTIATE:
                  state = STATE_RENEGOTIATE;
                  initHandshaker();
                  break;

		case STATE_OUTBOUND_CLOSED:
		case STATE_INBOUND_CLOSED:
		case STATE_CLOSED:
			throw new IllegalStateException( decryptString( "" ) );
		default:
			break;
		}
  }

  /**
   * Produces at most one record's worth per call. In handshake states it sends offered application
   * data, else drains queued handshake bytes, else continues an active handshaker, else starts a
   * handshake and returns HS_NEED_UNWRAP. The data state protects application bytes, and the close
   * states drain what remains, then shut down.
   */
  public ProtoSSLEngineResult wrap(ByteBuffer src, ByteBuffer dst)
			throws SSLException,
			       ReadOnlyBufferException{

    // Offering data in STATE_DATA marks the engine STATE_DATA_RENEGOTIATE. Offering non-empty data
    // in STATE_HANDSHAKE throws SSLProtocolException, so during the initial handshake src must be
    // empty or null.
    if(src != null) {
      if(state == STATE_DATA) {
        state = STATE_DATA_RENEGOTIATE;
      } else if (state == STATE_HANDSHAKE && src.hasRemaining()) {
        throw new SSLProtocolException(decryptString(""));
      }
    }

    // dst check
    if(dst == null) {
      throw new NullPointerException();
    }
    if(dst.isReadOnly()) {
      throw new ReadOnlyBufferException();
    }

    ProtoSSLEngineResult ret = null;
    int inBytes = 0, outBytes = 0;
    ProtoSSLEngineResult.Status status = null;
    switch(state) {
    case STATE_HANDSHAKE:
    case STATE_RENEGOTIATE:
      // Reached only in STATE_RENEGOTIATE, since STATE_HANDSHAKE with input threw above;
      // application data keeps flowing during a renegotiation.
      if(src != null && src.hasRemaining()) {
	try {
	  ret = wrapAppData(new ByteBuffer[]{src}, new ByteBuffer[]{dst});
	} catch (BufferOverflowException boe) {
	  if (Debug.isOn (decryptString(""))) {
	    Debug.print (Debug.out,
		decryptString("")
		 + boe.toString());
	    boe.printStackTrace();
	  }
	  ret = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
	}
	break;
      }
      // Queued handshake bytes are drained first. If any remain afterwards, dst was too small for
      // all of them, and HS_NEED_WRAP asks for another call.
      if(handshaker != null && handshaker.isActive()) {
	// continue handshake if still have bytes left.
	if(recordLayer.isEmpty() == false) {
	  try {
	    outBytes = recordLayer.drainTo(dst);
	  }catch (IOException ioe) {
	    if (Debug.isOn (decryptString(""))) {
		Debug.print (Debug.out,
		    decryptString("")
		     + ioe.toString());
		ioe.printStackTrace();
	    }
	    if(ioe.getCause() instanceof BufferOverflowException) {
	      return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
	    }
	    handleException(ioe);
	  }
	  if(recordLayer.isEmpty() == false) {
	    status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
	  } else {
	    // With the queue empty and finishedPending set, this call delivered the last handshake
	    // bytes, so the handshake ends here. Otherwise a finished handshaker is reported as
	    // HS_NEED_UNWRAP with finishedPending set, and completion waits for a later call.
	    if (finishedPending) {
	      status = ProtoSSLEngineResult.Status.HS_FINISHED;
	      session = handshaker.getSession();
	      handshaker = null;
	      state = STATE_DATA;
	    } else {
	      try {
		status = handshaker.getHandshakeStatus();
		if (status == ProtoSSLEngineResult.Status.HS_FINISHED) {
		  finishedPending = true;
		  status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		}
	      } catch (IOException ioe) {
		if (Debug.isOn (decryptString(""))) {
		  Debug.print (Debug.out,
		      decryptString("")
		       + ioe.toString());
		  ioe.printStackTrace();
		}
		handleException(ioe);
	      }
	    }
	  }
	  ret = new ProtoSSLEngineResult(status, inBytes, outBytes);
	  break;
	}
	// continue unfinished handshake
	try {

	  // continueHandshake may queue new records, which are drained in the same call; a finish with
	  // bytes still queued is deferred through finishedPending.
	  status = handshaker.continueHandshake();
	  outBytes = recordLayer.drainTo(dst);
	  if(status == ProtoSSLEngineResult.Status.HS_FINISHED && !recordLayer.isEmpty()) {
	    status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
	    finishedPending = true;
	  }
	} catch (IOException ioe) {
	  if (Debug.isOn (decryptString(""))) {
		Debug.print (Debug.out,
		    decryptString("")
		     + ioe.toString());
		ioe.printStackTrace();
	    }
	  // Overflow returns BUFFER_OVERFLOW with zero counts and leaves the queued bytes in place for
	  // a retry with a larger dst.
	  if(ioe.getCause() instanceof BufferOverflowException) {
	    return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
	  }
	  handleException(ioe);
	}
	ret = new ProtoSSLEngineResult(status, inBytes, outBytes);
	break;
      }
      // begin handshake
      try {
	// No handshaker is active: a new one is built and started, and the client's first flight, if
	// any, is drained into dst.
	restartHandshake();
	outBytes = recordLayer.drainTo(dst);
	ret = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, inBytes, outBytes);
      } catch (IOException ioe) {
	if (Debug.isOn (decryptString(""))) {
	    Debug.print (Debug.out,
		decryptString("")
		 + ioe.toString());
	    ioe.printStackTrace();
	}
	if(ioe.getCause() instanceof BufferOverflowException) {
	  ret = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
	  break;
	}
	handleException(ioe);
      }
      break;
    // Data state after the first application byte; every call wraps src as one record.
    case STATE_DATA_RENEGOTIATE:
      try {
	ret = wrapAppData(new ByteBuffer[]{src}, new ByteBuffer[]{dst});
      } catch (BufferOverflowException boe) {
	ret = new ProtoSSLEngineResult(
	  ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,
	  0,
	  0);
      }
      break;
    // Application data is still protected while outboundDone is false; otherwise this case falls
    // through to draining the queue like STATE_INBOUND_CLOSED.
    case STATE_OUTBOUND_CLOSED:
      if(!outboundDone && src != null && src.remaining() != 0) {
	try {
	  ret = wrapAppData(new ByteBuffer[]{src}, new ByteBuffer[]{dst});
	  break;
	} catch (BufferOverflowException boe) {
	  if (Debug.isOn (decryptString(""))) {
	    Debug.print (Debug.out,
		decryptString("")
		 + boe.toString());
	    boe.printStackTrace();
	  }
	  ret = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
	  break;
        }
      }
    // Drains queued records. When the queue is empty the engine shuts down and reports CLOSED, and
    // a drain failure other than overflow shuts down and rethrows as SSLException.
    case STATE_INBOUND_CLOSED:
      if (recordLayer.isEmpty() == false) {
	try {
	  outBytes = recordLayer.drainTo(dst);
	}catch (IOException ioe) {
	  if (Debug.isOn (decryptString(""))) {
	    Debug.print (Debug.out,
		decryptString("")
		 + ioe.toString());
	    ioe.printStackTrace();
	   }
	  if(ioe.getCause() instanceof BufferOverflowException) {
	    return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
	  }
	  shutdown();
	  throw (SSLException)new SSLException(ioe.toString()).initCause(ioe);
	}
	if(recordLayer.isEmpty() == false) {
	  status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
	} else {
	  shutdown();
	  status = ProtoSSLEngineResult.Status.CLOSED;
	}
	ret = new ProtoSSLEngineResult(status, inBytes, outBytes);
      } else {
	// queue empty
	shutdown();
	ret = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, inBytes, outBytes);
      }
      break;
    case STATE_CLOSED:
      ret = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, inBytes, outBytes);
      break;
    default:
      break;
    }

    if (ret != null && Debug.isOn (decryptString(""))) {
      Debug.println (Debug.out,
		decryptString("")
		 + ret.inBytesConsumed() + decryptString("")
		 + ret.outBytesProduced() + decryptString("")
		 + ret.getStatus() );
    }

    return ret;
  }

  /**
   * Same flow as the single-buffer wrap, over gathering buffers. Null entries in srcs are removed
   * before use, and STATE_DATA with no input left returns OK with zero counts.
   */
  public ProtoSSLEngineResult wrap(ByteBuffer[] srcs, ByteBuffer[] dsts)
			throws SSLException,
			       ReadOnlyBufferException{

    ByteBuffer[] src = srcs;
    boolean hasNoRemaining = true;
    // hasNoRemaining stays true when srcs is null or empty, or when every entry is null or already
    // drained.
    if(srcs != null && srcs.length > 0) {
      for(int i = 0; i < srcs.length; i++) {
        if(srcs[i] != null && srcs[i].hasRemaining()) {
	  hasNoRemaining = false;
	  break;
	}
      }
    }

    if(!hasNoRemaining) {
      int rem = 0;
      for(int i = 0; i < srcs.length; i++) {
	if(srcs[i] != null) {
	  rem++;
	}
      }
      // Compacts out nulls. Example: [a, null, b] becomes [a, b]; index steps back on a null so
      // the next non-null entry lands in the next free slot.
      if(rem < srcs.length) {
        src = new ByteBuffer[rem];
	for(int i = 0, index = 0; i < srcs.length; i++, index++) {
	  if(srcs[i] != null) {
	    src[index] = srcs[i];
	  } else {
	    index--;
	  }
	}
      }
      // The state changes only when some input remains; here STATE_HANDSHAKE rejects that input
      // outright.
      if(state == STATE_DATA) {
	  state = STATE_DATA_RENEGOTIATE;
      } else if (state == STATE_HANDSHAKE) {
	throw new SSLProtocolException(decryptString(""));
      }
    }

    // Every destination must be non-null and writable; an empty array also throws
    // NullPointerException.
    if(dsts == null || dsts.length == 0) {
      throw new NullPointerException();
    } else {
      for(int i = 0; i < dsts.length; i++) {
	if(dsts[i] == null) {
	  throw new NullPointerException();
	}
	if(dsts[i].isReadOnly()) {
	  throw new ReadOnlyBufferException();
	}
      }
    }

    ProtoSSLEngineResult ret = null;
    int inBytes = 0, outBytes = 0;
    ProtoSSLEngineResult.Status status = null;

    switch (state) {
    case STATE_HANDSHAKE:
    case STATE_RENEGOTIATE:
      if(!hasNoRemaining) {
	try {
	  ret = wrapAppData(src, dsts);
	} catch (BufferOverflowException boe) {
	  if (Debug.isOn (decryptString(""))) {
	    Debug.print (Debug.out,
		decryptString("")
		 + boe.toString());
	    boe.printStackTrace();
	  }
	  ret = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
	}
	break;
      }
      if(handshaker != null && handshaker.isActive()) {
	// continue handshake if still have bytes left.
	if(recordLayer.isEmpty() == false) {
	  try {
	    // drainToAll spreads the queued bytes across all destinations rather than only the first.
	    outBytes = recordLayer.drainToAll(dsts);
	  }catch (IOException ioe) {
	    if (Debug.isOn (decryptString(""))) {
	      Debug.print (Debug.out,
		  decryptString("")
		   + ioe.toString());
	      ioe.printStackTrace();
	    }
	    if(ioe.getCause() instanceof BufferOverflowException) {
	      return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
	    }
	    handleException(ioe);
	  }
	  if(recordLayer.isEmpty() == false) {
	    status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
	  } else {
	    if (finishedPending) {
	      status = ProtoSSLEngineResult.Status.HS_FINISHED;
	      session = handshaker.getSession();
	      handshaker = null;
	      state = STATE_DATA;
	    } else {
	      try {
		status = handshaker.getHandshakeStatus();
		if (status == ProtoSSLEngineResult.Status.HS_FINISHED) {
		  finishedPending = true;
		  status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		}
	      } catch (IOException ioe) {
		if (Debug.isOn (decryptString(""))) {
		  Debug.print (Debug.out,
		      decryptString("")
		       + ioe.toString());
		  ioe.printStackTrace();
		}
		handleException(ioe);
	      }
	    }
	  }
	  ret = new ProtoSSLEngineResult(status, inBytes, outBytes);
	  break;
	}
	//continue unfinished handshake
	try {
	  status = handshaker.continueHandshake();
	  outBytes = recordLayer.drainToAll(dsts);
	  if(status == ProtoSSLEngineResult.Status.HS_FINISHED && !recordLayer.isEmpty()) {
	    status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
	    finishedPending = true;
	  }
	} catch (IOException ioe) {
	  if (Debug.isOn (decryptString(""))) {
	    Debug.print (Debug.out,
		decryptString("")
		 + ioe.toString());
	    ioe.printStackTrace();
	  }
	  if(ioe.getCause() instanceof BufferOverflowException) {
	    return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
	  }
	  handleException(ioe);
	}
	ret = new ProtoSSLEngineResult(status, inBytes, outBytes);
	break;
      }
      // begin handshake
      try {
	restartHandshake();

	outBytes = recordLayer.drainToAll(dsts);
	ret = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, inBytes, outBytes);
      } catch (IOException ioe) {
	if (Debug.isOn (decryptString(""))) {
	    Debug.print (Debug.out,
		decryptString("")
		 + ioe.toString());
	    ioe.printStackTrace();
	}
	if(ioe.getCause() instanceof BufferOverflowException) {
	  ret = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
	  break;
	}
	handleException(ioe);
      }
      break;
    // STATE_DATA reaches this case only with no input, because remaining input has already moved
    // it to STATE_DATA_RENEGOTIATE.
    case STATE_DATA:
    case STATE_DATA_RENEGOTIATE:
      if(!hasNoRemaining) {
	try {
	  ret = wrapAppData(src, dsts);
	} catch (BufferOverflowException boe) {
	  if (Debug.isOn (decryptString(""))) {
	    Debug.print (Debug.out,
		decryptString("")
		 + boe.toString());
	    boe.printStackTrace();
	  }
	  ret = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
	}
      } else {
	ret = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK, 0, 0);
      }
      break;
    case STATE_OUTBOUND_CLOSED:
      if(!outboundDone && !hasNoRemaining) {
	try {
	  ret = wrapAppData(src, dsts);
	  break;
	} catch (BufferOverflowException boe) {
	  if (Debug.isOn (decryptString(""))) {
	    Debug.print (Debug.out,
		decryptString("")
		 + boe.toString());
	    boe.printStackTrace();
	  }
	  ret = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
	  break;
        }
      }
    case STATE_INBOUND_CLOSED:
      if (recordLayer.isEmpty() == false) {
	try {
	  outBytes = recordLayer.drainToAll(dsts);
	}catch (IOException ioe) {
	  if (Debug.isOn (decryptString(""))) {
	    Debug.print (Debug.out,
		decryptString("")
		 + ioe.toString());
	    ioe.printStackTrace();
	  }
	  if(ioe.getCause() instanceof BufferOverflowException) {
	    return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
	  }
	  shutdown();
	  throw (SSLException)new SSLException(ioe.toString()).initCause(ioe);
	}
	if(recordLayer.isEmpty() == false) {
	  status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
	} else {
	  shutdown();
	  status = ProtoSSLEngineResult.Status.CLOSED;
	}
	ret = new ProtoSSLEngineResult(status, inBytes, outBytes);
      } else {
	// queue empty
	shutdown();
	ret = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, inBytes, outBytes);
      }
      break;
    case STATE_CLOSED:
      ret = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, inBytes, outBytes);
      break;
    default:
      break;
    }

    if (ret != null && Debug.isOn (decryptString(""))) {
      Debug.println (Debug.out,
		decryptString("")
		 + ret.inBytesConsumed() + decryptString("")
		 + ret.outBytesProduced() + decryptString("")
		 + ret.getStatus() );
    }

    return ret;
  }

  /**
   * Processes at most one record. STATE_CLOSED returns CLOSED at once. The half-closed states keep
   * reading while inbound is not done and input remains; otherwise they report HS_NEED_WRAP for
   * queued output, or shut down and report CLOSED.
   */
  public ProtoSSLEngineResult unwrap(ByteBuffer src, ByteBuffer dst)
			throws SSLException,
			       ReadOnlyBufferException
  {

    ProtoSSLEngineResult ret = null;
    switch (state) {
    case STATE_HANDSHAKE:

      break;
    case STATE_DATA:
    case STATE_DATA_RENEGOTIATE:

      break;
    case STATE_RENEGOTIATE:

      break;
    case STATE_CLOSED:
      return new ProtoSSLEngineResult(
	  ProtoSSLEngineResult.Status.CLOSED,
	  0,
	  0);

    case STATE_OUTBOUND_CLOSED:
    case STATE_INBOUND_CLOSED:
      if(!inboundDone && src != null && src.remaining() != 0) {
	break;
      }
      if (recordLayer.isEmpty() == false) {
	return new ProtoSSLEngineResult(
	  ProtoSSLEngineResult.Status.HS_NEED_WRAP,
	  0,
	  0);
      } else {
	shutdown();
	return new ProtoSSLEngineResult(
	  ProtoSSLEngineResult.Status.CLOSED,
	  0,
	  0);
      }
    default:
      break;
    }

    // Empty input gives BUFFER_UNDERFLOW outside the initial handshake. In STATE_HANDSHAKE it
    // reports the handshaker's status, or HS_NEED_WRAP when records are waiting in the queue.
    if(src == null || src.remaining() == 0) {
      if(state != STATE_HANDSHAKE) {
        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0);
      }
      //No data from the peer, but state is handshaking
      if(recordLayer.isEmpty() != false) {
	try {
	  return new ProtoSSLEngineResult(handshaker.getHandshakeStatus(), 0, 0);
	} catch (IOException ioe) {
	  if (Debug.isOn (decryptString(""))) {
	    Debug.print (Debug.out,
		decryptString("")
		 + ioe.toString());
	    ioe.printStackTrace();
	  }
	  handleException(ioe);
	}
      } else {
	return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
      }
    }

    if(dst != null && dst.isReadOnly()) {
      throw new ReadOnlyBufferException();
    }

    try {
      if (Debug.isOn (decryptString(""))) {
	  Debug.println (Debug.out, decryptString(""));
      }
      // unwrapRecords supplies the consumed and produced counts in its result.
      ret = unwrapRecords(inputHandler.input, new ByteBuffer[]{src}, new ByteBuffer[]{dst});
    } catch(IOException ioe) {
      if (Debug.isOn (decryptString(""))) {
	Debug.print (Debug.out,
		decryptString("")
		 + ioe.toString());
	ioe.printStackTrace();
      }
      // An overflow cause becomes BUFFER_OVERFLOW with zero counts. Any other IOException goes to
      // handleException, which always throws.
      Throwable cause = ioe.getCause();
      if(cause != null) {
	if(cause instanceof BufferOverflowException) {
	  return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
	} else {
	  handleException(ioe);
	}
      } else {
	handleException(ioe);
      }
    }

    if (Debug.isOn (decryptString(""))) {
      Debug.println (Debug.out,
		decryptString("")
		 + ret.inBytesConsumed() + decryptString("")
		 + ret.outBytesProduced() + decryptString("")
		 + ret.getStatus() );
    }

    return ret;
  }

  /**
   * Scattering counterpart of unwrap, with the same state rules; null source entries are removed
   * first, as in the array wrap.
   */
  public ProtoSSLEngineResult unwrap(ByteBuffer[] srcs, ByteBuffer[] dsts)
			throws SSLException,
			       ReadOnlyBufferException
  {
    ProtoSSLEngineResult ret = null;

    ByteBuffer[] src = srcs;
    // Ends true if srcs is null or empty, or if no entry is non-null with bytes remaining. The
    // loop sets it true for each entry that does not qualify and breaks on the first that does.
    boolean hasNoRemaining = false;
    if(srcs == null || srcs.length == 0) {
      hasNoRemaining = true;
    } else {
      for(int i = 0; i < srcs.length; i++) {
        if(srcs[i] != null && srcs[i].remaining() != 0) {
	  hasNoRemaining = false;
	  break;
	}
	hasNoRemaining = true;
      }
      if(!hasNoRemaining) {
        int rem = 0;
	for(int i = 0; i < srcs.length; i++) {
	  if(srcs[i] != null) {
	    rem++;
	  }
	}
	if(rem < srcs.length) {
	  src = new ByteBuffer[rem];
	  for(int i = 0, index = 0; i < srcs.length; i++, index++) {
	    if(srcs[i] != null) {
	      src[index] = srcs[i];
	    } else {
	      index--;
	    }
	  }
	}
      }
    }

    switch (state) {
    case STATE_HANDSHAKE:

      break;
    case STATE_DATA:
    case STATE_DATA_RENEGOTIATE:

      break;
    case STATE_RENEGOTIATE:

      break;
    case STATE_CLOSED:
      return new ProtoSSLEngineResult(
	  ProtoSSLEngineResult.Status.CLOSED,
	  0,
	  0);
    case STATE_OUTBOUND_CLOSED:
    case STATE_INBOUND_CLOSED:
      if(!inboundDone && !hasNoRemaining) {
	break;
      }
      if (recordLayer.isEmpty() == false) {
	return new ProtoSSLEngineResult(
	  ProtoSSLEngineResult.Status.HS_NEED_WRAP,
	  0,
	  0);
      } else {
	shutdown();
	return new ProtoSSLEngineResult(
	  ProtoSSLEngineResult.Status.CLOSED,
	  0,
	  0);
      }
    default:
      break;
    }

    if(hasNoRemaining) {
      if(state != STATE_HANDSHAKE) {
        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0);
      }
      //No data from the peer, but state is handshaking
      if(recordLayer.isEmpty() != false) {
	try {
	  return new ProtoSSLEngineResult(handshaker.getHandshakeStatus(), 0, 0);
	} catch (IOException ioe) {
	  if (Debug.isOn (decryptString(""))) {
	    Debug.print (Debug.out,
		decryptString("")
		 + ioe.toString());
	    ioe.printStackTrace();
	  }
	  handleException(ioe);
	}
      } else {
	return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
      }
    }

    // A null dsts array skips this check and reaches unwrapRecords unchanged.
    if(dsts != null) {
      for(int i = 0; i < dsts.length; i++) {
	if(dsts[i].isReadOnly()) {
	  throw new ReadOnlyBufferException();
	}
      }
    }

    try {
      if (Debug.isOn (decryptString(""))) {
	  Debug.println (Debug.out, decryptString(""));
      }
      ret = unwrapRecords(inputHandler.input, src, dsts);
    } catch(IOException ioe) {
      if (Debug.isOn (decryptString(""))) {
	Debug.print (Debug.out,
		decryptString("")
		 + ioe.toString());
	ioe.printStackTrace();
      }
      if(ioe.getCause() instanceof BufferOverflowException) {
	return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
      }
      handleException(ioe);
    }

    if (Debug.isOn (decryptString(""))) {
      Debug.println (Debug.out,
		decryptString("")
		 + ret.inBytesConsumed() + decryptString("")
		 + ret.outBytesProduced() + decryptString("")
		 + ret.getStatus() );
    }

    return ret;
  }

  /**
   * Null whenever there is no handshaker, as after a completed handshake.
   */
  public Runnable getDelegatedTask() {
    if(handshaker != null) {
      return handshaker.getDelegatedTask();
    }
    return null;
  }

  /**
   * Unlike resumeHandshake, this always builds a new handshaker first; the server again starts
   * only outside the initial handshake.
   */
  private void restartHandshake() throws IOException {
    initHandshaker();
    if (handshaker instanceof ClientHandshaker) {
      handshaker.startHandshake();
    } else {
      if (state != STATE_HANDSHAKE) {
	handshaker.startHandshake();
	handshaker.output.flush();
      }
    }
  }

  public String getPeerHost() {
		return peerHost;
	}

  public int getPeerPort() {
		return peerPort;
	}

  public boolean isInboundDone(){
		return inboundDone;
	}

  /**
   * True only once STATE_CLOSED is reached, and outboundDone is recorded at that point. The
   * half-closed states return false, so callers keep wrapping until the queue drains.
   */
  public boolean isOutboundDone() {
    if(state == STATE_CLOSED) {
      outboundDone = true;
      return true;
    }
    return false;
  }

  public void closeOutbound() {
    closeOutboundInternal(true);
  }

  /**
   * Runs once. During the initial handshake the state becomes STATE_INBOUND_CLOSED, and otherwise
   * STATE_OUTBOUND_CLOSED; both make wrap drain the queue and then shut down.
   */
  private void closeOutboundInternal(boolean flush) {
    if (!outboundDone) {
      if (state == STATE_HANDSHAKE) {
	state = STATE_INBOUND_CLOSED;
      } else {
	state = STATE_OUTBOUND_CLOSED;
      }
      outboundDone = true;
      // Queues a close_notify warning only when flushing and no alert has been sent; a failure to
      // queue it is ignored. The non-short-circuit & gives the same result as && for these
      // booleans.
      if (flush & !alertSent) {
	// send close_notify unless an alert was already sent
	try {
	  sendAlertRecord(DelegatingSSLSocket.ALERT_WARNING, DelegatingSSLSocket.ALERT_CLOSE_NOTIFY);
	} catch (IOException ioe) {
        }
      }
    }
  }

  public void closeInbound(){
    closeInboundInternal(true);
  }

  /**
   * Same state choice as closeOutboundInternal, but it marks inboundDone. failWith and shutdown
   * pass false, so no close_notify follows a fatal alert.
   */
  private void closeInboundInternal(boolean flush) {
    if (!inboundDone) {
	    if (state == STATE_HANDSHAKE) {
		state = STATE_INBOUND_CLOSED;
	    } else {
		state = STATE_OUTBOUND_CLOSED;
	    }
	    inboundDone = true;
	    if (flush & !alertSent) {
		try {
		    sendAlertRecord(DelegatingSSLSocket.ALERT_WARNING, DelegatingSSLSocket.ALERT_CLOSE_NOTIFY);
		} catch (IOException e) {
		}
	    }
	}
  }

  /**
   * The flag reaches the current handshaker only if it has not started; otherwise it applies at
   * the next initHandshaker.
   */
  public synchronized void setEnableSessionCreation(boolean flag) {
      sessionCreation = flag;
      if (handshaker != null && !handshaker.isActive()) {
	handshaker.setEnableSessionCreation(sessionCreation);
      }
  }

  public synchronized boolean getEnableSessionCreation() {
      return sessionCreation;
  }

  /**
   * Fixed sizes, independent of the negotiated suite or protocol.
   */
  public int getPacketBufferSize() {
      return PACKET_BUFFER_SIZE;
    }

  public int getApplicationBufferSize() {
      return APP_BUFFER_SIZE;
    }

  /**
   * Reads the level byte, then the description byte. A warning close_notify during the initial
   * handshake fails the engine, and afterwards it shuts down and reports CLOSED. Other warnings go
   * to the handshaker, if there is one, and report HS_NEED_UNWRAP.
   */
  private ProtoSSLEngineResult.Status processAlert(InputRecord in ) throws IOException {

    ProtoSSLEngineResult.Status ret = null;
    byte level = (byte) in.read();
    byte description = (byte) in.read();
    // A missing second byte reads as -1 from the stream, which is still -1 after the cast, and is
    // reported as illegal_parameter.
    if (description == -1){
      fail(DelegatingSSLSocket.ALERT_ILLEGAL_PARAMETER, decryptString(""));
    }

    if (Debug.isOn (decryptString(""))) {
      Debug.print (Debug.out,
		currentThreadName());
      Debug.print (Debug.out,
		  decryptString("")
		  + protocolVersion + decryptString(""));
      if (level == DelegatingSSLSocket.ALERT_FATAL) {
	Debug.print (Debug.out,
		    decryptString(""));
      } else if (level == DelegatingSSLSocket.ALERT_WARNING) {
	Debug.print (Debug.out,
		    decryptString(""));
      } else {
	Debug.print (Debug.out,
		    decryptString("")
		    + (level & 0xff) + decryptString(""));
      }
      Debug.println (Debug.out, DelegatingSSLSocket.describeCode(description));
    }

    if (level == DelegatingSSLSocket.ALERT_WARNING) {
      if(description == DelegatingSSLSocket.ALERT_CLOSE_NOTIFY) {
	if(state == STATE_HANDSHAKE) {
	  fail(DelegatingSSLSocket.ALERT_UNEXPECTED_MESSAGE, decryptString(""));
	} else {
	  shutdown();
	  ret = ProtoSSLEngineResult.Status.CLOSED;
	}
      } else {
	if(handshaker != null) {
	  handshaker.handleWarning(description);
	}
	ret = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
      }
    } else {
      // fatal/unknown; throw a SSL Exception corresponding to this alert
      String diag = decryptString("") + DelegatingSSLSocket.describeCode(description);
      // handshakeError is set before fail, so failWith finds it non-null: it shuts down and
      // rethrows the peer's error instead of sending an alert back.
      if (handshakeError == null) {
	handshakeError = DelegatingSSLSocket.createException(description, diag);
      }
      fail(DelegatingSSLSocket.ALERT_UNEXPECTED_MESSAGE, diag);
    }
    return ret;
  }

  /**
   * Has no effect for an engine.
   */
  public void setInputActive (boolean active)
    throws IOException
  {
  }

  public String peerHostName() { return getPeerHost(); }
  public int getPort() { return getPeerPort(); }
  /**
   * There is no socket behind the engine, so the local port is reported as -1.
   */
  public int getLocalPort() { return -1; }
  public void close() { shutdown(); }
  /**
   * Resolves the peer host with InetAddress and returns its textual address, or null if the name
   * cannot be resolved.
   */
  public String peerAddress() {
    try {
      return InetAddress.getByName(peerHostName()).getHostAddress();
    } catch (UnknownHostException e) {
      return null;
    }
  }

  /**
   * Always throws. In the close states the exception is only wrapped in an SSLException, and no
   * alert is sent.
   */
  public void handleException(Exception e) throws SSLException{

    if((state == STATE_OUTBOUND_CLOSED) ||
      (state == STATE_INBOUND_CLOSED) ||
      (state == STATE_CLOSED)) {
      throw (SSLException)new SSLException(e.toString()).initCause(e);
    }

    boolean isSSLEx = e instanceof SSLException;

    // failWithCause always throws an SSLException, which this catch takes, so a plain IOException
    // ends as an SSLException carrying the recorded error as its cause.
    if(!isSSLEx && e instanceof IOException) {
      try {
        failWithCause(DelegatingSSLSocket.ALERT_UNEXPECTED_MESSAGE, e);
      } catch (IOException ioe) {
        throw (SSLException)new SSLException(e.toString()).initCause(ioe);
      }
    }
    // An SSLException is reported with unexpected_message, and any other exception, such as a
    // RuntimeException, with internal_error.
    failWithCause(isSSLEx ? DelegatingSSLSocket.ALERT_UNEXPECTED_MESSAGE : DelegatingSSLSocket.ALERT_INTERNAL_ERROR, e);
  }

  /**
   * Copies up to APP_BUFFER_SIZE bytes across the sources into the staging record, checks the
   * protected size against the total destination space, then adds the MAC, encrypts and writes the
   * record to dst. On overflow the record is reset, the sources are rewound and BUFFER_OVERFLOW is
   * returned.
   */
  private ProtoSSLEngineResult wrapAppData(ByteBuffer[] src, ByteBuffer[] dst) throws SSLException {

    int bytesProduced = 0, bytesConsumed = 0;
    int[] srcPos = new int[src.length];
    for(int i = 0; i < src.length; i++) {
      srcPos[i] = src[i].position();
    }

    int outCap = 0;
    for(int i = 0; i < dst.length; i++) {
      outCap += dst[i].remaining();
    }
    try {
      synchronized (lock) {
	for(int j = 0; j < src.length; j++) {
	    // take what still fits in one record
	    int len = Math.min(src[j].remaining(), APP_BUFFER_SIZE - bytesConsumed);
	    bytesConsumed += len;
	    if(src[j].hasArray()) {
	      outputHandler.record.write(src[j].array(), src[j].position() + src[j].arrayOffset(), len);
	      // Writing from the backing array does not move the buffer, so its position is advanced
	      // by hand; get on a direct buffer advances it itself.
	      src[j].position(src[j].position() + len);
	    } else {
	      //src is a direct buffer
	      byte [] b = new byte[len];
	      src[j].get(b, 0, b.length);
	      outputHandler.record.write(b);
	    }
	}
	if (outputHandler.record.overflows(outCap, writeMac, writeCipher)) {
	  outputHandler.record.reset();
	  throw new BufferOverflowException();
	}

	outputHandler.record.writeEncrypted(writeMac);
	outputHandler.record.encryptInPlace(writeCipher);
	bytesProduced = outputHandler.record.writeTo(dst);

      }
    } catch (IOException ioe) {
      handleException(ioe);
      for(int i = 0; i < src.length; i++) {
	src[i].position(srcPos[i]);
      }
    } catch (RuntimeException re) {
      for(int i = 0; i < src.length; i++) {
	src[i].position(srcPos[i]);
      }
      if(re instanceof BufferOverflowException) {
        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
      }
      handleException(re);
    }

    return new ProtoSSLEngineResult(
      ProtoSSLEngineResult.Status.OK,
      bytesConsumed,
      bytesProduced);
  }

  // XORs every character with a key that repeats every five characters
  private static String decryptString(String encoded)
  {
    // Works on the copy that toCharArray returns, so the argument is left unchanged and the result
    // has the same length.
    char[] chars = encoded.toCharArray();
    int length = chars.length;
    int i = 0;
    while (i < length)
    {
      int key;
      switch (i % 5)
      {
      case 0:
        key = 32;
        break;
      case 1:
        key = 120;
        break;
      case 2:
        key = 104;
        break;
      case 3:
        key = 126;
        break;
      default:
        key = 21;
        break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    }
    return new String(chars);
  }
}
