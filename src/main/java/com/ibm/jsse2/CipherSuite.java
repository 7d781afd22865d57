/*
 * Lists the RSA cipher suites this code can negotiate, with the parameters that record protection
 * needs. Suites are looked up by name for configuration or by wire id from a ServerHello.
 */
package com.ibm.jsse2;

/**
 * A cipher suite with RSA key exchange: its name, its two-byte id and
 * what its bulk cipher and MAC need.
 */
final class CipherSuite {

    /**
     * Array order sets preference: default enabled sets follow it, and the client offers suites in
     * that order.
     */
    static final CipherSuite[] ALL = {
	new CipherSuite("TLS_RSA_WITH_AES_128_CBC_SHA", 0x002F, "AES/CBC/NoPadding", "AES", 16, 16, "HmacSHA1", 20),
	new CipherSuite("TLS_RSA_WITH_AES_256_CBC_SHA", 0x0035, "AES/CBC/NoPadding", "AES", 32, 16, "HmacSHA1", 20),
	new CipherSuite("SSL_RSA_WITH_3DES_EDE_CBC_SHA", 0x000A, "DESede/CBC/NoPadding", "DESede", 24, 8, "HmacSHA1", 20),
	new CipherSuite("SSL_RSA_WITH_RC4_128_SHA", 0x0005, "RC4", "RC4", 16, 0, "HmacSHA1", 20),
	new CipherSuite("SSL_RSA_WITH_RC4_128_MD5", 0x0004, "RC4", "RC4", 16, 0, "HmacMD5", 16),
    };

    final String name;
    final int id;
    final String transformation;
    final String keyAlgorithm;
    /**
     * The key, MAC and IV sizes are in bytes and fix the key block length at
     * 2*(macSize+keySize+blockSize). For the first suite that is 2*(20+16+16)=104.
     */
    final int keySize;
    /** block and IV size; 0 for a stream cipher */
    final int blockSize;
    final String macAlgorithm;
    final int macSize;

    private CipherSuite(String name, int id, String transformation, String keyAlgorithm,
			int keySize, int blockSize, String macAlgorithm, int macSize) {
	this.name = name;
	this.id = id;
	this.transformation = transformation;
	this.keyAlgorithm = keyAlgorithm;
	this.keySize = keySize;
	this.blockSize = blockSize;
	this.macAlgorithm = macAlgorithm;
	this.macSize = macSize;
    }

    static CipherSuite valueOf(String name) {
	for (int i = 0; i < ALL.length; i++)
	    if (ALL[i].name.equals(name))
		return ALL[i];
	// An unknown name is refused here, while valueOf(int) returns null so that a peer's choice can
	// be checked.
	throw new IllegalArgumentException("Unsupported cipher suite: " + name);
    }

    static CipherSuite valueOf(int id) {
	for (int i = 0; i < ALL.length; i++)
	    if (ALL[i].id == id)
		return ALL[i];
	return null;
    }
}
