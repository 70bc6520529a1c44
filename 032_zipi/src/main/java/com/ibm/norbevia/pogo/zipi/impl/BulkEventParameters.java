/*
 * Holds the fields of one event saved in a batch, built from a string array, typed values or a
 * bare Marker. canBeSaved applies an EventProtectionPolicy to decide whether the event is kept. By
 * default all instances share one static policy, and setProtectionPolicy replaces it for a single
 * object.
 */
package com.ibm.norbevia.pogo.zipi.impl;

/**
 * Event Parameters used in a batch save 
 * 
 * 
 */
public class BulkEventParameters {

    /**
     * Created once at class load. Building it reads ZipiFactory.getConfig(), so the factory must
     * be usable by then.
     */
    private static final EventProtectionPolicy defaultProtectionPolicy = new EventProtectionPolicy();
    private EventProtectionPolicy protectionPolicy= defaultProtectionPolicy;

    private String step;
    private String action;
    private long startTimeInNanos;
    private long elapsedTimeInNanos;
    private long childrenElapsedTimeInNanos;
    private String threadName;
    private String objectPath;
    private Marker marker;
    
    /**
     * See Constructor below
     */
    public BulkEventParameters(String... eventParameters) throws ArrayIndexOutOfBoundsException, NumberFormatException {
        // Indexes 0 to 5 are required. With fewer than six strings this throws
        // ArrayIndexOutOfBoundsException, and a non-numeric value at 2, 3 or 4 throws
        // NumberFormatException. Index 6 is optional: {"s","a","100","50","0","t"} gives an
        // objectPath of null.
        this(eventParameters[0], eventParameters[1], 
                Long.valueOf(eventParameters[2]), 
                Long.valueOf(eventParameters[3]),  
                Long.valueOf(eventParameters[4]),
                eventParameters[5],
                eventParameters.length>6 ? eventParameters[6] :null
        );
    }

    /**
     * 7 Parameter Constructor
     */
    public BulkEventParameters(String step, String action,
            long startTimeInNanos, long elapsedTimeInNanos,
            long childrenElapsedTimeInNanos, String threadName,
            String objectPath) {
        this.step = step;
        this.action = action;
        this.startTimeInNanos = startTimeInNanos;
        this.elapsedTimeInNanos = elapsedTimeInNanos;
        this.childrenElapsedTimeInNanos = childrenElapsedTimeInNanos;
        this.threadName = threadName;
        this.objectPath = objectPath;
        // An action that qualifies also gets a Marker built from the action and path, which makes
        // hasMarker true and canBeSaved always true.
        if ( Marker.isMarkerAction( action )) {
            this.marker = new Marker(action, objectPath);
        }
    }

    public BulkEventParameters(Marker marker) {
        // Leaves every other field null or zero, and the event is still always savable through the
        // marker.
        this.marker = marker;
    }
    
    void setProtectionPolicy( EventProtectionPolicy protectionPolicy ) {
        this.protectionPolicy = protectionPolicy;
    }

    public long getElapsedTimeInNanos() throws NumberFormatException {
        return elapsedTimeInNanos;
    }

    public String getStep() {
        return step;
    }

    public String getAction() {
        return action;
    }

    public long getStartTimeInNanos() throws NumberFormatException {
        return startTimeInNanos;
    }

    public long getChildrenElapsedTimeInNanos() throws NumberFormatException {
        return childrenElapsedTimeInNanos;
    }

    public String getThreadName() {
        return threadName;
    }

    public String getObjectPath() {
        return objectPath;
    }

    public boolean canBeSaved( final int discardThresholdInMillis ) {
        // && binds tighter than ||, so the event is saved if it has a marker, or if it passes the
        // threshold and the sending-request check, or if the policy protects its action. For
        // example, with a 10 ms threshold and 20 ms elapsed, an action "*Sending request" whose
        // children took all 20 ms is dropped when sending-request is disabled. The exception is an
        // action starting with "cv." or "marker=".
        return hasMarker()
            || protectionPolicy.isAboveDiscardThreshold(getElapsedTimeInNanos(), discardThresholdInMillis) 
               && ( protectionPolicy.isSendingRequestEnabled() || 
                    !protectionPolicy.discardSendingRequestEvent(getAction(), getElapsedTimeInNanos(), getChildrenElapsedTimeInNanos() ) )
            || protectionPolicy.canProtect(action, objectPath);
            
    }

    public Marker getMarker() {
        return marker; 
    }

    public boolean hasMarker() {
        return marker != null;
    }

}
