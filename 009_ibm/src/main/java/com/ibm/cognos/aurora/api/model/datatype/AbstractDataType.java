/*
 * Stores a base type and answers the isXxx questions from it. equals, hashCode and toString all go
 * through getName, which subclasses may override to add parameters, so two types are equal when
 * their names match.
 */
package com.ibm.cognos.aurora.api.model.datatype;

/**
 * Equality, hash and the isXxx questions of a data type, from its base type and name.
 */
public abstract class AbstractDataType implements IDataType
{
    private final BaseDataType mBaseType;

    protected AbstractDataType(BaseDataType baseType)
    {
        mBaseType = baseType;
    }

    public BaseDataType getBaseType()
    {
        return mBaseType;
    }

    public boolean isNumeric()
    {
        return mBaseType.isNumeric();
    }

    public boolean isInteger()
    {
        // Only INTEGER and LONG count; DECIMAL is numeric but never integer here, even with scale
        // 0.
        return mBaseType == BaseDataType.INTEGER || mBaseType == BaseDataType.LONG;
    }

    public boolean isTemporal()
    {
        return mBaseType.isTemporal();
    }

    public boolean isString()
    {
        return mBaseType == BaseDataType.STRING;
    }

    public boolean isUnknown()
    {
        return mBaseType == BaseDataType.UNKNOWN;
    }

    public String getName()
    {
        return mBaseType.name();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Compares names with any IDataType implementation, so DECIMAL(10,2) and DECIMAL(10,3) are
        // different types even though both have base type DECIMAL.
        return obj instanceof IDataType && ((IDataType) obj).getName().equals(getName());
    }

    @Override
    public int hashCode()
    {
        return getName().hashCode();
    }

    @Override
    public String toString()
    {
        return getName();
    }
}
