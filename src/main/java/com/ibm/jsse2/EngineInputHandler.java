package com.ibm.jsse2;

/**
 * Holds the record that a transport reads its input into.
 */
final class EngineInputHandler {

    final InputRecord input = new InputRecord();

    EngineInputHandler(RecordTransport transport) {
    }
}
