/*
 * Base for TM1 numeric formats that wraps an ICU DecimalFormat held in the format field, which
 * each subclass constructor assigns after calling this constructor. Most getters read the
 * formatter's current state, so they reflect custom patterns and build-in adjustments. Decimal
 * size, trailing sign and parentheses come straight from the pattern info instead. Formatting
 * checks the zero override first and otherwise hands the number to the formatter.
 */
package com.ibm.cognos.qls.format.impl.tm1;

import com.ibm.cognos.aurora.api.format.INumericValueFormat;
import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.api.model.datatype.NumericType;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.norbevia.qls.format.impl.tm1.pattern.TM1NumericPatternInfo;
import com.ibm.icu.text.DecimalFormat;

import java.util.Locale;

/**
 * 
 * This class represents the representation of TM1 custom or build-in format for
 * numeric value.
 * 
 */

public abstract class TM1NumericValueFormat extends AbstractTM1ValueFormat
        implements INumericValueFormat {

    /**
     * Null until a subclass constructor assigns it; most getters and formatImpl dereference it.
     */
    protected DecimalFormat format;

    /**
     * Constructs a TM1NumericValueFormat instance.
     * 
     * @param formatString
     * @param inDataType
     * @param inLocale
     * @param patternInfo
     */
    protected TM1NumericValueFormat(String formatString, IDataType inDataType,
            Locale inLocale, TM1NumericPatternInfo patternInfo) {
        super(formatString, inDataType, inLocale, patternInfo);
    }

    public String getICUFormatPattern() {
        return format.toPattern();
    }

    public char getMinusSign() {
        return format.getDecimalFormatSymbols().getMinusSign();
    }

    public String getUseTrailingSign() {
        return getPatternInfo().getUseTrailingSign();
    }

    /**
     * Read from the formatter, so a build-in general format reports 0 here and 6 as the maximum,
     * while getDecimalSize still returns the pattern info's value.
     */
    public byte getMinimumDecimalSize() {
        return (byte) this.format.getMinimumFractionDigits();
    }

    public byte getMaximumDecimalSize() {
        return (byte) this.format.getMaximumFractionDigits();
    }

    public byte getDecimalSize() {
        return getPatternInfo().getDecimalSize();
    }

    public char getDecimalDelimiter() {
        return format.getDecimalFormatSymbols().getDecimalSeparator();
    }

    public boolean isUseGrouping() {
        return this.format.isGroupingUsed();
    }

    public byte getGroupingSize() {
        return (byte) this.format.getGroupingSize();
    }

    public char getGroupDelimiter() {
        return this.format.getDecimalFormatSymbols().getGroupingSeparator();
    }

    public String getPositivePrefix() {
        return this.format.getPositivePrefix();
    }

    public String getPositiveSuffix() {
        return this.format.getPositiveSuffix();
    }

    public String getNegativePrefix() {
        return this.format.getNegativePrefix();
    }

    public String getNegativeSuffix() {
        return this.format.getNegativeSuffix();
    }

    /**
     * Returns whether use parentheses or (-) to represent negative value.
     */
    public String getUseParentheses() {
        return this.getPatternInfo()
                .getUseParentheses();
    }

    /**
     * @see com.ibm.cognos.qls.format.impl.AbstractValueFormat#isTypeCorrect(com.ibm.cognos.aurora.api.model.value.IValue)
     */
    @Override
    protected boolean isTypeCorrect(IValue inValue) {
        // Decides by the value's own type, not by the format's data type.
        return inValue.getType().isNumeric();
    }

    /**
     * @see com.ibm.cognos.qls.format.impl.AbstractValueFormat#formatImpl(com.ibm.cognos.aurora.api.model.value.IValue)
     */
    @Override
    protected String formatImpl(IValue inValue) {
        // Compared as a double, so 0, 0.0 and -0.0 all take the zero text when one is set. A null
        // whenZero sends zeros through the formatter, and an empty one renders them blank.
        if (inValue.numberValue().doubleValue() == 0 && whenZero != null) {
            return whenZero;
        }
        return format.format(inValue.numberValue());
    }

    /**
     * @see com.ibm.cognos.qls.format.impl.AbstractValueFormat#getDataType()
     */
    @Override
    protected NumericType getDataType() {
        return (NumericType) this.dataType;
    }

    /**
     * @see com.ibm.cognos.qls.format.impl.AbstractValueFormat#compareDataType(IDataType)
     */
    @Override
    protected boolean compareDataType(IDataType inType) {
        // Any NumericType counts as a match, so equals does not distinguish between numeric types;
        // null never matches.
        if (inType == null) {
            return false;
        }
        return (inType instanceof NumericType);
    }

}
