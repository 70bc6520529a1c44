package com.norbevia.xqe.data.values;

import com.norbevia.xqe.data.types.CharType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.trace.XQELogger;
import com.ibm.icu.text.Collator;

/**
 *  Holds a fixed length character value.
 */
public class CharValue extends SqlCharValue
{
    static final long serialVersionUID = -8931617823567402600L;

    /**
     * Type constructor.
     * @param   aDataType   data type of this value.
     * @param   theCollator collator to use for compare operations.
     */
    CharValue(CharType aDataType, Collator theCollator)
    {
        super(aDataType, theCollator);
    }

    /**
     * Accessor to this type.
     *
     * @return The type of this value.
     */
    public CharType getCharType()
    {
        return (CharType)dataType;
    }

    /**
     * Make a copy of this value.
     */
    @Override
    public Object copy()
    {
        CharValue result = new CharValue(
            getCharType(),
            getCollator());
        result.set(this);
        return result;
    }

    /**
     * @see Value#validate
     *
     */
    @Override
    public void validate(IDataType iDataType, XQELogger aLogger)
    {
        super.validate(iDataType, aLogger);
        // Shorter values are right-padded with spaces to the declared precision after the base
        // validation runs.
        if (value.length() < dataType.getPrecision())
            value = rPad(dataType.getPrecision(), " ");
    }
}
