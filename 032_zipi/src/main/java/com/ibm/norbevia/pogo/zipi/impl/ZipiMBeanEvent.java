/*
 * Records one timed unit of work: nano and clock start times, the elapsed times derived from them,
 * the accumulated time of child events, and descriptive strings such as action, services, user and
 * object path. Most of those strings go through one static pool, so equal values held by many
 * events can share one instance. An event is built either for a fresh step, with default step "1"
 * and the constructing thread's name, or from a bulk parameter set, which also marks it as one of
 * several events. Each change to username, action or object path recomputes the protection flag
 * through a static policy object. The discard and save checks combine that flag, whether the step
 * is "1", whether the event is alone, and the elapsed time against a millisecond threshold.
 */
package com.ibm.norbevia.pogo.zipi.impl;

import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.pool.StringPool;
import com.norbevia.pogo.util.pool.WeakHashPool;
import com.ibm.norbevia.pogo.zipi.ZipiEvent;
import com.ibm.norbevia.pogo.zipi.ZipiFactory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log.Priority;

public class ZipiMBeanEvent implements
    ZipiEvent,
    Serializable
{
    private static final long serialVersionUID = -6226716943977564739L;
    private static final PogoLogger log = PogoLogger.getLogger();
    /**
     * Marks the first step: isFirstStep compares against it, and setStep falls back to it when
     * given null or an empty string.
     */
    private static final String DEFAULT_INITIAL_STEP = "1"; //$NON-NLS-1$
    public static final String  DEFAULT_INITIAL_CATEGORY = "UNCLASSIFIED"; //$NON-NLS-1$

    /**
     * One pool for all instances; intern hands back the pooled copy, so repeated strings across
     * events are stored once.
     */
    private static final StringPool stringPool = new WeakHashPool();
    /**
     * One policy shared by every event; it decides protection, summary protection and the discard
     * thresholds.
     */
    private static final EventProtectionPolicy protectionPolicy = new EventProtectionPolicy(); 

    private Marker  marker;
    private String  step;
    private long    startNanoTime;
    private long    startClockTime;
    private long    elapsedNanoTime;
    private long    elapsedClockTime;
    private long    childrenElapsedTime;
    private String  action;
    private String  source;
    private String  sourceService = "Dispatcher"; //$NON-NLS-1$
    private String  targetService;
    private String  threadName;
    private String  passport;
    private String  username;
    private String  objectPath;
    private String  category = DEFAULT_INITIAL_CATEGORY;
    private int     processID;
    private String  processName;
    private Map<String, Vector<String>>    formParameters;
    private boolean isProtected;
    /**
     * Starts true and is cleared by the bulk setup path or by handleSubsequentEventCreated;
     * isDiscardable reads it only for first-step events.
     */
    private boolean	isOnlyEvent = true;
    private boolean shouldDiscard = false;
	/**
	 * Strips any run of single quotes, double quotes and whitespace from both ends while leaving
	 * inner ones, e.g. ` "run 'a' report" ` becomes `run 'a' report`.
	 */
	private static final Pattern leadingAndTrailingQuotesAndSpaces = Pattern.compile("^['\"\\s]*|['\"\\s]*$"); //$NON-NLS-1$

    /**
     * Gives step "1", zero nano and clock start times, and the current thread's name.
     */
    public ZipiMBeanEvent() {
    	this(DEFAULT_INITIAL_STEP, 0, 0);
    }
    
    public void setShouldDiscard(boolean shouldDiscard) {
		this.shouldDiscard = shouldDiscard;
	}
    
    public boolean shouldDiscard() {
		return shouldDiscard;
	}
    
	/**
	 * The thread name is taken from whichever thread calls this constructor, so an event built on
	 * one thread and finished on another keeps the first thread's name.
	 */
	public ZipiMBeanEvent(String initialStep, long startNanoTime, long startClockTime) {
        setStep(initialStep);
        setNanoTime(startNanoTime);
        setStartClockTime(startClockTime);
        setThreadName(Thread.currentThread().getName());
    }
    
    /**
     * The clock start time is never set here, so it stays 0; the target service and process ID
     * come from the current service and the current timer at construction.
     */
    public ZipiMBeanEvent(BulkEventParameters bulkEventParameters) {
        setBulkEventParameters(bulkEventParameters);
        setTargetService(ZipiStorage.getCurrentService());
        setProcessID(ZipiFactory.getCurrentTimer().getProcessID());
    }

	/**
	 * A blank object path is skipped, so it cannot overwrite one already set. The event is then
	 * marked as not alone, which makes a step "1" event from this path discardable unless
	 * protected.
	 */
	public void setBulkEventParameters(
			BulkEventParameters bulkEventParameters) {
		setMarker(bulkEventParameters.getMarker());
		setStep(bulkEventParameters.getStep());
		setNanoTime(bulkEventParameters.getStartTimeInNanos());
		setAction(bulkEventParameters.getAction());
		setElapsedTime(bulkEventParameters.getElapsedTimeInNanos());
		setChildrenElapsedTime(bulkEventParameters.getChildrenElapsedTimeInNanos());
		setThreadName(bulkEventParameters.getThreadName());
		setNonEmptyObjectPath(bulkEventParameters.getObjectPath());
		assumeBulkEventsComeInPack();
    }
    
    public Marker getMarker() {
        return marker;
    }

    private void setMarker(Marker marker) {
		this.marker = marker;
	}
    
    /**
     * Needs both a marker and a type that reports itself valid; a null marker gives false.
     */
    public boolean isMarkerEvent() {
    	return marker != null && marker.getType().isValid();
    }
    
    private void assumeBulkEventsComeInPack() {
    	isOnlyEvent = false;
	}

    public long getStartTime() {
        return startNanoTime;
    }

    private void setNanoTime(long startNanoTime) {
        this.startNanoTime = startNanoTime;
    }

    public long getStartClockTime() {
        return startClockTime;
    }

    private void setStartClockTime(long startClockTime) {
        this.startClockTime = startClockTime;
    }

    public long getElapsedTime() {
        return elapsedNanoTime;
    }

	public void setElapsedTime(long elapsedNanoTime) {
		this.elapsedNanoTime = elapsedNanoTime;
	}
	
    public long getElapsedClockTime() {
        return elapsedClockTime;
    }

	public void setElapsedClockTime(long elapsedClockTime) {
		this.elapsedClockTime = elapsedClockTime;
	}
	
	public long getChildrenElapsedTime() {
		return childrenElapsedTime;
	}

    public void setChildrenElapsedTime(final long childrenElapsedTime) {
        this.childrenElapsedTime = childrenElapsedTime;
    }

    /**
     * Adds the child's elapsed nano time to the running total, so handling the same child twice
     * counts it twice.
     */
    public void handleChildEvent(final ZipiEvent event) {
        this.childrenElapsedTime += event.getElapsedTime();
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    /**
     * Both elapsed values are stop minus start, e.g. start 1000 and stop 4500 give 3500; the stop
     * values must come from the same clocks as the start values. Child time is left unchanged.
     */
    public void stop(long stopNanoTime, long stopClockTime) {

        setElapsedTime(stopNanoTime - startNanoTime);
        setElapsedClockTime(stopClockTime - startClockTime);

        log.debug("stop: elapsedNanoTime=", elapsedNanoTime, //$NON-NLS-1$
                  ", elapsedClockTime=", elapsedClockTime, //$NON-NLS-1$
                  ", childrenElapsedTime=", childrenElapsedTime, //$NON-NLS-1$
                  ", threadName=", threadName, ", hash: ", hashCode()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public void dump(String indent) {
        log.debug(indent, this);
    }

    public String toString() {
        return "ZipiMBeanEvent(hash=" + hashCode() //$NON-NLS-1$
										 + " startNanoTime=" + startNanoTime + ", elapsedNanoTime=" + elapsedNanoTime //$NON-NLS-1$ //$NON-NLS-2$
               + " startClockTime=" + startClockTime + ", elapsedClockTime=" + elapsedClockTime //$NON-NLS-1$ //$NON-NLS-2$
               + ", action=" + action + ", src=" + source + ", sourceService=" + sourceService //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
               + ", targetService=" + targetService + ", step=" + step //$NON-NLS-1$ //$NON-NLS-2$
               + ", thread=" + threadName + ", passport=" + passport //$NON-NLS-1$ //$NON-NLS-2$
               + ", username=" + username + ", objectPath=" + objectPath //$NON-NLS-1$ //$NON-NLS-2$
               + ", processID=" + processID + ", processName=" + processName //$NON-NLS-1$ //$NON-NLS-2$
               + ", marker=" + marker //$NON-NLS-1$
               + ")"; //$NON-NLS-1$
    }

    public String getAction() {
        return action;
    }

    /**
     * The raw value is logged before cleanup, and protection is recomputed afterwards because
     * action is one of the policy's inputs.
     */
    public void setAction(String action) {
        log.debug("raw action=", action, ", hash: ", hashCode()); //$NON-NLS-1$ //$NON-NLS-2$
        this.action = cleanupActionString(action);
        updateProtection();
    }

    /**
     * Null or empty input skips the pattern and goes straight to the pool; subclasses may override
     * this cleanup.
     */
    protected String cleanupActionString(String action) {
        if (StringUtils.isNotEmpty(action)) {
            action = leadingAndTrailingQuotesAndSpaces.matcher(action).replaceAll(""); //$NON-NLS-1$
        }
    	return intern(action);
    }
    
    protected String intern(String s) {
        return stringPool.intern(s);
    }
    
    private void updateProtection() {
    	isProtected = protectionPolicy.canProtect(username, action, objectPath);
	}

	public boolean isProtected() {
    	return isProtected;
    }
    
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        log.debug("source=", source, ", hash: ", hashCode()); //$NON-NLS-1$ //$NON-NLS-2$
        this.source = intern(source);
    }

    public String getSourceService() {
        return sourceService;
    }

    public void setSourceService(String sourceService) {
        log.debug("sourceService=", sourceService, ", hash: ", hashCode()); //$NON-NLS-1$ //$NON-NLS-2$
        this.sourceService = intern(sourceService);
    }

    public String getTargetService() {
        return targetService;
    }

	public void setTargetService(String targetService) {
        log.debug("targetService=", targetService, ", hash: ", hashCode()); //$NON-NLS-1$ //$NON-NLS-2$
        this.targetService = intern(targetService);
    }

    public String getStep() {
        return step;
    }

    private void setStep(String initialStep) {
        // Null or "" becomes "1"; a whitespace-only step is not empty to isEmpty and is kept as
        // given.
        step = StringUtils.isEmpty(initialStep) ? DEFAULT_INITIAL_STEP : intern(initialStep);
    }

    public String getThreadName() {
        return threadName;
    }

    public String getPassport() {
        return passport;
    }

    public void setPassport(String passport) {
        // the passport is a session credential, so its value is kept out of the log
        log.debug("passport set, hash: ", hashCode()); //$NON-NLS-1$
        this.passport = intern(passport);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        log.debug("username=", username, ", hash: ", hashCode()); //$NON-NLS-1$ //$NON-NLS-2$
        this.username = intern(username);
        // Username is an input to the protection policy, so the flag must be refreshed here.
        updateProtection();
    }

    /**
     * With no object path, falls back to the form parameters rendered as name=value pairs, which
     * is "" when none were added.
     */
    public String getObjectPath() {
        return StringUtils.isNotEmpty(objectPath)
        		? objectPath
        		: getFormParameters();
    }

	/**
	 * The log shows the raw path, while the stored value is the simplified, pooled one; protection
	 * is then recomputed.
	 */
	public void setObjectPath(String objectPath) {
        log.debug("objectPath=", objectPath, ", hash: ", hashCode()); //$NON-NLS-1$ //$NON-NLS-2$
        objectPath = ObjectPathSimplifier.getSimplifiedName(objectPath);
        this.objectPath = intern(objectPath);
        updateProtection();
    }

    /**
     * Null, empty and whitespace-only paths are ignored, leaving any earlier path in place.
     */
    private void setNonEmptyObjectPath(final String objectPath) {
        if ( StringUtils.isNotBlank(objectPath) ) {
            setObjectPath(objectPath);
        }
    }

	/**
	 * The map is created on first use; a second call with the same name replaces the earlier
	 * values.
	 */
	public void addFormParameter(final String name, final Vector<String> values) {
		createFormParametersIfNeeded();
		formParameters.put(intern(name), values);
	}

	private void createFormParametersIfNeeded() {
		if (formParameters == null) {
			formParameters = new HashMap<String, Vector<String>>();
		}
	}

    /**
     * Each value gives its own pair, e.g. name a with values 1 and 2 gives "a=1,a=2". Names with a
     * null value list add nothing, and pair order follows the HashMap, which does not keep
     * insertion order.
     */
    private String getFormParameters() {
    	if (formParameters == null) {
    		return StringUtils.EMPTY;
    	}
		StringBuilder sb = new StringBuilder();
    	for (Map.Entry<String, Vector<String>> entry : formParameters.entrySet()) {
    		appendFormParameter(sb,entry);
    	}
		return sb.toString();
    }

	private void appendFormParameter(StringBuilder sb, Map.Entry<String, Vector<String>> entry) {
		Vector<String> values = entry.getValue();
		if (values != null) {
    		for (String value : values) {
    			appendNameValue(sb, entry.getKey(), value);
    		}
		}
	}

	/**
	 * A comma goes before every pair except the first, so the result has no leading or trailing
	 * comma.
	 */
	private void appendNameValue(StringBuilder sb, String key, String value) {
		if (sb.length() > 0) {
			sb.append(',');
		}
		sb.append(key).append('=').append(value);
	}

    public int getProcessID() {
        return processID;
    }

    public void setProcessID(final int processID) {
        log.debug("processID=", processID, ", hash: ", hashCode()); //$NON-NLS-1$ //$NON-NLS-2$
        this.processID = processID;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        log.debug("processName=", processName, ", hash: ", hashCode()); //$NON-NLS-1$ //$NON-NLS-2$
        this.processName = intern(processName);
    }

    public static void setLogPriority(final Priority priority) {
        log.setPriority(priority);
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(final String cat) {
        log.debug("category=", cat, ", hash: ", hashCode()); //$NON-NLS-1$ //$NON-NLS-2$
        // Unlike the other string setters, the category is stored as given without going through
        // the pool.
        this.category = cat;
    }

	/**
	 * Called once another event follows this one, so a step "1" event stops counting as alone.
	 */
	public void handleSubsequentEventCreated() {
		isOnlyEvent = false;
	}
	
    /**
     * True only when the event is discardable and the policy finds its elapsed nano time below the
     * threshold in milliseconds.
     */
    public boolean canBeDiscarded(int discardThresholdInMillis) {
        return isDiscardable()
        		&& protectionPolicy.isBelowDiscardThreshold(getElapsedTime(), discardThresholdInMillis);
    }

    /**
     * A discardable event still stays in a summary when the policy protects its action for
     * summaries.
     */
    public boolean canBeRemovedFromSummary() {
    	return isDiscardable() && !protectionPolicy.isProtectedForSummaries(getAction());
	}
    
    /**
     * Because && binds before ||, this saves when protected, or on step "1", or when above the
     * threshold and either sending is enabled or the event is not flagged to discard; e.g. an
     * unprotected step "2" above the threshold, flagged to discard with sending disabled, is not
     * saved.
     */
    public boolean canBeSaved(int discardThresholdInMillis) {
        return isProtected()
        		|| isFirstStep()
        		|| protectionPolicy.isAboveDiscardThreshold(getElapsedTime(), discardThresholdInMillis)
        			&& (protectionPolicy.isSendingRequestEnabled() || !shouldDiscard());
    }

    /**
     * A protected event is never discardable; a step "1" event is discardable only while alone;
     * any other step is discardable.
     */
    public boolean isDiscardable() {
    	if (isProtected()) {
    		return false;
    	}
    	if (isFirstStep()) {
    		return isOnlyEvent;
    	}
		return true;
	}

	private boolean isFirstStep() {
		return DEFAULT_INITIAL_STEP.equals(getStep());
	}
}
