package com.ibm.jsse2;

/**
 * What a handshake can serve.
 */
interface HandshakeState {

    /**
     * Tells whether the suite can be served; with checkCipher set the
     * suite's cipher must also be available.
     */
    boolean supports(CipherSuite suite, boolean checkCipher);
}
