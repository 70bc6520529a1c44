/*
 * Describes the single variant type, reachable only through VARIANT because the constructor is
 * private. It reports 255 for precision, scale and length and says it has both precision and
 * scale, so callers that size a column get fixed figures instead of an exception. Values come from
 * DataValueFactory with no reference to this type, and the model type is reported as
 * "unsupported".
 */
package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.VariantValue;

public final class VariantType extends DataType
{
    static final long serialVersionUID = 539883639077706431L;
    public static final VariantType VARIANT = new VariantType();

    private static final int SCALE_VARIANT = 255;
    private static final int PRECISION_VARIANT = 255;
    private static final int LENGTH_VARIANT = 255;
    public static final String TYPE_NAME = "variant";

    /**
     * Private so that VARIANT stays the only instance.
     */
    private VariantType()
    {
        super((byte) 22, DataSubType.VARIANTTYPE);
    }

    public IValue createValue()
    {
        return DataValueFactory.createVariantValue();
    }

    public int getEncodedValueSize()
    {
        return VariantValue.getEncodedSize();
    }

    public boolean hasPrecision()
    {
        return true;
    }

    public boolean hasScale()
    {
        return true;
    }


    public int getPrecision()
    {
        return PRECISION_VARIANT;
    }

    public int getScale()
    {
        return SCALE_VARIANT;
    }

    public int getLength()
    {
        return LENGTH_VARIANT;
    }

    public String getTypeName()
    {
        return TYPE_NAME;
    }

    public String toModelType()
    {
        return "unsupported";
    }

}
