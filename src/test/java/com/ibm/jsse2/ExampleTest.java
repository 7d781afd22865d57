/*
 * Runs the Example program in a separate JVM with the stub security properties and full debug
 * tracing, then checks that it exits with status 0, that both the socket echo and the engine echo
 * appear with the expected suite and protocol, and that a hex dump was printed.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ExampleTest {

    /** The example runs with every trace on, and both echoes come back. */
    @Test
    void exampleEchoesWithTracingOn() throws Exception {
	// The child uses the same Java home and class path, so it runs the classes under test.
	Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				       "-Djava.security.properties=stubs/java.security", "-Djavax.net.debug=all",
				       "-cp", System.getProperty("java.class.path"), "com.ibm.jsse2.Example", "traced text")
	    .redirectErrorStream(true).start();
	// The output is read to the end before waitFor, so the child cannot block on a full pipe.
	String out = new String(p.getInputStream().readAllBytes());
	assertTrue(p.waitFor(60, TimeUnit.SECONDS));
	assertEquals(0, p.exitValue(), out);
	assertTrue(out.contains("socket: TLS_RSA_WITH_AES_128_CBC_SHA TLSv1 traced text"), out);
	assertTrue(out.contains("engine: TLS_RSA_WITH_AES_128_CBC_SHA TLSv1 traced text"), out);
	assertTrue(out.contains("0000: 16 03 01"), out);	// a hex dump of a handshake record
    }
}
