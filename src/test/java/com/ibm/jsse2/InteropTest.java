/*
 * Checks that JsseSSLEngine interoperates with the JDK's SSLEngine in both roles, with
 * SSLv2-format hellos in each direction, and with client authentication. Every pair is handshaken
 * and then carries data through Peers.pump.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;

import org.junit.jupiter.api.Test;

class InteropTest {

    /**
     * The first pump finishes the handshake. The second pump carries 20000 and 17000 bytes, which
     * is more than one 16384-byte record in each direction.
     */
    private static void exchange(Peers.End a, Peers.End b) throws Exception {
	Peers.pump(a, b);
	byte[] up = Peers.data(20000), down = Peers.data(17000);
	a.appOut = ByteBuffer.wrap(up);
	b.appOut = ByteBuffer.wrap(down);
	Peers.pump(a, b);
	assertArrayEquals(up, b.appIn.toByteArray());
	assertArrayEquals(down, a.appIn.toByteArray());
    }

    @Test
    void clientEngineAgainstJdkServer() throws Exception {
	JsseSSLEngine client = Peers.engine(true, true);
	SSLEngine server = Peers.jdkEngine(false, true);
	exchange(Peers.of(client), Peers.of(server));
	assertEquals("TLSv1", server.getSession().getProtocol());
	assertEquals(server.getSession().getCipherSuite(), client.getSession().getCipherSuite());
    }

    @Test
    void jdkClientAgainstServerEngine() throws Exception {
	SSLEngine client = Peers.jdkEngine(true, true);
	JsseSSLEngine server = Peers.engine(false, true);
	exchange(Peers.of(client), Peers.of(server));
	assertEquals("TLSv1", client.getSession().getProtocol());
	assertEquals(client.getSession().getCipherSuite(), server.getSession().getCipherSuite());
    }

    @Test
    void sslv2HellosBothWays() throws Exception {
	SSLEngine jdkClient = Peers.jdkEngine(true, false, "SSLv2Hello", "TLSv1");
	Peers.End c = Peers.of(jdkClient), s = Peers.of(Peers.engine(false, true));
	ByteBuffer hello = c.wrap();
	// A set high bit in the first byte marks the JDK client's hello as SSLv2 format.
	assertEquals(0x80, hello.get(0) & 0x80);
	// With only the first 10 bytes available, the engine must consume nothing and wait for the
	// rest of the hello.
	s.netIn = ByteBuffer.wrap(hello.array(), 0, 10);	// the hello in two pieces
	assertEquals(0, s.unwrap());
	s.netIn = hello;
	exchange(c, s);

	JsseSSLEngine client = Peers.engine(true, true);
	client.setEnabledProtocols(new String[] { "SSLv2Hello", "TLSv1" });
	// The client sends an SSLv2 hello, and the JDK server allows only 3DES, so that suite must be
	// negotiated.
	client.setEnabledCipherSuites(new String[] { "SSL_RSA_WITH_RC4_128_SHA", "SSL_RSA_WITH_3DES_EDE_CBC_SHA" });
	SSLEngine server = Peers.jdkEngine(false, true, "SSLv2Hello", "TLSv1");
	server.setEnabledCipherSuites(new String[] { "SSL_RSA_WITH_3DES_EDE_CBC_SHA" });
	exchange(Peers.of(client), Peers.of(server));
	assertEquals("SSL_RSA_WITH_3DES_EDE_CBC_SHA", client.getSession().getCipherSuite());
    }

    @Test
    void clientEngineAuthenticatesToJdkServer() throws Exception {
	JsseSSLEngine client = Peers.engine(true, true);
	SSLEngine server = Peers.jdkEngine(false, true);
	server.setNeedClientAuth(true);
	exchange(Peers.of(client), Peers.of(server));
	assertEquals("CN=localhost", server.getSession().getPeerPrincipal().getName());
    }
}
