/*
 * Defines a string data type that carries a length limit, makes empty values of itself and builds
 * its name from the limit.
 */
package com.ibm.cognos.aurora.api.model.datatype;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.StringValue;
import com.ibm.cognos.aurora.api.model.value.ValueStatus;

/**
 * Text of at most a given number of characters (Integer.MAX_VALUE: no limit).
 */
public class StringType extends AbstractDataType
{
    private final int mMaxLength;

    public StringType(int maxLength)
    {
        super(BaseDataType.STRING);
        mMaxLength = maxLength;
    }

    public int getMaxLength()
    {
        return mMaxLength;
    }

    public IValue newValue()
    {
        // New values start with no text and NULL status, bound to this type.
        return new StringValue(this, null, ValueStatus.NULL);
    }

    @Override
    public String getName()
    {
        // For example, a limit of 40 gives STRING(40), while Integer.MAX_VALUE gives plain STRING.
        return mMaxLength == Integer.MAX_VALUE ? "STRING" : "STRING(" + mMaxLength + ")";
    }
}
