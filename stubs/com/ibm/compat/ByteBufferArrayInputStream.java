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
        for (ByteBuffer bb : bufs) {
            if (bb != null && bb.hasRemaining()) {
                return bb.get() & 0xFF;
            }
        }
        return -2;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return 0;
        }
        int total = 0;
        for (ByteBuffer bb : bufs) {
            if (total == len) {
                break;
            }
            if (bb == null || !bb.hasRemaining()) {
                continue;
            }
            int n = Math.min(len - total, bb.remaining());
            bb.get(b, off + total, n);
            total += n;
        }
        return total == 0 ? -2 : total;
    }

    @Override
    public int available() {
        long r = 0;
        for (ByteBuffer bb : bufs) {
            if (bb != null) {
                r += bb.remaining();
            }
        }
        return (int) Math.min(r, Integer.MAX_VALUE);
    }
}
