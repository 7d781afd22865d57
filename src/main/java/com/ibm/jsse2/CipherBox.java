package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The bulk cipher of one direction of a connection.  Block ciphers
 * run in CBC mode with TLS 1.0 padding, the IV chaining from record to
 * record.  NULL leaves the data as it is.
 */
final class CipherBox {

    static final CipherBox NULL = new CipherBox();

    private final Cipher cipher;
    private final int blockSize;

    private CipherBox() {
	cipher = null;
	blockSize = 0;
    }

    CipherBox(CipherSuite suite, byte[] key, byte[] iv, boolean encrypt)
	throws NoSuchAlgorithmException
    {
	blockSize = suite.blockSize;
	cipher = CryptoFactory.lookupCipher(suite.transformation);
	try {
	    SecretKeySpec spec = new SecretKeySpec(key, suite.keyAlgorithm);
	    int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
	    if (blockSize == 0)
		cipher.init(mode, spec);
	    else
		cipher.init(mode, spec, new IvParameterSpec(iv));
	} catch (GeneralSecurityException e) {
	    throw (NoSuchAlgorithmException) new NoSuchAlgorithmException(suite.transformation).initCause(e);
	}
    }

    /**
     * The length of len bytes once padded and encrypted.
     */
    int encryptedLength(int len) {
	if (blockSize == 0)
	    return len;
	return (len / blockSize + 1) * blockSize;
    }

    /**
     * Pads and encrypts len bytes at off in place; returns the new length.
     * The buffer must have room for the padding.
     */
    int encrypt(byte[] buf, int off, int len) {
	if (cipher == null)
	    return len;
	int newLen = encryptedLength(len);
	for (int i = len; i < newLen; i++)
	    buf[off + i] = (byte) (newLen - len - 1);
	try {
	    return cipher.update(buf, off, newLen, buf, off);
	} catch (GeneralSecurityException e) {
	    throw new RuntimeException(e);
	}
    }

    /**
     * Decrypts len bytes at off in place and strips the padding;
     * returns the new length.
     */
    int decrypt(byte[] buf, int off, int len) throws BadPaddingException {
	if (cipher == null)
	    return len;
	if (blockSize != 0 && (len == 0 || len % blockSize != 0))
	    throw new BadPaddingException("Bad record length: " + len);
	try {
	    cipher.update(buf, off, len, buf, off);
	} catch (GeneralSecurityException e) {
	    throw (BadPaddingException) new BadPaddingException(e.toString()).initCause(e);
	}
	if (blockSize == 0)
	    return len;
	int pad = buf[off + len - 1] & 0xff;
	if (pad + 1 > len)
	    throw new BadPaddingException("Bad padding length: " + pad);
	for (int i = len - pad - 1; i < len; i++)
	    if ((buf[off + i] & 0xff) != pad)
		throw new BadPaddingException("Bad padding");
	return len - pad - 1;
    }
}
