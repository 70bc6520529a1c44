package com.ibm.bi.platform.datasetutils.metadata.types;

/**
 * Type of a dataset column. Types are values: two types are equal when they describe the same
 * kind (and, for the subclasses, the same parameters).
 */
public class Type
{
    private final EIntrinsicType intrinsicType;

    /**
     * Protected; parameterless types come from TypeFactory's shared instances.
     */
    protected Type(EIntrinsicType intrinsicType)
    {
        this.intrinsicType = intrinsicType;
    }

    public EIntrinsicType getIntrinsicType()
    {
        return intrinsicType;
    }

    @Override
    public boolean equals(Object other)
    {
        // Exact class, not instanceof, so a Type never equals a TemporalType of the same kind,
        // either way round.
        return other != null && other.getClass() == getClass() && ((Type) other).intrinsicType == intrinsicType;
    }

    @Override
    public int hashCode()
    {
        return intrinsicType.hashCode();
    }

    @Override
    public String toString()
    {
        return intrinsicType.name();
    }
}
