/*
 * Contract for turning a format string, data type and locale into an IValueFormat.
 */
package com.ibm.cognos.qls.format.factory;

import com.ibm.cognos.aurora.api.format.IValueFormat;
import com.ibm.cognos.aurora.api.model.datatype.IDataType;

import java.util.Locale;

public interface IValueFormatFactory
{

	public abstract IValueFormat createFormat(String inFormatString, IDataType dataType,  Locale locale);
	
}
