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
import com.ibm.icu.util.Currency;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Set;

/**
 * Implementation of IValueFormatter interface to produce numeric format output using the ICU library.
 *
 */
public class ICUNumberValueFormatter implements IValueFormatter {

	/**
	 * Shared constant for the zero test. It relies on compareTo comparing across numeric types,
	 * for example a decimal 0.00 against this integer.
	 */
	private static final IntegerValue ZERO = DataValueFactory.createIntegerValue(0);
	
	/**
	 * Convert a value to a formatted value based on the specified parameters.
	 * 
	 * Use IBM ICU to perform the numeric formatting in association with the locale.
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
		
		// "whenZero" replaces only exact zero. A value that only rounds to zero, such as 0.001 at
		// two decimals, is still formatted.
		if (value.compareTo(ZERO) == 0) {
			FormatPropertyValue zeroStringProperty =
					formatProperties.getPropertyValue("whenZero");
			if (zeroStringProperty != null) {
				return zeroStringProperty.getStringValue();
			}
		}
		
		IDataType dataType = value.getDataType();
		
		Set<String> propertyNames = formatProperties.getPropertyNames();
		
        NumberFormat numberFormat = null;

        if (formatProperties.getFormatTypeName().equals("currencyFormat")) {
			// formatType == currencyFormat
			String currencyCode = null;
			boolean useCurrencyCode = false;	// looks at currencyDisplay property
            for (String propertyName: propertyNames) {
            	if (propertyName.equals("currencyCode")) {
            		currencyCode = formatProperties.getPropertyValue(propertyName).getStringValue();
            	}
            	else if (propertyName.equals("currencyDisplay")) {
            		String currencyDisplay = formatProperties.getPropertyValue(propertyName).getStringValue();
            		// Only exactly "CODE" selects the ISO code form, for example "USD 1.00". Any
            		// other value uses the locale symbol.
            		useCurrencyCode = currencyDisplay.equals("CODE");
            	}
            }
            if (useCurrencyCode) {
            	numberFormat = NumberFormat.getInstance(locale, NumberFormat.ISOCURRENCYSTYLE);	// The ISOCURRENCYSTYLE indicates we want the currency code
            }
            else {
            	numberFormat = NumberFormat.getCurrencyInstance(locale);
            }
            if (currencyCode != null) {
            	// Currency.getInstance throws on a code ICU does not know. Without a code, the
            	// locale's default currency stays in use.
            	numberFormat.setCurrency(Currency.getInstance(currencyCode));
            }
        }
        else {
			// assume it is a numberFormat formatType...
            numberFormat = NumberFormat.getInstance(locale);
        }
        
        // -1 means no fixed number of digits after the decimal point
        int decimalSize = -1;
        
        // A decimal with scale 0 is treated like an integer for the numberFormat defaults.
        boolean isInteger = dataType.isInteger() || (dataType.isDecimal() && dataType.getScale() == 0);
        
        
		// These defaults apply to numberFormat only. Currency keeps its locale's grouping and
		// fraction digits unless they are overridden below.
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
        		// when grouping is turned off, also clear the group size on a DecimalFormat
        		if (!groupingUsed.getValue() && numberFormat instanceof DecimalFormat) {
        			DecimalFormat decimalFormat = (DecimalFormat) numberFormat;
        			decimalFormat.setGroupingSize(0);
        		}
        	}
        	else if (propertyName.equals("decimalSize")) { 
        		NumberFormatPropertyValue decimalSizePropValue = (NumberFormatPropertyValue) formatProperties.getPropertyValue(propertyName);
        		// The decimalSize is truncated to int. A value of -1 is treated as "not set".
        		decimalSize = (int) decimalSizePropValue.getValue();
        	}
        }
        
        if (decimalSize != -1) {
        	// Setting the minimum and maximum to the same value fixes the digit count. For
        	// example, with decimalSize 2, 3.14159 becomes "3.14" and 3 becomes "3.00".
        	numberFormat.setMinimumFractionDigits(decimalSize);
        	numberFormat.setMaximumFractionDigits(decimalSize);
        }
        // ROUND_HALF_UP rounds 2.345 to 2.35 at two decimals, instead of ICU's default half-even,
        // which gives 2.34.
        numberFormat.setRoundingMode(BigDecimal.ROUND_HALF_UP);
        
        if (dataType.isInteger())
        {
            // Integers are formatted through a long and decimals through a BigDecimal, so large
            // values keep their exact digits. Only other numeric types go through a double.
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
		// applyFormat casts to Value, so only Value instances are accepted here.
		return value.getDataType().isNumeric() && value instanceof Value; 
	}

}
