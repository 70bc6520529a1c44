package com.zalnenex.mdx.datamodel;

/**
 * A missing (empty) cell value: it stands for any of the scalar types and carries no value.
 */
public class MissingValue extends AbstractValue
{
    public MissingValue()
    {
        mIsMissingValue = true;
    }

    public int getCSValueType()
    {
        return VALUE_MISSING;
    }

    public Object getObjectValue()
    {
        // A missing cell gives a null object and empty text, whatever type it stands in for.
        return null;
    }

    public String toString()
    {
        return "";
    }
}
