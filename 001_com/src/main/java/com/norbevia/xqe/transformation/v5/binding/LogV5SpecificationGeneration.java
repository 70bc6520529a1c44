package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.QueryEngineLoggingUtils;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.TraceLogManager;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Logs the generated V5 subquery specification.
 * 
 */
public final class LogV5SpecificationGeneration extends Transformation
{
    /**
     * Creates a new LogV5SpecificationGeneration transformation.
     */
    public LogV5SpecificationGeneration()
    {
        mName = "LogV5SpecificationGeneration";
        mPassNumbers = new int[] {21};
        mTypes = new int[] {V5NodeTypeEnum.QUERYSET};
        // In indexed mode the engine finds nodes of type 101002 through its index instead of
        // walking the whole tree.
        mMode = QTEAbstractTransformation.Mode.INDEXED;
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
    }

    /**
     * Apply transformation to log v5 subquery specification generation.
     * 
     * Assumes the given node is a V5QuerySet
     * 
     * Logs the V5QuerySet.
     * 
     * 
     * @param node  The node to transform.
     * @param environment  The QueryEngine environment.
     * 
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        final RequestEnvironment reqEnv = environment.getRequestEnvironment();
        final TraceLogManager tlm = TraceLogManager.getInstance();
        
        final V5QuerySet qs = (V5QuerySet)node;

        // Logs the whole query set together with the request environment, which carries the
        // request and subrequest IDs.
        tlm.logV5QuerySet(qs, reqEnv);

        // Marks the tree as modified even though logging does not change it; this flag may affect
        // how the engine schedules later passes.
        environment.setTreeHasBeenModified();
    }
    
    /**
     * Checks if needs to log v5 subquery specification.
     * 
     * 
     * @param  node the node to check
     * @param  environment the QueryEngine environment
     * @return  true if the v5 query set will be logged; otherwise false.
     * 
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
            PlanningEnvironment environment)
    {
        final XQETrace trace = environment.getTrace();

        // Logging is checked first because it is the cheapest rejection and holds for the whole
        // multi-request context.
        if (!QueryEngineLoggingUtils.isLogV5SubquerySpecificationGenerationTraceEnabled(
                environment.getMultiRequestContext())) {
            traceQueryCondition(false, "The logging is not enabled.", trace);
            return false;
        }

        final RequestEnvironment reqEnv = environment.getRequestEnvironment();

        final String requestId = reqEnv.getRequestID();
        final String subRequestId = reqEnv.getSubRequestID();

        // Only subrequests are logged, so the top-level query set specification is not written by
        // this transformation.
        if (!TraceLogManager.isSubRequest(requestId, subRequestId)) {
            traceQueryCondition(false, "The query is not a subquery.",
                    trace);
            return false;
        }

        traceQueryCondition(true,
                    "The V5 Query is a subquery and logging is enabled.",
                    trace);
        return true;
    }

}
