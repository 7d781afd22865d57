package com.ibm.jsse2;

import java.util.Arrays;
import java.util.List;

/**
 * A set of protocol names: "TLSv1", the protocol negotiated, and
 * "SSLv2Hello", which only sends the first client hello in SSLv2 format.
 */
final class ProtocolSet {

    static final String TLS_1 = "TLSv1";
    static final String SSL_2_HELLO = "SSLv2Hello";

    private static final ProtocolSet supported = new ProtocolSet(new String[] { SSL_2_HELLO, TLS_1 });

    private final List names;

    ProtocolSet(String[] protocols) {
	for (int i = 0; i < protocols.length; i++)
	    if (!supported(protocols[i]))
		throw new IllegalArgumentException("Unsupported protocol: " + protocols[i]);
	names = Arrays.asList(protocols.clone());
    }

    private static boolean supported(String name) {
	return TLS_1.equals(name) || SSL_2_HELLO.equals(name);
    }

    static ProtocolSet getSupported() {
	return supported;
    }

    boolean contains(String name) {
	return names.contains(name);
    }

    String[] toStringArray() {
	return (String[]) names.toArray(new String[0]);
    }
}
