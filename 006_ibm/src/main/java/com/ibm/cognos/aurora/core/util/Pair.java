/*
 * Holds two mutable values, with equality and hash taken from both; two nulls count as equal.
 */
package com.ibm.cognos.aurora.core.util;

/**
 * Two values held together; equal when both values are equal.
 */
public class Pair<F, S>
{
    private F first;
    private S second;

    public Pair()
    {
    }

    public Pair(F first, S second)
    {
        this.first = first;
        this.second = second;
    }

    public F getFirst()
    {
        return first;
    }

    public S getSecond()
    {
        return second;
    }

    public void setFirst(F first)
    {
        this.first = first;
    }

    public void setSecond(S second)
    {
        this.second = second;
    }

    @Override
    public int hashCode()
    {
        // Null counts as hash 0; e.g. a first value hashing to 2 and a second hashing to 3 give
        // 2*31+3 = 65. Changing a value while the pair is a hash key changes its hash.
        return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        // Type arguments are erased at runtime, so a Pair of any declared types compares by its
        // values alone.
        if (!(obj instanceof Pair))
        {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) obj;
        return (first == null ? other.first == null : first.equals(other.first))
            && (second == null ? other.second == null : second.equals(other.second));
    }

    @Override
    public String toString()
    {
        return "(" + first + ", " + second + ")";
    }
}
