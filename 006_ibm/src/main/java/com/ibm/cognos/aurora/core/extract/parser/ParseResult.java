package com.ibm.cognos.aurora.core.extract.parser;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.decor.IValueDecoration;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What a text parser found: the value (null when the text isn't of its kind) and the decorations
 * the text was written with (currency, percent sign, thousands separator).
 */
public class ParseResult
{
    private IValue mValue;
    private final Set<IValueDecoration> mDecorations = new LinkedHashSet<IValueDecoration>();

    public IValue getValue()
    {
        return mValue;
    }

    public void setValue(IValue value)
    {
        mValue = value;
    }

    public Set<IValueDecoration> getDecorations()
    {
        // The live set: parsers add to it and setValue leaves it as it is, so callers clear it
        // between texts.
        return mDecorations;
    }
}
