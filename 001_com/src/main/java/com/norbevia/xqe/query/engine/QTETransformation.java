/*
 * Serves as the base for query tree rewrite rules. Each rule carries pass numbers, node types, a
 * name, a traversal mode and an iteration limit, and subclasses supply apply plus optional query
 * and node conditions that report pass or fail to the trace. A library constructs its rules, fills
 * in UNDEFINED mode and iteration settings from its own defaults, attaches itself, and then shifts
 * the relative pass numbers by its starting pass. Every constructor registers five usage
 * indicators named after the concrete class, and the counting and timing methods feed them.
 * Whether getName adds the library name as a prefix comes from configuration read into static
 * flags shared by all rules.
 */
package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.usage.UsageTrackingService;
import com.norbevia.xqe.util.usage.indicators.IUsageIndicator;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorCategory;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorType;

public abstract class QTETransformation {
    public enum Mode {
        UNDEFINED, TOP_DOWN, BOTTOM_UP, INDEXED
    }

    public enum ApplicableIterations {
        UNDEFINED, INITIAL, UNLIMITED
    }

    /**
     * Relative pass numbers until the library shifts them by its starting pass; -1 entries are
     * never shifted, so the default single -1 stays -1.
     */
    protected int[] mPassNumbers = { -1 };
    /**
     * Stays null unless a subclass sets it, so getTypes can return null.
     */
    protected int[] mTypes = null;
    /**
     * When null, getName falls back to the class name.
     */
    protected String mName = null;
    protected boolean mBottomUpRestart = false;
    protected Mode mMode = Mode.UNDEFINED;
    protected ApplicableIterations mApplicableIterations = ApplicableIterations.UNDEFINED;

    private static final String PASSES_QUERY_CONDITION = "passesQueryCondition";
    private static final String PASSES_NODE_CONDITION = "passesNodeCondition";
    private static final String EXCEPTION_MESSAGE = "exceptionMessage";
    private static final String NO_QUERY_CONDITION = "No Query Condition";
    private static final String NO_NODE_CONDITION = "No Node Condition";
    private static final String PASS = "pass";
    private static final String VALUE_TRUE = "true";
    private static final String VALUE_FALSE = "false";
    private static final String REASON = "reason";

    private QTETransformationLibrary mLibrary;
    /**
     * Static, so the naming decision is shared by every rule in the JVM; both flags default to
     * false, which leaves names unprefixed until configuration turns prefixing on.
     */
    private static boolean mDeterminedIfLibraryPreceedsName;
    private static boolean mPreceedNameByLibraryName;
    
	/**
	 * True when mPassNumbers came from a shared collection; alignment then leaves the shift to the
	 * library, which shifts each shared collection itself.
	 */
	private boolean mSharedPassNumbers = false ;

    
    
    public QTETransformation() {
    	mSharedPassNumbers = false ;
    	initUsageCount();    
    }

    public QTETransformation(QTESharedPassNumbers sharedPassNumbers) {
    	mPassNumbers = sharedPassNumbers.getPassNumbers();
    	mSharedPassNumbers = true ;
    	initUsageCount();    
    }
    
    private IUsageIndicator usageCount;
    private IUsageIndicator reportUsageCount;
    private IUsageIndicator passTime;
    private IUsageIndicator failTime;
    private IUsageIndicator applyTime;
    
    /**
     * Called from both constructors; each of the five indicators is looked up by type, category
     * and the package-relative class name, so every instance of one class uses the same names.
     */
    public void initUsageCount() {
        // The substring assumes the concrete class sits under com.norbevia.xqe.transformation.; a
        // class elsewhere with a shorter name throws StringIndexOutOfBoundsException here. For
        // example, a.b.Foo under that package becomes the indicator name "a/b/Foo".
        String name = this.getClass().getCanonicalName().substring("com.norbevia.xqe.transformation.".length()).replace('.', '/');
        usageCount = UsageTrackingService.getIndicator( UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.TRANSFORMATION, name);
        reportUsageCount = UsageTrackingService.getIndicator(UsageIndicatorType.ONCE_PER_REPORT_INDICATOR, UsageIndicatorCategory.REPORTS_PER_TRANSFORMATION, name);
        passTime = UsageTrackingService.getIndicator( UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.TRANSFORMATION_PASS_TIME, name);
        failTime = UsageTrackingService.getIndicator( UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.TRANSFORMATION_FAIL_TIME, name);
        applyTime = UsageTrackingService.getIndicator( UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.TRANSFORMATION_APPLY_TIME, name);
    }
    
    /**
     * Counts one application both in the running total and in the per-report counter.
     */
    public void incrementUsage() {
        usageCount.increment();
        reportUsageCount.increment();
    }
    
    /**
     * Sends the condition-check duration to the pass or the fail timing indicator, depending on
     * the outcome.
     */
    public void recordPassTime(boolean pass, long ms) {
        if (pass){ 
            passTime.add(ms);
        } else {
            failTime.add(ms);
        }
    }

    public void recordApplyTime(long ms) {
        applyTime.add(ms);
    }
    
    public final int[] getPassNumbers() {
        return mPassNumbers;
    }

    public final int[] getTypes() {
        return mTypes;
    }

    /**
     * Strips the package from getClass().getName(), so a.b.Rule gives Rule and a nested
     * a.b.Outer$Inner keeps Outer$Inner; with prefixing on and library Lib attached the result is
     * Lib:Rule. Prefixing calls getTransformationLibrary, so it needs the library that the library
     * constructor sets.
     */
    public final String getName() {
        String name;

        if (mName == null) {
            name = getClass().getName();
            name = name.substring(name.lastIndexOf('.') +1);
        } else {
            name = mName;
        }

          determineIfNamePreceededByLibraryName();
        if (mPreceedNameByLibraryName){                
                name =  getTransformationLibrary().getLibraryName() + ":" +  name;
            }        

        return name;
    }

	public final Mode getMode() {
        return mMode;
    }

	/**
	 * Only an UNDEFINED mode is replaced. A rule declaring TOP_DOWN keeps it, an UNDEFINED rule
	 * under a BOTTOM_UP library becomes BOTTOM_UP, and if both are UNDEFINED it becomes INDEXED.
	 * Repeat calls change nothing once the mode is resolved.
	 */
	public void resolveMode(Mode libraryValue){
        if(mMode == Mode.UNDEFINED){
            mMode = libraryValue;
            if(mMode == Mode.UNDEFINED){
                mMode = Mode.INDEXED;
            }
        }
    }

    public final boolean getBottomUpRestart() {
    	return mBottomUpRestart;
    }
    
    public final ApplicableIterations getApplicableIterations() {
        return mApplicableIterations;
    }

    /**
     * Same resolution as resolveMode, but the final fallback is UNLIMITED.
     */
    public final void resolveApplicableIterations(ApplicableIterations libraryValue) {        
        if(mApplicableIterations == ApplicableIterations.UNDEFINED){            
            mApplicableIterations = libraryValue;
            if(mApplicableIterations == ApplicableIterations.UNDEFINED){
                mApplicableIterations = ApplicableIterations.UNLIMITED;
            }
        }
    }

    /**
     * The default accepts every query and traces a passing result with a no-condition reason;
     * environment must be non-null because its trace is read.
     */
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment) {
    	boolean status = true ;
    	XQETrace trace = environment.getTrace();
        traceQueryCondition(status, NO_QUERY_CONDITION, trace);
        return status;
    }

    /**
     * Node-level counterpart with the same default: always true, traced as passing.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
    	boolean status = true ;
    	XQETrace trace = environment.getTrace();
        traceNodeCondition(status, NO_NODE_CONDITION, trace);
        return status;
    }

    public abstract void apply(IXQEQueryNode node, PlanningEnvironment environment);

    /**
     * Writes this transformation's name, class name and specification
     * references to the trace.
     */
    public void dump(XQETrace trace) {
    	trace.beginElement("transformation", -1);
        trace.attribute("name", getName());
        trace.attribute("className", getClass().getName());
        dumpSpecificationReferences(trace);

        trace.endElement();
    }

    public void dumpSpecificationReferences(XQETrace trace) {
    	// do nothing by default
    }

    /**
     * The trace level is a bit mask: bit value 2 enables passing results and 4 enables failing
     * ones, so level 6 writes both, level 2 only passes and level 4 only failures.
     */
    public final void traceQueryCondition(boolean status, String reason, XQETrace trace) {
    	if (status) {
            if((trace.getTraceLevel() & 2) != 0) {
				trace.beginElement(PASSES_QUERY_CONDITION, -1);
	            trace.attribute(PASS, VALUE_TRUE);
	            trace.attribute(REASON, reason);
	            trace.endElement();
            }
    	} else {
            if((trace.getTraceLevel() & 4) != 0) {
	            trace.beginElement(PASSES_QUERY_CONDITION, -1);
	            trace.attribute(PASS, VALUE_FALSE);
	            trace.attribute(REASON, reason);
	            trace.endElement();
            }
    	}
    }

    /**
     * Same masking as traceQueryCondition, written under the node condition element.
     */
    public final void traceNodeCondition(boolean status, String reason, XQETrace trace) {
        if(status) {
        	if((trace.getTraceLevel() & 2) != 0) {
                trace.beginElement(PASSES_NODE_CONDITION, -1);
                trace.attribute(PASS, VALUE_TRUE);
                trace.attribute(REASON, reason);
                trace.endElement();
        	}
        } else {
        	if((trace.getTraceLevel() & 4) != 0) {
                trace.beginElement(PASSES_NODE_CONDITION, -1);
                trace.attribute(PASS, VALUE_FALSE);
                trace.attribute(REASON, reason);
                trace.endElement();
        	}
        }
    }

    /**
     * Writes the message at any non-zero trace level, regardless of the pass and fail bits.
     */
    public static final void traceExceptionMessage(Throwable t, XQETrace trace) {
        if(trace.getTraceLevel() != 0) {
            trace.beginElement(EXCEPTION_MESSAGE, -1);
            trace.data(t.getLocalizedMessage());
            trace.endElement();
        }
    }

    
    /**
     * Package-private; the library calls this for each of its rules during construction.
     */
    void setTransformationLibrary(QTETransformationLibrary library) {
      mLibrary = library;
    }

    protected QTETransformationLibrary getTransformationLibrary(){
        return mLibrary;
    }

    /**
     * Returns early once the decision is marked done, or when no XQE configuration exists; in that
     * case the flag keeps its previous value. Otherwise the property defaults to true, so a
     * configuration without it turns prefixing on.
     */
    private static void determineIfNamePreceededByLibraryName() {    
        if (mDeterminedIfLibraryPreceedsName){
            return;
        }

        XQEConfiguration configuration =  XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        if (configuration == null) {
            return;
        }

        boolean preceededByLibraryName  = configuration.getBooleanProperty("transformations[@namePreceededByLibrary]", true);
        if (preceededByLibraryName){                
                mPreceedNameByLibraryName = true;
        }  else {
                mPreceedNameByLibraryName = false;
        }    
}
    
    /**
     * Adds the library's starting pass to each real entry: {0, 2, -1} with start 10 becomes {10,
     * 12, -1}. Calling it twice shifts twice, so the library calls it once, from its constructor.
     */
    protected void alignPassNumbersWithLibraryBasePassNumber(int startingPassNumber){    
    	if ( mSharedPassNumbers) return ;
       	for(int i=0; i < mPassNumbers.length; i++ ){
    	    if (mPassNumbers[i] != -1){
        	    mPassNumbers[i] += startingPassNumber;
    	    }
    	}
    }

}
