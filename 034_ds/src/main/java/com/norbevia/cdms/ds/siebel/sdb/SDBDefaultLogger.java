/*
 * Writes log lines to standard output as date, level, class name and message joined as
 * "<date>:<LEVEL>:<class> - <message>", and is the logger used when no other logger factory has
 * been installed. Both level checks return true, so every guarded debug and info call prints. The
 * overloads that call printStackTrace send the trace to standard error, apart from the message
 * line.
 */
package com.norbevia.cdms.ds.siebel.sdb;

import com.norbevia.cdms.ds.logger.Logger;

import java.util.Date;

class SDBDefaultLogger implements Logger {

    private static final String LEVEL_DEBUG = "DEBUG";
    private static final String LEVEL_INFO = "INFO";
    private static final String LEVEL_ERROR = "ERROR";

    /**
     * Class whose name tags each line; null prints an empty name.
     */
    private Class<?> mClass = null;

    public SDBDefaultLogger(Class<?> clazz) {
        mClass = clazz;
    }

    public boolean isDebug() {
        return true;
    }

    private void printToConsole(String level, String logMsg) {
        String className = null;
        if(mClass != null) {
            className = mClass.getName();
        } else {
            className = "";
        }

        System.out.println(new Date(System.currentTimeMillis()).toString () +
                            ":" + level + ":" + className + " - " + logMsg);
    }

    public void debug(String logMsg) {
        printToConsole(LEVEL_DEBUG,logMsg);
    }

    public void debug(String errorMsg, Throwable t) {
        printToConsole(LEVEL_DEBUG,errorMsg);
        t.printStackTrace();
    }

    public boolean isInfo() {
        return true;
    }

    public void info(String logMsg) {
        printToConsole(LEVEL_INFO,logMsg);
    }

    public void info(String errorMsg, Throwable t) {
        printToConsole(LEVEL_INFO,errorMsg);
        t.printStackTrace();
    }

    /**
     * The log overloads report at ERROR level.
     */
    public void log(String logMsg) {
        printToConsole(LEVEL_ERROR,logMsg);
    }

    public void log(Throwable t) {
        t.printStackTrace();
    }

    public void log(String errorMsg, Throwable t) {
        printToConsole(LEVEL_ERROR,errorMsg);
    }

}
