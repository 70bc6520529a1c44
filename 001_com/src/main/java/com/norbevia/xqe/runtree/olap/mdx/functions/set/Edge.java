package com.norbevia.xqe.runtree.olap.mdx.functions.set;

/**
 * Edge
 */
public class Edge extends Crossjoin
{
    private static final String EDGE_FUNCTION_NAME = "Edge";

    /**
     * Initializes a new instance of the Edge class.
     */
    public Edge()
    {
        // no implementation
    }

    /**
     * Gets the name of the function.
     * 
     * @return the name of the function
     */
    @Override
    public String getName()
    {
        return EDGE_FUNCTION_NAME;
    }
}
