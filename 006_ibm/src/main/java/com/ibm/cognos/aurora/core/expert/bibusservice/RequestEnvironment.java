package com.ibm.cognos.aurora.core.expert.bibusservice;

import com.ibm.cognos.aurora.core.expert.inference.ExecutionEnvironment;
import com.ibm.cognos.aurora.core.expert.inference.IEnvironmentFactory;

import java.io.Writer;
import java.util.Locale;
import java.util.UUID;

/**
 * Provides an environment for an XQE request.
 * 
 * In general, instances of this class will be created with a parameterless constructor. Once created, it can be used
 * (and possibly handed as a copy to multiple threads).
 * 
 */
public final class RequestEnvironment extends XQEEnvironment {
	/**
	 * Placeholder text for values that are not known; no code in this class assigns it.
	 */
	public static final String UNKNOWN = "unknown";
	/**
	 * Trace levels: 0 none, 1 execution, 2 planning, 3 all, so 3 equals 1 plus 2 as bit flags; -1
	 * means nobody has set a level yet.
	 */
	public static final int TRACE_ENABLED_NOT_SET = -1;
	public static final int NO_TRACING = 0;
	public static final int EXECUTION_TRACE_ENABLED = 1;
	public static final int PLANNING_TRACE_ENABLED = 2;
	public static final int ALL_TRACE_ENABLED = 3;

	/**
	 * Starts as "not set" so callers can tell an untouched environment apart from one explicitly
	 * marked as untraced.
	 */
	private int traceEnabled = TRACE_ENABLED_NOT_SET;

	private ExecutionEnvironment mExecutionEnvironment = null;
	Locale runLocale;
	Locale productLocale;
	Locale expressionLocale;
	private Writer curTraceWriter;
	private String requestID;
	private String subRequestID;
	private String camPassport;
	private String camCapabilityPassport;
	/**
	 * Zero is only a default; randomSeedSet tells whether the seed was chosen on purpose, because
	 * a caller may legitimately pick zero.
	 */
	private int randomSeed = 0;
	private boolean randomSeedSet = false;
	private IEnvironmentFactory environmentFactory = null;

	private String mCMCacheContext = null;

	/**
	 * Tells whether and how a request was traced. This is not to control tracing of the request, but to determine
	 * if a request was traced.
	 * 
	 * NB: tracing is controlled via the passed in trace object and the tracing writer
	 * 
	 * @return traceEnabled, one of the trace constants, {@link #TRACE_ENABLED_NOT_SET} by default.
	 */
	public int getTraceEnabled() {
		return traceEnabled;
	}

	public void setTraceEnabled (final int traceValue) {
		traceEnabled = traceValue;
	}

	/**
	 * Set the execution environment object to carry state across operations
	 * @param env
	 */
	public void setExecutionEnvironment(ExecutionEnvironment env) {
		mExecutionEnvironment = env;		
	}
	
	/**
	 * Obtain the execution environment object to carry state across operations
	 * @return execution environment object, may be null if setter was not previously called
	 */
	public ExecutionEnvironment getExecutionEnvironment()	{
		return mExecutionEnvironment;
	}
	
	/**
	 * @return not necessarily a UUID, any type of string, MUST NOT BE NULL
	 */
	public String getRequestID() {
		return requestID;
	}

	public void setRequestID(String aRequestID) {
		requestID = aRequestID;
	}

	/**
	 * @return not necessarily a UUID, any type of string, MUST NOT BE NULL
	 */
	public String getSubRequestID() {
		return subRequestID;
	}

	public void setSubRequestID(String aSubRequestID) {
		subRequestID = aSubRequestID;
	}

	/**
	 * Defines the locale to be used for the presentation of localized product data.
	 * <p>
	 * Default setting is Locale.US.
	 * </p>
	 * 
	 * 
	 * @return Returns non-null instance of the product presentation locale for this query.
	 */
	public Locale getProductLocale() {
		// The getter fills in Locale.US on first read, so a stored null never reaches callers;
		// after that first read the default is fixed in the field.
		if (productLocale == null) {
			setProductLocale(Locale.US);
		}
		return productLocale;
	}

	public void setProductLocale(Locale aLocale) {
		productLocale = aLocale;
	}

	/**
	 * The running locale is the locale of the currently executing query.
	 * <p>
	 * Default setting is Locale.US.
	 * <p>
	 * 
	 * 
	 * @return Returns non-null instance of the running locale for this query.
	 */
	public Locale getRunLocale() {

		// decide on a default
		if (runLocale == null) {
			setRunLocale(Locale.US);
		}

		return runLocale;
	}

	public void setRunLocale(Locale aLocale) {
		runLocale = aLocale;
	}

	/**
	 * The locale used for the query expression.
	 * <p>
	 * Default setting is Locale.US.
	 * 
	 * @return Returns non-null instance of the locale used for the query expressions.
	 */
	public Locale getExpressionLocale() {
		if (expressionLocale == null) {
			setExpressionLocale(Locale.US);
		}
		return expressionLocale;
	}

	public void setExpressionLocale(Locale aLocale) {
		expressionLocale = aLocale;
	}

	/**
	 * @return not necessarily a UUID, any type of string, can be null
	 * 
	 */
	public String getCAMPassport() {
		return camPassport;
	}

	public void setCAMPassport(String aCAMPassport) {
		camPassport = aCAMPassport;
	}

	/**
	 * @return not necessarily a UUID, any type of string, can be null
	 * 
	 */
	public String getCAMCapabilityPassport() {
		return camCapabilityPassport;
	}

	public void setCAMCapabilityPassport(String aCAMCapabilityPassport) {
		camCapabilityPassport = aCAMCapabilityPassport;
	}

	/**
	 * @return random seed, 0 by default. It can be set through <tt>setRandomSeed(int)</tt>
	 */
	public int getRandomSeed() {
		return randomSeed;
	}

	/**
	 * Set the random seed so that random numbers in the query execution are reproducible.
	 * 
	 * @param newRandomSeed
	 *            integer value to use as random seed
	 */
	public void setRandomSeed(int newRandomSeed) {
		randomSeed = newRandomSeed;
		// Setting any value, zero included, marks the seed as set; nothing in this class ever
		// clears the flag.
		randomSeedSet = true;
	}

	/**
	 * Check if random seed for a request is reproducible or not.
	 * 
	 * @return true if random seed is set by calling <tt>setRandomSeed(int)</tt>
	 */
	public boolean isRandomSeedSet() {
		return randomSeedSet;
	}

	/**
	 * Create a shallow copy of this object with a new sub-request ID. Random seed may be repeated.
	 * 
	 * @return a copy of this object
	 */
	public RequestEnvironment duplicate() {
		// The copy shares the same trace writer, trace, locales and factory objects. The execution
		// environment, the cache context, the trace level and the capability passport are left at
		// their defaults.
		RequestEnvironment copy = new RequestEnvironment();
		copy.camPassport = camPassport;
		copy.curTraceWriter = curTraceWriter;
		copy.mTrace = mTrace;
		copy.expressionLocale = expressionLocale;
		copy.productLocale = productLocale;
		copy.runLocale = runLocale;
		copy.requestID = requestID;
		// Each copy gets a fresh random sub-request ID, so two duplicates of one parent never
		// share one, while the request ID stays the same.
		copy.subRequestID = UUID.randomUUID().toString();
		// If the seed has been set, propagate it to the subrequests.
		copy.randomSeed = randomSeed;
		copy.randomSeedSet = randomSeedSet;
		copy.environmentFactory = environmentFactory;
		return copy;
	}
	
	public String getCMCacheContext() {
		return mCMCacheContext;
	}

	public void setCMCacheContext(String value) {
		// Passing null throws a NullPointerException here, because the String constructor
		// dereferences its argument.
		mCMCacheContext = new String(value);
	}

	public void setEnvFactory(IEnvironmentFactory envFactory) {
		environmentFactory = envFactory;
	}

	public IEnvironmentFactory getEnvFactory() {
		return environmentFactory;
	}
}
