// Stand-in for the product's stream helper (outside library): read a stream to its end.
package com.drabenix.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class StreamHelper {
    private StreamHelper() {
    }

    /** All remaining bytes of the stream. */
    public static byte[] copy(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    /** All remaining bytes of the stream, decoded as UTF-8. */
    public static String copyToString(InputStream in) throws IOException {
        return new String(copy(in), StandardCharsets.UTF_8);
    }

    /** Reads the stream to its end and drops the bytes. */
    public static void drain(InputStream in) throws IOException {
        byte[] buffer = new byte[4096];
        while (in.read(buffer) >= 0) {
        }
    }
}
