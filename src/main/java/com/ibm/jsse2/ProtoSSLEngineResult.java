package com.ibm.jsse2;

/**
 * The result of an engine's wrap or unwrap: a status and the bytes
 * consumed and produced.
 */
final class ProtoSSLEngineResult {

    enum Status {
	BUFFER_UNDERFLOW, BUFFER_OVERFLOW, OK, CLOSED,
	/** the handshake has output to wrap */
	HS_NEED_WRAP,
	/** the handshake waits for input to unwrap */
	HS_NEED_UNWRAP,
	/** the handshake has just completed */
	HS_FINISHED
    }

    private final Status status;
    private final int consumed;
    private final int produced;

    ProtoSSLEngineResult(Status status, int consumed, int produced) {
	this.status = status;
	this.consumed = consumed;
	this.produced = produced;
    }

    Status getStatus() {
	return status;
    }

    int inBytesConsumed() {
	return consumed;
    }

    int outBytesProduced() {
	return produced;
    }
}
