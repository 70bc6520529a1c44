package com.ibm.datatools.dwe.log.core;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * This is a log4j LoggingEvent that also carries a message type and display hints: time stamp
 * printing, color and border.
 */
public class LogEvent extends LoggingEvent {
    private int msgType;

    private boolean printTime = true;

    /**
     * The color defaults to an empty string rather than null, so readers get a string even when no
     * color is given.
     */
    private String color = "";

    private boolean printBorder = false;

    /**
     * @param msgType
     * @param fqEntry
     * @param loggerName
     * @param timeStamp
     * @param level
     * @param obj
     * @param stackTrace
     */
    public LogEvent(int msgType, String fqEntry, String loggerName, long timeStamp, Level level, String obj,
            Throwable stackTrace) {
        // The logger is looked up by name through log4j, so a name that is not yet known creates
        // that logger.
        super(fqEntry, Logger.getLogger(loggerName), timeStamp, level, obj, stackTrace);
        setMsgType(msgType);
    }

    /**
     * @param msgType
     * @param fqEntry
     * @param loggerName
     * @param timeStamp
     * @param level
     * @param obj
     * @param stackTrace
     * @param printTime
     */
    public LogEvent(int msgType, String fqEntry, String loggerName, long timeStamp, Level level, String obj,
            Throwable stackTrace, boolean printTime) {
        super(fqEntry, Logger.getLogger(loggerName), timeStamp, level, obj, stackTrace);
        setMsgType(msgType);
        setPrintTime(printTime);
    }

    /**
     * @param msgType
     * @param fqEntry
     * @param loggerName
     * @param timeStamp
     * @param level
     * @param obj
     * @param stackTrace
     * @param printTime
     * @param color
     * @param printBorder
     */
    public LogEvent(int msgType, String fqEntry, String loggerName, long timeStamp, Level level, String obj,
            Throwable stackTrace, boolean printTime, String color, boolean printBorder) {
        // This constructor sets every field explicitly, so a null color passed here replaces the
        // empty default.
        super(fqEntry, Logger.getLogger(loggerName), timeStamp, level, obj, stackTrace);
        setMsgType(msgType);
        setPrintTime(printTime);
        setColor(color);
        setPrintBorder(printBorder);
    }

    /**
     * @return the msgType
     */

    public int getMsgType() {
        return msgType;
    }

    /**
     * @param msgType
     *            the msgType to set
     */
    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    /**
     * @return the color
     */

    public String getColor() {
        return color;
    }

    /**
     * @param color
     *            the color to set
     */
    public void setColor(String color) {
        this.color = color;
    }

    /**
     * @return the printBorder
     */

    public boolean isPrintBorder() {
        return printBorder;
    }

    /**
     * @param printBorder
     *            the printBorder to set
     */
    public void setPrintBorder(boolean printBorder) {
        this.printBorder = printBorder;
    }

    /**
     * @return the printTime
     */

    public boolean isPrintTime() {
        return printTime;
    }

    /**
     * @param printTime
     *            the printTime to set
     */
    public void setPrintTime(boolean printTime) {
        this.printTime = printTime;
    }

    /**
     * @return true, if this is a severe log event 
     */

    public boolean isSevereLevel(){
        // Only ERROR and FATAL count as severe; WARN and lower levels return false.
        if (this.getLevel().equals(Level.ERROR) || this.getLevel().equals(Level.FATAL))
            return true;

        return false;
    }

}
