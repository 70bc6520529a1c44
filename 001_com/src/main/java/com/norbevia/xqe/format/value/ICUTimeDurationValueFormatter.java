/*
 * Formats a numeric value as locale-aware text with an ICU NumberFormat, despite the duration in
 * its name. A null value yields the "whenMissing" property text and a zero value yields the
 * "whenZero" property text when it is set. Otherwise the format type name picks a currency or
 * plain number format, defaults are applied by value type, and then the "useGrouping" and
 * "decimalSize" properties override those defaults. The final format call is chosen by data type
 * so integers and decimals keep their precision.
 */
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

public class ICUTimeDurationValueFormatter implements IValueFormatter {

	private static final IntegerValue ZERO = DataValueFactory.createIntegerValue(0);
	
	public String applyFormat(IValue genericValue, FormatPropertySet formatProperties, Locale locale)
	{
		// The cast runs before the null check, so canApply must have confirmed the value is a
		// Value.
		Value value = (Value) genericValue;
		if (genericValue.isNull()) {
			FormatPropertyValue whenMissingProperty = formatProperties.getPropertyValue("whenMissing");

			// TODO - what to return here?
			if (whenMissingProperty == null)
				return " ";
			return whenMissingProperty.getStringValue();
		}

		// Zero only short-circuits when "whenZero" is set; without it, zero is formatted normally,
		// for example as "0.00" for a non-integer numberFormat.
		if (value.compareTo(ZERO) == 0) {
			FormatPropertyValue zeroStringProperty = formatProperties.getPropertyValue("whenZero");
			if (zeroStringProperty != null)
				return zeroStringProperty.getStringValue();
		}

		IDataType dataType = value.getDataType();

		Set<String> propertyNames = formatProperties.getPropertyNames();

		NumberFormat numberFormat = null;

		if (formatProperties.getFormatTypeName().equals("currencyFormat")) {
			String currencyCode = null;
			boolean useCurrencyCode = false;
			// A currencyDisplay of "CODE" selects ISO style, which shows the currency code rather
			// than its symbol; currencyCode replaces the locale's default currency.
			for (String propertyName : propertyNames) {
				if (propertyName.equals("currencyCode"))
					currencyCode = formatProperties.getPropertyValue(propertyName).getStringValue();
				else if (propertyName.equals("currencyDisplay")) {
					String currencyDisplay = formatProperties.getPropertyValue(propertyName).getStringValue();
					if (currencyDisplay.equals("CODE"))
						useCurrencyCode = true;
				}
			}
			if (useCurrencyCode) {
				numberFormat = NumberFormat.getInstance(locale, NumberFormat.ISOCURRENCYSTYLE);
			} else {
				numberFormat = NumberFormat.getCurrencyInstance(locale);
			}
			if (currencyCode != null) {
				numberFormat.setCurrency(Currency.getInstance(currencyCode));
			}
		} else {
			numberFormat = NumberFormat.getInstance(locale);
		}

		int decimalSize = -1;

		// A decimal with scale 0 counts as an integer here, so it loses grouping like an integer.
		boolean isInteger = dataType.isInteger() || (dataType.isDecimal() && dataType.getScale() == 0);

		// These are only defaults: the property loop below runs afterwards and can override both
		// grouping and fraction digits.
		if (formatProperties.getFormatTypeName().equals("numberFormat")) {
			if (isInteger) {
				numberFormat.setGroupingUsed(false);
			}
			else {
				decimalSize = 2;
			}

		}

		for (String propertyName : propertyNames) {
			if (propertyName.equals("useGrouping")) {
				BooleanFormatPropertyValue groupingUsed = 
					(BooleanFormatPropertyValue) formatProperties.getPropertyValue(propertyName);
				numberFormat.setGroupingUsed(groupingUsed.getValue());
				// Turning grouping off also zeroes the grouping size when the format is a
				// DecimalFormat.
				if (groupingUsed.getValue() == false) {
					if (numberFormat instanceof DecimalFormat) {
						DecimalFormat decimalFormat = (DecimalFormat) numberFormat;
						decimalFormat.setGroupingSize(0);
					}
				}
			} else if (propertyName.equals("decimalSize")) {
				NumberFormatPropertyValue decimalSizePropValue = 
					(NumberFormatPropertyValue) formatProperties.getPropertyValue(propertyName);
				decimalSize = (int)decimalSizePropValue.getValue();
			}
		}

		// With decimalSize 2 the minimum and maximum are both 2, so a decimal 2.345 prints as 2.35
		// in an English locale and 2 prints as 2.00.
		if (decimalSize != -1) {
			numberFormat.setMinimumFractionDigits(decimalSize);
			numberFormat.setMaximumFractionDigits(decimalSize);
		}
		numberFormat.setRoundingMode(BigDecimal.ROUND_HALF_UP);

		if (dataType.isInteger())
			return numberFormat.format(value.getLong());
		else if (dataType.isDecimal())
			return numberFormat.format(value.getBigDecimal());
		else
			return numberFormat.format(value.getDouble());
	}

	/**
	 * Requiring a Value instance protects the cast at the start of applyFormat.
	 */
	public boolean canApply(IValue value) {
		return (value.getDataType().isNumeric() && value instanceof Value);
	}

}
