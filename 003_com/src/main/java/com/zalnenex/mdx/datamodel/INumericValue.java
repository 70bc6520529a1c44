package com.zalnenex.mdx.datamodel;

/**
 * A value that reads as a number (numeric and boolean operands).
 */
public interface INumericValue {

    public int getInteger();

    public double getDouble();
}
