/*
 * Runs a chain of text parsers over one shared ParseResult, stopping at the first that leaves a
 * non-null value, so the order of addParser calls sets precedence.
 */
package com.ibm.cognos.aurora.core.extract.parser;

import com.ibm.cognos.aurora.api.model.datatype.BaseDataType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Tries its parsers in the order they were added; the first one that finds a value wins.
 */
public class UberParser implements ITextParser
{
    private final List<ITextParser> mParsers = new ArrayList<ITextParser>();

    public void addParser(ITextParser parser)
    {
        mParsers.add(parser);
    }

    public void parse(String text, ParseResult result)
    {
        parse(text, null, result);
    }

    public void parse(String text, EnumSet<BaseDataType> tabooTypes, ParseResult result)
    {
        // Reset first so nothing from an earlier parse leaks in; with no parsers added, the value
        // ends null.
        result.setValue(null);
        result.getDecorations().clear();
        for (ITextParser p : mParsers)
        {
            p.parse(text, tabooTypes, result);
            if (result.getValue() != null)
            {
                return;
            }
            // Drops decorations left by a parser that found no value.
            result.getDecorations().clear();
        }
    }
}
