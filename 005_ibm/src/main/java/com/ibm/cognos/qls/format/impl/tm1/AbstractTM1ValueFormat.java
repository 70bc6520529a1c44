/*
 * Base for TM1 value formats that captures a pattern info object at construction and exposes what
 * it says about zero and null display, the custom flag and the data-source format string. The
 * constructor rejects a null pattern info with InvalidFormatPatternException, then copies its
 * custom flag and its zero and null strings into final fields, so later changes to those strings
 * in the pattern info are not seen here. Equality and hashing use the data-source format string
 * and the locale; equals also requires the same runtime class and a data type that compareDataType
 * accepts.
 */
package com.ibm.cognos.qls.format.impl.tm1;

import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.qls.format.exception.InvalidFormatPatternException;
import com.ibm.cognos.qls.format.exception.QLSFormattingMessageKeys;
import com.ibm.cognos.qls.format.impl.AbstractValueFormat;
import com.ibm.norbevia.qls.format.impl.tm1.pattern.TM1NumericPatternInfo;

import java.util.Locale;

public abstract class AbstractTM1ValueFormat extends AbstractValueFormat {

    public static final String FORM_FEED = "\f";
    public static final String PREFIX_BUILDIN_PTN = "b:";
    public static final String PREFIX_CUSTOM_PTN = "c:";
    public static final String PREFIX_ICU_PTN = "d:";

    public final static String ICU_CUSTOM_PTN = FORM_FEED + "IC";

    /**
     * Kept for subclasses, which read further pattern details such as decimal size, currency or
     * percent settings from it after construction.
     */
    protected final TM1NumericPatternInfo ptnInfo;
    protected final String whenZero;
    protected final String whenNull;
    protected final boolean isCustom;

    /**
     * Constructs an AbstractTM1ValueFormat instance.
     * 
     * @param formatString
     * @param dataType
     * @param loc
     * @param patternInfo
     */
    protected AbstractTM1ValueFormat(String formatString, IDataType dataType,
            Locale loc, TM1NumericPatternInfo patternInfo) {
        super(formatString, dataType, loc);
        if (patternInfo == null) {
            throw new InvalidFormatPatternException(
                    QLSFormattingMessageKeys.GEN_InternalError,
                    "TM1NumericPatternInfo shouldn't be null");
        }
        ptnInfo = patternInfo;
        isCustom = patternInfo.isCustom();
        whenZero = patternInfo.getZeroPattern();
        whenNull = patternInfo.getNullPattern();
    }

    public TM1NumericPatternInfo getPatternInfo() {
        return ptnInfo;
    }
    
    public String getDigitShaping() {
        return "none";
    }

    public boolean isCustom() {
        return isCustom;
    }

    public String getDsFormatString() {
        return dsFormatString;
    }

    public String getWhenZero() {
        return whenZero;
    }

    /**
     * Returns whether show zero as blank.
     */
    public boolean isBlankWhenZero() {
        // A null zero string means no special zero text, so only an empty string makes zero render
        // blank; for example whenZero "" gives true, while "-" or null gives false.
        return (whenZero != null) ? (whenZero.isEmpty()) : false;
    }

    /**
     * Returns whether show null as blank.
     */
    public boolean isBlankWhenNull() {
        // Same rule as for zero: blank only when the null string is present and empty.
        return (whenNull != null) ? (whenNull.isEmpty()) : false;
    }

    /**
     * Returns the string to use when null.
     */
    @Override
    public String getWhenNull() {
        return whenNull;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses only fields that equals also compares, with a null string or locale counted as 0.
        result = prime
                * result
                + ((getDsFormatString() == null) ? 0 : getDsFormatString()
                        .hashCode())
                + ((this.getLocale() == null) ? 0 : this.getLocale().hashCode());
        return result;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, not instanceof, so a currency format and a number format with the
        // same string and locale are never equal.
        if (!getClass().equals(obj.getClass())) {
            return false;
        }
        AbstractTM1ValueFormat other = (AbstractTM1ValueFormat) obj;
        if (!compareObjs(this.getDsFormatString(), other.getDsFormatString())) {
            return false;
        }
        // Delegates to the subclass; the numeric subclass accepts any NumericType, so differing
        // numeric types do not break equality.
        if (!compareDataType(other.getDataType())) {
            return false;
        }
        if (!compareObjs(getLocale(), other.getLocale())) {
            return false;
        }
        return true;
    }

}
