package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

/**
 * The local time is recalculated as part of the evaluate rather than compile,
 * so each evaluation returns the current time
 */
public class XVectorLocalTimestamp extends XVectorLocalTime {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * This reuses the LocalTime evaluation, so the output is the current instant in milliseconds.
     */
    public XVectorLocalTimestamp(int outputColumnNo)
    {
        super(outputColumnNo);
    }
    
    @Override
    public int getType() {
        return -1;
    }
    
}
