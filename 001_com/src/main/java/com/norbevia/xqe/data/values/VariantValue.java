package com.norbevia.xqe.data.values;

import com.norbevia.xqe.data.DataType;

/**
 * Value that can hold one of several primitive types. Hashing and comparison
 * are not yet type aware: every instance hashes to zero and compares as equal.
 */
public class VariantValue
    extends Value
{

    /**
     * Every instance hashes to 0 and compares as equal, so hashed collections hold at most one
     * variant, all in one bucket.
     */
    static final long serialVersionUID = -4231132006736867360L;

    VariantValue(final DataType type)
    {
        super(type);
    }

    @Override
    public int hashCode()
    {
        // For the moment, returns zero.
        return 0;
    }

    /**
     * Returns the result of performing a comparison between this Value and the
     * specified Value
     * 
     * @param o 
     *            - input value
     * 
     * @return always zero
     */
    public int compareTo(final Object o)
    {
        // For the moment, returns zero.
        return 0;
    }

}
