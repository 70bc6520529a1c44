package com.ibm.cognos.aurora.core.expert.rules;

/**
 * The TraceMessages is a open class that provide the standard trace
 * message that can be used when tracing info during the conditional test of
 * each transformation.
 */
public class TraceMessages {

    /**
     * These fragments carry no spaces of their own, so callers join them with TRACE_SPACE and end
     * with TRACE_PERIOD.
     */
    public static final String TRACE_NOT = "not";//$NON-NLS-1$

    public static final String TRACE_SPACE = " "; //$NON-NLS-1$

    public static final String TRACE_PERIOD = "."; //$NON-NLS-1$

    public static final String TRACE_THE_NODE_IS = "The node is"; //$NON-NLS-1$

    public static final String TRACE_THE_PARENT_NODE_IS =
        "The parent node is"; //$NON-NLS-1$

    /**
     * Ends with its own period, so TRACE_PERIOD is not appended after it.
     */
    public static final String TRACE_WITHING_A_MDXQUERY_NODE =
        "within a MDXQuery node."; //$NON-NLS-1$

    public static final String TRACE_WITHING_A_MDXEDGE_NODE =
        "within a MDXEdge node."; //$NON-NLS-1$

    public static final String TRACE_WITHING_BOTH_A_MDXQUERY_AND_A_MDXEDGE =
        "within both a MDXQuery and a MDXEdge node."; //$NON-NLS-1$

    /**
     * Paired with TRACE_EITHER to phrase negative and positive results about the enclosing node
     * kinds.
     */
    public static final String TRACE_NEITHER = "neither"; //$NON-NLS-1$

    public static final String TRACE_EITHER = "either"; //$NON-NLS-1$

}
