/*
 * Static helpers for a compact binary encoding on DataOutput and DataInput. Non-negative ints take
 * 2 or 4 bytes and non-negative longs take 4 or 8, with the top bit of the first unit flagging the
 * longer form. Strings are written as a compressed-int byte length followed by their UTF-8 bytes,
 * so each read method must be paired with its matching write.
 */
package com.ibm.norbevia.aurora.core.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.Charset;

public final class EncodeUtil
{
    private static final String EMPTY_STRING = "";
    private static final Charset UTF_8_CHARSET = Charset.forName("UTF-8");

    private static final long LONG_LOW_HALF_MASK = 0x00000000FFFFFFFFL;
    private static final int INT_LOW_HALF_MASK = 0x0000FFFF;

    /**
     * Zero under these masks means the value fits the short form: below 2^31 for longs and below
     * 2^15 for ints, which leaves the flag bit clear.
     */
    private static final long LONG_HIGH_33_MASK = 0xFFFFFFFF80000000L;
    private static final int INT_HIGH_17_MASK = 0xFFFF8000;

    private static final long LONG_MSB_MASK = 0x8000000000000000L;
    private static final int INT_MSB_MASK = 0x80000000;
    private static final short SHORT_MSB_MASK = (short) 0x8000;

    // ========================================================================

    public static void writeString(DataOutput out, String value) throws IOException
    {
        byte[] utf8Data = value.getBytes(UTF_8_CHARSET);
        // The prefix counts UTF-8 bytes, not chars.
        writeCompressedInt(out, utf8Data.length);
        out.write(utf8Data);
    }

    public static String readString(DataInput in) throws IOException
    {
        int len = readCompressedInt(in);
        if (0 == len) {
            return EMPTY_STRING;
        }
        byte[] utf8Data = new byte[len];
        in.readFully(utf8Data);
        return new String(utf8Data, UTF_8_CHARSET);
    }

    // ========================================================================

    public static void writeCompressedLong(DataOutput output, long value) throws IOException
    {
        // The top bit is the form flag, so negative values cannot be encoded and are rejected.
        if (0 != (value & LONG_MSB_MASK)) {
            throw new IllegalArgumentException("Negtive values cannot be compressed - " +
                                               "most significant bit is reserved.");
        }
        if (0 == (value & LONG_HIGH_33_MASK)) {
            output.writeInt((int) (value & LONG_LOW_HALF_MASK));
        }
        else {
            // For example, 2^31 fails the short test and is written as 0x8000000080000000, and the
            // reader strips the flag off again.
            output.writeLong(value | LONG_MSB_MASK);
        }
    }

    public static long readCompressedLong(DataInput input) throws IOException
    {
        int high = input.readInt();
        if (0 != (high & INT_MSB_MASK)) {
            int low = input.readInt();
            // The flag is cleared from the high word, and low is masked so its sign extension
            // cannot spill into the upper 32 bits.
            return (((long) (high & (~INT_MSB_MASK))) << 32) | (((long) low) & LONG_LOW_HALF_MASK);
        }
        else {
            return (long) high;
        }
    }

    // ========================================================================

    public static void writeCompressedInt(DataOutput output, int value) throws IOException
    {
        if (0 != (value & INT_MSB_MASK)) {
            throw new IllegalArgumentException("Negtive values cannot be compressed - " +
                                               "most significant bit is reserved.");
        }
        // For example, 300 is written as two bytes 0x012C, and 100000 (0x186A0) as four bytes
        // 0x800186A0.
        if (0 == (value & INT_HIGH_17_MASK)) {
            output.writeShort((short) (value & INT_LOW_HALF_MASK));
        }
        else {
            output.writeInt(value | INT_MSB_MASK);
        }
    }

    public static int readCompressedInt(DataInput input) throws IOException
    {
        short high = input.readShort();
        // The short is sign-extended, so when its flag bit is set, high & 0xFFFF8000 equals the
        // sign-extended 0x8000.
        if (SHORT_MSB_MASK == (high & INT_HIGH_17_MASK)) {
            short low = input.readShort();
            // For example, high 0x8001 and low 0x86A0 give (0x0001 << 16) | 0x86A0 = 100000.
            return ((high & ~SHORT_MSB_MASK) << 16) | (((int) low) & INT_LOW_HALF_MASK);
        }
        else {
            return (int) high;
        }
    }

    // ========================================================================

    private EncodeUtil()
    {
    }

}
