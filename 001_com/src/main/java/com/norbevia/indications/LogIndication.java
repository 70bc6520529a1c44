package com.norbevia.indications;

/**
 * One record of the platform's typed logging: who logged it (component and version), at what
 * level (the log4j level values, 10000 debug to 50000 fatal) and the request context. The
 * subclasses are the audit, trace and performance records.
 */
public abstract class LogIndication
{
    private final String component;
    private final int version;
    /**
     * Defaults to 0, which is no log4j level, so it is logged as DEBUG (10000).
     */
    private int level;
    /**
     * Stamped when the record is made, not when it is logged.
     */
    private long time = System.currentTimeMillis();
    /**
     * The creating thread, which need not be the one that logs it.
     */
    private String threadID = String.valueOf(Thread.currentThread().getId());
    private String sessionID;
    private String requestID;
    private String subRequestID;
    private String operation;
    private String status;
    private String logData;

    protected LogIndication(String component, int version)
    {
        this.component = component;
        this.version = version;
    }

    /** The record's kind as it appears in the log, e.g. "Audit". */
    public abstract String getType();

    public String getComponent() { return component; }
    public int getVersion() { return version; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public String getThreadID() { return threadID; }
    public void setThreadID(String threadID) { this.threadID = threadID; }
    public String getSessionID() { return sessionID; }
    public void setSessionID(String sessionID) { this.sessionID = sessionID; }
    public String getRequestID() { return requestID; }
    public void setRequestID(String requestID) { this.requestID = requestID; }
    public String getSubRequestID() { return subRequestID; }
    public void setSubRequestID(String subRequestID) { this.subRequestID = subRequestID; }
    public String getOperation() { return operation; }
    public void setOperation(String operation) { this.operation = operation; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getLogData() { return logData; }
    public void setLogData(String logData) { this.logData = logData; }

    @Override
    public String toString()
    {
        // The same line the log output carries for this record.
        return new LogIndicationRenderer().doRender(this);
    }
}
