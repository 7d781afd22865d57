package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class EngineTest {

    @Test
    void handshakesCarriesDataBothWaysAndCloses() throws Exception {
	JsseSSLEngine client = Peers.engine(true, true), server = Peers.engine(false, true);
	Peers.End c = Peers.of(client), s = Peers.of(server);
	Peers.pump(c, s);
	assertEquals("TLS_RSA_WITH_AES_128_CBC_SHA", client.getSession().getCipherSuite());
	assertEquals("TLSv1", server.getSession().getProtocol());
	byte[] up = Peers.data(40000), down = Peers.data(30000);
	c.appOut = ByteBuffer.wrap(up);
	s.appOut = ByteBuffer.wrap(down);
	Peers.pump(c, s);
	assertArrayEquals(up, s.appIn.toByteArray());
	assertArrayEquals(down, c.appIn.toByteArray());
	client.closeOutbound();
	Peers.pump(c, s);
	assertTrue(client.isOutboundDone());
	assertTrue(server.isOutboundDone());
    }
}
