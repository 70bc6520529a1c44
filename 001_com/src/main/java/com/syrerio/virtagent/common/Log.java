/*
 * Writes log lines to a file opened at construction; FileWriter without an append flag replaces
 * any earlier file of that name.
 */
package com.syrerio.virtagent.common;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>Title: Log </p>
 */

public class Log
{

    private PrintWriter logFile;

    public static final int STDLOG = 0;
    public static final int DEBUG = 1;
    public static final int TRACE = 0x10;


    public Log(String logFilename) throws IOException
    {
        logFile = new PrintWriter (new FileWriter (logFilename));
    }

    public void finalize()
    {
        logFile.close();
    }

    public PrintWriter getLogWriter()
    {
        if (logFile != null)
            return logFile;
        return new PrintWriter (System.err);
    }

    /**
     * Synchronized so that lines from several threads do not interleave, and flushed each time so
     * that a line reaches the file at once.
     */
    public synchronized void println(String str)
    {
        logFile.println(str);
        logFile.flush();
    }

}
