/*
 * Default factory that chooses a format by data type. Numeric types go to TM1NumericFormatFactory;
 * everything else, including missing input, gets the shared NullValueFormat.
 */
package com.ibm.cognos.qls.format.factory;

import com.ibm.cognos.aurora.api.format.IValueFormat;
import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.qls.format.impl.NullValueFormat;

import java.util.Locale;

public class TM1ValueFormatFactory implements IValueFormatFactory {

	public TM1ValueFormatFactory() {
	}

	/* (non-Javadoc)
	 * @see com.ibm.cognos.qls.format.factory.IValueFormatFactory#createFormat(java.lang.String, com.ibm.cognos.aurora.api.model.datatype.IDataType, java.util.Locale)
	 */
	@Override
	public IValueFormat createFormat(String formatString, IDataType dataType, Locale locale) 
	{
		// Checked before the locale and type, so an empty string yields NullValueFormat even for a
		// numeric type.
		if(formatString == null || formatString.isEmpty())
		{
			return NullValueFormat.getInstance();
		}
		
		// The numeric formats' base constructor throws on a null locale, so a default is supplied
		// first.
		if(locale == null){
			locale = Locale.getDefault();
		}

		// A null data type is treated as non-numeric instead of raising an error.
		if (dataType != null && dataType.isNumeric())
		{
			return TM1NumericFormatFactory.createNumericFormatByValue(formatString, dataType, locale);
		}
		else 
		{
			return NullValueFormat.getInstance();
		}
	}

}
