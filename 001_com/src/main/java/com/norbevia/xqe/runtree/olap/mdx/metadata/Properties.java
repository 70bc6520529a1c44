/*
 * Holds shared string keys for metadata properties, such as descriptions, captions, default
 * members, aggregation and display format. The class has constants only.
 */
package com.norbevia.xqe.runtree.olap.mdx.metadata;

public class Properties
{
    public static final String PROPERTIES_GEN_DESCRIPTION = "description";
    public static final String PROPERTIES_DIM_ALL_LEVEL = "all level";
    public static final String PROPERTIES_DIM_ALL_CAPTION = "all caption";
    public static final String PROPERTIES_DIM_DEFAULT_MEMBER = "default member";
    public static final String PROPERTIES_LEV_AGGREGATE = "aggregate";
    public static final String PROPERTIES_MEM_CAPTION = "caption";
    /**
     * Unlike the other keys, this one has no spaces and mixed case, so lookups must match it
     * exactly.
     */
    public static final String PROPERTIES_AGGREGATE_FUNCTION = "AggregationType";
    public static final String PROPERTIES_DISPLAY_FORMAT = "display format";
}
