/*
 * Defines the date data type by passing the DATE base type to its parent and creating a new
 * DateValue on each newValue call.
 */
package com.ibm.cognos.aurora.api.model.datatype;

import com.ibm.cognos.aurora.api.model.value.DateValue;
import com.ibm.cognos.aurora.api.model.value.IValue;

/**
 * A calendar date.
 */
public class DateType extends AbstractDataType
{
    public DateType()
    {
        super(BaseDataType.DATE);
    }

    public IValue newValue()
    {
        return new DateValue();
    }
}
