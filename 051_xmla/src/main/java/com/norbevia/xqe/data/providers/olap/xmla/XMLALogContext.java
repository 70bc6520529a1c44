/*
 * Collects per-request details for logging an XML/A call: a sequential request number, the request
 * type and its hints, user identity, timings, response size, and running counts of axes, members,
 * tuples, cells, rows and data bytes. Instances are made only by enter(), which hands a new one to
 * Context.enter; get() fetches the current one with getCurrent, and exit() calls exitContext for
 * this class. The context refuses transfer, since isTransferable returns false and
 * transferableClone throws. Entering and leaving are written to a shared, lazily fetched logger
 * when it is on.
 */
package com.norbevia.xqe.data.providers.olap.xmla;

import com.norbevia.xqe.data.providers.olap.MetadataOperation;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.context.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class XMLALogContext extends Context {
    // Global XML/A request counter.
    private static final AtomicLong REQUEST_COUNTER = new AtomicLong(0);
    /**
     * Returned by getDiscoverRowset and getExecuteHint in place of null, so their callers always
     * get a string while the fields themselves keep null.
     */
    private static final String EMPTY_STRING = "";

    public enum RequestType {
        METADATA,
        DATA,
        CANCEL
    };

    /**
     * Filled on the first getLogger call and then reused by every instance.
     */
    private static XQELogger logger = null;

    public long getRequestNumber() {
        return requestNumber;
    }

    public IExecutionEnvironment getEnvironment() {
        return environment;
    }

    public void setEnvironment(IExecutionEnvironment theEnvironment) {
        environment = theEnvironment;
    }

    public MetadataOperation getMetadataOp() {
        return metadataOp;
    }

    public void setMetadataOp(MetadataOperation theMetadataOp) {
        metadataOp = theMetadataOp;
    }

    public String getDiscoverRowset() {
        return (null == discoverRowset) ? EMPTY_STRING : discoverRowset;
    }

    public void setDiscoverRowset(String theDiscoverRowset) {
        discoverRowset = theDiscoverRowset;
    }

    public String getExecuteHint() {
        return (null == executeHint) ? EMPTY_STRING : executeHint;
    }

    public void setExecuteHint(String theExecuteHint) {
        executeHint = theExecuteHint;
    }

    public void setRequestType(RequestType theRequestType) {
        requestType = theRequestType;
    }

    public RequestType getRequestType() {
        return requestType;
    }

    /**
     * The request type starts null, so all three tests return false until setRequestType is
     * called.
     */
    public boolean isMetadataRequest() {
        return (RequestType.METADATA == requestType);
    }

    public boolean isDataRequest() {
        return (RequestType.DATA == requestType);
    }

    public boolean isCancelRequest() {
        return (RequestType.CANCEL == requestType);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String theUserId) {
        userId = theUserId;
    }

    public String getCAMPassport() {
        return camPassport;
    }

    public void setCAMPassport(String theCAMPassport) {
        camPassport = theCAMPassport;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int theRetryCount) {
        retryCount = theRetryCount;
    }

    public long getFirstResponseTime() {
        return firstResponseTime;
    }

    public void setFirstResponseTime(long theFirstResponseTime) {
        firstResponseTime = theFirstResponseTime;
    }

    public long getParseTime() {
        return parseTime;
    }

    public void setParseTime(long theParseTime) {
        parseTime = theParseTime;
    }

    public long getResponseSize() {
        return responseSize;
    }

    public void setResponseSize(long theResponseSize) {
        responseSize = theResponseSize;
    }

    public int getNumExpectedEdges() {
        return numExpectedEdges;
    }

    public void setNumExpectedEdges(int theNumExpectedEdges) {
        numExpectedEdges = theNumExpectedEdges;
    }

    public int getAxisCount() {
        return axisCount;
    }

    /**
     * The axis count only grows, by one per call from zero; there is no setter to reset it.
     */
    public void incrementAxisCount() {
        axisCount++;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int theMemberCount) {
        memberCount = theMemberCount;
    }

    /**
     * Creates the list on the first call and returns the same mutable list after that, so callers
     * record counts by adding to it directly.
     */
    public List<Integer> getTupleCounts() {
        if (null == tupleCounts) {
            tupleCounts = new ArrayList<Integer>();
        }

        return tupleCounts;
    }

    /**
     * Same lazy pattern as getTupleCounts, with its own separate list.
     */
    public List<Integer> getTupleCardinalities() {
        if (null == tupleCardinalities) {
            tupleCardinalities = new ArrayList<Integer>();
        }

        return tupleCardinalities;
    }

    public long getCellCount() {
        return cellCount;
    }

    public void incrementCellCount() {
        cellCount++;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int theRowCount) {
        rowCount = theRowCount;
    }

    public long getDataSize() {
        return dataSize;
    }

    /**
     * Adds the delta as given, with no check on its sign.
     */
    public void incrementDataSize(long delta) {
        dataSize += delta;
    }

    public static XMLALogContext get() {
        return getCurrent(XMLALogContext.class);
    }

    /**
     * Leaves through exitContext keyed by this class, the same key get() uses to find the current
     * context.
     */
    public void exit() {
        exitContext(XMLALogContext.class);
    }

    /**
     * Returning false here, together with transferableClone throwing, keeps this context from
     * being cloned for transfer.
     */
    @Override
    protected boolean isTransferable() {
        return false;
    }

    protected void onEnter() {
        XQELogger theLogger = getLogger();
        // The message is logged only when the logger is on.
        if (theLogger.isOn()) {
            getLogger().log("XMLALogContext Entered");
        }
    }

    protected void onExit() {
        XQELogger theLogger = getLogger();
        if (theLogger.isOn()) {
            getLogger().log("XMLALogContext Exited");
        }

    }

    @Override
    protected Context transferableClone() throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * The only way to create an instance, since the constructor is private; the result of
     * Context.enter is cast back to this class.
     */
    public static XMLALogContext enter() {
        return (XMLALogContext) Context.enter(new XMLALogContext());
    }

    /**
     * The logger stays null until the first entry or exit needs it.
     */
    private static XQELogger getLogger() {
        if (null == logger) {
            logger = XMLALog.getLogger("XMLALogContext");
        }
        return logger;
    }

    public void setCAMPassportElement(org.dom4j.Element theCAMPassportElement) {
        camPassportElement = theCAMPassportElement;
    }

    public void setBiBusHeaderElement(org.dom4j.Element theBiBusHeaderElement) {
        biBusHeaderElement = theBiBusHeaderElement;
    }

    private XMLALogContext() {
    }

    /**
     * Assigned once per instance at construction; the counter starts at 0 and incrementAndGet
     * returns the new value, so the first context gets 1 and the next 2, across all threads.
     */
    private final long requestNumber = REQUEST_COUNTER.incrementAndGet();
    private IExecutionEnvironment environment;
    private MetadataOperation metadataOp = null;
    private String discoverRowset = null;
    private String executeHint = null;
    private RequestType requestType = null;
    private String userId = null;
    private String camPassport = null;
    private org.dom4j.Element camPassportElement = null;
    private org.dom4j.Element biBusHeaderElement = null;
    /**
     * These timing and size fields start at 0 and hold whatever callers set; this class does no
     * arithmetic on them.
     */
    private int retryCount = 0;
    private long firstResponseTime = 0;
    private long parseTime = 0;
    private long responseSize = 0;
    private int numExpectedEdges = 0;
    private int axisCount = 0;
    private int memberCount = 0;
    private List<Integer> tupleCounts = null;
    private List<Integer> tupleCardinalities = null;
    private long cellCount = 0;
    private int rowCount = 0;
    private long dataSize = 0;
}
