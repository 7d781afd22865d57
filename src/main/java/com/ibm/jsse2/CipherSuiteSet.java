package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered set of cipher suites.
 */
final class CipherSuiteSet {

    private static CipherSuiteSet supported;

    private final List suites = new ArrayList();

    private CipherSuiteSet() {
    }

    /**
     * The named suites; an unknown name is refused.
     */
    CipherSuiteSet(String[] names) {
	for (int i = 0; i < names.length; i++)
	    suites.add(CipherSuite.valueOf(names[i]));
    }

    /**
     * Finds the suites whose cipher and MAC this JVM can serve.
     */
    static synchronized void initSupported() {
	if (supported != null)
	    return;
	supported = new CipherSuiteSet();
	for (int i = 0; i < CipherSuite.ALL.length; i++) {
	    CipherSuite suite = CipherSuite.ALL[i];
	    try {
		CryptoFactory.lookupCipher(suite.transformation);
		javax.crypto.Mac.getInstance(suite.macAlgorithm);
		supported.suites.add(suite);
	    } catch (NoSuchAlgorithmException e) {
		// not available here
	    }
	}
    }

    static synchronized CipherSuiteSet getSupported() {
	initSupported();
	return supported;
    }

    /** All supported suites are enabled by default. */
    static CipherSuiteSet getDefault() {
	CipherSuiteSet set = new CipherSuiteSet();
	set.suites.addAll(getSupported().suites);
	return set;
    }

    boolean contains(CipherSuite suite) {
	return suites.contains(suite);
    }

    Iterator iterator() {
	return suites.iterator();
    }

    String[] toStringArray() {
	String[] names = new String[suites.size()];
	for (int i = 0; i < names.length; i++)
	    names[i] = ((CipherSuite) suites.get(i)).name;
	return names;
    }
}
