package com.ibm.jsse2;

import java.io.PrintStream;

/**
 * Debug tracing, on when the system property javax.net.debug is set.
 * Its value names the options to trace; "all" (or an empty value)
 * traces everything.
 */
final class Debug {

    static final PrintStream out = System.out;

    private static final String options = System.getProperty("javax.net.debug");

    private Debug() {
    }

    /**
     * Returns a tracer for the option, or null when tracing is off.
     */
    static Debug getInstance(String option) {
	return isOn(option) ? new Debug() : null;
    }

    static boolean isOn(String option) {
	if (options == null)
	    return false;
	return options.isEmpty() || options.contains("all") || options.contains(option);
    }

    /**
     * Reads a boolean system property; an empty name gives the default.
     */
    static boolean getBoolean(String name, boolean def) {
	String value = name.isEmpty() ? null : System.getProperty(name);
	return value == null ? def : Boolean.parseBoolean(value);
    }

    static void print(PrintStream s, String message) {
	s.print(message);
    }

    static void println(PrintStream s, String message) {
	s.println(message);
    }
}
