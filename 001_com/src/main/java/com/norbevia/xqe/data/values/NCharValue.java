package com.norbevia.xqe.data.values;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.NCharType;
import com.norbevia.xqe.trace.XQELogger;
import com.ibm.icu.text.Collator;

/**
 * The NCharValue is used to hold a national character of a specific precision.
 */

public class NCharValue extends SqlCharValue {

    /**
     * The serial version id.
     */
    static final long serialVersionUID = -8931617823567402600L;

    /**
     * Constructor for NCharValue
     */
    NCharValue(NCharType aDataType, Collator theCollator) {
        super(aDataType, theCollator);
    }

    /**
     * Returns the NChar type.
     * 
     * @return NChar type.
     */
    public NCharType getNCharType() {
        return (NCharType)dataType;
    }

    /**
     * Method copy
     * 
     * @return A copy of the NCharValue
     */
    @Override
    public Object copy() {
        NCharValue v = new NCharValue(this.getNCharType(), this.getCollator());
        // The copy takes the same type and collator, then takes its content through set.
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
        // The N prefix marks a national string literal. If the base literal is 'x', the result is
        // N'x'.
        return "N" + super.getSQLLiteral();
    }

    /**
     * Validate and set the value to a new type.
     * 
     * @see com.norbevia.xqe.data.values.Value#validate(com.norbevia.xqe.data.types.IDataType,
     *      com.norbevia.xqe.trace.XQELogger)
     */
    @Override
    public void validate(IDataType iDataType, XQELogger aLogger) {
        super.validate(iDataType, aLogger);

        // When validation leaves the string shorter than the precision, it is padded with spaces
        // to the fixed width. For precision 5, "ab" becomes "ab   ".
        if (value.length() < dataType.getPrecision()) {
			value = rPad(dataType.getPrecision(), " ");
        }
    }
}
