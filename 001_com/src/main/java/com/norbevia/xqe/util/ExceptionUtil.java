package com.norbevia.xqe.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Static helpers for exceptions.
 */
public final class ExceptionUtil
{
    private ExceptionUtil()
    {
    }

    /**
     * Returns the stack trace of the throwable, with its causes, as printed by
     * {@link Throwable#printStackTrace()}.
     */
    public static String getStackTrace(Throwable throwable)
    {
        StringWriter buffer = new StringWriter();
        PrintWriter writer = new PrintWriter(buffer);
        // A null throwable throws NullPointerException here.
        throwable.printStackTrace(writer);
        // Flushed before the buffer is read, so no printed text is left in the writer.
        writer.flush();
        return buffer.toString();
    }
}
