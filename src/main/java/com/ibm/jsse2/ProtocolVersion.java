package com.ibm.jsse2;

import java.util.HashMap;
import java.util.Map;

/**
 * A protocol version as carried in records and hellos.  There is one
 * shared instance per version, so versions compare with ==.
 */
final class ProtocolVersion {

    private static final Map versions = new HashMap();

    /** The version of a pure SSLv2 hello. */
    static final ProtocolVersion SSL_2 = of(0, 2);
    static final ProtocolVersion SSL_3 = of(3, 0);
    static final ProtocolVersion TLS_1 = of(3, 1);

    static final ProtocolVersion MIN = SSL_3;
    static final ProtocolVersion MAX = of(3, 3);
    static final ProtocolVersion DEFAULT = TLS_1;
    static final ProtocolVersion INITIAL = TLS_1;

    final byte major;
    final byte minor;
    final int code;

    private ProtocolVersion(int code) {
	this.code = code;
	this.major = (byte) (code >>> 8);
	this.minor = (byte) code;
    }

    static synchronized ProtocolVersion of(int major, int minor) {
	int code = ((major & 0xff) << 8) | (minor & 0xff);
	ProtocolVersion version = (ProtocolVersion) versions.get(Integer.valueOf(code));
	if (version == null) {
	    version = new ProtocolVersion(code);
	    versions.put(Integer.valueOf(code), version);
	}
	return version;
    }

    public String toString() {
	if (this == TLS_1)
	    return "TLSv1";
	if (this == SSL_3)
	    return "SSLv3";
	return (major & 0xff) + "." + (minor & 0xff);
    }
}
