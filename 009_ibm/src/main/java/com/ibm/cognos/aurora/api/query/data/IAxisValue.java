package com.ibm.cognos.aurora.api.query.data;

/**
 * A tuple of a result axis: the attribute values it holds and the set specification of the axis
 * it came from.
 */
public interface IAxisValue
{
    /**
     * Identifies the set specification this tuple came from.
     */
    short getSetSpecID();

    IAttributeValue[] getAttributeValues();
}
