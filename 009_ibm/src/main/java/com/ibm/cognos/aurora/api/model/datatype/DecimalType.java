package com.ibm.cognos.aurora.api.model.datatype;

import com.ibm.cognos.aurora.api.model.value.DecimalValue;
import com.ibm.cognos.aurora.api.model.value.IValue;

/**
 * An exact decimal number of a precision (total digits) and scale (digits after the point; a
 * negative scale drops digits before it).
 */
public class DecimalType extends NumericType
{
    public static final int MAX_PRECISION = 38;

    private final int mPrecision;
    private final int mScale;

    public DecimalType(int precision, int scale)
    {
        super(BaseDataType.DECIMAL);
        mPrecision = precision;
        mScale = scale;
    }

    public int getPrecision()
    {
        return mPrecision;
    }

    public int getScale()
    {
        return mScale;
    }

    @Override
    public IValue newValue()
    {
        return new DecimalValue(this, null);
    }

    @Override
    public String getName()
    {
        return "DECIMAL(" + mPrecision + "," + mScale + ")";
    }
}
