/*
 * Tests SSLServerSocketImpl on loopback against JDK sockets. A pool thread accepts one connection
 * and echoes one line, while the test thread connects, talks, and checks the session, the listener
 * calls, and failures on both sides. Sockets and the server are closed after each test.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ServerSocketTest {

    private final ExecutorService pool = Executors.newCachedThreadPool();
    private SSLServerSocketImpl server;
    /**
     * Pool threads append to these lists while the test thread reads them, so copy-on-write lists
     * are used.
     */
    private final List<Socket> accepted = new CopyOnWriteArrayList<>();
    private final List<String> completed = new CopyOnWriteArrayList<>();

    @AfterEach
    void close() throws Exception {
	pool.shutdownNow();
	for (Socket s : accepted)
	    s.close();
	if (server != null)
	    server.close();
    }

    private SSLServerSocketImpl listen(boolean withKey) throws Exception {
	// Port 0 takes any free port with a backlog of 5, and the field keeps the socket for cleanup.
	return server = new SSLServerSocketImpl(0, 5, InetAddress.getLoopbackAddress(), Peers.config(withKey));
    }

    /** Accepts one socket and echoes a line back through it. */
    private Future<SSLSocket> echo() {
	return pool.submit(() -> {
	    SSLSocket s = (SSLSocket) server.accept();
	    accepted.add(s);
	    // The listener is added before the first read, which is what starts the handshake, so the
	    // completion is recorded.
	    s.addHandshakeCompletedListener(e -> completed.add(e.getCipherSuite()));
	    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
	    new PrintStream(s.getOutputStream(), true).println("echo " + in.readLine());
	    // -1 shows that the client's closure arrived before the server closed.
	    assertEquals(-1, in.read());	// the client's close_notify
	    s.close();
	    return s;
	});
    }

    private SSLSocket connect(boolean withKey, String... protocols) throws Exception {
	SSLSocket s = (SSLSocket) Peers.jdk(withKey).getSocketFactory()
	    .createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort());
	s.setEnabledProtocols(protocols.length == 0 ? new String[] { "TLSv1" } : protocols);
	// Enabling every supported suite leaves the choice of suite to the server.
	s.setEnabledCipherSuites(s.getSupportedCipherSuites());
	return s;
    }

    private static String talk(SSLSocket s) throws Exception {
	new PrintStream(s.getOutputStream(), true).println("hi");
	String reply = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
	s.close();
	return reply;
    }

    /**
     * The pool's ExecutionException is unwrapped, so tests can assert the original exception type.
     */
    private static <T> T result(Future<T> f) throws Exception {
	try {
	    return f.get();
	} catch (ExecutionException e) {
	    throw (Exception) e.getCause();
	}
    }

    @Test
    void acceptedSocketHandshakesWithJdkClientAndEchoes() throws Exception {
	listen(true);
	Future<SSLSocket> accepted = echo();
	SSLSocket client = connect(false);
	assertEquals("echo hi", talk(client));
	SSLSession session = result(accepted).getSession();
	assertEquals(client.getSession().getCipherSuite(), session.getCipherSuite());
	assertEquals("TLSv1", session.getProtocol());
	assertEquals("127.0.0.1", session.getPeerHost());
	assertTrue(session.isValid());
	// The listener must have fired exactly once, with the negotiated suite.
	assertEquals(List.of(session.getCipherSuite()), completed);
    }

    @Test
    void settingsReachAcceptedSockets() throws Exception {
	listen(true);
	// Settings made on the listening socket must apply to the next accepted socket.
	server.setEnabledCipherSuites(new String[] { "SSL_RSA_WITH_RC4_128_SHA" });
	server.setEnabledProtocols(new String[] { "SSLv2Hello", "TLSv1" });
	server.setNeedClientAuth(true);
	Future<SSLSocket> accepted = echo();
	SSLSocket client = connect(true, "SSLv2Hello", "TLSv1");
	assertEquals("echo hi", talk(client));
	SSLSocket s = result(accepted);
	assertEquals("SSL_RSA_WITH_RC4_128_SHA", s.getSession().getCipherSuite());
	assertEquals("CN=localhost",
		     ((X509Certificate) s.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName());
    }

    @Test
    void clientAuthAndSessionCreationRules() throws Exception {
	listen(true);
	server.setWantClientAuth(true);
	Future<SSLSocket> accepted = echo();
	assertEquals("echo hi", talk(connect(false)));
	SSLSession session = result(accepted).getSession();
	assertThrows(SSLPeerUnverifiedException.class, session::getPeerCertificates);

	// Each block changes the settings before the next accept, so the same listener first refuses a
	// client with no certificate and then refuses any new session.
	server.setNeedClientAuth(true);
	Future<SSLSocket> refused = echo();
	assertThrows(SSLHandshakeException.class, connect(false)::startHandshake);
	assertThrows(SSLHandshakeException.class, () -> result(refused));

	server.setNeedClientAuth(false);
	server.setEnableSessionCreation(false);
	Future<SSLSocket> noSession = echo();
	assertThrows(SSLHandshakeException.class, connect(false)::startHandshake);
	assertThrows(SSLHandshakeException.class, () -> result(noSession));
    }

    @Test
    void suitesAreChecked() throws Exception {
	listen(false);
	assertThrows(IllegalArgumentException.class,
		     () -> server.setEnabledProtocols(new String[] { "SSLv3" }));
	assertArrayEquals(new String[] { "SSLv2Hello", "TLSv1" }, server.getSupportedProtocols());
	assertThrows(SSLException.class, server::accept);	// no RSA key
    }

    @Test
    void clientModeSocketHandshakesAsClient() throws Exception {
	listen(true);
	// The accepted socket acts as the client, so the test side wraps a plain socket as a JDK
	// server.
	server.setUseClientMode(true);
	Future<SSLSocket> accepted = echo();
	Socket plain = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
	SSLSocket jdkServer = (SSLSocket) Peers.jdk(true).getSocketFactory()
	    .createSocket(plain, "localhost", server.getLocalPort(), true);
	jdkServer.setUseClientMode(false);
	jdkServer.setEnabledProtocols(new String[] { "TLSv1" });
	assertEquals("echo hi", talk(jdkServer));
	result(accepted);
    }

    @Test
    void closeDuringTheHandshakeReturnsAtOnce() throws Exception {
	listen(true);
	Future<Socket> accepted = pool.submit((Callable<Socket>) server::accept);
	Socket silent = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
	Socket s = result(accepted);
	Future<Integer> reader = pool.submit(() -> s.getInputStream().read());
	Thread.sleep(200);		// the reader waits for the ClientHello
	Future<Object> closing = pool.submit(() -> { s.close(); return null; });
	try {
	    closing.get(2, TimeUnit.SECONDS);
	} finally {
	    silent.close();
	}
	assertThrows(SocketException.class, () -> result(reader));
    }

    @Test
    void socketOptionsReachTheConnection() throws Exception {
	listen(true);
	Future<Socket> accepted = pool.submit((Callable<Socket>) server::accept);
	Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
	SSLSocket s = (SSLSocket) result(accepted);
	s.setTcpNoDelay(true);
	assertTrue(s.getTcpNoDelay());
	assertThrows(UnsupportedOperationException.class, s::shutdownInput);
	assertThrows(SocketException.class, () -> s.sendUrgentData(1));
	client.close();
	s.close();
    }
}
