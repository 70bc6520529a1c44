package com.norbevia.xqe.format;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.format.formatter.ResultFormatter;
import com.norbevia.xqe.format.string.IFormatInfo;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.SingletonHelper;

import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * This is the base class that defines the Formatting Service needed by the XQE
 * for obtaining as well as managing details about formats.
 */
public abstract class FormatService
{
    /**
     * Each logger is bound to one trace event name under the XQE service, and all four start at
     * INFO. Their event names match the *_EVENT strings in FormatServiceConstants, so a rename on
     * one side must be made on the other as well, or the trace settings for that event will no
     * longer reach the logger.
     */
    public static final XQELogger FSLOGGER_FORMAT_SERVICE = XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
            "FormatService", LogLevel.INFO);
    /**
     * Trace for the formatter goes to this logger. Its name has the same text as FORMATTER_EVENT.
     */
    public static final XQELogger FSLOGGER_FORMATTER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
            "FormatService.Formatter", LogLevel.INFO);
    /**
     * Trace for resource parsing goes to this logger. Its name has the same text as
     * PARSER_RESOURCE_EVENT.
     */
    public static final XQELogger FSLOGGER_RESOURCE_PARSING = XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
            "FormatService.Parser.Resource", LogLevel.INFO);
    /**
     * Trace for format string parsing goes to this logger. Its name has the same text as
     * PARSER_STRING_EVENT.
     */
    public static final XQELogger FSLOGGER_STRING_PARSING = XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
            "FormatService.Parser.String", LogLevel.INFO);

    /** singleton instance */
    private static SingletonHelper<FormatService> singletonHelper = null;

    /**
     * Set the singleton helper
     * 
     * @param theSingletonHelper the helper that provides the singleton instance
     */
    protected static void setSingletonHelper(SingletonHelper<FormatService> theSingletonHelper)
    {
        // The field is replaced without any check, so a later call swaps the helper that
        // getInstance and releaseInstance go through. It is static and shared by every subclass,
        // and the field is not volatile, so the helper should be set before any caller asks for
        // the instance.
        singletonHelper = theSingletonHelper;
    }

    /**
     * Method to get the instance of this class.
     * 
     * @return FormatService instance
     */
    public static FormatService getInstance()
    {
        // The helper starts out null. This call throws NullPointerException until a subclass has
        // called setSingletonHelper. The helper alone decides whether a new or cached instance
        // comes back.
        return singletonHelper.getInstance();
    }

    /**
     * Method to release the instance of this class.
     * 
     */
    public static void releaseInstance()
    {
        // This has the same null precondition as getInstance. What is released, and whether a
        // later getInstance builds a fresh instance, depends on the helper. After this call,
        // FormatIds obtained earlier should not be taken as still valid.
        singletonHelper.releaseInstance();
    }

    /**
     * Performs the initialization work associated with the class. This must be
     * called by the engine service prior to performing any other operation.
     */
    protected abstract void initialize();

    /**
     * Performs the release work associated with the class. This will allow the
     * class object to release all resources.
     */
    protected abstract void release();

    /**
     * Create the representation of the format property.
     * 
     * @param propertyName the name of the property to create a representation
     *        of.
     * @param value the value of the property to be represented
     * @return the object containing the requested property and value
     */
    public abstract FormatPropertyValue createFormatPropertyValue(String propertyName, String value);

    /**
     * Formats the result for the format string provided and based on the format
     * IDs provided. If there is a default format string provided (meaning not
     * one associated with the provided list of format IDs) then a regular
     * FormatID will be returned. If there is not a default provided then a
     * NullFormatID will be returned if non of the provided format IDs were used
     * or a FormatID associated with the one of the provided format IDs.
     * 
     * @param resultFormat the formatting string to use when formatting the
     *        cell.
     * @param formatIds the list of format ids for the cell.
     * @return The format ID to use when formatting the result.
     */
    public abstract FormatId formatResult(String resultFormat, List<FormatId> formatIds);

    /**
     * Formats the result for the format string provided and based on the format
     * IDs and cell property values provided. If there is a default format
     * string provided (meaning not one associated with the provided list of
     * format IDs) then a regular FormatID will be returned. If there is not a
     * default provided then a NullFormatID will be returned if non of the
     * provided format IDs were used or a FormatID associated with the one of
     * the provided format IDs.
     * 
     * @param resultFormat the formatting string to use when formatting the
     *        cell.
     * @param formatIds the list of format ids for the cell.
     * @param dynamicProps calculated dynamic properties associated with the
     *        cell.
     * @return The format ID to use when formatting the result.
     */
    public abstract FormatId formatResult(String resultFormat, List<FormatId> formatIds, Properties dynamicProps);

    /**
     * Format the value based on the format and return.
     * 
     * @param value the value to be formatted
     * @param formatId the formatId to use when formatting value
     * @return the formatted value
     */
    public abstract String formatValue(IValue value, FormatId formatId);

    /**
     * Format the value based on the format and locale and return.
     * 
     * @param value the value to be formatted
     * @param formatId the formatId to use when formatting value
     * @param locale the locale to use when formatting the value
     * @return the formatted value
     */
    public abstract String formatValue(IValue value, FormatId formatId, Locale locale);

    /**
     * Get the currency code from the format ID.
     * 
     * @param formatId the FormatId to get the data from.
     * @return the ISO currency code for the format if set otherwise null.
     */
    public abstract String getCurrencyCode(FormatId formatId);

    /**
     * Returns the currently defined format Type name for this format ID
     * 
     * @param formatId the formatID that is wanting to obtain the format type
     *        name for.
     * @return the name of the format type.
     */
    public abstract String getFormatTypeName(FormatId formatId);

    /**
     * Get the unit of measure of the defined format ID.
     * 
     * @param formatId the FormatId to get the data from.
     * @return the unit of measure set for the format or null if there isn't one
     */
    public abstract String getUnitOfMeasure(FormatId formatId);

    /**
     * Get the format property definition from a property name
     * 
     * @param propertyName the name of the property to get the definition for.
     * @return the format property definition associated with the name that was passed in
     */
    public abstract FormatPropertyDefinition getFormatPropertyDefinition(String propertyName);

    /**
     * Get the format property set for the given format id
     * 
     * @param formatId formatID to get the properties from
     * @return FormatPropertySet the collection of properties for this formatID
     */
    public abstract FormatPropertySet getFormatPropertySet(FormatId formatId);

    /**
     * Get the format property value from the given format id.
     * 
     * @param formatId formatid that will be used to obtain
     *        the value associated with the property name passed in
     * @param name name of the property to obtain the value from on the
     *        format id
     * @return FormatPropertyValue the value of the property if specified or
     *         null if not present
     */
    public abstract FormatPropertyValue getFormatPropertyValue(FormatId formatId, String name);

    /**
     * Get the actual format string that this formatId represents.
     * 
     * @param formatId - the formatID to get the formatstring from
     * @return String - the formatstring
     */
    public abstract String getFormatStringId(FormatId formatId);

    /**
     * Get the currently defined formatType from the format type name
     * 
     * @param formatTypeName the name of the format type that you want to get
     *        the object definition for.
     * @return the format type associated with the name that was passed in
     */
    public abstract FormatType getFormatType(String formatTypeName);

    /**
     * Get the formatter currently being used by the format service.
     * 
     * @return the formatter currently being used by the format service.
     */
    public abstract ResultFormatter getCurrentFormatter() throws IllegalStateException;

    /**
     * Registers a V5 format for use later by other services.
     * 
     * @param formatString V5 format to register
     * @param locale Locale translation of the above format
     * @return FormatId to use to reference the registered format later.
     */
    public abstract FormatId registerV5Format(String formatString, Locale locale);

    /**
     * Registers a MSAS Cell/Member format
     * 
     * @param formatInfo MSAS format to register
     * @param locale Locale translation of the above format
     * @return FormatId to use to reference the registered format later.
     *         
     */
    public abstract FormatId registerMSASFormat(IFormatInfo formatInfo, Locale locale);

    /**
     * Registers a Xmla MSAS Cell/Member format
     * 
     * @param formatInfo Xmla MSAS format to register
     * @param locale Locale translation of the above format
     * @return FormatId to use to reference the registered format later.
     */
    public abstract FormatId registerXmlaMsasFormat(IFormatInfo formatInfo, Locale locale);

    /**
     * Registers a QFW result cell format
     * 
     * @param formatInfo QFW result cell format to register
     * @param locale Locale translation of the above format
     * @return FormatId to use to reference the registered format later.
     */
    public abstract FormatId registerQFWResultFormat(IFormatInfo formatInfo, Locale locale);

    /**
     * Registers a SNWODP cell format
     * 
     * @param formatInfo SNWODP cell format to register
     * @param locale Locale translation of the above format
     * @return FormatId to use to reference the registered format later.
     */
    public abstract FormatId registerSNWODPCellFormat(IFormatInfo formatInfo, Locale locale);

    /**
     * Registers a SBWODP cell format
     * 
     * @param formatInfo SBWODP cell format to register
     * @param locale Locale translation of the above format
     * @return FormatId to use to reference the registered format later.
     */
    public abstract FormatId registerSBWODPCellFormat(IFormatInfo formatInfo, Locale locale);

    /**
     * Registers a TM1 cell format
     * 
     * @param formatInfo TM1 cell format to register
     * @param locale Locale translation of the above format
     * @return FormatId to use to reference the registered format later.
     */
    public abstract FormatId registerTM1CellFormat(IFormatInfo formatInfo, Locale locale);

    /**
     * Registers a TMR cell format
     * 
     * @param formatInfo TMR cell format to register
     * @param locale Locale translation of the above format
     * @return FormatId to use to reference the registered format later.
     */
    public abstract FormatId registerTMRCellFormat(IFormatInfo formatInfo, Locale locale);

    /**
     * Registers a Essbase format
     * 
     * @param formatInfo Essbase format to register
     * @param locale Locale translation of the above format
     * @return FormatId to use to reference the registered format later.
     *         
     */
    public abstract FormatId registerEssbaseCellFormat(IFormatInfo formatInfo, Locale locale);
    
    /**
     * Registers a NEO cell format
     * 
     * @param formatInfo - Object containing the information to load the format
     * @param locale - Locale to be passed to format service to use for parsing values
     * 
     * @return FormatID object that can be used later on
     */
    public abstract FormatId registerNeoCellFormat(IFormatInfo formatInfo, Locale locale);
    
    /**
     * Registers a NEO ICU cell format
     * 
     * @param formatInfo - Object containing the information to load the format
     * @param locale - Locale to be passed to format service to use for parsing values
     * 
     * @return FormatID object that can be used later on
     */
    public abstract FormatId registerNeoICUFormat(IFormatInfo formatInfo, Locale locale);
    
    /**
     * Checks the format string id passed in and if it is the default format string then
     * it will obtain the associated default format string from the formatting service. If
     * the format string is not a default string then this will simply return the matching
     * string from the format service.
     * 
     * @param formatStringId format string id to retrieve the string for.
     * 
     * @return format string associated with the id that was passed in. If there isn't
     *         a string associated with the id then an empty string is returned.
     */
    public abstract String retrieveFormatString(FormatId formatStringId);
    
    /**
     * Checks the format string id passed in and if it is the default format string then
     * it will obtain the associated default format string from the formatting service. If
     * the format string is not a default string then this will simply return the matching
     * string from the format service.
     * 
     * @param formatStringId format string id to retrieve the string for.
     * @param isNeoFormat boolean indicating whether this is a NEO format or a normal CRN format string.
     * 
     * @return format string associated with the id that was passed in. If there isn't
     *         a string associated with the id then an empty string is returned.
     */
    public abstract String retrieveFormatString(FormatId formatStringId, boolean isNeoFormat);
    
    /**
     * Determine if a level is on
     * 
     * @param level the log level to check
     * @return true if this level will have trace written.
     *         
     */
    public boolean loggerIsOn(LogLevel level)
    {
        // Only the FormatService logger is consulted. A level can be off here while the formatter
        // or parser loggers still write trace for it, so a true or false result says nothing about
        // those three loggers.
        return FSLOGGER_FORMAT_SERVICE.isOn(level);
    }
}
