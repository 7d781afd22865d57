package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes data into a record of one content type and sends it through
 * the transport on flush; a full record is sent as it fills.
 */
final class EngineOutputHandler extends OutputStream {

    final OutputRecord record;
    private final RecordTransport transport;

    /** For application data. */
    EngineOutputHandler(RecordTransport transport) {
	this(transport, (byte) 23);
    }

    EngineOutputHandler(RecordTransport transport, byte contentType) {
	this.transport = transport;
	this.record = new OutputRecord(contentType);
    }

    public void write(int b) throws IOException {
	write(new byte[] { (byte) b }, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
	while (len > 0) {
	    if (record.remainingCapacity() == 0)
		flush();
	    int n = Math.min(len, record.remainingCapacity());
	    record.write(b, off, n);
	    off += n;
	    len -= n;
	}
    }

    public void flush() throws IOException {
	transport.writeRecord(record);
    }
}
