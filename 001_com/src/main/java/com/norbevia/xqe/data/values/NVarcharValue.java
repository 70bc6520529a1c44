package com.norbevia.xqe.data.values;

import com.norbevia.xqe.data.types.NVarcharType;
import com.ibm.icu.text.Collator;

/**
 * The NVarcharValue is used to hold a national varying character with a maximum
 * precision.
 */

public class NVarcharValue extends SqlCharValue {

    /**
     * The serial version id.
     */
    static final long serialVersionUID = -8931617823567402600L;

    /**
     * Constructor for NVarcharValue
     */
    NVarcharValue(NVarcharType aDataType, Collator theCollator) {
        super(aDataType, theCollator);
    }

    /**
     * Returns the Nvarchar type.
     * 
     * @return NVarchar type.
     */
    public NVarcharType getNVarcharType() {
        return (NVarcharType)dataType;
    }

    /**
     * Method copy
     * 
     * @return A copy of the NVarcharValue
     */
    @Override
    public Object copy() {
        // The copy keeps this value's type and collator, so its comparison rules match the
        // original.
        NVarcharValue v = new NVarcharValue(this.getNVarcharType(), this
            .getCollator());
        v.set(this);
        return v;
    }

    /**
     * Gets a SQL literal from the value, essentially a String. Override so the
     * string prefixes with "N".
     * 
     * @return The SQL string literal.
     */
    @Override
    public String getSQLLiteral() {
        if (this.isNull()) {
            return null;
        }
        // The N prefix marks a national string literal. Null gives null rather than a literal.
        return "N" + super.getSQLLiteral();
    }
}
