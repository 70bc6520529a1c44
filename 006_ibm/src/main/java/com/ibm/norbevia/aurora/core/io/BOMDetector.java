package com.ibm.norbevia.aurora.core.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Recognizes the byte order mark a text file starts with.
 */
public final class BOMDetector
{
    /**
     * The byte order marks and the character sets they stand for (longest first, as UTF-32LE
     * starts with the UTF-16LE mark).
     */
    public enum BOM
    {
        UTF_32BE("UTF-32BE", 0x00, 0x00, 0xFE, 0xFF),
        UTF_32LE("UTF-32LE", 0xFF, 0xFE, 0x00, 0x00),
        UTF_8("UTF-8", 0xEF, 0xBB, 0xBF),
        UTF_16BE("UTF-16BE", 0xFE, 0xFF),
        UTF_16LE("UTF-16LE", 0xFF, 0xFE);

        private final String mCharsetName;
        private final int[] mBytes;

        private BOM(String charsetName, int... bytes)
        {
            mCharsetName = charsetName;
            mBytes = bytes;
        }

        public String getCharsetName()
        {
            return mCharsetName;
        }

        /**
         * @return the number of bytes of the mark.
         */
        public int length()
        {
            return mBytes.length;
        }

        boolean matches(int[] head, int count)
        {
            // This guard keeps the zeros in unread slots from matching: a two-byte stream FF FE
            // would otherwise be taken as UTF-32LE.
            if (count < mBytes.length)
            {
                return false;
            }
            for (int i = 0; i < mBytes.length; i++)
            {
                if (head[i] != mBytes[i])
                {
                    return false;
                }
            }
            return true;
        }
    }

    private BOMDetector()
    {
    }

    /**
     * Reads up to four bytes from the stream.
     *
     * @return the mark the stream starts with, or null.
     */
    public static BOM detect(InputStream is) throws IOException
    {
        // Consumes up to four bytes and doesn't reset the stream; after a UTF-8 mark, the fourth
        // byte read, if any, is already text.
        int[] head = new int[4];
        int count = 0;
        while (count < head.length)
        {
            int b = is.read();
            if (b < 0)
            {
                break;
            }
            head[count++] = b;
        }
        // Relies on declaration order, so longer marks are tried before the shorter marks they
        // start with.
        for (BOM bom : BOM.values())
        {
            if (bom.matches(head, count))
            {
                return bom;
            }
        }
        // Null also for an empty stream.
        return null;
    }
}
