package com.norbevia.xqe.util;

import java.io.Writer;

/**
 * A Writer that appends to a StringBuilder, for collecting trace and dump output in memory
 * without the locking of StringWriter. Flush and close do nothing; toString returns the text
 * written so far.
 */
public class StringBuilderWriter extends Writer
{
    private final StringBuilder builder;

    public StringBuilderWriter(StringBuilder builder)
    {
        this.builder = builder;
    }

    @Override
    public void write(char[] cbuf, int off, int len)
    {
        builder.append(cbuf, off, len);
    }

    @Override
    public void write(int c)
    {
        // The int is narrowed to a char, dropping its high 16 bits.
        builder.append((char) c);
    }

    @Override
    public void write(String str, int off, int len)
    {
        // Writer passes an offset and a length, but StringBuilder wants start and end. Example:
        // off 2 and len 3 append characters 2 to 4.
        builder.append(str, off, off + len);
    }

    @Override
    public Writer append(CharSequence csq)
    {
        builder.append(csq);
        return this;
    }

    @Override
    public void flush()
    {
    }

    @Override
    public void close()
    {
    }

    @Override
    public String toString()
    {
        // Builds a new string from everything written so far on each call.
        return builder.toString();
    }
}
