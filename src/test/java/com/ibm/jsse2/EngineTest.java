/*
 * Tests a client and a server JsseSSLEngine that talk through the in-memory ends from Peers. Each
 * test builds its engines in the constructor, moves records between them with Peers.pump or with
 * manual wrap and unwrap steps, and then checks the negotiated session, the application bytes that
 * arrived, or the exception raised. Failures on one side are carried to the other by wrapping that
 * side's alert into the peer's netIn and unwrapping it there.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.junit.jupiter.api.Test;

class EngineTest {

    /**
     * c and s are the End adapters over client and server, so any call through them also changes
     * the state of these engines.
     */
    private final JsseSSLEngine client, server;
    private final Peers.End c, s;

    /**
     * Under JUnit's default per-method lifecycle this runs once per test, so no test sees engines
     * that another test has used.
     */
    EngineTest() throws Exception {
	client = Peers.engine(true, true);
	server = Peers.engine(false, true);
	c = Peers.of(client);
	s = Peers.of(server);
    }

    /**
     * The appIn streams are reset first, so the checks compare only this round's bytes. For up =
     * 3, the client sends the bytes 0, 7 and 14, and the server must receive exactly those.
     */
    private void exchange(int up, int down) throws Exception {
	c.appIn.reset();
	s.appIn.reset();
	c.appOut = ByteBuffer.wrap(Peers.data(up));
	s.appOut = ByteBuffer.wrap(Peers.data(down));
	Peers.pump(c, s);
	assertArrayEquals(Peers.data(up), s.appIn.toByteArray());
	assertArrayEquals(Peers.data(down), c.appIn.toByteArray());
    }

    /** The cause that the engine's SSLException carries, or itself. */
    private static Throwable failure(Peers.End end) {
	// unwrap must throw; a cause is preferred because the engine may wrap the real handshake
	// failure inside the SSLException.
	SSLException e = assertThrows(SSLException.class, end::unwrap);
	return e.getCause() == null ? e : e.getCause();
    }

    /** The client wraps an empty source during a handshake: its hello goes to the server. */
    private void wrapEmptySource() throws Exception {
	// Wrapping an empty source is what makes the client emit its hello. The status HS_NEED_UNWRAP
	// shows that the client is now waiting for the server's reply.
	ByteBuffer hello = ByteBuffer.allocate(client.getPacketBufferSize());
	assertEquals(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, client.wrap(ByteBuffer.allocate(0), hello).getStatus());
	// This replaces the server's pending input, so it is only correct while nothing else is queued
	// for the server.
	s.netIn = hello;
    }

    @Test
    void handshakesCarriesDataBothWaysAndCloses() throws Exception {
	wrapEmptySource();
	Peers.pump(c, s);
	assertEquals("TLS_RSA_WITH_AES_128_CBC_SHA", client.getSession().getCipherSuite());
	assertEquals("TLSv1", server.getSession().getProtocol());
	exchange(40000, 30000);
	// pump carries the close_notify across. Both ends report outbound done only if the server also
	// sent its own closure back.
	client.closeOutbound();
	Peers.pump(c, s);
	assertTrue(client.isOutboundDone());
	assertTrue(server.isOutboundDone());
    }

    @Test
    void renegotiatesAfterData() throws Exception {
	Peers.pump(c, s);
	exchange(100, 100);
	byte[] firstId = client.getSession().getId();
	// This is a client-initiated renegotiation. The new hello is produced by wrapEmptySource and
	// not by pump, so pump does not send application data while the client is handshaking.
	client.beginHandshake();
	wrapEmptySource();
	Peers.pump(c, s);
	assertFalse(client.isHandshaking());
	assertFalse(java.util.Arrays.equals(firstId, client.getSession().getId()));
	exchange(5000, 5000);
	byte[] secondId = server.getSession().getId();
	// After a server-initiated renegotiation, both ends must agree on a session ID that differs
	// from the previous one.
	server.beginHandshake();	// a HelloRequest, answered by a new ClientHello
	Peers.pump(c, s);
	assertFalse(java.util.Arrays.equals(secondId, server.getSession().getId()));
	assertArrayEquals(server.getSession().getId(), client.getSession().getId());
	exchange(5000, 5000);
    }

    /**
     * Each end wraps only when its last result says HS_NEED_WRAP and
     * unwraps only bytes the peer has sent, until both say HS_FINISHED.
     */
    private void driveByStatuses(int starter) throws Exception {
	// Index 0 is the client and index 1 is the server. in[i] holds the bytes waiting for end i,
	// and starter chooses which end begins with HS_NEED_WRAP.
	JsseSSLEngine[] e = { client, server };
	ByteBuffer[] in = { ByteBuffer.allocate(0), ByteBuffer.allocate(0) };
	ProtoSSLEngineResult.Status[] st = { ProtoSSLEngineResult.Status.HS_NEED_UNWRAP,
					     ProtoSSLEngineResult.Status.HS_NEED_UNWRAP };
	st[starter] = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
	// The ends take turns with step % 2. An end that is waiting with no input does nothing that
	// turn, and the limit of 100 steps turns a stall into a failure that names both statuses.
	for (int step = 0; st[0] != ProtoSSLEngineResult.Status.HS_FINISHED
		 || st[1] != ProtoSSLEngineResult.Status.HS_FINISHED; step++) {
	    assertTrue(step < 100, "stalled at " + st[0] + "/" + st[1]);
	    int i = step % 2;
	    if (st[i] == ProtoSSLEngineResult.Status.HS_NEED_WRAP) {
		ByteBuffer net = ByteBuffer.allocate(e[i].getPacketBufferSize());
		ProtoSSLEngineResult r = e[i].wrap(new ByteBuffer[0], new ByteBuffer[] { net });
		// The peer's unread bytes are copied ahead of the new output, so a record that is still
		// partly unread stays in order. put drains the old buffer before it is replaced.
		ByteBuffer joined = ByteBuffer.allocate(in[1 - i].remaining() + r.outBytesProduced());
		in[1 - i] = joined.put(in[1 - i]).put(net.array(), 0, r.outBytesProduced()).flip();
		st[i] = r.getStatus();
	    } else if (st[i] == ProtoSSLEngineResult.Status.HS_NEED_UNWRAP && in[i].hasRemaining()) {
		st[i] = e[i].unwrap(in[i], ByteBuffer.allocate(e[i].getApplicationBufferSize())).getStatus();
	    }
	}
    }

    @Test
    void statusesAloneDriveHandshakeAndRenegotiation() throws Exception {
	server.setNeedClientAuth(true);
	driveByStatuses(0);
	assertEquals("CN=localhost", server.getSession().getPeerPrincipal().getName());
	exchange(100, 100);
	// beginHandshake on the server makes the server the end that must wrap first, which is why
	// driveByStatuses starts at index 1.
	server.beginHandshake();
	driveByStatuses(1);
	exchange(100, 100);
    }

    @Test
    void enabledSuitesLimitTheChoice() throws Exception {
	// The client offers two suites and the server allows only one of them, so the only common
	// suite must be chosen.
	client.setEnabledCipherSuites(new String[] { "SSL_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_RSA_WITH_RC4_128_MD5" });
	server.setEnabledCipherSuites(new String[] { "SSL_RSA_WITH_RC4_128_MD5" });
	Peers.pump(c, s);
	assertEquals("SSL_RSA_WITH_RC4_128_MD5", server.getSession().getCipherSuite());
	exchange(20000, 10);
	assertThrows(IllegalArgumentException.class, () -> client.setEnabledCipherSuites(new String[] { "SSL_NOPE" }));
    }

    @Test
    void recordFaults() throws Exception {
	Peers.pump(c, s);
	ByteBuffer record = ByteBuffer.allocate(18432);
	client.wrap(ByteBuffer.wrap(Peers.data(100)), record);
	byte[] bytes = new byte[record.remaining()];
	record.get(bytes);

	// The buffer is one byte short of the whole record. It must report underflow without consuming
	// anything, which the position check confirms.
	ByteBuffer partial = ByteBuffer.wrap(bytes, 0, bytes.length - 1);
	assertEquals(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW,
		     server.unwrap(partial, ByteBuffer.allocate(16384)).getStatus());
	assertEquals(0, partial.position());
	// A 10-byte destination cannot hold the 100 plaintext bytes, and a 50-byte destination cannot
	// hold the record, so both calls report overflow.
	assertEquals(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,
		     server.unwrap(ByteBuffer.wrap(bytes), ByteBuffer.allocate(10)).getStatus());
	assertEquals(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,
		     client.wrap(ByteBuffer.wrap(Peers.data(100)), ByteBuffer.allocate(50)).getStatus());
	// One wrap takes at most 16384 plaintext bytes, so 40000 bytes need three records: 16384,
	// 16384 and 7232.
	assertEquals(16384, client.wrap(ByteBuffer.wrap(Peers.data(40000)), ByteBuffer.allocate(18432)).inBytesConsumed());

	// Flipping one bit inside the protected part must fail with exactly SSLException, and not with
	// a subclass.
	bytes[20] ^= 1;
	s.netIn = ByteBuffer.wrap(bytes);
	assertEquals(SSLException.class, failure(s).getClass());
	c.netIn = s.wrap();		// the bad_record_mac alert
	assertEquals(SSLException.class, failure(c).getClass());
    }

    @Test
    void clientAuthentication() throws Exception {
	server.setNeedClientAuth(true);
	Peers.pump(c, s);
	assertEquals("CN=localhost", server.getSession().getPeerPrincipal().getName());

	// The second pair uses a client with no key and a server that only wants authentication, so
	// the handshake still finishes without any peer certificates.
	JsseSSLEngine anonymous = Peers.engine(true, false), wanting = Peers.engine(false, true);
	wanting.setWantClientAuth(true);
	Peers.pump(Peers.of(anonymous), Peers.of(wanting));
	assertThrows(SSLPeerUnverifiedException.class, () -> wanting.getSession().getPeerCertificates());
	assertEquals("TLSv1", anonymous.getSession().getProtocol());
    }

    @Test
    void neededClientCertificateMissingFailsBothSides() throws Exception {
	JsseSSLEngine anonymous = Peers.engine(true, false);
	Peers.End a = Peers.of(anonymous);
	server.setNeedClientAuth(true);
	// Each unwrap loop runs until nothing more is consumed, so every record of the flight is
	// processed before the next wrap answers it.
	s.netIn = a.wrap();
	while (s.unwrap() > 0)
	    ;
	a.netIn = s.wrap();
	while (a.unwrap() > 0)
	    ;
	// The client's final flight has no certificate. The server must fail, and its alert must make
	// the client fail too.
	s.netIn = a.wrap();
	assertInstanceOf(SSLHandshakeException.class, failure(s));
	a.netIn = s.wrap();
	assertInstanceOf(SSLHandshakeException.class, failure(a));
    }

    @Test
    void sessionCreationDisabledRefusesTheHandshake() throws Exception {
	server.setEnableSessionCreation(false);
	s.netIn = c.wrap();
	assertInstanceOf(SSLHandshakeException.class, failure(s));
	c.netIn = s.wrap();
	assertInstanceOf(SSLHandshakeException.class, failure(c));
    }

    @Test
    void pureSslv2HelloIsRefused() throws Exception {
	byte[] hello = { (byte) 0x80, 46, 1, 0, 2, 0, 3, 0, 0, 0, 32, 1, 0, (byte) 0x80 };
	// copyOf pads the bytes with zeros up to 48, so the server has a complete record to read.
	s.netIn = ByteBuffer.wrap(java.util.Arrays.copyOf(hello, 48));
	assertThrows(SSLException.class, s::unwrap);
    }
}
