package com.ibm.jsse2;

/**
 * Receives the handshake bytes of records as they are read or written.
 */
interface RecordHandler {

    void deliver(byte[] buf, int off, int len);

    /**
     * Drops the bytes of the last delivery, which a different form of
     * the same message replaces.
     */
    void flushPending();
}
