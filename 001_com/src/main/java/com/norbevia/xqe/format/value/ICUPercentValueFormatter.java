package com.norbevia.xqe.format.value;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntegerValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.BooleanFormatPropertyValue;
import com.norbevia.xqe.format.FormatPropertySet;
import com.norbevia.xqe.format.FormatPropertyValue;
import com.norbevia.xqe.format.NumberFormatPropertyValue;
import com.ibm.icu.text.DecimalFormat;
import com.ibm.icu.text.NumberFormat;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Set;

/**
 * Implementation of IValueFormatter interface produce percent format output using the ICU library.
 *
 */
public class ICUPercentValueFormatter implements IValueFormatter {

	/**
	 * Shared constant for the zero test. compareTo must handle mixed numeric types.
	 */
	private static final IntegerValue ZERO = DataValueFactory.createIntegerValue(0);
	
	/**
	 * Convert a value to a formatted value based on the specified parameters.
	 * 
	 * Use IBM ICU to perform the percent formatting in association with the locale.
	 * 
	 * @param genericValue	a value to format
	 * @param formatProperties set of FormatPropertyValue entries specifying formatting behavior
	 * @param locale	a Locale value denoting the locale in which the formatting is to perform
	 * @return a formatted string representing the value
	 * 
	 * @see com.norbevia.xqe.format.value.IValueFormatter#applyFormat(com.norbevia.xqe.data.values.IValue, com.norbevia.xqe.format.FormatPropertySet, java.util.Locale)
	 */
	@Override
	public String applyFormat(IValue genericValue, FormatPropertySet formatProperties,
			Locale locale) {
		Value value = (Value) genericValue;
		// With no "whenMissing" property, a null value renders as a single space.
		if (genericValue.isNull()) {
			FormatPropertyValue whenMissingProperty = 
					formatProperties.getPropertyValue("whenMissing");
			if (whenMissingProperty == null) {
				return " ";
			}
			return whenMissingProperty.getStringValue();
		}
		
		// "whenZero" replaces only exact zero. Small values that round to "0%" are still
		// formatted.
		if (value.compareTo(ZERO) == 0) {
			FormatPropertyValue zeroStringProperty =
					formatProperties.getPropertyValue("whenZero");
			if (zeroStringProperty != null) {
				return zeroStringProperty.getStringValue();
			}
		}
		
		IDataType dataType = value.getDataType();
		
		Set<String> propertyNames = formatProperties.getPropertyNames();
		
        // The percent style multiplies by 100, so 0.256 is shown as "26%" in en_US with the
        // default fraction digits.
        NumberFormat numberFormat = NumberFormat.getPercentInstance(locale);

        int decimalSize = -1;
        boolean isInteger = dataType.isInteger() || (dataType.isDecimal() && dataType.getScale() == 0);
        
		// The percent instance is always used, but these defaults still apply only when the format
		// type name is "numberFormat".
		if (formatProperties.getFormatTypeName().equals("numberFormat")) {
			if (isInteger) {
				numberFormat.setGroupingUsed(false); // by default no thousands separators
			} else {
				decimalSize = 2;
			}
		}
        
        // Explicit properties are applied after the defaults, so useGrouping and decimalSize
        // override them.
        for (String propertyName: propertyNames) {
        	if (propertyName.equals("useGrouping")) {
        		BooleanFormatPropertyValue groupingUsed = (BooleanFormatPropertyValue) formatProperties.getPropertyValue(propertyName);
        		numberFormat.setGroupingUsed(groupingUsed.getValue()); 
        		if (!groupingUsed.getValue() && numberFormat instanceof DecimalFormat) {
        			DecimalFormat decimalFormat = (DecimalFormat) numberFormat;
        			decimalFormat.setGroupingSize(0);
        		}
        	}
        	else if (propertyName.equals("decimalSize")) { 
        		NumberFormatPropertyValue decimalSizePropValue = (NumberFormatPropertyValue) formatProperties.getPropertyValue(propertyName);
        		decimalSize = (int) decimalSizePropValue.getValue();
        	}
        }
        
        if (decimalSize != -1) {
        	// The fraction digits count after the multiplication. For example, with decimalSize 1,
        	// 0.2567 gives "25.7%".
        	numberFormat.setMinimumFractionDigits(decimalSize);
        	numberFormat.setMaximumFractionDigits(decimalSize);
        }
        // ROUND_HALF_UP rounds 0.125 at zero decimals to "13%", not half-even's "12%".
        numberFormat.setRoundingMode(BigDecimal.ROUND_HALF_UP);
        
        if (dataType.isInteger())
        {
            return numberFormat.format(value.getLong());
        }
        if (dataType.isDecimal())
        {
            return numberFormat.format(value.getBigDecimal());
        }

        return numberFormat.format(value.getDouble());
	}

	@Override
	public boolean canApply(IValue value) {
		return value.getDataType().isNumeric() && value instanceof Value;
	}

}
