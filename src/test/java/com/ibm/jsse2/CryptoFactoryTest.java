/*
 * Tests CryptoFactory's lookups and DelegatingSSLSocket.createSslException. The first test runs an
 * AES round trip through a looked-up cipher, checks that it comes from the default provider, reads
 * the private cipherProviders map by reflection to see the provider recorded for the algorithm,
 * and checks that each getKeyPairGenerator call hands out its own generator. The second shows
 * getSignature accepting a DSA key while getSignature and getCipher throw NoSuchAlgorithmException
 * for an RSA key. The third checks which alert codes give an SSLHandshakeException and how message
 * and cause are filled in.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.*;
import java.util.Map;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import org.junit.jupiter.api.Test;

class CryptoFactoryTest {

    static final String P = ProviderSettings.getDefaultProvider();

    /**
     * Generates a 2048-bit pair and keeps only the private key.
     */
    static PrivateKey key(String alg) throws Exception {
	KeyPairGenerator g = KeyPairGenerator.getInstance(alg);
	g.initialize(2048);
	return g.generateKeyPair().getPrivate();
    }

    @Test
    void servesThroughDefaultProviderAndCachesCipherProvider() throws Exception {
	String alg = "AES/CBC/NoPadding";
	javax.crypto.Cipher c = CryptoFactory.lookupCipher(alg);
	javax.crypto.spec.SecretKeySpec k = new javax.crypto.spec.SecretKeySpec(Peers.data(16), "AES");
	// A zero IV and one 16-byte block fit NoPadding exactly.
	javax.crypto.spec.IvParameterSpec iv = new javax.crypto.spec.IvParameterSpec(new byte[16]);
	c.init(javax.crypto.Cipher.ENCRYPT_MODE, k, iv);
	byte[] block = c.doFinal(Peers.data(16));
	c.init(javax.crypto.Cipher.DECRYPT_MODE, k, iv);
	assertArrayEquals(Peers.data(16), c.doFinal(block));
	assertEquals(P, c.getProvider().getName());
	Field f = CryptoFactory.class.getDeclaredField("cipherProviders");
	f.setAccessible(true);
	// The lookup must have recorded the default provider for this exact algorithm string.
	assertEquals(P, ((Map<?, ?>) f.get(null)).get(alg));
	assertEquals(P, CryptoFactory.lookupCipher(alg).getProvider().getName());
	assertEquals("NONEwithRSA", CryptoFactory.lookupSignature("NONEwithRSA").getAlgorithm());
	KeyPairGenerator g = CryptoFactory.getKeyPairGenerator("RSA");
	g.initialize(1024);
	// A second generator set to 2048 bits must leave g at 1024, as the bit length check below
	// confirms.
	CryptoFactory.getKeyPairGenerator("RSA").initialize(2048);	// another caller's generator
	assertEquals(P, CryptoFactory.getKeyPairGenerator("RSA").getProvider().getName());
	assertEquals(1024, ((java.security.interfaces.RSAPublicKey) g.generateKeyPair().getPublic()).getModulus().bitLength());
	assertEquals(P, CryptoFactory.getSecureRandom("SHA1PRNG").getProvider().getName());
    }

    @Test
    void servesDsaKeysAndRejectsRsaKeys() throws Exception {
	assertEquals(P, CryptoFactory.getSignature(key("DSA"), "SHA256withDSA").getProvider().getName());
	PrivateKey rsa = key("RSA");
	assertThrows(NoSuchAlgorithmException.class, () -> CryptoFactory.getSignature(rsa, "SHA256withRSA"));
	assertThrows(NoSuchAlgorithmException.class, () -> CryptoFactory.getCipher("RSA/ECB/PKCS1Padding", rsa));
    }

    @Test
    void handshakeAlertsGiveHandshakeExceptions() {
	// Codes in the first list must map to SSLHandshakeException; the second list must map to a
	// plain SSLException that keeps the given message.
	for (int c : new int[] { 40, 41, 42, 43, 44, 45, 46, 48, 49, 51, 60, 71 })
	    assertInstanceOf(SSLHandshakeException.class, DelegatingSSLSocket.createSslException((byte) c, null, "m"));
	for (int c : new int[] { 0, 10, 20, 47, 50, 80 }) {
	    SSLException e = DelegatingSSLSocket.createSslException((byte) c, null, "m");
	    assertFalse(e instanceof SSLHandshakeException, "code " + c);
	    assertEquals("m", e.getMessage());
	}
	IOException cause = new IOException("x");
	// With a null message, the cause is attached and its toString() becomes the message.
	SSLException e = DelegatingSSLSocket.createSslException(DelegatingSSLSocket.ALERT_INTERNAL_ERROR, cause, null);
	assertSame(cause, e.getCause());
	assertEquals(cause.toString(), e.getMessage());
    }
}
