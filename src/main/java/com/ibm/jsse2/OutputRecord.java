package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLException;

final class OutputRecord extends ByteArrayOutputStream implements Record {
    
    private RecordHandler handler; // the record processor
    private int flushedPos;	// index of first unflushed byte
    private boolean firstRecord;
    
    private final byte contentType;

    private ProtocolVersion	        protocolVersion = ProtocolVersion.DEFAULT;
    private ProtocolVersion	        helloVersion = ProtocolVersion.INITIAL;
    
    private static final Debug debug = Debug.getInstance(decodeString(""));
    
    // SSLv2 cipher kinds (prefix, 0, suffix) of the SSLv3 suites 0x00..0x0a
    private static int[]        v2SuitePrefix = { -1, -1, -1, 0x02, 0x01, -1, 0x04, 0x05, -1, 0x06, 0x07 };
    private static int[]        v2SuiteSuffix = { -1, -1, -1, 0x80, 0x80, -1, 0x80, 0x80, -1, 0x40, 0xc0 };
    
    // change_cipher_spec and alert records get a small buffer
    private static int sizeFor(byte type) {
	if (type != 20 && type != 21)
	    return 16665;
	return 283;
    }
    
    /*
     * Construct a record of the specified content type.
     */
    OutputRecord(byte type) {
        super(sizeFor(type));
	this.firstRecord = true;
	this.count = 5;
	this.contentType = type;
	this.flushedPos = this.count;
    }

    synchronized void setProtocolVersion(ProtocolVersion protocolVersion)
    {
	this.protocolVersion = protocolVersion;
    }

    synchronized void setHelloVersion(ProtocolVersion version)
    {
	this.helloVersion = version;
    }

    /*
     * Resets as a new, empty record, keeping room for the header.
     */
    public synchronized void reset() {
        super.reset();
	this.count = 5;
	this.flushedPos = this.count;
    }

    void setHandler(RecordHandler handler) {
	this.handler = handler;
    }

    /**
     * Flush any pending SSL application data downstream.
     */
    void flushPending() {
	int len = this.count - this.flushedPos;
	if (len > 0) {
	    deliver(this.buf, this.flushedPos, len);
	    this.flushedPos = this.count;
	}
    }

    /**
     * Show some debugging info and deliver the record.
     */
    private void deliver(byte[] buf, int pos, int len)
    {
	if (debug != null && Debug.isOn(decodeString(""))) {
	    try {
		HexDumpEncoder h = new HexDumpEncoder();
		System.out.println(decodeString("") + len);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		h.encodeBuffer(new ByteArrayInputStream(buf, flushedPos, len), o);
		System.out.println(o.toString(decodeString("")));
	    } catch (IOException e) { }
	}
	handler.deliver(buf, flushedPos, len);
	flushedPos = count;
    }

    /**
     * Returns true iff nothing has been written to this record
     * since its last initialization.
     */
    boolean isEmpty() {
	return count == 5;
    }

    /*
     * Flushes pending handshake data, then appends the MAC
     * of the record body.
     */
    void writeEncrypted(MAC mac) throws IOException {
	if (this.contentType == 22)
	    flushPending();
	if (mac.size() != 0)
	    write(mac.compute(this.contentType, this.buf, 5, this.count - 5));
    }
    
    // Add padding etc. in place
    void encryptInPlace(CipherBox box) {
        int dataPos = 5;
        int dataSize = this.count - dataPos;
	dataSize = box.encrypt(buf, 5, dataSize);
	this.count = 5 + dataSize;
    }

    /**
     * Returns how much room is left in the record for data.
     */
    final int remainingCapacity() {
	return JsseSSLEngine.APP_BUFFER_SIZE - (this.count - 5);
    }

    final byte getContentType() {
	return this.contentType;
    }

    /* 
     * Writes the record to the stream and resets it.
     */
    void flushTo(OutputStream s) throws IOException {
	if (this.count == 5)
	    return;
	int len = this.count - 5;
	if (len < 0) {
	    throw new SSLException(decodeString("")
		    + len);
	}
	if (debug != null && (Debug.isOn(decodeString(""))
			|| Debug.isOn(decodeString("")))
		&& (debug != null && Debug.isOn(decodeString(""))
			|| getContentType() == 20)) {
	    System.out.println(Thread.currentThread().getName()
		    + decodeString("") + this.protocolVersion
		    + " " + InputRecord.contentTypeName(getContentType()) + decodeString("") + len);
	}

	if (this.firstRecord && isClientHello()) {
	    byte[] temp = new byte[len - 4];
	    System.arraycopy(this.buf, 9, temp, 0, temp.length);
	    convertToV2Hello(temp);
	    this.handler.flushPending();
	    this.flushedPos = 2;		// deliver without the V2 record header
	    flushPending();
	    if (debug != null && Debug.isOn(decodeString("")))
		System.out.println(Thread.currentThread().getName()
			+ decodeString("")
			+ decodeString("") + (this.count - 2));
	} else {
	    this.buf[0] = this.contentType;
	    this.buf[1] = this.protocolVersion.major;
	    this.buf[2] = this.protocolVersion.minor;
	    this.buf[3] = (byte) (len >> 8);
	    this.buf[4] = (byte) len;
	} 
	this.firstRecord = false; 
	s.write(this.buf, 0, this.count);
        reset();
    }

    int writeTo(ByteBuffer[] dsts) throws IOException {
	if (this.count == 5)
	    return 0;
	int len = this.count - 5;
	if (len < 0) {
	    throw new SSLException(decodeString("")
		    + len);
	}
	if (debug != null && (Debug.isOn(decodeString(""))
			|| Debug.isOn(decodeString("")))
		&& (debug != null && Debug.isOn(decodeString(""))
			|| getContentType() == 0x14)) {
	    System.out.println(Thread.currentThread().getName()
		    + decodeString("") + this.protocolVersion
		    + " " + InputRecord.contentTypeName(getContentType())
                    + decodeString("") + len);
	}

	if (this.firstRecord && isClientHello()) {
	    byte[] temp = new byte[len - 4];
	    System.arraycopy(this.buf, 9, temp, 0, temp.length);
	    convertToV2Hello(temp);
	    this.handler.flushPending();
	    this.flushedPos = 2;		// deliver without the V2 record header
	    flushPending();
	    if (debug != null && Debug.isOn(decodeString(""))) {
		System.out.println(Thread.currentThread().getName()
			+ decodeString("")
                        + decodeString("") + (this.count - 2));
	    }
	} else {
	    this.buf[0] = this.contentType;
	    this.buf[1] = this.protocolVersion.major;
	    this.buf[2] = this.protocolVersion.minor;
	    this.buf[3] = (byte) (len >> 8);
	    this.buf[4] = (byte) len;
	} 
	this.firstRecord = false; 

        // Quick check if the capacity is enough
        int allRemaining = 0;
        for (int i = 0; i < dsts.length; i++)
            allRemaining += dsts[i].remaining();
        if (allRemaining < this.count) {
            reset();
            throw (IOException) new IOException().
                    initCause(new BufferOverflowException());
	}

        // Write the data
        int pos = 0, lim = this.count;
        int total = this.count;
        for (int i = 0; i < dsts.length; i++) {
            int rem = dsts[i].remaining();
	    int p = dsts[i].position();
            if (lim > rem) {
                dsts[i].put(this.buf, pos, rem);
                pos += rem;
                lim -= rem;
            } else if (lim > 0) {
                dsts[i].put(this.buf, pos, lim);
                lim = 0;
	    }
	    dsts[i].limit(dsts[i].position());
	    dsts[i].position(p);
        }

        reset();
        return total;
    }

    /**
     * Tells if this is the first record and holds a client hello
     * that is to be sent in SSLv2 format.
     */
    private boolean isClientHello() {
        return this.firstRecord && this.helloVersion == ProtocolVersion.SSL_2
		&& this.contentType == 22
		&& this.buf[5] == 1
		&& this.buf[43] == 0;
    }

    /*
     * Rewrites the SSLv3 client hello body in temp as an
     * SSLv2-format client hello.
     */
    private void convertToV2Hello(byte[] temp) throws SSLException
    {
	int idx = 34;
	int sessionLen = temp[idx];
	idx += 1 + sessionLen;	// skip the session ID

	int v2SuiteCount = (((temp[idx] & 0xff) << 8) + (temp[idx + 1] & 0xff)) / 2;
	idx += 2;
	int suiteOffset = 0;
	this.count = 11;
	// write the cipher specs after the V2 header
	for (int i = 0; i < v2SuiteCount; i++) {
	    suiteOffset += writeCipherSuite(temp[idx++], temp[idx++]);
	}

	this.buf[2] = 1;	// client hello
	this.buf[3] = temp[0];
	this.buf[4] = temp[1];

	// cipher specs length
	this.buf[5] = (byte)(suiteOffset >>> 8);
	this.buf[6] = (byte)suiteOffset;

	// no session ID; 32-byte challenge taken from the client random
	this.buf[7] = 0;
	this.buf[8] = 0;
	this.buf[9] = 0;
	this.buf[10] = 32;
	System.arraycopy(temp, 2, this.buf, this.count, 32);
	this.count += 32;

	// two-byte V2 record header with the high bit set
	this.count -= 2;
	this.buf[0] = (byte) (this.count >>> 8);
	this.buf[0] |= 0x80;
	this.buf[1] = (byte) this.count;
	this.count += 2;
    }

    /*
     * Writes the three-byte V2 form of an SSLv3 cipher suite, followed by
     * a matching V2 cipher spec when the tables have one.  Returns the
     * number of bytes written.
     */
    private int writeCipherSuite(byte high, byte low)
    {
	buf[count++] = 0;
	buf[count++] = high;
	buf[count++] = low;
	if ((low & 0xff) <= 0x0a && v2SuitePrefix[low] != -1) {
	    buf[count++] = (byte) v2SuitePrefix[low];
	    buf[count++] = 0;
	    buf[count++] = (byte) v2SuiteSuffix[low];
	    return 6;
	}
	return 3;
    }

    // true when the record would be larger than maxBytes once encrypted
    boolean overflows(int maxBytes, MAC mac, CipherBox cipher)
    {
	int macLen = mac.size();
	int bytesNeeded = count - 5 + macLen;

	if (cipher.encryptedLength(bytesNeeded) + 5 <= maxBytes)
	    return false;
	return true;
    }
    
    // XOR-decodes an obfuscated string constant
    private static String decodeString(String s)
    {
        char[] temp = s.toCharArray();
        int len = temp.length;
        int i = 0;

        while (i < len) {
            int low = 111;
            switch (i % 5) {
                case 0:
                    low = 64;
                    break;
                case 1:
                    low = 18;
                    break;
                case 2:
                    low = 98;
                    break;
                case 3:
                    low = 107;
                    break;
            }
            temp[i] = (char) (temp[i] ^ low);
            i++;
        }

        return new String(temp);
    }
    
}
