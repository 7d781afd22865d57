package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The queue of outbound records of an engine.  Each flush ends a
 * record; drains hand whole records to the caller's buffers.
 */
final class RecordBuffer extends OutputStream {

    private final LinkedList records = new LinkedList();
    private final ByteArrayOutputStream current;

    RecordBuffer(int size) {
	current = new ByteArrayOutputStream(size);
    }

    public void write(int b) {
	current.write(b);
    }

    public void write(byte[] b, int off, int len) {
	current.write(b, off, len);
    }

    public void flush() {
	if (current.size() > 0)
	    records.add(current.toByteArray());
	current.reset();
    }

    boolean isEmpty() {
	return records.isEmpty() && current.size() == 0;
    }

    int drainTo(ByteBuffer dst) throws IOException {
	return drainToAll(new ByteBuffer[] { dst });
    }

    /**
     * Moves as many whole records as fit into the buffers, at least one,
     * and flips each buffer over the bytes it received.
     */
    int drainToAll(ByteBuffer[] dsts) throws IOException {
	flush();
	int room = 0;
	for (int i = 0; i < dsts.length; i++)
	    room += dsts[i].remaining();
	int count = 0, total = 0;
	for (Iterator i = records.iterator(); i.hasNext(); ) {
	    byte[] record = (byte[]) i.next();
	    if (record.length > room - total)
		break;
	    total += record.length;
	    count++;
	}
	if (count == 0 && !records.isEmpty())
	    throw (IOException) new IOException().initCause(new BufferOverflowException());
	int[] start = new int[dsts.length];
	for (int i = 0; i < dsts.length; i++)
	    start[i] = dsts[i].position();
	int i = 0;
	for (; count > 0; count--) {
	    byte[] record = (byte[]) records.removeFirst();
	    for (int off = 0; off < record.length; ) {
		while (!dsts[i].hasRemaining())
		    i++;
		int n = Math.min(record.length - off, dsts[i].remaining());
		dsts[i].put(record, off, n);
		off += n;
	    }
	}
	for (int j = 0; j < dsts.length; j++) {
	    dsts[j].limit(dsts[j].position());
	    dsts[j].position(start[j]);
	}
	return total;
    }
}
