/*
 * An immutable kind and name pair that counts as equal to any IIdentifiable with the same pair,
 * with hashCode matching equals, so it works as a map key.
 */
package com.ibm.cognos.aurora.api.util;

/**
 * An identifier: its kind and the name. Equal when both are.
 */
public class Identifiable implements IIdentifiable
{
    private final String mType;
    private final String mName;

    public Identifiable(String type, String name)
    {
        mType = type;
        mName = name;
    }

    public String getType()
    {
        return mType;
    }

    public String getName()
    {
        return mName;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof IIdentifiable))
        {
            return false;
        }
        IIdentifiable other = (IIdentifiable) obj;
        // Null parts match only null parts, so (null, "a") equals another (null, "a") but not ("",
        // "a").
        return (mType == null ? other.getType() == null : mType.equals(other.getType()))
            && (mName == null ? other.getName() == null : mName.equals(other.getName()));
    }

    @Override
    public int hashCode()
    {
        // A null part counts as zero; for example, a null type with name "x" hashes to
        // "x".hashCode().
        return (mType == null ? 0 : mType.hashCode()) * 31 + (mName == null ? 0 : mName.hashCode());
    }

    @Override
    public String toString()
    {
        // Null parts print as the word null, so new Identifiable(null, "a") gives "null:a".
        return mType + ":" + mName;
    }
}
