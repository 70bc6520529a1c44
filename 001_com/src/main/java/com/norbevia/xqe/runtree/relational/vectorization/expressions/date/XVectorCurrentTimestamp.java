package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

/**
 * Class that produces the current timestamp from the execution time of the context
 *
 */
public class XVectorCurrentTimestamp extends XVectorCurrentTime
{
    /** For serialization **/
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     * @param outputColumnNo
     */
    public XVectorCurrentTimestamp(int outputColumnNo)
    {
        // This inherits the current-time evaluation unchanged, so it produces the same
        // milliseconds, zero nanoseconds and time zone offset.
        super(outputColumnNo);
    }

    /**
     * Returns -1 as the type of this expression
     *
     * @see com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression#getType()
     */
    @Override
    public int getType()
    {
        return -1;
    }
}
