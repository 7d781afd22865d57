package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * A single SSL/TLS record read from the network.  The first five bytes
 * of the buffer hold the record header.
 */
final class InputRecord extends ByteArrayInputStream implements Record {

    private RecordHandler handler; // the record processor
    private int flushedPos;	// index of first unflushed byte
    private boolean started;	// has received first record?
    private boolean closed;	// has received stream close?
    private boolean ready;

    private ProtocolVersion version;

    private static final Debug debug = Debug.getInstance(decodeString(""));

    private static final byte[] empty = new byte[0];

    /*
     * Sets up the record with room for the header.
     */
    InputRecord()
    {
	super(new byte[16665]);
	setVersion(ProtocolVersion.INITIAL);
	this.pos = 5;		// skip the header
	this.count = 5;
	this.flushedPos = this.count;
    }

    /*
     * Sets the protocol version of the record.
     */
    void setVersion(ProtocolVersion version)
    {
	this.version = version;
    }

    /*
     * Gets the protocol version of the record.
     */
    ProtocolVersion getVersion()
    {
	return version;
    }

    /**
     * Mark the stream as "not started", so that the next record read
     * may be an SSLv2-format hello.
     */
    void clearStarted()
    {
        this.started = false;
    }
    
    void markStarted()
    {
	this.started = true;
    }

    /**
     * Is there any data ready for reading?
     */
    boolean isReady()
    {
	return this.ready;
    }

    void setReady(boolean ready)
    {
	this.ready = ready;
    }

    byte getContentType()
    {
	return this.buf[0];
    }

    void setHandler(RecordHandler handler)
    {
	this.handler = handler;
    }

    RecordHandler getHandler()
    {
	return this.handler;
    }

    /**
     * Verifies the MAC at the end of the record and strips it off.
     * Returns false if the record is too short or the MAC does not match.
     */
    boolean verifyAndStripMac(MAC mac)
    {
	int macBytes = mac.size();
	if (macBytes == 0)
	    return true;
	int dataPos = 5;
	int dataBytes = this.count - dataPos - macBytes;
	if (dataBytes < 0)
	    return false;

	byte[] expectedMac = mac.compute(getContentType(),
				    this.buf, dataPos, dataBytes);
	if (macBytes != expectedMac.length)
	    throw new RuntimeException(decodeString(""));

	for (int i = 0; i < macBytes; ++i) {
	    if (this.buf[dataPos + dataBytes + i] != expectedMac[i])
		return false;
	}
	this.count -= macBytes;
	return true;
    }

    /** 
     * Decrypts the data contained in the record, adjusting
     * the EOF point.
     *
     * @throws BadPaddingException on decrypt errors such as padding errors.
     */
    void decryptInPlace(CipherBox box) throws BadPaddingException {
        int dataPos = 5;
        int dataSize = this.count - dataPos;
	dataSize = box.decrypt(this.buf, 5, dataSize);
        this.count = 5 + dataSize;
    }

    void advance(int len)
    {
        if (len <= 0)
            return;
	this.pos += len;
	this.flushedPos = this.pos;
    }

    /**
     * Flush any pending SSL application data downstream.
     */
    void flushPending()
    {
	int len = this.pos - this.flushedPos;
	if (len > 0) {
	    deliver(this.buf, this.flushedPos, len);
	    this.flushedPos = this.pos;
	}
    }

    /**
     * Show some debugging info and deliver the record.
     */
    private void deliver(byte buf0[], int pos, int len)
    {
	if (debug != null && Debug.isOn(decodeString(""))) {
	    try {
		HexDumpEncoder h = new HexDumpEncoder();
		System.out.println(decodeString("") + len);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		h.encodeBuffer(new ByteArrayInputStream(buf0, pos, len), o);
		System.out.println(o.toString(decodeString("")));
	    } catch (IOException e) { }
	}
	this.handler.deliver(buf0, pos, len);
    }

    /**
     * Append the unread data of the given record to this record,
     * approximating a stream merge.
     */
    public void append(InputRecord rec) throws IOException {
        
        flushPending();
        
        if (this.pos > 5) {
            int len = this.count - this.pos;
            if (len != 0)
                System.arraycopy(this.buf, this.pos, this.buf, 5, len);
            this.pos = 5;
	    this.flushedPos = this.pos;
            this.count = 5 + len;
        }
        
        int newSize = this.count + rec.available();
        if (this.buf.length < newSize) {
            byte[] nbuf = new byte[newSize];
            System.arraycopy(this.buf, 0, nbuf, 0, this.count);
            this.buf = nbuf;
        }

        System.arraycopy(rec.buf, rec.pos, this.buf, this.count,
                                                newSize - this.count);
        this.count = newSize;

        int nUnflushedBytes = rec.flushedPos - rec.pos;
	if (this.pos == 5)
	    this.flushedPos += nUnflushedBytes;
	else
	    throw new SSLProtocolException(decodeString(""));

	rec.pos = rec.count;    // closed anyway
    }

    public void close() {
	this.ready = false;
	this.closed = true;
        this.mark = 0;
	this.pos = 0;
	this.count = 0;
    }

    /*
     * Reads len bytes into b, returning the negative read result
     * if the stream ends first.
     */
    private static int readFully(InputStream in, byte[] b, int off, int len)
	    throws IOException
    {
	len += off;
	for (int pos = off; pos < len; ) {
	    int count = in.read(b, pos, len - pos);
	    if (count < 0)
		return count;
	    pos += count;
	}
	return len - off;
    }

    /*
     * Reads the next record off the stream.  The first record may be
     * an SSLv2-format hello, which is converted.
     */
    public void readRecord(InputStream s, OutputStream out)
	throws IOException
    {
	if (this.closed)
            return;
        
	int bytesRead = readFully(s, this.buf, 0, 5);
	if (bytesRead == -1) {
	    throw new EOFException(decodeString(""));
	}

	if (bytesRead == -2) {
	    SSLException ssle = new SSLException("");
	    throw (SSLException)
		    ssle.initCause(new BufferUnderflowException());
	}

	if (bytesRead != 5) {
	    throw new SSLProtocolException(decodeString("")
		    + bytesRead);
	}

	this.pos = 5;
	this.flushedPos = this.pos;
	
	if (!this.started) {
	    this.started = true;

	    if (this.buf[0] >= 20
		&& this.buf[0] <= 23)
		readTlsRecord(s, out);
	    else
		readSslv2Hello(s, out);
	}
	else
	    readTlsRecord(s, out);
    }

    /**
     * Reads the body of a TLS record whose header has already been read.
     */
    private void readTlsRecord(InputStream s, OutputStream out)
	throws IOException
    {
	// buf[0] is already set to the record type by caller
	ProtocolVersion protoVersion = ProtocolVersion.of(buf[1], buf[2]);
	if (protoVersion.code < ProtocolVersion.MIN.code
		|| protoVersion.major > ProtocolVersion.MAX.major) {
	    throw new SSLException(decodeString("") + protoVersion);
	}

	// buf[3] and buf[4] hold the record length
	this.count = ((buf[3] & 0xff) << 8) + (buf[4] & 0xff);
	if (count < 0 || count > 32767) {
	    throw new SSLProtocolException(decodeString("")
		    + this.count + decodeString("") + this.buf.length);
	}

	if (count > this.buf.length - 5) {
	    byte[] newbuf = new byte[this.count + 5];
	    System.arraycopy(buf, 0, newbuf, 0, 5);
	    buf = newbuf;
	}
	int expected = this.count;
	int contentLen = readFully(s, this.buf, 5, expected);
	if (contentLen != expected) {
	    SSLException ssle = new SSLException(decodeString(""));
	    if (contentLen < expected)
		ssle.initCause(new BufferUnderflowException());
	    throw ssle;
	}
	this.count += 5;
	if (debug != null && Debug.isOn(decodeString(""))) {
	 if (this.count < 0 || this.count > 16660) {
	    System.out.println(Thread.currentThread().getName()
		+ decodeString("") + decodeString("")
		+ this.count);
	 }
	    System.out.println(Thread.currentThread().getName()
		    + decodeString("") + protoVersion + " " + contentTypeName(getContentType())
		    + decodeString("") + available());
	}
    }

    /**
     * Handles a first record that is not in TLS format.  An SSLv2-format
     * client hello is read and converted to an equivalent SSLv3 one;
     * anything else is rejected.
     */
    private void readSslv2Hello(InputStream s, OutputStream out)
	throws IOException
    {
	int len;

	if ((buf[0]&0x80) != 0 && buf[2] == 1) { // v2Hello request
	    if (ProtocolVersion.of(buf[3], buf[4])==ProtocolVersion.SSL_2) {
		// SSLv2 itself is not supported
		try {
		    out.write(empty);
		    out.flush();
		} catch (Exception ee) { }
		throw new SSLException(decodeString(""));
	    }

	    // read the rest of the SSLv2-encoded client hello message
	    len = ((buf[0] & 0x7f) << 8) + (buf[1] & 0xff) - 3;
	    byte[] temp = new byte[len];
	    int contentLen = readFully(s, temp, 0, len);
	    if (contentLen == -1) {
		throw new EOFException(decodeString(""));
	    }
	    if (contentLen == -2) {
		clearStarted();		// the retry reads this hello again
		SSLException ssle = new SSLException("");
		throw (SSLException)
			ssle.initCause(new BufferUnderflowException());
	    }
	    if (contentLen != len) {
		throw new SSLProtocolException(decodeString(""));
	    }
	    
	    deliver(this.buf, 2, 3);
	    deliver(temp, 0, len);
	    convertV2Hello(temp);
	    this.flushedPos = this.count;
	    if (debug != null && Debug.isOn(decodeString(""))) {
		System.out.println(Thread.currentThread().getName()
                + decodeString("") + contentTypeName(getContentType())
                + decodeString("") + available());
	    }
	    return;
	} else if ((buf[0]&0x80) != 0 && buf[2] == 4) { 
            throw new SSLException(
				    decodeString(""));
        } else
	
	    for (int i = 0; i < empty.length; i++)
		if (buf[i] != empty[i]) {
		    throw new SSLException(
			    decodeString(""));
		}

	throw new SSLException(decodeString(""));
    }

    private void convertV2Hello(byte[] temp) throws SSLException
    {
	// record header
	buf[0] = 22;		// handshake
	buf[1] = buf[3];	// SSL version major
	buf[2] = buf[4];	// SSL version minor

	buf[5] = 1;		// client hello
	
	// pos 6,7,8 == msg len (patch later)
	
	buf[9] = buf[1];	// client hello major
	buf[10] = buf[2];	// client hello minor

	this.count = 11;

	/*
	 * Use v2 message parts to construct a v3 ClientHello message.
	 */
	if (temp.length < 6) {
	    throw new SSLProtocolException("Invalid V2 client hello length");
	}
	int cipherLen = ((temp[0] & 0xff) << 8) + (temp[1] & 0xff);
	int sessionLen = ((temp[2] & 0xff) << 8) + (temp[3] & 0xff);
	int randomLen = ((temp[4] & 0xff) << 8) + (temp[5] & 0xff);

	if (cipherLen % 3 != 0
		|| 6 + cipherLen + sessionLen + randomLen > temp.length) {
	    throw new SSLProtocolException("Invalid V2 client hello lengths");
	}
	if (this.count + 32 + 1 + sessionLen + 2 + (cipherLen / 3) * 2 + 2
		> this.buf.length) {
	    throw new SSLProtocolException("V2 client hello too large");
	}

	int tempOffset = 6;

	//
	// add random:  always 32 bytes, zero-padded in front
	// or taken from the end of the challenge
	//
	tempOffset += cipherLen + sessionLen;

	if (randomLen < 32) {
	    for (int i = 0; i < 32 - randomLen; i++)
		this.buf[count++] = 0;
	    System.arraycopy(temp, tempOffset, this.buf, count, randomLen);
	    this.count += randomLen;
	} else {
	    System.arraycopy(temp, tempOffset + randomLen - 32, this.buf, count, 32);
	    this.count += 32;
	}

	// add the session ID from the v2 message
	tempOffset = 6 + cipherLen;
	this.buf[this.count++] = (byte) sessionLen;
	System.arraycopy(temp, tempOffset, this.buf, this.count, sessionLen);

	this.count += sessionLen;

	/*
	 * Add cipher suites from the v2 cipher specs, keeping only
	 * the three-byte specs whose first byte is zero.
	 */

	tempOffset -=  cipherLen;

	int k = count + 2;
	// add cipher suites
	for (int i = 0; i < cipherLen; i += 3) {
	    if (temp[tempOffset + i] != 0)
		continue;

	    buf[k++] = temp[tempOffset + i + 1];
	    buf[k++] = temp[tempOffset + i + 2];
	}

	int tempLen = k - (this.count + 2);
	this.buf[this.count++] = (byte) (tempLen >>> 8);
	this.buf[this.count++] = (byte) tempLen;
	this.count += tempLen;

	// one compression method: null
	buf[count++] = 1;
	buf [count++] = 0;

	// fill in record and handshake lengths
	buf[3] = (byte) ((count - 5) >>> 8);
	buf[4] = (byte) (count - 5);
	buf[6] = 0;
	buf[7] = (byte) ((count - 5 - 4) >>> 8);
	buf[8] = (byte) (count - 5 - 4);
	
	pos = 5;
    }

    // returns record type name 
    static String contentTypeName(int type)
    {
	switch (type) {
	case 20:
	    return decodeString("");
	case 21:
	    return decodeString("");
	case 22:
	    return decodeString("");
	case 23:
	    return decodeString("");
	default:
	    return decodeString("") + type;
	}
    }

    boolean overflows(int max, MAC mac)
    {
	int dataLen = this.count - 5;
	int dataSize = dataLen - mac.size();
	if (dataSize > max) {
	    if (max >= JsseSSLEngine.APP_BUFFER_SIZE)
		return false;
	    return true;
	}
	return false;
    }

    // XOR-decodes an obfuscated string constant
    private static String decodeString(String s)
    {
        char[] temp = s.toCharArray();
        int len = temp.length;
        int i = 0;

        while (i < len) {
            int low = 85;
            switch (i % 5) {
                case 0:
                    low = 47;
                    break;
                case 1:
                    low = 79;
                    break;
                case 2:
                    low = 11;
                    break;
                case 3:
                    low = 1;
                    break;
            }
            temp[i] = (char) (temp[i] ^ low);
            i++;
        }

        return new String(temp);
    }
    
}
