package com.ibm.jsse2;

/**
 * Names the JCE provider that every crypto lookup falls back on.
 */
final class ProviderSettings {

    private ProviderSettings() {
    }

    static String getDefaultProvider() {
	return "ForwardingJCE";
    }

    /**
     * True when the system property com.ibm.jsse2.defaultProviderOnly
     * asks for the default provider alone.
     */
    static boolean isDefaultProviderOnly() {
	return Boolean.getBoolean("com.ibm.jsse2.defaultProviderOnly");
    }
}
