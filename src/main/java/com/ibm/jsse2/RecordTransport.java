package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.SSLException;

/**
 * What a handshaker needs of the engine or socket it runs over.
 */
interface RecordTransport {

    /** Protects the record with the write keys and sends it. */
    void writeRecord(OutputRecord record) throws IOException;

    /** Sends a fatal alert and throws the matching exception. */
    void fail(byte alertCode, String message) throws SSLException;

    /** Switches to the new write keys, after ChangeCipherSpec is sent. */
    void initWriteKeys() throws SSLException;

    /** Sets the negotiated version of outbound records. */
    void setProtocolVersion(ProtocolVersion version);

    EngineInputHandler getInputHandler();

    String peerHostName();

    int getPort();
}
