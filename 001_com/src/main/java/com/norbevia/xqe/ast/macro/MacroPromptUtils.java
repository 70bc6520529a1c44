package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.types.DoubleType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.ParameterValueItem;
import com.norbevia.xqe.query.parameters.ParameterValues;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.query.parameters.V5ParameterValueItem;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;
import com.norbevia.xqemoser.MoserParameterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * MacroPromptUtils (internal helper class)
 * 
 */
public class MacroPromptUtils
{

    //
    // Portion 1: Implement idiosyncratic cbq macro semantics.
    //

    static final String DIGITS = "0123456789";

    static final String COMMA = ",";

    static final String PERIOD = ".";

    static final String WHITESPACES = " \n\t";

    static final String MINUS = "-";

    static final String PLUS = "+";

    static final String COLON = ":";

    static final String SIGNS = "+-";

    static final String SPACE = " ";
    
    static final String QUESTION_MARK = "?";

    static final String DAYTOHOUR = "DAY TO HOUR";

    static final String DAYTOMINUTE = "DAY TO MINUTE";

    static final String DAYTOSECOND = "DAY TO SECOND";

    static final String HOURTOMINUTE = "HOUR TO MINUTE";

    static final String HOURTOSECOND = "HOUR TO SECOND";

    static final String MINUTETOSECOND = "MINUTE TO SECOND";

    static final String YEARTOMONTH = "YEAR TO MONTH";

    static final String YEAR = "YEAR";

    static final String MONTH = "MONTH";

    static final String DAY = "DAY";

    static final String HOUR = "HOUR";

    static final String MINUTE = "MINUTE";

    static final String SECOND = "SECOND";

    static final char DATE_SEPARATOR = '-';

    static final char TIME_SEPARATOR = ':';

    static final char MILLISECOND_SEPARATOR = '.';

    static final int DATE_MIN_SIZE = 10;

    static final int TIME_MIN_SIZE = 8;

    // lookup data ref types
    static HashMap<String, DataTypeEnum> dataTypeEnumLookupByName = null;

    private static XQELogger mErrorLogger =
                    XQELog.getLogger(ServiceEnumeration.XQE,
                                    "XQE",
                                    "Exception",
                                    LogLevel.ERROR);
    
    /**
     * The table is built lazily on first use. The method is synchronized so two threads cannot
     * both see null and fill the map at the same time. All keys are lower case because callers
     * lower-case the name before lookup.
     */
    private synchronized static Map<String, DataTypeEnum> 
                          getDataTypeEnumLookup()
    {
        if (dataTypeEnumLookupByName == null)
        {
            dataTypeEnumLookupByName = new HashMap<String, DataTypeEnum>();
            dataTypeEnumLookupByName.put("xsdstring", DataTypeEnum.STRING);
            dataTypeEnumLookupByName.put("string", DataTypeEnum.STRING);
            dataTypeEnumLookupByName.put("xsddate", DataTypeEnum.DATE);
            dataTypeEnumLookupByName.put("date", DataTypeEnum.DATE);
            dataTypeEnumLookupByName.put("xsddatetime", DataTypeEnum.TIMESTAMP);
            dataTypeEnumLookupByName.put("datetime", DataTypeEnum.TIMESTAMP);
            dataTypeEnumLookupByName.put("date time", DataTypeEnum.TIMESTAMP);
            dataTypeEnumLookupByName.put("timestamp", DataTypeEnum.TIMESTAMP);
            dataTypeEnumLookupByName.put("xsdtime", DataTypeEnum.TIME);
            dataTypeEnumLookupByName.put("time", DataTypeEnum.TIME);
            dataTypeEnumLookupByName.put("xsdtimetz", DataTypeEnum.TIMETZ);
            dataTypeEnumLookupByName.put("timetz", DataTypeEnum.TIMETZ);
            dataTypeEnumLookupByName.put("time with timezone",
                            DataTypeEnum.TIMETZ);
            dataTypeEnumLookupByName.put("xsdtimestamptz",
                            DataTypeEnum.TIMESTAMPTZ);
            dataTypeEnumLookupByName.put("timestamptz",
                            DataTypeEnum.TIMESTAMPTZ);
            dataTypeEnumLookupByName.put("timestamp with timezone",
                            DataTypeEnum.TIMESTAMPTZ);
            dataTypeEnumLookupByName.put("xsdduration", DataTypeEnum.INTERVAL);
            dataTypeEnumLookupByName.put("timeinterval", DataTypeEnum.INTERVAL);
            dataTypeEnumLookupByName.put("interval", DataTypeEnum.INTERVAL);
            dataTypeEnumLookupByName.put("time interval",
                            DataTypeEnum.INTERVAL);
            dataTypeEnumLookupByName.put("xsdintervalym",
                            DataTypeEnum.INTERVALYM);
            dataTypeEnumLookupByName.put("intervalym", DataTypeEnum.INTERVALYM);
            dataTypeEnumLookupByName.put("year month interval",
                            DataTypeEnum.INTERVALYM);
            dataTypeEnumLookupByName.put("xsdshort", DataTypeEnum.SMALLINT);
            dataTypeEnumLookupByName.put("short", DataTypeEnum.SMALLINT);
            dataTypeEnumLookupByName.put("xsdint", DataTypeEnum.INTEGER);
            dataTypeEnumLookupByName.put("int", DataTypeEnum.INTEGER);
            dataTypeEnumLookupByName.put("integer", DataTypeEnum.INTEGER);
            dataTypeEnumLookupByName.put("xsdlong", DataTypeEnum.LONG);
            dataTypeEnumLookupByName.put("long", DataTypeEnum.LONG);
            dataTypeEnumLookupByName.put("xsdfloat", DataTypeEnum.FLOAT);
            dataTypeEnumLookupByName.put("float", DataTypeEnum.FLOAT);
            dataTypeEnumLookupByName.put("xsddouble", DataTypeEnum.DOUBLE);
            dataTypeEnumLookupByName.put("double", DataTypeEnum.DOUBLE);
            dataTypeEnumLookupByName.put("real", DataTypeEnum.DOUBLE);
            dataTypeEnumLookupByName.put("numeric", DataTypeEnum.DOUBLE);
            dataTypeEnumLookupByName.put("xsddecimal", DataTypeEnum.DECIMAL);
            dataTypeEnumLookupByName.put("decimal", DataTypeEnum.DECIMAL);
            dataTypeEnumLookupByName.put("memberuniquename",
                            DataTypeEnum.MEMBERUNIQUENAME);
            dataTypeEnumLookupByName.put("mun", DataTypeEnum.MEMBERUNIQUENAME);
        }
        return dataTypeEnumLookupByName;
    }

    /**
     * Emulate cbq behavior which will NOT convert 1,234,567.123 (valid xsd
     * double) to 1234567.123 (valid uda double). Every comma is taken as a
     * decimal point.
     * 
     * @param rawValue
     *            raw prompt value (e.g. python variable)
     * @param dType
     *            data type provided by prompt
     * @return nice prompt value
     */
    public static String genNicePromptValue(String rawValue, IDataType dType)
    {
        DataTypeEnum dTypeEnum =
                        getEnumValueFromDataTypeName(dType.getTypeName());
        String singleQuote = "\'";
        switch (dTypeEnum) {
            case STRING:
            {
                // Single quotes inside the value are doubled so the literal stays closed, e.g.
                // O'Neil becomes 'O''Neil'.
                return singleQuote + rawValue.replaceAll(singleQuote, "''")
                                + singleQuote;
            }
            case SMALLINT:
            case INTEGER:
            case LONG:
            {
                return rawValue;
            }
            case FLOAT:
            case DOUBLE:
            case DECIMAL:
            {
                return rawValue.replaceAll(COMMA, PERIOD);
            }
            case DATE:
            {
                return "DATE " + singleQuote + rawValue + singleQuote;
            }
            case TIMESTAMP:
            case TIMESTAMPTZ:
            {
                return "TIMESTAMP " + singleQuote + rawValue + singleQuote;
            }
            case TIME:
            case TIMETZ:
            {
                return "TIME " + singleQuote + rawValue + singleQuote;
            }
            case INTERVAL:
            case INTERVALYM:
            {
                // python represents a time interval type value as
                // 0000 00:00:00.000000 <qualifier>
                // we need to convert it to
                // INTERVAL '0000 00:00:00.000000' <qualifier>
                String tmpStr = "INTERVAL" + SPACE + singleQuote;
                // The qualifier starts at the first character that cannot be part of the numeric
                // body. For "0001 02:03:04.000000 DAY TO SECOND" that is the 'D' at index 21,
                // giving INTERVAL '0001 02:03:04.000000' DAY TO SECOND.
                int qualifierPos = findFirstNotOf(rawValue, DIGITS + PLUS
                                + MINUS + COLON + PERIOD + SPACE);
                String qualifierStr = rawValue.substring(qualifierPos);
                String valueWithNoQualifier =
                                rawValue.substring(0, qualifierPos);
                // Trimming here drops the space that separated the body from the qualifier, so
                // exactly one space is placed before the qualifier below.
                valueWithNoQualifier = valueWithNoQualifier.trim();
                tmpStr += valueWithNoQualifier;
                tmpStr = tmpStr.trim();
                qualifierStr = qualifierStr.trim();
                tmpStr += singleQuote + SPACE + qualifierStr;
                return tmpStr;
            }
            // Any enum value not listed above breaks out here and is wrapped in single quotes at
            // the end. The position of this label among the cases does not change matching.
            default:
            {
                break;
            }
            case MEMBERUNIQUENAME:
            {
                return rawValue;
            }
        }
        return "\'" + rawValue + "\'";
    }

    /**
     * Return a dummy value based on data type. The returned value is just some
     * dummy value. It does not have to be a valid value recognized by python.
     * 
     * @param dType
     *            data type of the prompt value
     * @param promptName
     *            prompt name
     * @return dummy value for the data type
     */
    public static String getDummyValue4DataType(IDataType dType, 
                                                String promptName)
    {
        DataTypeEnum dTypeEnum =
                        getEnumValueFromDataTypeName(dType.getTypeName());
        switch (dTypeEnum) {
            case STRING:
                return "testValue";
            case SMALLINT:
            case INTEGER:
            case LONG:
            case FLOAT:
            case DOUBLE:
            case DECIMAL:
                return "0";
            case DATE:
                return "2001-01-01";
            case TIMESTAMP:
                return "2000-01-01 00:00:00.000000000";
            case TIMESTAMPTZ:
                return "00:00:00.000000000+00:00";
            case TIME:
                return "00:00:00.000000000";
            case INTERVAL:
                return "000 00:00:00.000000000 DAY TO SECOND";
            case INTERVALYM:
                return "0000-00 YEAR TO MONTH";
            case MEMBERUNIQUENAME:
                // A known pattern, unlikely to be a valid MUN, stands in for
                // the value.
                return QUESTION_MARK + promptName + QUESTION_MARK; 
        }
        return "";
    }

    /**
     * Return the DataType of a prompt value.
     * 
     * @param dtName
     *            data type xsdstring, xsddate, xsdduration, xsddouble etc
     * @return DataTypeEnum
     */
    public static DataTypeEnum getEnumValueFromDataTypeName(String dtName)
    {
        // The name is lower-cased, so "XSDDate" and "xsddate" both map to DATE. Any name not in
        // the table is treated as STRING.
        DataTypeEnum result = getDataTypeEnumLookup().get(dtName.toLowerCase());
        if (result == null)
        {
            result = DataTypeEnum.STRING;
        }
        return result;
    }

    /**
     * As getParameterPromptValues(param, contextParams); when the data module of the request can
     * provide the parameter (dataModules), its values are copied into the context parameter
     * first.
     */
    public static IValue[] getParameterPromptValues(Parameter param,
                                                    Parameters contextParams,
                                                    boolean dataModules,
                                                    IPlanningEnvironment env)
    {
        // A parameter the data module of the request provides gets the module's values first.
        if (dataModules)
        {
            Parameter paramFromCxt = contextParams.getParameter(param.getName());
            if (paramFromCxt != null)
            {
                MoserParameterUtil.cloneParameterValues(paramFromCxt, env, true);
            }
        }
        return getParameterPromptValues(param, contextParams);
    }

    /**
     * This function returns the set of values for the parameter passed. If the
     * parameter is missing from the context, has invalid values, or has no
     * values while not optional, it is registered as unresolved and null is
     * returned.
     * 
     * @param param
     *            the prompt parameter
     * @param contextParams
     *            set of parameters
     * @return the parameter values, or null if unresolved
     */
    public static IValue[] getParameterPromptValues(Parameter param, 
                                                    Parameters contextParams)
    {
        boolean registeringUnresolvedPrompts = true; 
        Parameter paramFromCxt = contextParams.getParameter(param.getName());
        if (paramFromCxt == null)
        {
            if (registeringUnresolvedPrompts)
            {
                registerUnresolvedParameter(param, contextParams);
            }
            return null;
        }
        // The declared type is merged into the context parameter before validation, because
        // validation converts values by the context parameter's data type. A conflicting type
        // throws here rather than returning null.
        setPromptDataType(param.getName(), param.getDataType(), contextParams);
        // The parameter is read again after the type merge, so validation sees the parameter as it
        // now stands in the context.
        paramFromCxt = contextParams.getParameter(param.getName());
        if (validateXmlValuesWithDataType(paramFromCxt) == false)
        {
            if (registeringUnresolvedPrompts)
            {
                registerUnresolvedParameter(param, contextParams);
            }
            return null;
        }
        IValue[] values =
                        contextParams.getParameter(param.getName())
                                        .getParameterValues();
        // An empty value list is accepted only for an optional prompt; a mandatory prompt with no
        // values is registered as unresolved.
        if (values.length == 0 && param.getCapabilities().isOptional() == false)
        {
            if (registeringUnresolvedPrompts)
            {
                registerUnresolvedParameter(param, contextParams);
            }
            return null;
        }
        return values;
    }

    /**
     * This function does the following for each value: 1. Check the internal
     * value against the associated data type. 2. If the value is not valid, the
     * whole function returns false. 3. Replace the value with its UDA value.
     * 
     * @param param
     *            the specified parameter
     * @return true if all values of the parameter are valid, false if at least
     *         one of them is invalid
     */
    public static boolean validateXmlValuesWithDataType(Parameter param)
    {
        // Value items are converted in place. If a later item is invalid, the earlier items are
        // already rewritten when false is returned.
        ParameterValues valueItems = param.getParameterValueItems();
        if (valueItems.size() == 0)
        {
            return true;
        }
        ArrayList<ParameterValueItem> newValueItems =
                        new ArrayList<ParameterValueItem>();
        for (int i = 0; i < valueItems.size(); i++)
        {
            V5ParameterValueItem valueItem =
                            (V5ParameterValueItem) valueItems.get(i);
            String userValue = valueItem.getInternalValue();
            // A null internal value is kept unchanged and still counts as valid.
            if (userValue != null) // value could be null like in optional MUN
            {
                String udaValue =
                                convertValidXMLConstToUDAValue(userValue,
                                                param.getDataType());
                if (udaValue == null)
                {
                    return false;
                }
                valueItem.setInternalValue(udaValue);
            }
            newValueItems.add(valueItem);
        }
        // The list is rebuilt from the same item objects, so order and count are preserved.
        param.clearParameterValueItems();
        param.getParameterValueItems().addAll(newValueItems);
        return true;
    }

    /**
     * Convert an XSD value to an internal UDA value.
     * 
     * @param userValue
     *            an XSD value specified
     * @param dType
     *            the data type
     * @return the UDA value, or null if the value is invalid
     */
    public static String convertValidXMLConstToUDAValue(String userValue,
                                                        IDataType dType)
    {
        DataTypeEnum dTypeEnum =
                        getEnumValueFromDataTypeName(dType.getTypeName());
        switch (dTypeEnum) {
            default:
            case STRING:
            {
                return userValue;
            }
            case SMALLINT:
            case INTEGER:
            case LONG:
            case FLOAT:
            case DOUBLE:
            case DECIMAL:
            {
                // All numeric kinds are checked against the double grammar, so signs, a fraction
                // and an exponent are accepted for integer kinds too.
                if (isValidConst(userValue, DoubleType.DOUBLETYPE) == false)
                {
                    return null;
                }
                return convXSD2UDAValue(userValue, dTypeEnum.getDataType());
            }
            case DATE:
            case TIMESTAMP:
            case TIMESTAMPTZ:
            case TIME:
            case TIMETZ:
            case INTERVAL:
            case INTERVALYM:
            {
                // Temporal values are not pre-checked; the parse routines return null for bad
                // input, and that null marks the value invalid.
                return convXSD2UDAValue(userValue, dTypeEnum.getDataType());
            }
            case MEMBERUNIQUENAME:
            {
                // A MUN literal is returned unchanged when valid; it is never reformatted.
                if (isValidMUNLiteral(userValue))
                {
                    return userValue;
                }
                else
                {
                    return null;
                }
            }
        }
    }

    //
    // Portion 2: Prepare for the promptsUI return value
    //

    /**
     * Set the data type of the named context parameter, adding the parameter
     * when it is missing.
     * 
     * @param paramName
     *            parameter name
     * @param desiredDType
     *            data type to set or combine with the existing one
     * @param contextParams
     *            context parameters
     */
    public static void setPromptDataType(String paramName,
                                         IDataType desiredDType,
                                         Parameters contextParams)
    {
        // An existing type is merged rather than overwritten, so a STRING context type is narrowed
        // to the prompt's type. Incompatible pairs throw.
        Parameter paramFromCxt = contextParams.getParameter(paramName);
        if (paramFromCxt != null)
        {
            IDataType dTypeUsed = paramFromCxt.getDataType();
            if (dTypeUsed != null)
            {
                IDataType compatibleDT = getCompatibleDataType(dTypeUsed,
                                                               desiredDType);
                if (compatibleDT == null)
                {
                    throw new RuntimeException(
                                    "Prompt with conflicting data types. ");
                }
                paramFromCxt.setDataType(compatibleDT);
            }
            else
            {
                paramFromCxt.setDataType(desiredDType);
            }
        }
        else
        {
            // A missing parameter is created with only its name and type set.
            Parameter newParam = new Parameter(paramName);
            newParam.setDataType(desiredDType);
            contextParams.addParameter(paramName, newParam);
        }
    }

    /**
     * This method does the following: 1. If param is not resolved and the
     * parameter it is to be added already exists in the resolved state in
     * context then OK. 2. If param is not resolved and the parameter it is to
     * be added already exists in the UNRESOLVED state in context then we are
     * considering to resolve the parameter - an "unresolved to unresolved"
     * transition or "unresolved to resolved" transition. In the later case a
     * combination of optional/mandatory or untyped/datatyped can happen. 3. If
     * parameter to be added is not resolved and it does not exist in context
     * then we add the parameter to context.
     * 
     * @param param
     *            parameter to be added to context
     * @param contextParams
     *            context parameters to be added
     */
    public static void registerUnresolvedParameter(Parameter param,
                                                   Parameters contextParams)
    {
        Parameter paramFromCxt = contextParams.getParameter(param.getName());
        // A parameter absent from the context is added only when it is itself unresolved; the same
        // object is stored, not a copy.
        if (paramFromCxt == null)
        {
            if (param.isResolved() == false)
            {
                contextParams.addParameter(param.getName(), param);
            }
        }
        else
        {
            // A resolved context parameter is left untouched.
            if (paramFromCxt.isResolved() == false)
            {
                IDataType compatibleDT =
                                getCompatibleDataType(paramFromCxt.getDataType(),
                                                param.getDataType());
                if (compatibleDT == null)
                {
                    throw new RuntimeException(
                                    "Prompt with conflicting data types");
                }
                paramFromCxt.setDataType(compatibleDT);
                // The model item is filled only when the context one is empty; an existing model
                // item wins.
                if (paramFromCxt.getModelItem().length() == 0)
                {
                    paramFromCxt.setModelItem(param.getModelItem());
                }
                // Optionality can only move from optional to mandatory. A mandatory context
                // parameter stays mandatory whatever the new one says.
                if (paramFromCxt.getCapabilities().isOptional())
                {
                    paramFromCxt.getCapabilities()
                                    .setOptional(param.getCapabilities()
                                                    .isOptional());
                }

            }
        }
    }

    /**
     * Return the compatible data type for the given two data types. Return
     * null, if they are incompatible.
     * 
     * @param existingDT
     *            data type 1
     * @param newDT
     *            data type 2
     * @return compatible data type.
     */
    public static IDataType getCompatibleDataType(IDataType existingDT,
                                                  IDataType newDT)
    {
        // Equal types are compatible as they stand.
        if (existingDT.equals(newDT))
        {
            return existingDT;
        }
        DataTypeEnum existingEnumDT =
                        getEnumValueFromDataTypeName(existingDT.getTypeName());
        DataTypeEnum newEnumDT =
                        getEnumValueFromDataTypeName(newDT.getTypeName());

        switch (existingEnumDT)
        {
            case STRING:
            {
                // STRING on the existing side yields to any new type, so an untyped string prompt
                // takes the first concrete type it meets.
                return newDT;
            }
            case SMALLINT:
            case INTEGER:
            case LONG:
            case FLOAT:
            case DOUBLE:
            case DECIMAL:
            {
                switch (newEnumDT)
                {
                    case STRING:
                    {
                        return existingDT;
                    }
                    case SMALLINT:
                    case INTEGER:
                    case LONG:
                    case FLOAT:
                    case DOUBLE:
                    case DECIMAL:
                    {
                        // Between two numeric kinds, the one declared earlier in DataTypeEnum is
                        // kept.
                        if (existingEnumDT.compareTo(newEnumDT) > 0)
                        {
                            return newDT;
                        }
                        else
                        {
                            return existingDT;
                        }
                    }
                    default:
                    {
                        return null;
                    }
                }
            }
            case DATE:
            case TIMESTAMP:
            case TIMESTAMPTZ:
            case TIME:
            case TIMETZ:
            case INTERVAL:
            case INTERVALYM:
            {
                // Temporal and interval types combine only with STRING; any other pairing,
                // including two different temporal kinds, returns null.
                switch (newEnumDT)
                {
                    case STRING:
                    {
                        return existingDT;
                    }
                    default:
                    {
                        return null;
                    }
                }
            }
            // MEMBERUNIQUENAME and any other kind keep the existing type regardless of the new
            // one.
            default:
            {
                return existingDT;
            }
        }
    }

    /**
     * Returns the index of the first character at or after startPos that is in chars, or -1 if
     * none is.
     */
    public static int findFirstOf(String input, String chars, int startPos)
    {
        for (int i = startPos; i < input.length(); i++)
        {
            if (chars.indexOf(input.charAt(i)) >= 0)
            {
                return i;
            }
        }
        return -1;
    }

    public static int findFirstOf(String input, String chars)
    {
        return findFirstOf(input, chars, 0);
    }

    public static int findFirstNotOf(String input, String chars)
    {
        return findFirstNotOf(input, chars, 0);
    }

    /**
     * Return first index of input string not having any characters present in
     * given chars
     * 
     * @param input
     *            input string
     * @param chars
     *            char set
     * @param startPos
     *            start position
     * @return first index where the character present is not present in chars.
     */
    public static int findFirstNotOf(String input, String chars, int startPos)
    {
        // Returns -1 when every character from startPos on is in chars, including when startPos is
        // at or past the end.
        for (int i = startPos; i < input.length(); i++)
        {
            if (chars.indexOf(input.charAt(i)) == -1)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans from the end; returns -1 if no character of chars occurs.
     */
    public static int findLastOf(String input, String chars)
    {
        for (int i = input.length() - 1; i >= 0; i--)
        {
            if (chars.indexOf(input.charAt(i)) >= 0)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Commas are read as decimal points first, matching genNicePromptValue. findFloat returns 0
     * when there is no exponent, so the whole text was already checked. Otherwise it returns the
     * exponent letter's index, and the exponent must be an integer. Example: "1.5e10" gives end 3
     * and checks "10". "1.5e" fails because the letter is last.
     */
    public static boolean checkSignedFloat(String userValue)
    {
        String text = userValue.replaceAll(COMMA, PERIOD);
        int end = findFloat(text);
        if (end == -1)
        {
            return false;
        }
        if (end == 0)
        {
            return true;
        }
        if (end == text.length() - 1)
        {
            return false;
        }
        String s = text.substring(end + 1);
        return checkInt(s);
    }

    /**
     * Only whitespace may follow the digits. For example, "12 " passes and "12 x" fails.
     */
    public static boolean checkInt(String userValue)
    {
        int end = findSignedInt(userValue);
        if (end == -1)
        {
            return false;
        }
        if (end == 0)
        {
            return true;
        }
        if (findFirstNotOf(userValue, WHITESPACES, end) != -1)
        {
            return false;
        }
        return true;
    }

    public static int findFloat(String userValue)
    {
        // The exponent may be written with d, D, e or E. The mantissa is everything before the
        // first such letter.
        int newstart = findFirstOf(userValue, "dDeE");
        String floatPart;
        int returnValue;
        if (newstart >= 0)
        {
            floatPart = userValue.substring(0, newstart);
            returnValue = newstart;
        }
        else
        {
            floatPart = userValue;
            returnValue = 0;
        }
        // Without a period the mantissa must be a plain signed integer. A trailing period, as in
        // "5.", is rejected, while a missing integer part, as in ".5" or "-.5", is accepted.
        int end = findFirstOf(floatPart, PERIOD);
        if (end == -1)
        {
            if (checkInt(floatPart))
            {
                return returnValue;
            }
            return -1;
        }
        else if (end == floatPart.length() - 1)
        {
            return -1;
        }
        String firstIntPart = floatPart.substring(0, end);
        end++;
        String secondIntPart = floatPart.substring(end);
        // Only whitespace may come before the sign. The integer part after it must be digits only
        // once trimmed.
        end = checkAndFindSign(firstIntPart);
        if (end == -1)
        {
            return -1;
        }
        firstIntPart = firstIntPart.substring(end);
        firstIntPart = firstIntPart.trim();
        secondIntPart = secondIntPart.trim();
        if (firstIntPart.length() > 0)
        {
            if (findFirstNotOf(firstIntPart, DIGITS) != -1)
            {
                return -1;
            }
        }
        if (findFirstNotOf(secondIntPart, DIGITS) != -1)
        {
            return -1;
        }
        return returnValue;
    }

    /**
     * Emulate cbq macro semantics.
     * 
     * @param userValue
     *            value to check
     * @return -1 for failure, index of the whitespace after the digits, or 0
     *         at end of string
     */
    public static int findSignedInt(String userValue)
    {
        // Returns 0 when the digits run to the end of the string, so a caller cannot tell "ended
        // at end" from index 0. Otherwise it returns the index of the first whitespace after the
        // digits. Example: " -12 " gives 4; "12" gives 0.
        if (userValue.length() == 0)
        {
            return -1;
        }
        int start, end;
        start = checkAndFindSign(userValue);
        if (start == -1)
        {
            return -1;
        }
        end = findFirstOf(userValue, DIGITS);
        if (end == -1)
        {
            return -1;
        }
        // Only whitespace may sit between the sign and the first digit, so "- 5" passes and "-x5"
        // fails.
        if (end != start)
        {
            String s = userValue.substring(start, end);
            if (findFirstNotOf(s, WHITESPACES) >= 0)
            {
                return -1;
            }
        }
        start = end;
        end = findFirstOf(userValue, WHITESPACES, start);
        String s;
        if (end >= 0)
        {
            s = userValue.substring(start, end);
        }
        else
        {
            s = userValue.substring(start);
            end = 0;// for calling function to recognize end_of_string
        }
        if (s.length() == 0)
        {
            return -1;
        }
        if (findFirstNotOf(s, DIGITS) >= 0)
        {
            return -1;
        }
        return end;
    }

    /**
     * This function returns the position after the sign
     * 
     * @param userValue
     *            string in which we need to verify the sign
     * @return position after the sign, 0 if there is no sign, -1 if the sign
     *         is preceded by non-whitespace or is the last character.
     */
    public static int checkAndFindSign(String userValue)
    {
        int start;
        // Example: "  -5" returns 3 and "5" returns 0. "a-5" and a lone "-" return -1.
        start = findFirstOf(userValue, SIGNS);
        if (start >= 0)
        {
            String s = userValue.substring(0, start);
            if (findFirstNotOf(s, WHITESPACES) >= 0)
            {
                return -1;
            }
            if (start < userValue.length() - 1)
            {
                return start + 1;
            }
            return -1;
        }
        return 0;
    }

    /**
     * Check whether current string is valid for the datatype.
     * 
     * @param userValue
     *            Current prompt value
     * @param dType
     *            datatype of the prompt
     * @return true if the prompt value is valid for the datatype. If not valid,
     *         false.
     */
    public static boolean isValidConst(String userValue, IDataType dType)
    {
        DataTypeEnum dTypeEnum =
                        getEnumValueFromDataTypeName(dType.getTypeName());
        int start;
        switch (dTypeEnum) {
            case SMALLINT:
            case INTEGER:
            case LONG:
                return findSignedInt(userValue) >= 0;
            case FLOAT:
            case DOUBLE:
            case DECIMAL:
                return checkSignedFloat(userValue);
            case DATE:
                // findUDADate returns 0 when the date ends the string, so the whitespace check
                // only runs when something follows. For example, "2001-01-01  " passes and
                // "2001-01-01 x" fails.
                start = findUDADate(userValue);
                if (start == -1)
                {
                    return false;
                }
                if (start > 0)
                {
                    String s = userValue.substring(start);
                    start = findFirstNotOf(s, WHITESPACES);
                    if (start >= 0)
                    {
                        return false;
                    }
                }
                break;
            case TIMESTAMP:
                start = findUDADate(userValue);
                // A timestamp needs whitespace after the date, which is why a 0 result (date at
                // end of string) is rejected.
                if (start == -1 || start == 0)
                {
                    return false;
                }
                String sz = userValue.substring(start);
                start = findUDATime(sz);
                if (start == -1)
                {
                    return false;
                }
                break;
            case TIMESTAMPTZ:
                start = findUDADate(userValue);
                if (start == -1 || start == 0)
                {
                    return false;
                }
                String timeStr = userValue.substring(start);
                start = findUDATime(timeStr);
                // Here the time must be followed by a sign; 0 means no time zone and is rejected.
                if (start == -1 || start == 0)
                {
                    return false;
                }
                String tzStr = timeStr.substring(start);
                if (findUDATZ(tzStr) == false)
                {
                    return false;
                }
                break;
            case TIME:
                start = findUDATime(userValue);
                if (start == -1)
                {
                    return false;
                }
                break;
            case TIMETZ:
                start = findUDATime(userValue);
                // TIMETZ requires a zone after the time, so a 0 result is a failure.
                if (start == -1 || start == 0)
                {
                    return false;
                }
                String tz = userValue.substring(start);
                if (findUDATZ(tz) == false)
                {
                    return false;
                }
                break;
            case INTERVAL:
                if (findUDATimeInterval(userValue) == false)
                {
                    return false;
                }
                break;
            case INTERVALYM:
                if (findUDAIntervalYM(userValue) == false)
                {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    public static boolean findUDAIntervalYM(String userValue)
    {
        String str = userValue.trim();
        /*
         * Analyze the type of first time component is present in the user
         * value.
         */
        str = str.toUpperCase();
        // YEAR TO MONTH is tested before YEAR and MONTH because it contains both words.
        if (str.indexOf(YEARTOMONTH) != -1)
        {
            /*
             * We are into year to month processing.
             */
            return findYearToMonthInterval(str);
        }
        else if (str.indexOf(YEAR) != -1)
        {
            return findYearInterval(str);
        }
        else if (str.indexOf(MONTH) != -1)
        {
            return findMonthInterval(str);
        }
        return false;
    }

    public static boolean findMonthInterval(String str)
    {
        int start, end;
        String sz;
        start = findFirstOf(str, DIGITS);
        end = str.indexOf(MONTH);
        if (end == -1)
        { /* Missing MONTH in ip */
            return false;
        }
        // The count is taken from the first digit up to the unit word. Trailing whitespace is
        // allowed, as in "12 MONTH".
        sz = str.substring(start, end);
        if (!isDecimalDigits(sz, true))
        {
            return false;
        }
        return true;
    }

    public static boolean findYearInterval(String str)
    {
        int start, end;
        String sz;
        start = findFirstOf(str, DIGITS);
        end = str.indexOf(YEAR);
        if (end == -1)
        { /* Missing YEAR in ip */
            return false;
        }
        // Example: "5 YEAR" checks "5 ".
        sz = str.substring(start, end);
        if (!isDecimalDigits(sz, true))
        {
            return false;
        }
        return true;
    }

    public static boolean findYearToMonthInterval(String str)
    {
        int start, end;
        String sz;
        /* checking YEAR portion in YEAR TO MONTH interval */
        start = findFirstOf(str, DIGITS);
        // Example: "0001-02 YEAR TO MONTH" gives year "0001" and month "02". The month may have at
        // most two digits after trimming.
        end = findFirstOf(str, MINUS, start);
        if (end == -1)
        { /* Missing minus in ip */
            return false;
        }
        sz = str.substring(start, end);
        if (isDecimalDigits(sz, true) == false)
        {
            return false;
        }
        /* checking MONTH portion in YEAR TO MONTH interval */
        start = end + 1;
        end = str.indexOf(YEARTOMONTH);
        sz = str.substring(start, end);
        sz = sz.trim();
        if ((sz.length() > 2) || (isDecimalDigits(sz, true) == false))
        {
            return false;
        }
        return true;
    }

    /**
     * Emulate cbq macro semantics
     * 
     * @param userValue
     *            The user value entered
     * @return TRUE if time value found else FALSE
     */
    public static boolean findUDATimeInterval(String userValue)
    {
        String str = userValue.trim();
        /*
         * Analyze the type of first time component is present in the user
         * value.
         */
        str = str.toUpperCase();
        // Compound qualifiers are tested before single ones because "DAY TO SECOND" also contains
        // "DAY" and "SECOND", so reordering these branches would send compound intervals to the
        // wrong checker.
        if (str.indexOf(DAYTOHOUR) >= 0)
        { // DAY TO HOUR
            return findDayToHourInterval(str);
        }
        else if (str.indexOf(DAYTOMINUTE) >= 0)
        { /* DAY TO MINUTE */
            return findDayToMinuteInterval(str);
        }
        else if (str.indexOf(DAYTOSECOND) >= 0)
        { /* DAY TO SECOND */
            return findDayToSecondInterval(str);
        }
        else if (str.indexOf(HOURTOMINUTE) >= 0)
        { /* HOUR TO MINUTE */
            return findHourToMinuteInterval(str);
        }
        else if (str.indexOf(HOURTOSECOND) >= 0)
        { /* HOUR TO SECOND */
            return findHourToSecondInterval(str);
        }
        else if (str.indexOf(MINUTETOSECOND) >= 0)
        { /* MINUTE TO SECOND */
            return findMinuteToSecondInterval(str);
        }
        else if (str.indexOf(DAY) >= 0)
        { /* DAY */
            return findDayInterval(str);
        }
        else if (str.indexOf(HOUR) >= 0)
        { /* HOUR */
            return findHourInterval(str);
        }
        else if (str.indexOf(MINUTE) >= 0)
        { /* MINUTE */
            return findMinuteInterval(str);
        }
        else if (str.indexOf(SECOND) >= 0)
        { /* SECOND */
            return findSecondInterval(str);
        }
        return false;
    }

    public static boolean findSecondInterval(String str)
    {
        int start;
        int end;
        String sz;
        /*
         * checking SECOND component in interval SECOND[(n)] on the string
         * entered by user
         */
        start = findFirstOf(str, DIGITS);
        // Example: "12.5 SECOND" checks "12" and fraction "5"; "12 SECOND" takes the branch
        // without a fraction.
        end = findFirstOf(str, PERIOD);
        if (end != -1)
        { /* if fraction_of_second given */
            sz = str.substring(start, end);
            if (!isDecimalDigits(sz, true))
            { // (n)__fraction precision
                return false;
            }
            start = end + 1;
            end = str.indexOf(SECOND);
            sz = str.substring(start, end);
            sz = sz.trim();
            if (!isDecimalDigits(sz, false))
            { // fraction_of_second
                return false;
            }
        }
        else
        { /* No fraction_of_second */
            end = str.indexOf(SECOND);
            if (end == -1)
            {
                return false;
            }
            sz = str.substring(start, end);
            if (!isDecimalDigits(sz, true))
            { // (n)__fraction precision
                return false;
            }
        }
        return true;
    }

    public static boolean findMinuteInterval(String str)
    {
        int start, end;
        String sz;
        start = findFirstOf(str, DIGITS);
        end = str.indexOf(MINUTE);
        if (end == -1)
        { /* Missing MINUTE in ip */
            return false;
        }
        sz = str.substring(start, end);
        if (isDecimalDigits(sz, true) == false)
        {
            return false;
        }
        return true;
    }

    public static boolean findHourInterval(String str)
    {
        int start, end;
        String sz;
        start = findFirstOf(str, DIGITS);
        end = str.indexOf(HOUR);
        if (end == -1)
        { /* Missing HOUR in ip */
            return false;
        }
        sz = str.substring(start, end);
        if (isDecimalDigits(sz, true) == false)
        {
            return false;
        }
        return true;
    }

    public static boolean findDayInterval(String str)
    {
        int start, end;
        String sz;
        start = findFirstOf(str, DIGITS);
        end = str.indexOf(DAY);
        if (end == -1)
        { /* Missing DAY in ip */
            return false;
        }
        sz = str.substring(start, end);
        if (isDecimalDigits(sz, true) == false)
        {
            return false;
        }
        return true;
    }

    public static boolean findMinuteToSecondInterval(String str)
    {
        int start, end;
        String sz;
        /* checking MINUTE portion in MINUTE TO SECOND interval */
        start = findFirstOf(str, DIGITS);
        // Example: "10:05.25 MINUTE TO SECOND" gives minutes "10", seconds "05" (exactly two
        // digits) and fraction "25".
        end = findFirstOf(str, COLON);
        if (end == -1)
        {
            return false;
        }
        sz = str.substring(start, end);
        if (isDecimalDigits(sz, true) == false)
        {
            return false;
        }
        /* checking SECOND component in MINUTE TO SECOND interval on the string
           entered by user */
        start = end + 1;
        end = findFirstOf(str, PERIOD, start);
        if (end != -1)
        { /* if fraction_of_second given */
            sz = str.substring(start, end);
            if (sz.length() != 2)
            { /* SECOND portion is
               * exactly 2 digits in MINUTE TO SECOND */
                return false;
            }
            if (!isDecimalDigits(sz, true))
            {
                return false;
            }
            start = end + 1;
            end = str.indexOf(MINUTETOSECOND);
            sz = str.substring(start, end);
            sz = sz.trim();
            if (!isDecimalDigits(sz, false))
            { // fraction_of_second
                return false;
            }
        }
        else
        { /* No fraction_of_second */
            end = str.indexOf(MINUTETOSECOND);
            if (end == -1)
            {
                return false;
            }
            sz = str.substring(start, end);
            sz = sz.trim();
            if (sz.length() != 2)
            { /* SECOND portion is exactly 2 digits
               * in MINUTE TO SECOND */
                return false;
            }
            if (!isDecimalDigits(sz, true))
            {
                return false;
            }
        }
        return true;
    }

    public static boolean findHourToSecondInterval(String str)
    {
        int start;
        int end;
        String sz;
        /* checking HOUR component in interval HOUR TO SECOND[(n)] on the string
           entered by user */
        start = findFirstOf(str, DIGITS);
        // Example: "1:02:03.5 HOUR TO SECOND" gives hour "1", minute "02" and second "03", each
        // after the first needing exactly two digits, and fraction "5".
        end = findFirstOf(str, COLON);
        // TIME_SEPARATOR: first ':' in user value is
        // separating HOUR component from MINUTE component
        if (end == -1)
        {
            return false;
        }
        sz = str.substring(start, end);
        if (!isDecimalDigits(sz, true))
        {
            return false;
        }
        /* checking MINUTE portion in HOUR TO SECOND interval */
        start = end + 1;
        end = findFirstOf(str, COLON, start);
        // TIME_SEPARATOR: second ':' in user value is
        // separating MINUTE component from SECOND component
        if (end == -1)
        {
            return false;
        }
        sz = str.substring(start, end);
        if (sz.length() != 2)
        {
            /* MINUTE portion is exactly
            * 2 digits in HOUR TO SECOND */
            return false;
        }
        if (isDecimalDigits(sz, true) == false)
        {
            return false;
        }
        /* checking SECOND component in HOUR TO SECOND interval on the string
           entered by user */
        start = end + 1;
        end = findFirstOf(str, PERIOD, start);
        if (end != -1)
        { /* if fraction_of_second given */
            sz = str.substring(start, end);
            if (sz.length() != 2)
            { /* SECOND portion is
               * exactly 2 digits in HOUR TO SECOND */
                return false;
            }
            if (!isDecimalDigits(sz, true))
            {
                return false;
            }
            start = end + 1;
            end = str.indexOf(HOURTOSECOND);
            sz = str.substring(start, end);
            sz = sz.trim();
            if (!isDecimalDigits(sz, false))
            { // fraction_of_second
                return false;
            }
        }
        else
        { /* No fraction_of_second */
            end = str.indexOf(HOURTOSECOND);
            if (end == -1)
            {
                return false;
            }
            sz = str.substring(start, end);
            sz = sz.trim();
            if (sz.length() != 2)
            { /* SECOND portion is exactly 2 digits
               * in HOUR TO SECOND */
                return false;
            }
            if (!isDecimalDigits(sz, true))
            {
                return false;
            }
        }
        return true;
    }

    public static boolean findHourToMinuteInterval(String str)
    {
        int start, end;
        String sz;
        /* checking HOUR component in HOUR TO MINUTE interval */
        start = findFirstOf(str, DIGITS);
        // Example: "5:30 HOUR TO MINUTE" gives hour "5" and minute "30".
        end = findFirstOf(str, COLON);
        if (end == -1)
        {
            return false;
        }
        sz = str.substring(start, end);
        if (isDecimalDigits(sz, true) == false)
        {
            return false;
        }
        /* checking MINUTE portion in HOUR TO MINUTE interval */
        start = end + 1;
        end = str.indexOf(HOURTOMINUTE);
        sz = str.substring(start, end);
        sz = sz.trim();
        if ((sz.length() != 2) || (isDecimalDigits(sz, true) == false))
        {
            return false;
        }
        return true;
    }

    public static boolean findDayToSecondInterval(String str)
    {
        int start, end;
        String sz;
        /* checking DAY components in DAY TO SECOND interval on the string
           entered by user */
        start = findFirstOf(str, DIGITS);
        // The day count ends at the first space; the value is trimmed by the callers, so that
        // space follows the day. Example: "3 04:05:06.7 DAY TO SECOND" gives day "3", then "04",
        // "05" and "06", then fraction "7".
        end = findFirstOf(str, SPACE);
        if (end == -1)
        {
            return false;
        }
        sz = str.substring(start, end);
        if (isDecimalDigits(sz, true) == false)
        {
            return false;
        }
        /* checking HOUR component in DAY TO SECOND interval on the string
           entered by user */
        start = end + 1;
        end = findFirstOf(str, COLON, start);
        sz = str.substring(start, end);
        if (sz.length() != 2)
        { /* HOUR portion is exactly 2 digits
           * in DAY TO SECOND */
            return false;
        }
        if (isDecimalDigits(sz, true) == false)
        {
            return false;
        }
        /* checking MINUTE component in DAY TO SECOND interval on the string
           entered by user */
        start = end + 1;
        end = findFirstOf(str, COLON, start);
        sz = str.substring(start, end);
        if (sz.length() != 2)
        { /* MINUTE portion is exactly 2 digits
           * in DAY TO SECOND */
            return false;
        }
        if (isDecimalDigits(sz, true) == false)
        {
            return false;
        }
        /* checking SECOND component in DAY TO SECOND interval on the string
           entered by user */
        start = end + 1;
        end = findFirstOf(str, PERIOD, start);
        if (end != -1)
        { /* if fraction_of_second given */
            sz = str.substring(start, end);
            if (isDecimalDigits(sz, true) == false)
            {
                return false;
            }
            start = end + 1;
            end = str.indexOf(DAYTOSECOND);
            sz = str.substring(start, end);
            sz = sz.trim();
            if (!isDecimalDigits(sz))
            { // fraction_of_second
                return false;
            }
        }
        else
        { /* No fraction_of_second */
            end = str.indexOf(DAYTOSECOND);
            if (end == -1)
            {
                return false;
            }
            sz = str.substring(start, end);
            sz = sz.trim();
            if (sz.length() != 2)
            { /* SECOND portion is exactly 2 digits
               * in DAY TO SECOND */
                return false;
            }
            if (!isDecimalDigits(sz, true))
            {
                return false;
            }
        }
        return true;
    }

    public static boolean findDayToMinuteInterval(String str)
    {
        int start, end;
        String sz;
        // The day field is read from index 0 rather than the first digit, so anything before the
        // digits makes the day check fail. Example: "3 04:05 DAY TO MINUTE".
        start = 0;
        end = findFirstOf(str, SPACE);
        // check day is valid integer
        if (end == -1)
        {
            return false;
        }
        sz = str.substring(start, end);
        if (isDecimalDigits(sz, true) == false)
        {
            return false;
        }
        /* checking HOUR component in DAY TO MINUTE interval on the string
           entered by user */
        start = end + 1;
        end = findFirstOf(str, COLON, start);
        sz = str.substring(start, end);
        if (sz.length() != 2)
        { /* HOUR portion is exactly 2 digits
           * in DAY TO MINUTE */
            return false;
        }
        if (isDecimalDigits(sz, true) == false)
        {
            return false;
        }
        /* checking MINUTE component in DAY TO MINUTE interval on the string
           entered by user */
        start = end + 1;
        end = str.indexOf(DAYTOMINUTE);
        sz = str.substring(start, end);
        sz = sz.trim();
        if ((sz.length() != 2) || (isDecimalDigits(sz, true) == false))
        {
            return false;
        }
        return true;
    }

    public static boolean findDayToHourInterval(String str)
    {
        int start, end;
        String sz;
        // Example: "3 04 DAY TO HOUR" gives day "3" and hour "04"; the hour needs exactly two
        // digits.
        start = findFirstOf(str, DIGITS);
        end = findFirstOf(str, SPACE);
        if (end == -1)
        {
            return false;
        }
        sz = str.substring(start, end);
        if (isDecimalDigits(sz, true) == false)
        {
            return false;
        }
        /* checking HOUR component in DAY TO HOUR interval on the string
           entered by user */
        start = end + 1;
        end = str.indexOf(DAYTOHOUR);
        sz = str.substring(start, end);
        sz = sz.trim();
        if ((sz.length() != 2) || (isDecimalDigits(sz, true) == false))
        {
            return false;
        }
        return true;
    }

    /**
     * check valid time zone. TZ must have +/- followed by time in HH:MM form
     * 
     * @param userValue
     *            time zone string
     * @return true if the time zone is valid
     */
    public static boolean findUDATZ(String userValue)
    {
        /*
         * Time zone must start with '+' or '-', followed by hr:min; the ':'
         * is obligatory.
         */
        String sz;
        int start, end;
        // find the first + or -, which must be at the start
        start = findFirstOf(userValue, SIGNS);
        if (start == -1)
        {
            return false;
        }
        // The sign must be the very first character. Example: "+05:30" gives hours "05" and
        // minutes "30"; each field allows trailing whitespace in the digit check.
        if (start != 0)
        { /* TZ is not found */
            return false;
        }
        end = userValue.indexOf(COLON, start);
        if (end == -1 || end == userValue.length() - 1)
        { /* TZ is bad and ':' is not found or followed by nothing */
            return false;
        }
        start++;
        sz = userValue.substring(start, end);// hr field
        if (isDecimalDigits(sz, true) == false)
        {
            return false;
        }
        start = end + 1;
        sz = userValue.substring(start);// min field
        if (isDecimalDigits(sz, true) == false)
        {
            return false;
        }
        return true;
    }

    /**
     * Check for a time value of the form hh:mm:ss[.fraction], optionally
     * followed by a time zone starting with '+' or '-'.
     * 
     * @param userValue
     *            : The time value entered by the user
     * @return -1 for failure, the index of the time zone sign if present,
     *         otherwise 0
     */
    public static int findUDATime(String userValue)
    {
        // The return value is 0 when there is no zone, and that 0 is also a legal index, so
        // callers needing a zone treat 0 as failure. Example: "12:30:45" returns 0, and
        // "12:30:45.5+01:00" returns 10, the index of '+'.
        int newstart = 0;
        String sz;
        if (0 == userValue.length())
        {
            return -1;
        }
        int start = findFirstNotOf(userValue, WHITESPACES);
        if (start == -1)
        {
            return -1;
        }
        int end = userValue.indexOf(COLON, start);
        if (end == -1 || end == userValue.length() - 1)
        {
            return -1;
        }
        sz = userValue.substring(start, end);
        if (isDecimalDigits(sz) == false)
            return -1;
        start = end + 1;
        end = userValue.indexOf(COLON, start);
        if (end == -1 || end == userValue.length() - 1)
        {
            return -1;
        }
        sz = userValue.substring(start, end);
        if (isDecimalDigits(sz) == false)
            return -1;
        start = end + 1;
        end = userValue.indexOf(PERIOD, start);
        if (end == -1)
        {
            // Without a fraction, the seconds end either at a sign (zone start) or at the end of
            // the string.
            end = findFirstOf(userValue, SIGNS, start);
            if (end == -1)
            {
                sz = userValue.substring(start);
                if (isDecimalDigits(sz, true) == false)
                {
                    return -1;
                }
                return newstart;
            }
            sz = userValue.substring(start, end);
            if (isDecimalDigits(sz) == false)
                return -1;
            newstart = end;
            return newstart;
        }
        if (end == -1 || end == userValue.length() - 1)
        {
            return -1;
        }
        sz = userValue.substring(start, end);
        if (isDecimalDigits(sz) == false)
            return -1;
        start = end + 1;
        // After the fraction, a sign starts the zone; its index becomes the return value.
        end = findFirstOf(userValue, SIGNS, start);
        if (end == -1)
        {
            end = userValue.length();
        }
        else
            newstart = end;
        sz = userValue.substring(start, end);
        if (isDecimalDigits(sz, true) == false)
        {
            return -1;
        }
        return newstart;
    }

    /**
     * Check for a date of three digit fields separated by '-', the last one
     * followed by whitespace or the end of string.
     * 
     * @param userValue
     *            The user value entered
     * @return -1 for failure, end of last field (0 if end of string)
     */
    public static int findUDADate(String userValue)
    {
        String sz;
        if (userValue.length() == 0)
        {
            return -1;
        }
        int start = findFirstNotOf(userValue, WHITESPACES);
        if (start == -1)
        {
            return -1;
        }
        // Example: "2001-01-01 10:00:00" returns 10, the index of the space; "2001-01-01" returns
        // 0. The first two fields must be digits only, with no surrounding whitespace.
        int end = userValue.indexOf(MINUS, start);
        if (end == -1 || end == userValue.length() - 1)
        {
            return -1;
        }
        sz = userValue.substring(start, end);
        if (isDecimalDigits(sz) == false)
            return -1;
        start = end + 1;
        end = userValue.indexOf(MINUS, start);
        if (end == -1 || end == userValue.length() - 1)
        {
            return -1;
        }
        sz = userValue.substring(start, end);
        if (isDecimalDigits(sz) == false)
            return -1;
        start = end + 1;
        end = findFirstOf(userValue, WHITESPACES, start);
        int newstart;
        if (end == -1)
        {
            end = userValue.length();
            newstart = 0;
        }
        else
            newstart = end;
        sz = userValue.substring(start, end);
        if (isDecimalDigits(sz) == false)
            return -1;
        return newstart;
    }

    /**
     * Check if the string str has characters other than the decimal digits.
     * Disallow whitespaces as default.
     * 
     * @param str
     *            The string to be checked
     * @return TRUE if all the characters are decimal digits Else, return FALSE
     */
    public static boolean isDecimalDigits(String str)
    {
        return isDecimalDigits(str, false);
    }

    /**
     * Check if the string str has characters other than the decimal digits.
     * 
     * @param str
     *            The string to be checked
     * @param allowWhitespaces
     *            Whether trailing whitespaces are allowed.
     * @return TRUE if all the characters are decimal digits Else, return FALSE
     */
    public static boolean isDecimalDigits(String str, boolean allowWhitespaces)
    {
        // An empty string is never a number. With allowWhitespaces, only trailing whitespace is
        // allowed: "12 " passes, "1 2" and " 12" fail.
        if (0 == str.length())
        {
            return false;
        }
        int start = findFirstNotOf(str, DIGITS);
        if (start == -1)
            return true;
        if (! allowWhitespaces)
        {
            return false;
        }
        String s = str.substring(start);
        start = findFirstNotOf(s, WHITESPACES);
        if (start == -1)
            return true;
        return false;
    }

    /**
     * Convert xsd value to uda value.<br>
     * 
     * <b>Note:</b> 
     * <ul>
     * <li> For string, uda value is the same as xsd value. no change needed.
     *</li>
     * <li> For double, float and decimal, replace "," in xsdValue with ".".
     *</li>
     * <li> For date/timestamp/time/timetz/timestamptz/interval, we remove
     *      leading and end white spaces and parse the value.
     *</li>
     *</ul>        
     * 
     * @param xsdValue
     *            xsd value
     * @param dType
     *            data type associated with the xsd value
     * @return UDA value
     */
    public static String convXSD2UDAValue(String xsdValue, IDataType dType)
    {
        String udaValue = xsdValue;
        DataTypeEnum enumDType =
                        getEnumValueFromDataTypeName(dType.getTypeName());
        switch (enumDType) {
            case FLOAT:
            case DOUBLE:
            case DECIMAL:
                // Whether xsdValue is valid has to be checked before. 
                udaValue = xsdValue.replaceAll(COMMA, PERIOD);
                break;
            case DATE:
                // Temporal values are trimmed before parsing because the parsers below read fields
                // at fixed offsets from index 0.
                udaValue = udaValue.trim();
                return parseDate(udaValue);
            case TIMESTAMP:
                udaValue = udaValue.trim();
                return parseTimestamp(udaValue);
            case TIMESTAMPTZ:
                udaValue = udaValue.trim();
                return parseTimestampTZ(udaValue);
            case TIME:
                udaValue = udaValue.trim();
                return parseTime(udaValue);
            case TIMETZ:
                udaValue = udaValue.trim();
                return parseTimeTZ(udaValue);
            case INTERVAL:
                udaValue = udaValue.trim();
                return parseTimeInterval(udaValue);
            case INTERVALYM:
                udaValue = udaValue.trim();
                return parseIntervalYM(udaValue);
            default:
                break;
        }
        return udaValue;
    }

    /**
     * Convert xsd duration value into UDA intervalYM value.
     * 
     * @param udaValue
     *            UDA intervalYM or xsd duration value
     * @return udaIntervalYM value - if converted successfully. 
     *  Else, return null.
     */
    public static String parseIntervalYM(String udaValue)
    {
        // A value already in UDA interval form is returned unchanged; anything else is tried as an
        // xsd duration.
        if (findUDAIntervalYM(udaValue))
        {
            return udaValue;
        }
        else
        {
            return parseXSDDurationAsIntervalYM(udaValue);
        }
    }

    /**
     * Parse prompt value defined in string type
     * 
     * @param udaValue
     *            xsd duration value
     * @return udaTimeInterval - correctly parse
     *         null - parse exception
     */
    public static String parseXSDDurationAsTimeInterval(String udaValue)
    {
        if (udaValue.length() == 0)
            return null;
        // All fields default to 0, so omitted duration parts print as zeros.
        Integer day = 0;
        Integer hour = 0;
        Integer minute = 0;
        Integer second = 0;
        Integer millisecond = 0;
        boolean signed = false;
        
        int index = 0;
        // Check for a leading minus sign
        if (udaValue.charAt(index) == MINUS.charAt(0))
        {
            signed = true;
            index++;
        }
        // Check whether the next character is P
        if (udaValue.charAt(index) != 'P')
        {
            return null;
        }
        index++;
        int end = udaValue.indexOf('T', index);
        if (end == -1)
            end = udaValue.length();
        int yIdx = udaValue.indexOf('Y', index);
        // Years and months cannot be expressed as a day-to-second interval, so any non-zero Y or M
        // makes the conversion fail.
        if (yIdx != -1 && yIdx < end)
        {
            Integer d = getInt(udaValue, index, yIdx);
            if (d == null || d != 0)
            {
                return null;
            }
            index = yIdx + 1;
        }
        int mIdx = udaValue.indexOf('M', index);
        if (mIdx != -1 && mIdx < end)
        {
            Integer d = getInt(udaValue, index, mIdx);
            if (d == null || d != 0)
            {
                return null;
            }
            index = mIdx + 1;
        }
        int dIdx = udaValue.indexOf('D', index);
        if (dIdx != -1 && dIdx < end)
        {
            // Example: "P3D" becomes "3 00:00:00.000 DAY TO SECOND", and "-P3D" becomes "-3
            // 00:00:00.000 DAY TO SECOND".
            day = getInt(udaValue, index, dIdx);
            if (day == null)
            {
                return null;
            }
        }
        // Parts after 'T' are parsed only when a T was found; a trailing T with nothing after it
        // is rejected.
        if (end != udaValue.length())
        {
            index = ++end;
            end = udaValue.length();
            if (index == end)
            {
                return null;
            }
            int hIdx = udaValue.indexOf('H', index);
            if (hIdx != -1)
            {
                hour = getInt(udaValue, index, hIdx);
                if (hour == null)
                {
                    return null;
                }
                index = hIdx + 1;
            }
            int mtIdx = udaValue.indexOf('M', index);
            if (mtIdx != -1)
            {
                minute = getInt(udaValue, index, mtIdx);
                if (minute == null)
                {
                    return null;
                }
                index = mtIdx + 1;
            }
            int sIdx = udaValue.indexOf('S', index);
            if (sIdx != -1)
            {
                Integer d = 0;
                int msIdx = udaValue.indexOf('.', index);
                if (msIdx != -1 && msIdx < sIdx)
                {
                    second = getInt(udaValue, index, msIdx);
                    if (second == null)
                    {
                        return null;
                    }
                    index = msIdx + 1;
                    if (index == udaValue.length())
                    {
                        return null;
                    }
                    millisecond = getInt(udaValue, index, sIdx);
                    if (d == null)
                    {
                        return null;
                    }
                }
                else
                {
                    second = getInt(udaValue, index, sIdx);
                    if (second == null)
                    {
                        return null;
                    }
                }
            }
        }
        // Hours, minutes and seconds are zero-padded to two digits and the fraction to three; the
        // day is not padded.
        String newIntervalTimeStr;
        if (signed == true)
        {
            newIntervalTimeStr = 
                  String.format("-%1$d %2$02d:%3$02d:%4$02d.%5$03d", 
                                          day, hour, minute, second, millisecond);
        }
        else
        {
            newIntervalTimeStr = 
                  String.format("%1$d %2$02d:%3$02d:%4$02d.%5$03d", 
                                              day, hour, minute, second, millisecond);
        }
        return newIntervalTimeStr + " " + DAYTOSECOND;
    }

    /**
     * Parse prompt value defined in string type
     * 
     * @param udaValue
     *            xsd duration value
     * @return udaIntervalYM - correctly parse
     *         null - parse exception
     */
    public static String parseXSDDurationAsIntervalYM(String udaValue)
    {
        if (udaValue.length() == 0)
            return null;
        Integer year = 0;
        Integer month = 0;
        boolean signed = false;
        
        int index = 0;
        // Check for a leading minus sign
        if (udaValue.charAt(index) == MINUS.charAt(0))
        {
            signed = true;
            index++;
        }
        // Check whether the next character is P
        if (udaValue.charAt(index) != 'P')
        {
            return null;
        }
        index++;
        int end = udaValue.indexOf('T', index);
        if (end == -1)
            end = udaValue.length();
        // Example: "P1Y2M" becomes "0001-02 YEAR TO MONTH", and "-P1Y" becomes "-0001-00 YEAR TO
        // MONTH".
        int yIdx = udaValue.indexOf('Y', index);
        if (yIdx != -1 && yIdx < end)
        {
            year = getInt(udaValue, index, yIdx);
            if (year == null)
            {
                return null;
            }
            index = yIdx + 1;
        }
        int mIdx = udaValue.indexOf('M', index);
        if (mIdx != -1 && mIdx < end)
        {
            month = getInt(udaValue, index, mIdx);
            if (month == null)
            {
                return null;
            }
            index = mIdx + 1;
        }
        // Days and every time part must be zero, since a year-month interval cannot hold them.
        int dIdx = udaValue.indexOf('D', index);
        if (dIdx != -1 && dIdx < end)
        {
            Integer d = getInt(udaValue, index, dIdx);
            if (d == null || d != 0)
            {
                return null;
            }
        }
        if (end != udaValue.length())
        {
            index = end++;
            end = udaValue.length();
            if (index == end)
            {
                return null;
            }
            int hIdx = udaValue.indexOf('H', index);
            if (hIdx != -1)
            {
                Integer d = 0;
                d = getInt(udaValue, index, end);
                if (d == null || d != 0)
                {
                    return null;
                }
                index = hIdx + 1;
            }
            int mtIdx = udaValue.indexOf('M', index);
            if (mtIdx != -1)
            {
                Integer d = 0;
                d = getInt(udaValue, index, end);
                if (d == null || d != 0)
                {
                    return null;
                }
                index = mtIdx + 1;
            }
            int sIdx = udaValue.indexOf('S', index);
            if (sIdx != -1)
            {
                Integer d = 0;
                int msIdx = udaValue.indexOf('.', index);
                if (msIdx != -1 && msIdx < sIdx)
                {
                    d = getInt(udaValue, index, msIdx);
                    if (d == null || d != 0)
                    {
                        return null;
                    }
                    index = msIdx + 1;
                    if (index == udaValue.length())
                    {
                        return null;
                    }
                    d = getInt(udaValue, index, sIdx);
                    if (d == null || d != 0)
                    {
                        return null;
                    }
                }
                else
                {
                    d = getInt(udaValue, index, sIdx);
                    if (d == null || d != 0)
                    {
                        return null;
                    }
                }
            }
        }
        String newIntervalYMStr;
        if (signed == true)
        {
            newIntervalYMStr = 
                  String.format("-%1$04d-%2$02d", year, month);
        }
        else
        {
            newIntervalYMStr = 
                  String.format("%1$04d-%2$02d", year, month);
        }
        return newIntervalYMStr + " " + YEARTOMONTH;
    }

    /**
     * convert string to integer. Return null if fail to parse
     * 
     * @param udaValue
     *            input string
     * @param start
     *            start position
     * @param end
     *            end position
     * @return integer converted. Return null if the substring can't be parsed
     *         as integer.
     */
    public static Integer getInt(String udaValue, int start, int end)
    {
        // Returns null for an empty or non-digit substring; no sign or whitespace is accepted.
        String strInt = udaValue.substring(start, end);
        if (isDecimalDigits(strInt))
        {
            return Integer.parseInt(strInt);
        }
        return null;
    }

    /**
     * Parse prompt value defined in string type
     * 
     * @param udaValue
     *            UDA time interval or xsd duration value
     * @return udaTimeInterval - correctly parse
     *         null - parse exception
     */
    public static String parseTimeInterval(String udaValue)
    {
        // A value already in UDA interval form is kept; otherwise it is read as an xsd duration in
        // DAY TO SECOND form.
        if (findUDATimeInterval(udaValue))
        {
            return udaValue;
        }
        else
        {
            return parseXSDDurationAsTimeInterval(udaValue);
        }
    }

    /**
     * Parse prompt value defined in string type
     * 
     * @param udaValue
     *            timestamp with time zone value
     * @return udaTimestamptz - correctly parse
     *         null - parse exception
     */
    public static String parseTimestampTZ(String udaValue)
    {
        int numOfDateValues = 3;
        int[] dateValues = new int[numOfDateValues];
        int numOfTimeValues = 4;
        int[] timeValues = new int[numOfTimeValues];
        if (! getDate(udaValue, dateValues))
            return null;
        // The date always fills the first 10 characters (yyyy-MM-dd); a 'T' or a space must follow
        // at index 10, and the time starts at 11.
        int index = DATE_MIN_SIZE;
        if (udaValue.length() == index 
                || (udaValue.charAt(index) != 'T' && udaValue.charAt(index) != ' '))
        {
            return null;
        }
        index++;
        if (udaValue.length() == index)
        {
            return null;
        }
        if (! getTime(udaValue, timeValues, index))
            return null;
        // start to parse time Zone
        boolean signed = false;
        int[] tzValues = new int[2];
        // The sign search starts at index 18, past the date and the hh:mm:ss part, so the minus
        // signs inside the date are not taken as a zone. Without a sign the zone defaults to
        // +00:00. Example: "2001-02-03T04:05:06+01:00" becomes "2001-02-03 04:05:06.000+01:00".
        int tzSignIdx = findFirstOf(udaValue, SIGNS, DATE_MIN_SIZE + TIME_MIN_SIZE);
        if (tzSignIdx == -1)
        {
            tzValues[0] = 0;
            tzValues[1] = 0;
        }
        else
        {
            if (udaValue.charAt(tzSignIdx) == MINUS.charAt(0))
                signed = true;
            if (! getTZ(udaValue, tzSignIdx, tzValues))
                return null;
        }
        if (signed == true)
        {
            // Year is printed with %4d, which pads with spaces rather than zeros; the other fields
            // are zero-padded.
            return String.format("%1$4d-%2$02d-%3$02d %4$02d:%5$02d:%6$02d.%7$03d-%8$02d:%9$02d",
                          dateValues[0], dateValues[1], dateValues[2], 
                          timeValues[0], timeValues[1], timeValues[2], timeValues[3], 
                          tzValues[0], tzValues[1]);
        }
        else
        {
            return String.format("%1$4d-%2$02d-%3$02d %4$02d:%5$02d:%6$02d.%7$03d+%8$02d:%9$02d",
                          dateValues[0], dateValues[1], dateValues[2], 
                          timeValues[0], timeValues[1], timeValues[2], timeValues[3], 
                          tzValues[0], tzValues[1]);
        }
    }

    /**
     * Parse prompt value defined in string type
     * 
     * @param udaValue
     *            timestamp value
     * @return udaTimestamp - correctly parse
     *         null - parse exception
     */
    public static String parseTimestamp(String udaValue)
    {
        int numOfDateValues = 3;
        int[] dateValues = new int[numOfDateValues];
        int numOfTimeValues = 4;
        int[] timeValues = new int[numOfTimeValues];
        if (! getDate(udaValue, dateValues))
            return null;
        // Same fixed layout as parseTimestampTZ: date in 0-9, a 'T' or a space at 10, time from
        // 11. Example: "2001-02-03 04:05:06" becomes "2001-02-03 04:05:06.000".
        int index = DATE_MIN_SIZE;
        if (udaValue.length() == index 
                    || (udaValue.charAt(index) != 'T' && udaValue.charAt(index) != ' '))
        {
            return null;
        }
        index++;
        if (udaValue.length() == index)
            return null;
        if (! getTime(udaValue, timeValues, index))
            return null;
        return String.format("%1$4d-%2$02d-%3$02d %4$02d:%5$02d:%6$02d.%7$03d",
                             dateValues[0], dateValues[1], dateValues[2], 
                             timeValues[0], timeValues[1], timeValues[2], timeValues[3]);
    }

    /**
     * Parse prompt value defined in string type
     * 
     * @param udaValue
     *            time with time zone value
     * @return udaTimeTZ - correctly parse
     *         null - parse exception
     */
    public static String parseTimeTZ(String udaValue)
    {
        boolean signed = false;
        int numOfTimeValues = 4;
        int[] timeValues = new int[numOfTimeValues];
        int index = 0;
        if (! getTime(udaValue, timeValues, index))
            return null;
        int minTimeSize = 8;
        int[] tzValues = new int[2];
        // The sign search starts at 8, after hh:mm:ss, so a missing zone gives +00:00. Example:
        // "10:20:30-02:00" becomes "10:20:30.000-02:00".
        int tzSignIdx = findFirstOf(udaValue, SIGNS, minTimeSize);
        if (tzSignIdx == -1)
        {
            tzValues[0] = 0;
            tzValues[1] = 0;
        }
        else
        {
            if (udaValue.charAt(tzSignIdx) == MINUS.charAt(0))
                signed = true;
            if (! getTZ(udaValue, tzSignIdx, tzValues))
                return null;
        }
        String newTimeTZString;
        int three = 3;
        if (signed == true)
        {
            newTimeTZString = String.format("%1$02d:%2$02d:%3$02d.%4$03d-%5$02d:%6$02d",
                                            timeValues[0], timeValues[1], timeValues[2], timeValues[3], 
                                            tzValues[0], tzValues[1]);
        }
        else
        {
            newTimeTZString = String.format("%1$02d:%2$02d:%3$02d.%4$03d+%5$02d:%6$02d",
                                            timeValues[0], timeValues[1], timeValues[2], timeValues[3], 
                                            tzValues[0], tzValues[1]);
        }
        return newTimeTZString;
    }

    /**
     * Parse TZ. 
     * 
     * @param udaValue
     *            input string
     * @param start
     *            start position
     * @param tzValues
     *            output. store parsed results. in length of 2. 
     *            tzValues[0]: hour
     *            tzValues[1]: minute
     * @return true if succeed, false if failed.
     */
    public static boolean getTZ(String udaValue, int start, int[] tzValues)
    {
        int index = findFirstOf(udaValue, SIGNS, start);
        char startChar = udaValue.charAt(start);
        if (startChar != MINUS.charAt(0) && startChar != PLUS.charAt(0))
        {
            return false;
        }
        // Time Zone format is: HH:MM
        int three = 3;
        // The zone must be laid out as a sign, two hour digits, ':' and two minute digits. For
        // example, "+05:30" gives 5 and 30.
        if (udaValue.charAt(index + three) != ':')
            return false;
        index++;
        Integer i = parseInteger(udaValue, index, 2);
        if (i != null)
            tzValues[0] = i;
        else
            return false;
        index += 3;
        i = parseInteger(udaValue, index, 2);
        if (i != null)
            tzValues[1] = i;
        else
            return false;
        return true;
    }

    /**
     * Parse prompt value defined in string type
     * 
     * @param udaValue
     *            time value
     * @return udaTime - correctly parse
     *         null - parse exception
     */
    public static String parseTime(String udaValue)
    {
        int numOfTimeValues = 4;
        int[] timeValues = new int[numOfTimeValues];
        int start = 0;
        if (! getTime(udaValue, timeValues, start))
            return null;
        String newTimeString = 
                        String.format("%1$02d:%2$02d:%3$02d.%4$03d",
                                          timeValues[0], timeValues[1], 
                                          timeValues[2], timeValues[3]);
        return newTimeString;
    }

    /**
     * convert udaValue to time
     * 
     * @param udaValue
     *            input string
     * @param timeValues
     *            output int array. store result of time. Its length is 4.
     *            timeValues[0]: hour timeValues[1]: minute timeValues[2]:
     *            second timeValues[3]: millisecond
     * @param start
     *            start position of the time
     * @return true if succeed, false if failed.
     */
    public static boolean getTime(String udaValue, int[] timeValues, int start)
    {
        // Fixed layout: two digits each at start, start+3 and start+6, with ':' at start+2 and
        // start+5. Example: "04:05:06" gives 4, 5 and 6.
        if (udaValue.length() < 8)
        {
            return false;
        }
        int numOfTimeValues = 4;
        if (timeValues.length < numOfTimeValues)
        {
            timeValues = new int[numOfTimeValues];
        }
        int index = 0;      
        int five = 5;
        int idxOfFirstSep = start + 2; 
        int idxOfSecondSep = start + five;
        // find hh:mm:ss
        // TIME_SEPARATOR must be at idxOfFirstSep 
        // and at idxOfSecondSep
        if ((udaValue.charAt(idxOfFirstSep) == TIME_SEPARATOR) 
                  && (udaValue.charAt(idxOfSecondSep) == TIME_SEPARATOR))
        {
            index = start;
            Integer i = parseInteger(udaValue, index, 2);
            if (i != null)
                timeValues[0] = i;
            else
                return false;
            index = idxOfFirstSep + 1;
            i = parseInteger(udaValue, index, 2);
            if (i != null)
                timeValues[1] = i;
            else
                return false;
            index = idxOfSecondSep + 1;
            i = parseInteger(udaValue, index, 2);
            if (i != null)
                timeValues[2] = i;
            else
                return false;
        }
        else
        {
            return false;
        }
        // A bare hh:mm:ss ending 8 characters after start has no fraction and gets 0.
        if (udaValue.length() == start + 8)
        {
            timeValues[3] = 0;
            return true;
        }
        // parses fractional second value 
        // Rule: ss.n
        if (udaValue.charAt(start + 8) == MILLISECOND_SEPARATOR)
        {
            index = start + 9;
            int n = -1;
            // The fraction runs to the last sign when one follows the '.', otherwise to the end (n
            // stays -1, which parseInteger reads as "to the end").
            int tzIndex = findLastOf(udaValue, SIGNS);
            int msSeparatorIdx = start + TIME_MIN_SIZE;
            if (tzIndex != -1 && tzIndex > msSeparatorIdx)
                n = tzIndex - msSeparatorIdx - 1;
            if (msSeparatorIdx == udaValue.length())
            {
                return false;
            }
            Integer i = parseInteger(udaValue, index, n);
            if (i != null)
                timeValues[3] = i;
            else
                return false;
        }
        return true;
    }

    /**
     * Parse prompt value defined in string type. udaDateString is assumed to
     * have the uda format yyyy-MM-dd. dateValues store year, month and day
     * parsed from userValue.
     * 
     * @param udaValue
     *            input string to be parsed
     * @return null - if parsing fails. Otherwise, return parsed udaDateString
     *         in the format of yyyy-MM-dd.
     */
    public static String parseDate(String udaValue)
    {
        int numOfDateValues = 3;
        int[] dateValues = new int[numOfDateValues];
        if (!getDate(udaValue, dateValues))
        {
            return null;
        }
        // Do two digits op when print month and day.
        // The format is yyyy-MM-dd, eg: 2000-12-01
        String newDateString =       
        String.format("%1$4d-%2$02d-%3$02d", dateValues[0], 
                                                 dateValues[1], dateValues[2]);
        return newDateString;
    }

    // convert string to date
    public static boolean getDate(String udaValue, int[] dateValues)
    {
        // Fixed layout yyyy-MM-dd: the first '-' must be at index 4 and the second at 7, and a
        // leading '-' is rejected. Example: "2000-12-01" gives 2000, 12 and 1.
        if (udaValue.length() < DATE_MIN_SIZE)
        {
            return false;
        }
        if (udaValue.charAt(0) == MINUS.charAt(0))
        {
            return false;
        }
        // year must be the first, with numOfDigitsInYear digits
        int numOfDigitsInYear = 4;
        int index = udaValue.indexOf(MINUS);
        if (index != numOfDigitsInYear)
        {
            return false;
        }
        Integer year = parseInteger(udaValue, 0, numOfDigitsInYear);
        if (year != null)
            dateValues[0] = year;
        else
            return false;
        // month must be the second
        index++;
        Integer month = parseInteger(udaValue, index, 2);
        if (month != null)
            dateValues[1] = month;
        else
            return false;
        
        // day must be the third
        int indexOfSecondDateSeparator = 7;
        index = udaValue.indexOf (MINUS, index);
        if (index != indexOfSecondDateSeparator)
        {
            return false;
        }
        index++;
        Integer day = parseInteger(udaValue, index, 2);
        if (day != null)
            dateValues[2] = day;
        else
            return false;
        return true;
    }

    /**
     * Parse string from offset start with length of numOfCharsToParse.
     * 
     * @param udaValue
     *            : input string from which the substring will be parsed
     * @param start
     *            : offset of udaValue from which the substring will be
     *            created
     * @param numOfCharsToParse
     *            : number of characters to parse from the udaValue; a
     *            negative value parses to the end of udaValue
     * @return number parsed as an Integer from the substring if successful.
     *         Otherwise, return null.
     */
    public static Integer parseInteger(String udaValue, 
                                       int start, 
                                       int numOfCharsToParse)
    {
        int end;
        // A negative count parses to the end of the string.
        if (numOfCharsToParse >= 0)
            end = start + numOfCharsToParse;
        else
            end = udaValue.length();
        String intStr = udaValue.substring(start, end);
        // Only plain digits are accepted; signs and whitespace give null.
        if (isDecimalDigits(intStr))
            return Integer.parseInt(intStr);
        else
            return null;
    }

    /**
     * Check whether a literal is a valid MUN literal.
     * 
     * @param munLiteral  
     *            The cbq defined literal (user input).
     * @return true if munLiteral  is a valid MUN literal.
     */
    public static boolean isValidMUNLiteral(String munLiteral)
    {
        /*
         * Try to find occurrences of "->" in the literal. If no occurrence is
         * found, then return false. If occurrence is found, create a "lhs"
         * portion of the literal by selectively using initial characters of the
         * given literal. Then check if the "lhs" portion is valid NPart name.
         * The next step is to handle portable part mun literals or native
         * name mun literals.
         */
        int lhsOffset = -1;
        // The literal must contain "->"; the text before it must parse as a unique name.
        lhsOffset = munLiteral.indexOf("->");
        if (-1 == lhsOffset)
        {
            return false;
        }
        String lhs = munLiteral.substring(0, lhsOffset);
        if (false == isValidNPartName(lhs))
        {
            return false;
        }
        /*
         * Skip the "-"s and ">"s and whitespace and validate the literal at
         * the "rhs" portion.
         */
        int rhsOffset = -1;
        // The run of '-' and then any '>' and whitespace are skipped to reach the right-hand side.
        rhsOffset = findFirstNotOf(munLiteral, MINUS, lhsOffset);
        if (rhsOffset == -1)
        {
            return false;
        }
        rhsOffset = findFirstNotOf(munLiteral, "> \n\t", rhsOffset);
        if (rhsOffset == -1)
        {
            return false;
        }
        String rhs = munLiteral.substring(rhsOffset, munLiteral.length()); 
        int colonOffset = -1;
        // Only the first colon is considered. If it is not inside brackets it splits portable and
        // native parts, as in "[ns]->[p]:[n]".
        colonOffset = rhs.indexOf(COLON);
        /*
         * The colon is used to separate the portable and the native part of
         * the MUN, unless it is enclosed in brackets.
         */
        if (-1 != colonOffset)
        {
            if (false == isColonEnclosedInBrackets(rhs, colonOffset))
            {
                /*
                 * We are in the presence of a valid colon. Check for a valid
                 * portable part MUN. If a valid portable part name was
                 * specified then validate the native part.
                 */
                String tempPortablePart = rhs.substring(0, colonOffset);
                int portablePartOffset = findFirstNotOf(tempPortablePart, " \n\t\r", 0);
                // An empty or whitespace-only portable part is allowed; only a non-empty one must
                // parse.
                if (portablePartOffset != -1) //allow empty portable part
                {
                    String portablePart = tempPortablePart.substring(portablePartOffset);
                    if (false == isValidNPartName(portablePart))
                    {
                        return false;
                    }
                }
                // A colon with nothing after it fails, since the native part is required.
                int nativeOffset = findFirstNotOf(rhs, ": \n\t\r", colonOffset);
                if (nativeOffset != -1)
                {
                    String nativePart =
                        rhs.substring(nativeOffset, rhs.length());
                    return isValidNPartName(nativePart);
                }
                return false;
            }
        }
        /*
         * There is no colon, or it is enclosed in [ ] brackets. So we
         * will place the rhs in "portablePart" and perform the name check on
         * it.
         */
        String portablePart = rhs.substring(0);
        return isValidNPartName(portablePart);
    }

    /**
     * Check whether a name can be parsed as a unique name.
     * 
     * @param nPartName  
     *            The name to check.
     * @return true if nPartName is a valid Npart Name.
     */
    public static boolean isValidNPartName(String nPartName)
    {
        boolean returnValue=false;
        // Every rejected name is logged at error level through the exception logger.
        nPartName = nPartName.trim();
        try
        {
            UniqueNameParser.parse(nPartName, -1);
            returnValue = true;
        }
        catch (UniqueNameParserException e)
        {
            returnValue = false;
            // leave a trace of why the name is invalid
            mErrorLogger.log(e);
        }
        return returnValue;
    }

    /**
     * Check for the presence of "[" before and "]" after the colon. If a
     * colon exists in brackets then it is part of a name, otherwise it
     * separates the portable part from the native part of the MUN.
     * 
     * @param strWithColon
     *            The string search
     * @param colonOffset
     *            The offset of the colon
     * @return true if colon enclosed
     */
    public static boolean isColonEnclosedInBrackets(String strWithColon,
            int colonOffset)
    {
        int openBracketOffset = -1;
        int closeBracketOffset = -1;
        // This only checks that some '[' precedes the colon and some ']' follows it. Pairing and
        // nesting of brackets are not checked.
        openBracketOffset = strWithColon.lastIndexOf('[', colonOffset);
        if ((-1 == openBracketOffset))
        {
            return false;
        }
        closeBracketOffset = strWithColon.indexOf(']', colonOffset);
        if ((-1 == closeBracketOffset))
        {
            return false;
        }
        return true;
    }
}
