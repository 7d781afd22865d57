/*
 * Computes the HMAC that protects each record in one direction, keyed with a MAC secret and
 * counting records with its own sequence number. NULL stands for no MAC, with size 0 and an empty
 * result.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The TLS record MAC: an HMAC over the sequence number, the record
 * header and the data.  NULL computes nothing.
 */
final class MAC {

    static final MAC NULL = new MAC();

    private final Mac mac;
    private final ProtocolVersion version;
    /**
     * Starts at 0 and grows by one with each compute, so each direction needs its own instance.
     */
    private long sequence;

    private MAC() {
	mac = null;
	version = null;
    }

    MAC(String algorithm, byte[] secret, ProtocolVersion version)
	throws NoSuchAlgorithmException
    {
	this.version = version;
	try {
	    mac = Mac.getInstance(algorithm);
	    mac.init(new SecretKeySpec(secret, algorithm));
	} catch (GeneralSecurityException e) {
	    throw (NoSuchAlgorithmException) new NoSuchAlgorithmException(algorithm).initCause(e);
	}
    }

    int size() {
	return mac == null ? 0 : mac.getMacLength();
    }

    byte[] compute(byte type, byte[] buf, int off, int len) {
	if (mac == null)
	    return new byte[0];
	// The eight sequence bytes go in big-endian order, most significant first.
	for (int shift = 56; shift >= 0; shift -= 8)
	    mac.update((byte) (sequence >>> shift));
	sequence++;
	mac.update(new byte[] { type, version.major, version.minor,
				(byte) (len >>> 8), (byte) len });
	mac.update(buf, off, len);
	// doFinal also resets the Mac for the next record.
	return mac.doFinal();
    }
}
