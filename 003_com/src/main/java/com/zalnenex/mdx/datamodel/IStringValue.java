package com.zalnenex.mdx.datamodel;

/**
 * A value that reads as text (string and boolean operands).
 */
public interface IStringValue {

    public String getString();
}
