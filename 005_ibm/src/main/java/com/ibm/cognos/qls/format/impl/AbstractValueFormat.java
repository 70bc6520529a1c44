package com.ibm.cognos.qls.format.impl;

import com.ibm.cognos.aurora.api.format.IValueFormat;
import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LoggerManager;
import com.ibm.cognos.qls.format.exception.DataTypeMisMatchException;
import com.ibm.cognos.qls.format.exception.InvalidFormatPatternException;
import com.ibm.cognos.qls.format.exception.QLSFormattingMessageKeys;

import java.util.Locale;

/**
 * Base for concrete formats: validates constructor inputs, handles null values and type checks,
 * then delegates to formatImpl.
 */
public abstract class AbstractValueFormat implements IValueFormat {
	protected static final ILogger logger = LoggerManager.getLogger("ATHENA.core.qls_formatting");
	
    protected final String dsFormatString;
    protected final IDataType dataType;
    protected final Locale locale;

    /**
     * Constants
     */
    public static final String NULL = "null";
    public static final String EMPTYSTRING = "";
    public static final String ESCAPE_STRING = "\\";
    public static final String QUOTE_STRING = "\"";
    public static final String SINGLEQUOTE = "'";
    public static final String ZERO = "0";

    protected AbstractValueFormat(String inFormatString, IDataType inDataType, Locale loc)
    {
        // All three inputs are required; a null raises InvalidFormatPatternException with
        // GEN_InternalError rather than a NullPointerException later.
        if (inFormatString == null  || inDataType == null || loc == null )
        {
            throw new InvalidFormatPatternException(QLSFormattingMessageKeys.GEN_InternalError, "Parameters to AbstractValueFormat can not be null");
        }

        dsFormatString = inFormatString;

        dataType = inDataType;
        
        locale = loc;
    }

    /**
     * Generate text output for the input IValue
     */
    public String format(IValue inValue)
    {
        // Null values never reach formatImpl; they yield getWhenNull(), or an empty string when
        // that is null.
        if (inValue == null || inValue.isNull())
        {
            return getWhenNull() == null?EMPTYSTRING:getWhenNull();
        }

        // Type is checked after the null check, so a null value of the wrong type still formats as
        // the null text.
        if (!isTypeCorrect(inValue))
        {
            throw new DataTypeMisMatchException(QLSFormattingMessageKeys.GEN_TypeMismatch, getDataType().toString(), inValue.getType().toString());
        }
        return formatImpl(inValue);
    }

    /**
     * Check that the data type of the input value is compatible with the format instance
     * @param value, the input Value
     * @return boolean, true if the type of value is compatible
     */
    protected abstract boolean isTypeCorrect(IValue value);

    /**
     * Returns the data type of this format
     */
    protected abstract IDataType getDataType();


    /**
     * Compares data type compatability for two IDataType objects
     */
    protected abstract boolean compareDataType(IDataType type1);

    protected abstract String formatImpl(IValue value1);


    public Locale getLocale(){
    	return locale;
    }
    /**
     * Compares two objects for equality and accounts for null values.
     */
    protected boolean compareObjs(Object obj1, Object obj2)
    {
        if (obj1 == obj2)
        {
            return true;
        }
        if (obj1 == null && obj2 == null)
        {
            return true;
        }
        if ((obj1 == null &&  obj2 != null) ||  (obj1 != null &&  obj2 == null))
        {
            return false;
        }
        return obj1.equals(obj2);
    }

}
