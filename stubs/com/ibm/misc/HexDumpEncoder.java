// Stand-in for the product's hex dump encoder: writes a plain hex dump of a stream (used by debug tracing).
package com.ibm.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class HexDumpEncoder {
    public HexDumpEncoder() {
    }

    /** Writes all bytes of in as lines of 16: "OOOO: hh .. hh  hh .. hh  ascii". */
    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        byte[] line = new byte[16];
        int offset = 0;
        while (true) {
            int n = 0;
            while (n < 16) {
                int r = in.read(line, n, 16 - n);
                if (r <= 0) {
                    break;
                }
                n += r;
            }
            if (n == 0) {
                break;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("%04X:", offset & 0xFFFF));
            for (int i = 0; i < 16; i++) {
                if (i == 8) {
                    sb.append(' ');
                }
                sb.append(i < n ? String.format(" %02X", line[i] & 0xFF) : "   ");
            }
            sb.append("  ");
            for (int i = 0; i < n; i++) {
                int c = line[i] & 0xFF;
                sb.append(c >= 0x20 && c < 0x7F ? (char) c : '.');
            }
            sb.append('\n');
            out.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
            offset += n;
            if (n < 16) {
                break;
            }
        }
        out.flush();
    }
}
