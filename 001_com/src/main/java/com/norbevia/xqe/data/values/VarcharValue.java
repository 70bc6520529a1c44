/*
 * Holds a variable-length character value tied to a collator; a copy keeps the same type and
 * collator and takes its contents through set.
 */
package com.norbevia.xqe.data.values;

import com.norbevia.xqe.data.types.VarcharType;
import com.ibm.icu.text.Collator;

public class VarcharValue extends SqlCharValue
{
    final static long serialVersionUID = -8931617823567402600L;

    VarcharValue(final VarcharType aDataType, final Collator theCollator)
    {
        super(aDataType, theCollator);
    }

    public VarcharType getVarcharType()
    {
        return (VarcharType)this.dataType;
    }

    @Override
    public Object copy()
    {
        final VarcharValue v = new VarcharValue(getVarcharType(), getCollator());
        v.set(this);
        return v;
    }
}
