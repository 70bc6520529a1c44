package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.usage.UsageTrackingService;
import com.norbevia.xqe.util.usage.indicators.IUsageIndicator;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorCategory;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorType;
import com.norbevia.xqeqte.QTEAbstractTransformation;
import com.norbevia.xqeqte.QTESharedPassNumbers;

/**
 * Transformation base class for objects that transform XQE query graphs or trees.
 * 
 */
public abstract class Transformation extends QTEAbstractTransformation<IXQEQueryNode, IPlanningEnvironment>
{
    public static final String PASSES_QUERY_CONDITION = "passesQueryCondition";
    public static final String PASSES_NODE_CONDITION = "passesNodeCondition";

    private static final String VALUE_TRUE = "true";
    private static final String VALUE_FALSE = "false";
    private static final String REASON = "reason";

    private IUsageIndicator usageCount;
    private IUsageIndicator reportUsageCount;
    private IUsageIndicator passTime;
    private IUsageIndicator failTime;
    private IUsageIndicator applyTime;
    private long mPassesTime = 0;
    private long mApplyTime = 0;
    
    /**
     * Constructor 
     */
    public Transformation()
    {
        super();
        initUsageCount();
    }

    /**
     * Constructor
     * @param sharedPassNumbers
     */
    public Transformation(QTESharedPassNumbers sharedPassNumbers)
    {
        super(sharedPassNumbers);
        initUsageCount();
    }

    /**
     * Creates all five indicators at once, so any one of them being null means none were created;
     * the usage methods re-run this when tracking is switched on after construction.
     */
    private void initUsageCount()
    {
        if (UsageTrackingService.transformationUsageTrackingEnabled()) {
            // indicator name is the class name relative to the transformation package, with '/' separators
            String name = getClass().getCanonicalName().substring(
                    "com.norbevia.xqe.transformation.".length()).replace('.', '/');
            usageCount = UsageTrackingService.getIndicator(
                    UsageIndicatorType.SIMPLE_INDICATOR,
                    UsageIndicatorCategory.TRANSFORMATION,
                    name
            );

            reportUsageCount = UsageTrackingService.getIndicator(
                    UsageIndicatorType.ONCE_PER_REPORT_INDICATOR,
                    UsageIndicatorCategory.REPORTS_PER_TRANSFORMATION,
                    name
            );

            passTime = UsageTrackingService.getIndicator(
                    UsageIndicatorType.SIMPLE_INDICATOR,
                    UsageIndicatorCategory.TRANSFORMATION_PASS_TIME,
                    name
            );

            failTime = UsageTrackingService.getIndicator(
                    UsageIndicatorType.SIMPLE_INDICATOR,
                    UsageIndicatorCategory.TRANSFORMATION_FAIL_TIME,
                    name
            );

            applyTime = UsageTrackingService.getIndicator(
                    UsageIndicatorType.SIMPLE_INDICATOR,
                    UsageIndicatorCategory.TRANSFORMATION_APPLY_TIME,
                    name
            );
        }
    }

    
    /**
     * Counts one application both globally and once per report, under the same name.
     */
    @Override
    public void incrementUsage()
    {
        if (UsageTrackingService.transformationUsageTrackingEnabled()) {
            
            if (usageCount == null)
                initUsageCount();
            
            // Only usageCount is null-checked; this relies on initUsageCount having set every
            // indicator together.
            usageCount.increment();
            
            reportUsageCount.increment();
        }
    }

    /**
     * Records the start time that endPassesNodeConditionUsage subtracts from; the two calls must
     * bracket one condition check.
     */
    @Override
    public void beginPassesNodeConditionUsage()
    {
        if (UsageTrackingService.transformationUsageTrackingEnabled()) {

            if (passTime == null || failTime == null)
                initUsageCount();
            
            mPassesTime = System.currentTimeMillis();
        }
    }

    @Override
    public void endPassesNodeConditionUsage(boolean pass)
    {
        if (UsageTrackingService.transformationUsageTrackingEnabled()) {
            // If tracking was off at begin and on at end, mPassesTime may still be zero and the
            // measured time becomes the full epoch time.
            long ms = System.currentTimeMillis() - mPassesTime;
            
            // Runs under one millisecond are dropped rather than recorded as zero, so the totals
            // hold only checks long enough to measure.
            if (ms > 0) {
                if (passTime == null || failTime == null)
                    initUsageCount();
                
                // The time goes to the pass or fail total, so cheap rejections are kept apart from
                // checks that lead to an apply.
                if (pass) {
                    passTime.add(ms);
                } else {
                    failTime.add(ms);
                }
            }
        }
    }

    /**
     * Same bracketing as the node condition timing, but for the apply step.
     */
    @Override
    public void beginApplyUsage()
    {
        if (UsageTrackingService.transformationUsageTrackingEnabled()) {

            if (applyTime == null)
                initUsageCount();
            
            mApplyTime = System.currentTimeMillis();
        }
    }

    @Override
    public void endApplyUsage()
    {
        if (UsageTrackingService.transformationUsageTrackingEnabled()) {
            // A result of zero or less, from a fast apply or a clock step backwards, is skipped
            // below.
            long ms = System.currentTimeMillis() - mApplyTime;
            
            if (ms > 0) {
                if (applyTime == null)
                    initUsageCount();
                
                applyTime.add(ms);
            }
        }
    }

    /**
     * @throws TransformationEngineException 
     */
    @Override
    protected void handleNoOpTransformation() throws TransformationEngineException
    {
        StringBuilder transfName = new StringBuilder();
        transfName.append(getTransformationLibrary().getLibraryName());
        transfName.append(" - ");
        transfName.append(this.getClass().getSimpleName());
        // An unlimited transformation that changes nothing could repeat without end, so it is an
        // error; one with bounded iterations is only a warning.
        if (getApplicableIterations() == 
            QTEAbstractTransformation.ApplicableIterations.UNLIMITED)
        {
            // no limit, so throw an exception
            throw new TransformationEngineException(XQEMessageKeys.QTE_NoOpTransformation, 
                transfName.toString());
        }
        else
        {
            // we still get the QTE logger, but now we just log a warning calling 
            // this transformation a No Op
            XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE,
                "XQE", "QueryEngine",
                LogLevel.WARN);
            // At INFO or TRACE the whole exception is logged so a stack trace is available; at
            // other levels only the message title is written.
            if(logger.getLogLevel() == LogLevel.INFO || logger.getLogLevel() == LogLevel.TRACE)
            {
                // if logging at that level, log the exception carrying the transformation's name
                TransformationEngineException e = new TransformationEngineException(
                    XQEMessageKeys.QTE_NoOpTransformation, transfName.toString());
                logger.log(LogLevel.INFO, e);
            }
            else
            {
                // otherwise print out the message's title for the no-op transformation
                XQEMessage fmtMsg = new XQEMessage(XQEMessageKeys.QTE_NoOpTransformation,
                    transfName.toString(), (IXQEQueryNode)null);
                logger.log(fmtMsg.getTitle(null));          
            }
        }
    }

    /**
     * This virtual method is called to determine whether the transformation name should be
     * preceeded by the transformation library for uniqueness when incrementing transformation
     * application counts. By default it returns <b>true<b>, but this may be overridden.
     * @return <b>true<b> if the transformation library's should be appended to the 
     * transformation's class referenced count key, or <b>false<b> if the transformation's name
     * by itself is unique enough. 
     */
    @Override
    protected boolean transformationNamePreceededByLibraryName()
    {
        // When no XQE configuration is loaded this returns false, which differs from the default
        // of true used when the configuration exists but the property is not set.
        XQEConfiguration configuration = 
            XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);

        if(configuration == null)
        {
            return false;
        }
        else
        {
            return configuration.getBooleanProperty("transformations[@namePreceededByLibrary]", true);
        }
    }


    /**
     * Trace whether the query condition passed, and why.
     */
    public final void traceQueryCondition(boolean status, String reason, XQETrace trace)
    {
        // Passing results are traced only when the "why applied" bit is set, and failing results
        // only when the "why not applied" bit is set, so each can be enabled alone.
        if (status)
        {
            if ((trace.getTraceLevel() & TransformationEngine.TRACE_WHY_TRANSFORMATION_APPLIED) != 0)
            {
                // Writes an element such as <passesQueryCondition pass="true" reason="..."/>.
                trace.beginElement(PASSES_QUERY_CONDITION);
                trace.attribute("pass", VALUE_TRUE);
                trace.attribute(REASON, reason);
                trace.endElement();
            }
        }
        else
        {
            if ((trace.getTraceLevel() & TransformationEngine.TRACE_WHY_TRANSFORMATION_NOT_APPLIED) != 0)
            {
                trace.beginElement(PASSES_QUERY_CONDITION);
                trace.attribute("pass", VALUE_FALSE);
                trace.attribute(REASON, reason);
                trace.endElement();
            }
        }
    }


    /**
     * Trace whether the node condition passed, and why.
     */
    public final void traceNodeCondition(boolean status, String reason, XQETrace trace)
    {
        // Uses the same bit rules as traceQueryCondition, but writes a passesNodeCondition
        // element.
        if (status)
        {
            if ((trace.getTraceLevel() & TransformationEngine.TRACE_WHY_TRANSFORMATION_APPLIED) != 0)
            {
                trace.beginElement(PASSES_NODE_CONDITION);
                trace.attribute("pass", VALUE_TRUE);
                trace.attribute(REASON, reason);
                trace.endElement();
            }
        }
        else
        {
            if ((trace.getTraceLevel() & TransformationEngine.TRACE_WHY_TRANSFORMATION_NOT_APPLIED) != 0)
            {
                trace.beginElement(PASSES_NODE_CONDITION);
                trace.attribute("pass", VALUE_FALSE);
                trace.attribute(REASON, reason);
                trace.endElement();
            }
        }
    }
   
    
    /**
     * static Transformation method
     * @param t
     * @param trace
     */
    public final static void traceExceptionMessage(Throwable t, XQETrace trace)
    {
        // Any nonzero trace level is enough; no particular bit is needed.
        if (trace.getTraceLevel() != 0) {
            trace.beginElement("exceptionMessage");
            // getLocalizedMessage may be null for exceptions built without a message.
            trace.data(t.getLocalizedMessage());
            trace.endElement();
        }
    }

    
    /**
     * dump() method used for tracing purposes
     */
    public void dump(XQETrace trace)
    {
        // Subclasses add their own content through dumpSpecificationReferences, inside this
        // element.
        trace.beginElement("transformation");
        trace.attribute("name", getName());
        trace.attribute("className", getClass().getName());
        dumpSpecificationReferences(trace);
        trace.endElement();
    }
    
    /**
     * Virtual method used to dump information on the transforms base classes
     * @param trace
     */
    public void dumpSpecificationReferences(XQETrace trace)
    {
        // nothing needed here
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // These are hacks so we don't have to cast the IPlanningEnvironment to
    // a PlanningEnvironment everywhere
    @Override
    public void apply(IXQEQueryNode nodeToTransform, IPlanningEnvironment planningEnv) 
    {
        // The cast throws ClassCastException unless the environment is a PlanningEnvironment;
        // subclasses override the PlanningEnvironment overloads.
        apply(nodeToTransform, (PlanningEnvironment)planningEnv);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, 
        IPlanningEnvironment planningEnv)
    {
        return passesNodeCondition(node,(PlanningEnvironment)planningEnv);
    }

    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, 
        IPlanningEnvironment environment)
    {
        return passesQueryCondition(node, (PlanningEnvironment)environment);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    
    /**
     * Apply the transformation to the plan node plan node 
     */
    public void apply(IXQEQueryNode planNode, PlanningEnvironment planningEnv)
    {
        // no op
    }
    
    /**
     * Apply the transformation to the plan node plan node 
     */
    public void applyToCompiledPlan(IXQEQueryNode planNode, PlanningEnvironment planningEnv)
    {
        // no op
    }

        /**
     * check the node condition
     */
    public boolean passesNodeCondition(IXQEQueryNode planNode, PlanningEnvironment planningEnv)
    {
        // By default every node passes, and the pass is traced as "No Node Condition".
        boolean status = true;
        
        XQETrace trace = planningEnv.getTrace();
        traceNodeCondition(status,"No Node Condition", trace);        // No Node Condition is the reason
        return status;                                                // always return true
    }
    
    /**
     * Check the query condition
     */
    public boolean passesQueryCondition(IXQEQueryNode plan, PlanningEnvironment planningEnv)
    {
        // By default every query passes, and the pass is traced as "No Query Condition".
        boolean status = true;

        XQETrace trace = planningEnv.getTrace();
        traceQueryCondition(status,"No Query Condition", trace);        // No Query Condition is the reason
        return status;                                                  // always return true
    }
}
