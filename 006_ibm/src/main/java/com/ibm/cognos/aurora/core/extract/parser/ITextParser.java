package com.ibm.cognos.aurora.core.extract.parser;

import com.ibm.cognos.aurora.api.model.datatype.BaseDataType;

import java.util.EnumSet;

/**
 * Reads a value of one kind (numbers, dates, ...) from text, in a locale.
 */
public interface ITextParser
{
    /**
     * Sets the value found in the result, or null when the text isn't of this parser's kind or
     * would only give a type in tabooTypes (null for none).
     */
    void parse(String text, EnumSet<BaseDataType> tabooTypes, ParseResult result);
}
