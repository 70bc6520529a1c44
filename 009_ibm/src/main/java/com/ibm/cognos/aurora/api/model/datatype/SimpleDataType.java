package com.ibm.cognos.aurora.api.model.datatype;

import com.ibm.cognos.aurora.api.model.value.BooleanValue;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.TimeValue;
import com.ibm.cognos.aurora.api.model.value.TimestampValue;
import com.ibm.cognos.aurora.api.model.value.ObjectValue;

/**
 * The types without parameters other than numbers and dates: BOOLEAN, TIME, TIMESTAMP, OBJECT and
 * UNKNOWN (the type of a value whose type isn't known, such as a null read from a provider).
 */
final class SimpleDataType extends AbstractDataType
{
    SimpleDataType(BaseDataType baseType)
    {
        super(baseType);
    }

    public IValue newValue()
    {
        switch (getBaseType())
        {
            case BOOLEAN:
                return new BooleanValue();
            case TIME:
                return new TimeValue();
            case TIMESTAMP:
                return new TimestampValue();
            // OBJECT, UNKNOWN and any other base type without a value class of its own fall here.
            // The object value is given this type rather than a fixed one.
            default:
                return new ObjectValue(this);
        }
    }
}
