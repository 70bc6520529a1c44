/*
 * Base class for two-argument boolean comparisons. Each position accepts any type, and
 * validArgumentTypesImpl then rejects any pair that DataTypeComparator does not consider
 * comparable.
 */
package com.norbevia.xqe.function;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.types.IDataType;

public abstract class ComparisonFunction extends BooleanFunction
{
    /**
     * ALL_TYPES for each position lets the single-argument check pass, so the pairwise check below
     * is the real filter.
     */
    public static final byte[][] ACCEPTED_TYPES = new byte[][]{
                                                         DataTypeCode.ALL_TYPES, 
                                                         DataTypeCode.ALL_TYPES};
    
    public ComparisonFunction(String fName) 
    {
        super(fName, ACCEPTED_TYPES);
    }
    
    public ComparisonFunction(String fName, boolean fIsSharedFunction) 
    {
        super(fName, ACCEPTED_TYPES, fIsSharedFunction);
    }
    
    public boolean validArgumentTypesImpl(IDataType[] fArgumentTypes) 
    {
        return DataTypeComparator.isComparableTo(fArgumentTypes[0], fArgumentTypes[1]);
    }
    
}
