/*
 * Tests InputRecord and OutputRecord without an engine: a MAC-then-encrypt round trip with fixed
 * keys, the conversion of an SSLv2 hello read into SSLv3 form, the rejection of a bad record
 * version, and the writing of a first ClientHello in SSLv2 format. A Sink handler captures what
 * the records pass on.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import javax.net.ssl.SSLException;
import org.junit.jupiter.api.Test;

class RecordLayerTest {

    static final byte[] R = Peers.data(32);

    /** Keeps what it is delivered; flushPending drops the last delivery. */
    static final class Sink extends ByteArrayOutputStream implements RecordHandler {
	/**
	 * last holds the count from before the latest delivery, so flushPending truncates the stream
	 * back to it.
	 */
	int last;
	public void deliver(byte[] b, int off, int len) { last = count; write(b, off, len); }
	public void flushPending() { count = last; }
    }

    /**
     * Each int is cast to a byte, so a value such as 0x80 can be written directly.
     */
    static byte[] b(int... v) {
	byte[] r = new byte[v.length];
	for (int i = 0; i < v.length; i++)
	    r[i] = (byte) v[i];
	return r;
    }

    static byte[] cat(byte[]... parts) {
	byte[] r = new byte[0];
	for (byte[] p : parts)
	    r = Handshaker.concat(r, p);
	return r;
    }

    /** An SSLv2 client hello without its 2-byte header. */
    static byte[] v2Hello(int major, int minor, byte[] specs) {
	return cat(b(1, major, minor, 0, specs.length, 0, 0, 0, 32), specs, R);
    }

    /**
     * The length is stored in one byte, so this helper builds correct headers only for bodies
     * under 256 bytes.
     */
    static byte[] withV2Header(byte[] body) {
	return cat(b(0x80, body.length), body);
    }

    static InputRecord read(InputStream s, RecordHandler h) throws IOException {
	InputRecord in = new InputRecord();
	in.setHandler(h);
	in.readRecord(s, new ByteArrayOutputStream());
	return in;
    }

    static MAC mac() throws Exception {
	return new MAC("HmacSHA1", Peers.data(20), ProtocolVersion.TLS_1);
    }

    /**
     * Both directions use the same key and an all-zero IV, so a record sealed with box(true) opens
     * with box(false).
     */
    static CipherBox box(boolean encrypt) throws Exception {
	return new CipherBox(CipherSuite.valueOf("TLS_RSA_WITH_AES_128_CBC_SHA"), Peers.data(16), new byte[16], encrypt);
    }

    /** The plaintext of the record, or null when its MAC is wrong. */
    static byte[] open(byte[] rec) throws Exception {
	InputRecord in = read(new ByteArrayInputStream(rec), null);
	in.decryptInPlace(box(false));
	return in.verifyAndStripMac(mac()) ? in.readAllBytes() : null;
    }

    @Test
    void encryptedRecordRoundTrips() throws Exception {
	byte[] data = Peers.data(37);
	OutputRecord out = new OutputRecord((byte) 23);
	out.write(data);
	out.writeEncrypted(mac());
	out.encryptInPlace(box(true));
	ByteArrayOutputStream net = new ByteArrayOutputStream();
	out.flushTo(net);
	byte[] rec = net.toByteArray();
	assertArrayEquals(data, open(rec));
    }

    @Test
    void sslv2HelloIsConvertedToSslv3() throws Exception {
	byte[] v2 = v2Hello(3, 1, b(0, 0, 0x2F, 1, 0, 0x80, 0, 0, 0x0A));
	Sink h = new Sink();
	InputRecord in = read(new ByteArrayInputStream(withV2Header(v2)), h);
	assertEquals(22, in.getContentType());
	assertArrayEquals(cat(b(1, 0, 0, 43, 3, 1), R, b(0, 0, 4, 0, 0x2F, 0, 0x0A, 1, 0)), in.readAllBytes());
	// The handler receives the original SSLv2 body without its header, while the record's body is
	// the converted hello.
	assertArrayEquals(v2, h.toByteArray());
	// reset rewinds the record so that the synthesized 5-byte header can be read.
	in.reset();
	assertArrayEquals(b(22, 3, 1, 0, 47), in.readNBytes(5));
    }

    @Test
    void rejectsBadRecordVersion() {
	assertThrows(SSLException.class, () -> read(new ByteArrayInputStream(b(23, 2, 0, 0, 1, 0)), null));
    }

    @Test
    void firstClientHelloIsSentInSslv2Format() throws Exception {
	OutputRecord out = new OutputRecord((byte) 22);
	out.setHelloVersion(ProtocolVersion.SSL_2);
	Sink h = new Sink();
	out.setHandler(h);
	out.write(cat(b(1, 0, 0, 47, 3, 1), R, b(0, 0, 8, 0, 0x2F, 0, 0x0A, 0, 5, 0, 4, 1, 0)));
	// MAC.NULL is used because no keys exist before the first hello.
	out.writeEncrypted(MAC.NULL);
	ByteArrayOutputStream net = new ByteArrayOutputStream();
	out.flushTo(net);
	byte[] v2 = v2Hello(3, 1, b(0, 0, 0x2F, 0, 0, 0x0A, 7, 0, 0xC0, 0, 0, 5, 0, 0, 4, 1, 0, 0x80));
	assertArrayEquals(withV2Header(v2), net.toByteArray());
	assertArrayEquals(v2, h.toByteArray());
    }
}
