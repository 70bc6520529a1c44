package com.ibm.cognos.aurora.api.model.datatype;

import com.ibm.cognos.aurora.api.model.value.IValue;

/**
 * The type of a value: its base kind plus parameters (length, precision, scale).
 */
public interface IDataType
{
    BaseDataType getBaseType();

    /**
     * @return a new null value of this type.
     */
    IValue newValue();

    boolean isNumeric();

    boolean isInteger();

    boolean isTemporal();

    boolean isString();

    /**
     * @return true for the type of values whose type isn't known.
     */
    boolean isUnknown();

    /**
     * @return the type's name with its parameters, e.g. "DECIMAL(10,2)".
     */
    String getName();
}
