/*
 * Builds the key material and trust material from one PKCS12 file, creates either engine type with
 * a fixed peer host, and adapts each engine to End, which has a common wrap and unwrap interface.
 * pump shuttles records between two Ends until a round passes in which nothing moves. JDK engines
 * run their delegated tasks inline.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Test helpers: configurations from keys/test.p12, and in-memory ends
 * of a connection (our engine or the JDK's) pumped against each other.
 */
final class Peers {

    /**
     * Without the key, an empty store is used, so the manager has no certificate to present.
     */
    static KeyManagerFactory keys(boolean withKey) throws Exception {
	KeyStore ks = KeyStore.getInstance("PKCS12");
	if (withKey) {
	    try (FileInputStream in = new FileInputStream("keys/test.p12")) {
		ks.load(in, "changeit".toCharArray());
	    }
	} else {
	    ks.load(null, null);
	}
	KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
	kmf.init(ks, "changeit".toCharArray());
	return kmf;
    }

    static TrustManagerFactory trust() throws Exception {
	KeyStore ks = KeyStore.getInstance("PKCS12");
	try (FileInputStream in = new FileInputStream("keys/test.p12")) {
	    ks.load(in, "changeit".toCharArray());
	}
	TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
	tmf.init(ks);
	return tmf;
    }

    /** Our configuration, with or without the RSA key. */
    static SSLConfig config(boolean withKey) throws Exception {
	// The first key manager and the first trust manager are taken, on the assumption that each
	// factory returns an X509 manager there.
	return new SSLConfig((X509KeyManager) keys(withKey).getKeyManagers()[0],
			     (X509TrustManager) trust().getTrustManagers()[0]);
    }

    /** The JDK's TLS, with or without the RSA key. */
    static SSLContext jdk(boolean withKey) throws Exception {
	SSLContext ctx = SSLContext.getInstance("TLS");
	ctx.init(keys(withKey).getKeyManagers(), trust().getTrustManagers(), null);
	return ctx;
    }

    static JsseSSLEngine engine(boolean client, boolean withKey) throws Exception {
	// "localhost" and 443 only name the peer; no connection is made.
	JsseSSLEngine e = new JsseSSLEngine(config(withKey), "localhost", 443);
	e.setUseClientMode(client);
	return e;
    }

    static SSLEngine jdkEngine(boolean client, boolean withKey, String... protocols) throws Exception {
	SSLEngine e = jdk(withKey).createSSLEngine("localhost", 443);
	e.setUseClientMode(client);
	// When no protocols are given, only TLSv1 is enabled.
	e.setEnabledProtocols(protocols.length == 0 ? new String[] { "TLSv1" } : protocols);
	return e;
    }

    /** One end of an in-memory connection. */
    abstract static class End {
	/**
	 * appOut holds application bytes still to send, appIn collects decrypted bytes, and netIn
	 * holds peer records not yet consumed.
	 */
	ByteBuffer appOut = ByteBuffer.allocate(0);
	final ByteArrayOutputStream appIn = new ByteArrayOutputStream();
	ByteBuffer netIn = ByteBuffer.allocate(0);

	/** Wraps what is due; returns the bytes for the peer. */
	abstract ByteBuffer wrap() throws Exception;

	/** Unwraps one record of netIn; returns the bytes consumed. */
	abstract int unwrap() throws Exception;
    }

    static End of(JsseSSLEngine e) {
	return new End() {
	    ByteBuffer wrap() throws Exception {
		ByteBuffer dst = ByteBuffer.allocate(e.getPacketBufferSize());
		ProtoSSLEngineResult r;
		// Application data is wrapped only after the handshake. The slice is capped at the
		// application buffer size, and appOut moves forward only by the bytes actually consumed.
		if (appOut.hasRemaining() && !e.isHandshaking()) {
		    ByteBuffer chunk = appOut.slice();
		    chunk.limit(Math.min(chunk.limit(), e.getApplicationBufferSize()));
		    r = e.wrap(chunk, dst);
		    appOut.position(appOut.position() + r.inBytesConsumed());
		} else {
		    // An empty source lets the engine produce handshake or closure records.
		    r = e.wrap(new ByteBuffer[0], new ByteBuffer[] { dst });
		}
		return ByteBuffer.wrap(dst.array(), 0, r.outBytesProduced());
	    }

	    int unwrap() throws Exception {
		ByteBuffer dst = ByteBuffer.allocate(e.getApplicationBufferSize());
		ProtoSSLEngineResult r = e.unwrap(netIn, dst);
		appIn.write(dst.array(), 0, r.outBytesProduced());
		return r.inBytesConsumed();
	    }
	};
    }

    static End of(SSLEngine e) {
	return new End() {
	    ByteBuffer wrap() throws Exception {
		ByteBuffer dst = ByteBuffer.allocate(e.getSession().getPacketBufferSize());
		e.wrap(appOut, dst);
		runTasks();
		// The JDK engine advances dst, so flipping it exposes exactly what was produced.
		return dst.flip();
	    }

	    int unwrap() throws Exception {
		ByteBuffer dst = ByteBuffer.allocate(e.getSession().getApplicationBufferSize());
		SSLEngineResult r = e.unwrap(netIn, dst);
		runTasks();
		appIn.write(dst.array(), 0, dst.position());
		return r.bytesConsumed();
	    }

	    void runTasks() {
		for (Runnable task; (task = e.getDelegatedTask()) != null; )
		    task.run();
	    }
	};
    }

    /** Moves records both ways until neither end has anything to say. */
    static void pump(End a, End b) throws Exception {
	// Each round wraps both ways and feeds the peer until its unwrap consumes nothing. A round
	// with no movement ends the exchange, and 1000 rounds fail as a loop.
	for (int round = 0; round < 1000; round++) {
	    boolean moved = false;
	    for (End[] p : new End[][] { { a, b }, { b, a } }) {
		ByteBuffer net = p[0].wrap();
		if (net.hasRemaining()) {
		    // New bytes go after the bytes left over, which keeps a partly received record intact.
		    ByteBuffer in = ByteBuffer.allocate(p[1].netIn.remaining() + net.remaining());
		    p[1].netIn = in.put(p[1].netIn).put(net).flip();
		    moved = true;
		}
		while (p[1].netIn.hasRemaining() && p[1].unwrap() > 0)
		    moved = true;
	    }
	    if (!moved)
		return;
	}
	throw new AssertionError("the ends keep talking");
    }

    /**
     * Byte i is i*7 truncated to a byte. For example, i = 40 gives 280, which is stored as 24, so
     * the pattern repeats every 256 bytes.
     */
    static byte[] data(int len) {
	byte[] b = new byte[len];
	for (int i = 0; i < len; i++)
	    b[i] = (byte) (i * 7);
	return b;
    }
}
