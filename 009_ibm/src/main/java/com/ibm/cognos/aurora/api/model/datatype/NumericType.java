/*
 * Numeric data type that rejects non-numeric base types when constructed and creates an empty
 * value object matching its base type.
 */
package com.ibm.cognos.aurora.api.model.datatype;

import com.ibm.cognos.aurora.api.model.value.DoubleValue;
import com.ibm.cognos.aurora.api.model.value.FloatValue;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.IntegerValue;
import com.ibm.cognos.aurora.api.model.value.LongValue;

/**
 * A number type: INTEGER, LONG, FLOAT, DOUBLE (and DECIMAL, see {@link DecimalType}).
 */
public class NumericType extends AbstractDataType
{
    protected NumericType(BaseDataType baseType)
    {
        super(baseType);
        // The check can only run after super, which Java requires first, so construction still
        // fails for any non-numeric base type.
        if (!baseType.isNumeric())
        {
            throw new IllegalArgumentException("Not a numeric type: " + baseType);
        }
    }

    public IValue newValue()
    {
        switch (getBaseType())
        {
            case INTEGER:
                return new IntegerValue();
            case LONG:
                return new LongValue();
            case FLOAT:
                return new FloatValue();
            // Any base type other than INTEGER, LONG or FLOAT, DOUBLE included, falls through to a
            // DoubleValue.
            default:
                return new DoubleValue();
        }
    }
}
