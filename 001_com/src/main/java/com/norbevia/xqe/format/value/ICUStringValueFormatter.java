package com.norbevia.xqe.format.value;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatPropertySet;
import com.norbevia.xqe.format.FormatPropertyValue;
import com.norbevia.xqe.format.NumberFormatPropertyValue;

import java.util.Locale;
import java.util.Set;

/**
 * Implementation of IValueFormatter interface to produce string format output using the ICU library.
 *
 */
public class ICUStringValueFormatter implements IValueFormatter {

	@Override
	public boolean canApply(IValue value) {
		// This can format any value that is a string
		return value.getDataType().isTextType() && value instanceof Value;
	}

	/**
	 * Convert a value to a formatted value based on the specified parameters.
	 * 
	 * Use IBM ICU to perform the string formatting in association with the locale.
	 * 
	 * @param genericValue	a value to format
	 * @param formatProperties set of FormatPropertyValue entries specifying formatting behavior
	 * @param locale	a Locale value denoting the locale in which the formatting is to perform
	 * @return a formatted string representing the value
	 * 
	 * @see com.norbevia.xqe.format.value.IValueFormatter#applyFormat(com.norbevia.xqe.data.values.IValue, com.norbevia.xqe.format.FormatPropertySet, java.util.Locale)
	 */
	@Override
	public String applyFormat(IValue genericValue,
			FormatPropertySet formatProperties, Locale locale) {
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
		
		Set<String> propertyNames = formatProperties.getPropertyNames();
		
		// check here to see if the format properties say it is truncated, otherwise just return the string
		int maximumCharacters = -1;
		// The default suffix, used when no truncationString property is given.
		String truncationString = "..."; 
		
		for (String propertyName : propertyNames) {
			if (propertyName.equals("truncationString")) {
				FormatPropertyValue truncationStringProperty = formatProperties.getPropertyValue(propertyName);
				if (truncationStringProperty != null) {
					truncationString = truncationStringProperty.getStringValue();
				}
			}
			else if (propertyName.equals("maximumCharacters")) {
				NumberFormatPropertyValue maximumCharactersPropValue =
						(NumberFormatPropertyValue) formatProperties.getPropertyValue(propertyName);
				// The maximumCharacters value is truncated to int. A value of zero or below turns
				// truncation off.
				maximumCharacters = (int) maximumCharactersPropValue.getValue();
			}
		}
		
		if (maximumCharacters > 0) {
			// only truncate when the truncationString fits within maximumCharacters
			if (truncationString.length() < maximumCharacters + 1) {
				// truncate the value so that it plus the truncationString is maximumCharacters long,
				// assuming the value is longer than maximumCharacters...
				String stringValue = value.getString();
				if (stringValue.length() > maximumCharacters) {
					StringBuilder truncatedString = new StringBuilder();
					// The result is exactly maximumCharacters long. For example, with a limit of
					// 10 and "...", "abcdefghijkl" becomes "abcdefg...". If the suffix length
					// equals the limit, the output is only the suffix. Lengths count UTF-16 units,
					// so a surrogate pair can be split.
					truncatedString.append(stringValue.substring(0, maximumCharacters - truncationString.length()));
					truncatedString.append(truncationString);
					return truncatedString.toString();
				}
			}
		}
		
		return value.getString();

	}

}
