package com.ibm.cognos.aurora.api.model.datatype;

/**
 * The double-precision floating point type, for callers that create it themselves rather than
 * take the shared instance from {@link DataTypes#getDoubleType()}.
 */
public class DoubleType extends NumericType
{
    public DoubleType()
    {
        super(BaseDataType.DOUBLE);
    }
}
