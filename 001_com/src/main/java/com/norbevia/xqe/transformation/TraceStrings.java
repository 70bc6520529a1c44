/*
 * Holds fixed English text fragments for trace messages that say whether a node, or its parent,
 * sits within MDXQuery or MDXEdge nodes.
 */
package com.norbevia.xqe.transformation;

public class TraceStrings{

	public static final String TRACE_NOT = "not";
	/**
	 * Fragments carry no leading or trailing spaces.
	 */
	public static final String TRACE_SPACE = " ";
	public static final String TRACE_PERIOD = ".";
	public static final String TRACE_THE_NODE_IS = "The node is";
	public static final String TRACE_THE_PARENT_NODE_IS = "The parent node is";
	/**
	 * These location phrases already end with a period, unlike the subject phrases above.
	 */
	public static final String TRACE_WITHING_A_MDXQUERY_NODE = "within a MDXQuery node.";
	public static final String TRACE_WITHING_A_MDXEDGE_NODE  = "within a MDXEdge node.";
	public static final String TRACE_WITHING_BOTH_A_MDXQUERY_AND_A_MDXEDGE = "within both a MDXQuery and a MDXEdge node.";
	public static final String TRACE_NEITHER = "neither";
	public static final String TRACE_EITHER = "either";
	
}
