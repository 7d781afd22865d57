// Stand-in for the product's ByteBuffer[] input stream: reads go through the buffers in order; -2 means none left (underflow).
package com.ibm.compat;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class ByteBufferArrayInputStream extends InputStream {
    private final ByteBuffer[] bufs;

    public ByteBufferArrayInputStream(ByteBuffer[] bufs) {
        this.bufs = bufs;
    }

    @Override
    public int read() {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -2 : b[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        int total = 0;
        for (ByteBuffer bb : bufs) {
            int n = Math.min(len - total, bb.remaining());
            bb.get(b, off + total, n);
            total += n;
        }
        return total == 0 ? -2 : total;
    }
}
