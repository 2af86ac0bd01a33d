package com.drabenix.tlapi.handler;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.UnsyncByteBuffer;

import java.io.IOException;

/**
 * A UTF-16 encoder.
 */
class UTF16Encoder extends AbstractEncoder
{
    public UTF16Encoder() {
    } // <init>()

    /**
     * Matches only the exact, case-sensitive name "UTF-16"; other spellings of the same encoding
     * are not accepted.
     */
    public static boolean canEncode(String encoding) {
        assert encoding != null : "UTF8Encoder::encode(): encoding is null.";
        return encoding.equals("UTF-16");
    } // canEncode(String)
    
    /**
     * Converts a UTF-8 range into big-endian UTF-16, high byte first. It fills primary from its
     * offset and spills whatever does not fit into secondary. Returns the number of bytes placed
     * in primary, which is zero when primary has no array or no room; in that case everything goes
     * to secondary.
     */
    public int render(ByteArrayReference primary, UnsyncByteBuffer secondary, byte[] bytes, int offset, int length) throws IOException {
        assert primary != null : "UTF16Encoder::render(): byteArrayReference is null.";
        assert secondary != null : "UTF16Encoder::render(): secondary is null.";
        assert bytes != null : "UTF16Encoder::render(): string is null.";

        byte[] arrayToRenderTo = primary.getArray();
        int renderingPosition = primary.getOffset();
        int remainingBytes = primary.getLength();
        
        byte firstByte;

        if (arrayToRenderTo == null || remainingBytes == 0) {
            render(secondary, bytes, offset, length);
            return 0;
        } else { // render until we run out of space
            // From here length is the exclusive end index: offset 4 and length 6 give an end of
            // 10.
            length += offset;
            int position = offset;
            
            // Fill the supplied array two bytes at a time, then handle a
            // single remaining byte, then overflow into the secondary buffer.
            while(remainingBytes > 1 && position < length) {
                // Each pass consumes one UTF-8 sequence and writes exactly one two-byte unit, so
                // the loop needs two free bytes before it starts a pass.
                firstByte = bytes[position];
                if ( (firstByte & 0x80) == 0)  { // ASCII
                    arrayToRenderTo[renderingPosition ++] = 0x00;
                    arrayToRenderTo[renderingPosition ++] = firstByte;
                }
                else if ((firstByte & 0xE0) == 0xE0) {  // three byte sequence
                    // Three-byte sequence to one unit. E2 82 AC gives 0x20 from the lead byte's
                    // low nibble and the second byte's middle bits, then 0xAC from the second
                    // byte's low two bits and the third byte's six bits. Masking before shifting
                    // keeps the sign of Java's byte out of the result.
                    arrayToRenderTo[renderingPosition++] = (byte)((firstByte & 0x0F) << 4 | (bytes[++position]& 0x3C) >> 2);
                    arrayToRenderTo[renderingPosition++] = (byte)((bytes[position] & 0x03) << 6 | (bytes[++position] & 0x3F));
                }
                else {  // two byte sequence
                    // Two-byte sequence: C3 A9 gives 0x00 then 0xE9, with the lead byte's payload
                    // bits split across both output bytes.
                    arrayToRenderTo[renderingPosition++] = (byte)((firstByte & 0x1C) >> 2);
                    arrayToRenderTo[renderingPosition++] = (byte)((firstByte & 0x03) << 6 | (bytes[++position] & 0x3F));
                    // the position was already advanced past the trailing byte.
                }
                remainingBytes -= 2;
                position ++;
            }

            // With one byte of room left, the unit is split: its high byte ends primary and its
            // low byte starts secondary. The combined output stays in order.
            if(remainingBytes == 1 && position < length) { // only has room for 1 byte left.
                // case for when there is only one byte left in the array
                firstByte = bytes[position];
                
                if ((firstByte & 0x80) == 0)  { // ASCII
                    arrayToRenderTo[renderingPosition ++] = 0x00;
                    secondary.append(firstByte);
                }
                else if ((firstByte & 0xE0) == 0xE0) {  // three byte sequence
                    arrayToRenderTo[renderingPosition ++] = (byte)((firstByte & 0x0F) << 4 | (bytes[++position]& 0x3C) >> 2);
                    secondary.append((byte)((bytes[position] & 0x03) << 6 | (bytes[++position] & 0x3F)));
                }
                else {  // two byte sequence
                    arrayToRenderTo[renderingPosition ++] = (byte)((firstByte & 0x1C) >> 2);
                    secondary.append((byte)((firstByte & 0x03) << 6 | (bytes[++position] & 0x3F)));
                    // the position was already advanced past the trailing byte.
                }
                // Now we are out of space in the byte array.
                remainingBytes --;
                position ++;
            }

            // Now we are out of room in the supplied array, so append to the secondary.
            while(position < length) {
                // Everything left goes to secondary, still two bytes per sequence.
                firstByte = bytes[position];
                
                if ( (firstByte & 0x80) == 0)  { // ASCII
                    secondary.append((byte)0);
                    secondary.append(firstByte);
                }
                else if ((firstByte & 0xE0) == 0xE0) {  // three byte sequence
                    secondary.append((byte)((firstByte & 0x0F) << 4 | (bytes[++position]& 0x3C) >> 2));
                    secondary.append((byte)((bytes[position] & 0x03) << 6 | (bytes[++position] & 0x3F)));
                }
                else {  // two byte sequence
                    secondary.append((byte)((firstByte & 0x1C) >> 2));
                    secondary.append((byte)((firstByte & 0x03) << 6 | (bytes[++position] & 0x3F)));
                    // the position was already advanced past the trailing byte.
                }
                position ++;
            }
        }

        // Counts only the bytes written into primary, including the high byte of a split unit.
        return renderingPosition - primary.getOffset();
    } // render(ByteArrayReference, UnsyncByteBuffer, byte[], int, int)

    /**
     * A char is already a UTF-16 unit, so it is written directly as high byte then low byte.
     * Returns the bytes placed in primary: 0 when all goes to secondary, 1 when the unit is split,
     * or 2.
     */
    public int render(ByteArrayReference byteArrayReference, UnsyncByteBuffer secondary, char character) throws IOException {
        assert byteArrayReference != null : "UTF16Encoder::render(): byteArrayReference is null.";                                                                          
        assert secondary != null : "UTF16Encoder::render(): secondary is null.";                                                                                            

        byte[] arrayToRenderTo = byteArrayReference.getArray();                                                                                     
        int renderingPosition = byteArrayReference.getOffset();                                                                                     
        int remainingBytes = byteArrayReference.getLength();    

        if (arrayToRenderTo == null || remainingBytes == 0) {                                                                                           
            // need to overflow                                                                                                                         
            secondary.append((byte)(character >> 8));                                                                                                     
            secondary.append((byte)(character & 0xFF));                                                                                                   
            return 0;                                                                                                                                   
        }
        else {
            // There may be room.                                                                                                                       
            if (remainingBytes == 1) {                                                                                                                      
                arrayToRenderTo[renderingPosition] = (byte)(character >> 8);                                                                                  
                secondary.append((byte)(character & 0xFF));                                                                                                   
                return 1;                                                                                                                                   
            }                                                                                                                                               
            else {                                                                                                                                          
                arrayToRenderTo[renderingPosition] = (byte)(character >> 8);                                                                                  
                arrayToRenderTo[renderingPosition + 1] = (byte)(character & 0xFF);                                                                            
                return 2;                                                                                                                                   
            }                                                                                                                                               
        }

    } // render(ByteArrayReference, UnsyncByteBuffer, Char)

    /**
     * Returns a new array with the UTF-16 form of name. Each UTF-8 sequence becomes two bytes, so
     * ASCII input doubles in size and three-byte sequences shrink from three bytes to two.
     */
    public byte[] encode(ByteArrayReference name) {
    
        assert name != null : "UTF16Encoder::encode(): name is null.";

        UnsyncByteBuffer buffer = new UnsyncByteBuffer(name.getLength());

        int position = name.getOffset();
        int endPosition = name.getLength() + position;
        byte[] bytes = name.getArray();
        byte firstByte;
        for(int n = position; n < endPosition; n++)
        {
            firstByte = bytes[n];
            if ( (firstByte & 0x80) == 0) // ASCII
            {
                buffer.append((byte)0);
                buffer.append(firstByte);
            }
            else if ((firstByte & 0xE0) == 0xE0)  // three byte sequence
            {
                buffer.append((byte)((firstByte & 0x0F) << 4 | (bytes[++n]& 0x3C) >> 2));
                buffer.append((byte)((bytes[n] & 0x03) << 6 | (bytes[++n] & 0x3F)));
            }
            else // two byte sequence
            {
                buffer.append((byte)((firstByte & 0x1C) >> 2));
                buffer.append((byte)((firstByte & 0x03) << 6 | (bytes[++n] & 0x3F)));
            }
        }
        return buffer.copyBytes();
    } // encode(ByteArrayReference)
    
   public final byte[] getByteOrderMark() {
        return UTF16_BOM;
    } // getByteOrderMark()

    /** byte order mark returned for this encoding.  */
    private static final byte[] UTF16_BOM = {(byte)0xEF, (byte)0xBB, (byte)0xBF};

    /**
     * Actually write out the utf-16 string.
     *
     * @param secondary the buffer to append to.
     * @param bytes the utf-8 encoded source.
     * @param offset the position in the byte array to start at.
     * @param length the number of bytes to encode.
     *
     * @exception java.io.IOException occurs when there is an error writing 
     *            the output.
     */
    protected void render(UnsyncByteBuffer secondary, byte[] bytes, int offset, int length) throws IOException {
 
        assert secondary != null : "UTF16Encoder::render(): secondary is null.";
        assert bytes != null : "UTF16Encoder::render(): string is null.";
        byte firstByte;
       
        // Turns length into the exclusive end index of the range, as in the method above.
        length += offset;
        for(int n = offset; n < length; n++)
        {
            firstByte = bytes[n];
            if ( (firstByte & 0x80) == 0) // ASCII
            {
                secondary.append((byte)0);
                secondary.append(firstByte);
            }
            else if ((firstByte & 0xE0) == 0xE0)  // three byte sequence
            {
                secondary.append((byte)((firstByte & 0x0F) << 4 | (bytes[++n]& 0x3C) >> 2));
                secondary.append((byte)((bytes[n] & 0x03) << 6 | (bytes[++n] & 0x3F)));
            }
            else // two byte sequence
            {
                secondary.append((byte)((firstByte & 0x1C) >> 2));
                secondary.append((byte)((firstByte & 0x03) << 6 | (bytes[++n] & 0x3F)));
            }
        }
    } // render(UnsyncByteBuffer, byte[], int, int)
}
