package com.ibm.cognos.aurora.api.storage.data.tabular;

/**
 * The parameters of the sequence an identity column draws its values from; a null field keeps the
 * database's default.
 */
public class SequenceParameters
{
    /**
     * These are boxed types, so that null can mean "keep the database default".
     */
    public Long mStartWith;
    public Long mMinValue;
    public Long mMaxValue;
    public Long mIncrementBy;
    public Boolean mCycle;
    public Long mCache;
}
