/*
 * Builds decorations as instances of one private class holding a kind byte and a text, and writes
 * them to a binary stream as that byte followed by the text. Because every decoration comes from
 * here, encodeBinary can cast to that class. Equality and hashing depend only on the kind and the
 * text.
 */
package com.ibm.cognos.aurora.api.model.value.decor;

import com.ibm.cognos.aurora.api.util.EncoderContext;
import com.ibm.icu.util.Currency;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Makes value decorations and writes and reads them. Two decorations of the same kind and value
 * are equal.
 */
public final class ValueDecorations
{
    /**
     * These bytes are the stored kinds, so changing them changes the binary format; decodeBinary
     * accepts only 1 through 3.
     */
    private static final byte CURRENCY = 1;
    private static final byte PERCENT = 2;
    private static final byte THOUSANDS_SEPARATOR = 3;

    private ValueDecorations()
    {
    }

    /**
     * @return the decoration showing the currency (by its ISO 4217 code).
     */
    public static IValueDecoration getCurrencyDecoration(Currency currency)
    {
        return new Decoration(CURRENCY, currency.getCurrencyCode());
    }

    public static IValueDecoration getPercentDecoration(char symbol)
    {
        return new Decoration(PERCENT, String.valueOf(symbol));
    }

    public static IValueDecoration geThousandsSeparatorDecoration(char separator)
    {
        return new Decoration(THOUSANDS_SEPARATOR, String.valueOf(separator));
    }

    public static void encodeBinary(DataOutput out, EncoderContext ctx, IValueDecoration decoration) throws IOException
    {
        // Anything not made by this class throws ClassCastException here.
        Decoration d = (Decoration) decoration;
        out.writeByte(d.mKind);
        // writeUTF stores a 2-byte length followed by modified UTF-8, and throws
        // UTFDataFormatException above 65535 encoded bytes.
        out.writeUTF(d.mValue);
    }

    public static IValueDecoration decodeBinary(DataInput in, EncoderContext ctx) throws IOException
    {
        byte kind = in.readByte();
        // Both fields are read before the kind is checked, so a rejected record has still been
        // consumed from the stream.
        String value = in.readUTF();
        if (kind < CURRENCY || kind > THOUSANDS_SEPARATOR)
        {
            throw new IOException("Unknown value decoration kind: " + kind);
        }
        return new Decoration(kind, value);
    }

    private static final class Decoration implements IValueDecoration
    {
        final byte mKind;
        final String mValue;

        Decoration(byte kind, String value)
        {
            mKind = kind;
            mValue = value;
        }

        @Override
        public boolean equals(Object obj)
        {
            return obj instanceof Decoration && ((Decoration) obj).mKind == mKind && ((Decoration) obj).mValue.equals(mValue);
        }

        @Override
        public int hashCode()
        {
            // A percent decoration with "%" hashes to 2 * 31 + 37 = 99.
            return mKind * 31 + mValue.hashCode();
        }

        @Override
        public String toString()
        {
            switch (mKind)
            {
                case CURRENCY:
                    return "currency(" + mValue + ")";
                case PERCENT:
                    return "percent(" + mValue + ")";
                default:
                    return "thousandsSeparator(" + mValue + ")";
            }
        }
    }
}
