/*
 * Base for encoders that write bytes into a bounded output window and spill whatever does not fit
 * into a secondary buffer. The write methods copy raw bytes and return how many landed in the
 * window, leaving the caller to advance it. The render overloads funnel whole arrays and
 * references into the abstract offset-and-length render, which subclasses implement along with
 * character rendering, encoding and byte order mark lookup.
 */
package com.drabenix.tlapi.handler;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.UnsyncByteBuffer;

import java.io.IOException;

abstract class AbstractEncoder {
    /**
     * Shared empty array a subclass can return from getByteOrderMark when its encoding has no
     * mark.
     */
    protected static final byte[] ABSENT_BOM = new byte[0];
    public int write(ByteArrayReference byteArrayReference, UnsyncByteBuffer secondary, byte[] string) throws IOException {
        assert byteArrayReference != null : "AbstractEncoder::write(): byteArrayReference is null.";
        assert secondary != null : "AbstractEncoder::write(): secondary is null.";
        assert string != null : "AbstractEncoder::write(): string is null.";
        byte[] array = byteArrayReference.getArray();
        int offset = byteArrayReference.getOffset();
        int length = byteArrayReference.getLength();
        // Overflow case: with a window of 3 bytes and a 5-byte string, bytes 0 to 2 go to the
        // window, bytes 3 and 4 are appended to secondary, and 3 is returned.
        if (length < string.length) {
            // A zero-length window skips the copy and sends the whole string to secondary.
            if (length > 0) {
                System.arraycopy(string, 0, array, offset, length);
            }
            secondary.append(string, length, string.length - length);
            return length;
        } else {
            // The string fits, so nothing is spilled and secondary is left untouched.
            System.arraycopy(string, 0, array, offset, string.length);
            return string.length;
        }
    }
    
    public int write(ByteArrayReference byteArrayReference, UnsyncByteBuffer secondary, ByteArrayReference string) throws IOException {
        assert byteArrayReference != null : "AbstractEncoder::write(): byteArrayReference is null.";
        assert secondary != null : "AbstractEncoder::write(): secondary is null.";
        assert string != null : "AbstractEncoder::write(): string is null.";
        byte[] toArray = byteArrayReference.getArray();
        int toOffset = byteArrayReference.getOffset();
        int toLength = byteArrayReference.getLength();
        byte[] fromArray = string.getArray();
        int fromOffset = string.getOffset();
        int fromLength = string.getLength();
        // An empty source writes nothing to either buffer and returns 0.
        if (fromLength > 0) {
            if (toLength < fromLength) {
                if (toLength > 0) {
                    System.arraycopy(fromArray, fromOffset, toArray, toOffset, toLength);
                }
                // The spill starts where the window copy stopped, so the source offset is added:
                // with fromOffset 10, fromLength 6 and toLength 4, bytes 10 to 13 fill the window
                // and bytes 14 and 15 go to secondary.
                secondary.append(fromArray, toLength + fromOffset, fromLength - toLength);
                return toLength;
            }
            System.arraycopy(fromArray, fromOffset, toArray, toOffset, fromLength);
            return fromLength;
        }
        return 0;
    }
    
    public int render(ByteArrayReference byteArrayReference, UnsyncByteBuffer secondary, ByteArrayReference string) throws IOException {
        assert string != null : "AbstractEncoder::render(): string is null.";
        // Unpacks the reference so subclasses only implement the array, offset and length form.
        return this.render(byteArrayReference, secondary, string.getArray(), string.getOffset(), string.getLength());
    }
    
    public int render(ByteArrayReference byteArrayReference, UnsyncByteBuffer secondary, byte[] array) throws IOException {
        assert array != null : "AbstractEncoder::render(): string is null.";
        return this.render(byteArrayReference, secondary, array, 0, array.length);
    }
    
    public abstract int render(ByteArrayReference byteArrayReference, UnsyncByteBuffer secondary, byte[] string, int offset, int length) throws IOException;
    
    public abstract int render(ByteArrayReference byteArrayReference, UnsyncByteBuffer secondary, char character) throws IOException;
    
    public abstract byte[] encode(ByteArrayReference string);
    
    public abstract byte[] getByteOrderMark();
}
