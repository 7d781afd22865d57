/*
 * Runs a TLS echo twice as a self-test. First, a JDK client socket sends one line through an
 * SSLServerSocketImpl, and its accept thread writes the line back. Then two JsseSSLEngines
 * handshake, exchange the same text and close, all in memory. Both runs share one SSLConfig and
 * one JDK context, built from a single PKCS12 keystore that serves as both key store and trust
 * store. pump drives the engines by having each End wrap and the other unwrap until both fall
 * silent, and print fails unless the echoed text matches.
 */
package com.ibm.jsse2;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.*;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.concurrent.FutureTask;

import javax.net.ssl.*;

/**
 * Echoes the command line text from the JDK's SSLSocket through an
 * SSLServerSocketImpl, then between two JsseSSLEngines in memory.
 */
final class Example {

    public static void main(String[] args) throws Exception {
	String text = args.length == 0 ? "hello" : String.join(" ", args);
	KeyStore ks = KeyStore.getInstance("PKCS12");
	try (FileInputStream in = new FileInputStream("keys/test.p12")) {
	    ks.load(in, "changeit".toCharArray());
	}
	KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
	kmf.init(ks, "changeit".toCharArray());
	TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
	tmf.init(ks);
	SSLConfig config = new SSLConfig((X509KeyManager) kmf.getKeyManagers()[0],
					 (X509TrustManager) tmf.getTrustManagers()[0]);
	SSLContext jdk = SSLContext.getInstance("TLS");
	jdk.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

	// Port 0 lets the system pick a free loopback port, which the client socket then reads back
	// from the server.
	try (SSLServerSocketImpl server = new SSLServerSocketImpl(0, 50, InetAddress.getLoopbackAddress(), config);
	     SSLSocket s = (SSLSocket) jdk.getSocketFactory().createSocket(server.getInetAddress(), server.getLocalPort())) {
	    FutureTask<String> echo = new FutureTask<>(() -> {
		try (Socket a = server.accept()) {
		    String line = new BufferedReader(new InputStreamReader(a.getInputStream(), UTF_8)).readLine();
		    a.getOutputStream().write((line + "\n").getBytes(UTF_8));
		    return line;
		}
	    });
	    Thread t = new Thread(echo);
	    // As a daemon, the echo thread cannot keep the JVM alive if accept or readLine never
	    // returns.
	    t.setDaemon(true);
	    t.start();
	    // The ten-second timeout bounds the client's readLine in case the echo never arrives.
	    s.setSoTimeout(10000);
	    s.setEnabledProtocols(new String[] { "TLSv1" });
	    s.getOutputStream().write((text + "\n").getBytes(UTF_8));
	    String echoed = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8)).readLine();
	    // get waits for the server thread and rethrows any failure it hit.
	    echo.get();
	    print("socket", s.getSession(), text, echoed);
	}

	End client = new End(new JsseSSLEngine(config, "localhost", 0), true);
	End server = new End(new JsseSSLEngine(config), false);
	// The first pump carries the whole handshake, since neither End has application data yet.
	pump(client, server);
	client.appOut = ByteBuffer.wrap(text.getBytes(UTF_8));
	pump(client, server);
	// The server echoes exactly the bytes it has unwrapped.
	server.appOut = ByteBuffer.wrap(server.appIn.toByteArray());
	pump(client, server);
	print("engine", client.engine.getSession(), text, client.appIn.toString(UTF_8));
	client.engine.closeOutbound();
	pump(client, server);
	if (!client.engine.isOutboundDone() || !server.engine.isOutboundDone())
	    throw new SSLException("engines not closed");
    }

    static void print(String what, SSLSession session, String text, String echoed) throws SSLException {
	if (!text.equals(echoed))
	    throw new SSLException(what + " echoed " + echoed);
	System.out.println(what + ": " + session.getCipherSuite() + " " + session.getProtocol() + " " + echoed);
    }

    /** Moves records both ways until neither engine has anything to send. */
    static void pump(End a, End b) throws SSLException {
	// The single & makes both ends send in every round; with && the second end would get no turn
	// whenever the first had sent. At most 100 rounds are allowed.
	for (int round = 0; round < 100; round++)
	    if (!a.sendTo(b) & !b.sendTo(a))
		return;
	throw new SSLException("the engines keep talking");
    }

    /** An engine, the application data it is to send and what it received. */
    static final class End {
	final JsseSSLEngine engine;
	ByteBuffer appOut = ByteBuffer.allocate(0);
	final ByteArrayOutputStream appIn = new ByteArrayOutputStream();

	End(JsseSSLEngine engine, boolean client) {
	    this.engine = engine;
	    engine.setUseClientMode(client);
	}

	/** Wraps what is due and has the peer unwrap it, a record a call. */
	boolean sendTo(End peer) throws SSLException {
	    ByteBuffer net = ByteBuffer.allocate(engine.getPacketBufferSize());
	    ProtoSSLEngineResult r;
	    // Application data waits until the handshake is over; until then, an empty wrap yields
	    // handshake or close records.
	    if (appOut.hasRemaining() && !engine.isHandshaking()) {
		// The slice caps one wrap at the application buffer size. For example, 40000 bytes with a
		// 16384-byte buffer take three calls.
		ByteBuffer chunk = appOut.slice().limit(Math.min(appOut.remaining(), engine.getApplicationBufferSize()));
		r = engine.wrap(chunk, net);
		appOut.position(appOut.position() + r.inBytesConsumed());
	    } else
		r = engine.wrap(new ByteBuffer[0], new ByteBuffer[] { net });
	    // Nothing produced means this end has nothing due, which lets pump stop.
	    if (r.outBytesProduced() == 0)
		return false;
	    while (net.hasRemaining()) {
		ByteBuffer dst = ByteBuffer.allocate(peer.engine.getApplicationBufferSize());
		ProtoSSLEngineResult in = peer.engine.unwrap(net, dst);
		// An unwrap that consumes zero bytes would loop forever on the same bytes.
		if (in.inBytesConsumed() == 0)
		    throw new SSLException("unwrap took nothing");
		peer.appIn.write(dst.array(), dst.position(), in.outBytesProduced());
	    }
	    return true;
	}
    }
}
