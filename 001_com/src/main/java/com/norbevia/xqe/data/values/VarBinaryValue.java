/*
 * Holds a variable-length binary value; it copies through its base class and skips length
 * validation when its type has no maximum.
 */
package com.norbevia.xqe.data.values;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.VarBinaryType;
import com.norbevia.xqe.trace.XQELogger;

public class VarBinaryValue extends BinaryValue
{
    static final long serialVersionUID = 1;

    VarBinaryValue(final VarBinaryType aDataType)
    {
        super(aDataType);
    }

    @Override
    public Object copy()
    {
        final VarBinaryValue v = new VarBinaryValue((VarBinaryType)this.dataType);
        v.copyFrom(this);
        return v;
    }

    @Override
    public void validate(final IDataType iDataType, final XQELogger aLogger)
    {
        // A maximum length of -1 means the length is unbounded.
        if(((VarBinaryType)this.dataType).getMaximumLength() == -1)
        {
            return;
        }
        // Any other maximum is checked by the base class.
        super.validate(iDataType, aLogger);
    }
}
