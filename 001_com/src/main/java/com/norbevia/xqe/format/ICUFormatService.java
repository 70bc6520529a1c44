/*
 * Provides the format service that formats values through ICU-based value formatters and registers
 * V5, Neo and Neo ICU format definitions. A static initializer installs a singleton helper, so the
 * base class's getInstance creates, initializes and releases an ICUFormatService. Initialization
 * requires XQEService to be initialized first. It then loads format definitions from two resource
 * files and registers fixed format strings under predefined FormatIds. Registration methods pass a
 * format info and a parser type to the inherited registerFormatInfoImpl, and getFormatParser
 * supplies cached parsers per type. formatValue looks up a registered id's property set, picks a
 * formatter by format type name, and otherwise falls back to the value's own text.
 */
package com.norbevia.xqe.format;

import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.string.FormatParserType;
import com.norbevia.xqe.format.string.IFormatInfo;
import com.norbevia.xqe.format.string.IFormatParser;
import com.norbevia.xqe.format.string.V5FormatInfo;
import com.norbevia.xqe.format.string.V5FormatParser;
import com.norbevia.xqe.format.value.ICUDateTimeValueFormatter;
import com.norbevia.xqe.format.value.ICUNumberValueFormatter;
import com.norbevia.xqe.format.value.ICUPercentValueFormatter;
import com.norbevia.xqe.format.value.ICUStringValueFormatter;
import com.norbevia.xqe.format.value.IValueFormatter;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.SingletonHelper;

import java.lang.reflect.Constructor;
import java.util.Formatter;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ICUFormatService extends FormatServiceImpl {

    /**
     * Set only after a load that reported success. A failed initialize can therefore be retried by
     * a later call, while after a successful one every later call returns at once.
     */
    private volatile boolean instanceInitialized = false;

    public static final String DEFAULT_NULL_FORMAT_STRING = " ";
    public static final String DEFAULT_TRUNCATION_STRING = "...";

    private static final String ICU_PROPERTY_DEFINITION_FILE = "icu.propertyDefinition.xml";
    private static final String ICU_FORMAT_FILE = "icu_format.xsd";
    /**
     * Kept separate from instanceInitialized so the fixed format strings are registered only once,
     * even when initialize runs again after a failed load.
     */
    private volatile boolean registeredStaticFormats = false;

    /**
     * Caches one parser per parser type. Entries are added by getFormatParser and never removed in
     * this class.
     */
    private Map<FormatParserType, IFormatParser> formatParsers =
        new ConcurrentHashMap<FormatParserType, IFormatParser>();

    public static final String NUMBER_FORMAT = "<formatGroup><numberFormat/></formatGroup>";
    /**
     * Number format with zero decimal places and grouping turned off, registered under
     * INTEGER_FORMAT_FID.
     */
    public static final String INTEGER_FORMAT =
        "<formatGroup>"
            + "<numberFormat decimalSize=\"0\" useGrouping=\"false\" />"
            + "</formatGroup>";

    static {
        // Runs when the class is loaded and gives the base class a helper that creates this
        // service and routes its lifecycle calls to initialize and release.
        setSingletonHelper(new SingletonHelper<FormatService>() {
            @Override
            protected FormatService newInstance() {
                return new ICUFormatService();
            }

            @Override
            protected void releaseImpl(FormatService theInstance) {
                theInstance.release();
            }

            @Override
            protected void initializeImpl(FormatService theInstance) {
                theInstance.initialize();
            }
        });
    }

    /**
     * Calling this static method loads the class, which runs the static block above, so the helper
     * is in place before the base class's getInstance is reached.
     */
    public static FormatService getInstance() {
        return FormatService.getInstance();
    }

    @Override
    protected void initialize() {
        if (this.instanceInitialized) {
            return;
        }
        // Format loading depends on the core service, so initialization fails with a runtime
        // exception rather than running without it.
        if (!XQEService.isInitialized()) {
            throw new XQERuntimeException(XQEMessageKeys.INI_XQEServiceWasNotInitialized);
        }

        FSLOGGER_FORMAT_SERVICE.log(LogLevel.INFO, "Initializing the ICU Format Service.");

        // A true result is treated as a failed load; it is inverted below to set
        // instanceInitialized.
        boolean notInitialized =
            initializeFormatsUsingLoader(ICU_FORMAT_FILE, ICU_PROPERTY_DEFINITION_FILE);
        
        // Static formats are registered whether or not the load above succeeded.
        if (!this.registeredStaticFormats) {
            initStaticFormatStrings();
            this.registeredStaticFormats = true;
        }

        this.instanceInitialized = !notInitialized;

        if (this.instanceInitialized) {
            FSLOGGER_FORMAT_SERVICE.log(LogLevel.INFO, "ICU Format Service initialized.");
        } else {
            FSLOGGER_FORMAT_SERVICE.log(LogLevel.ERROR, "ICU Format Service not initialized.");
        }
    }
    
    @Override
    protected void release() {
    	if (FSLOGGER_FORMAT_SERVICE.isOn()) {
    		FSLOGGER_FORMAT_SERVICE.log("Released ICU Format Service.");
    	}
    }

    /**
     * Registers fixed format strings under predefined ids. The empty string maps to
     * EMPTY_FORMAT_FID, and most other strings wrap a single format element in a formatGroup.
     */
    private void initStaticFormatStrings() {
        registerStaticFormatString("", FormatId.EMPTY_FORMAT_FID);

        registerStaticFormatString(NUMBER_FORMAT,
            FormatId.NUMBER_FORMAT_FID);
        registerStaticFormatString("<formatGroup><percentFormat/></formatGroup>",
            FormatId.PERCENT_FORMAT_FID);
        registerStaticFormatString("<formatGroup><currencyFormat/></formatGroup>",
            FormatId.CURRENCY_FORMAT_FID);
        registerStaticFormatString("<formatGroup><dateFormat/></formatGroup>",
            FormatId.DATE_FORMAT_FID);
        registerStaticFormatString("<formatGroup><dateTimeFormat/></formatGroup>",
            FormatId.DATETIME_FORMAT_FID);
        registerStaticFormatString("<formatGroup><timeFormat/></formatGroup>",
            FormatId.TIME_FORMAT_FID);
        registerStaticFormatString("<formatGroup><stringFormat/></formatGroup>",
            FormatId.STRING_FORMAT_FID);
        registerStaticFormatString(INTEGER_FORMAT,
            FormatId.INTEGER_FORMAT_FID);

        // default format.
        registerStaticFormatString(
            "&lt;formatGroup&gt;&lt;numberFormat xml:lang=&quot;en-us&quot;/&gt;&lt;/formatGroup&gt;",
            FormatId.DEFAULT_NUMBER_FORMAT_FID);
    }

    @Override
    protected IFormatParser getFormatParser(FormatParserType parserType) {
        // Builds the parser for a type on first use and caches it. A type that yields no parser is
        // not cached, so each later call for it logs the error again and returns null.
        IFormatParser parser = this.formatParsers.get(parserType);
        if (null == parser) {

            switch (parserType) {
            case V5:
                parser = new V5FormatParser(this);
                break;

            case NEO:
                try {
                    // The Neo parser class is located by name at run time and must offer a public
                    // constructor that takes a FormatService. Any lookup or construction failure
                    // is logged and rethrown wrapped in XQERuntimeException.
                    Class<?> providerClass = Class.forName("com.ibm.norbevia.xqe.athena.formatting.FormatParser");
                    Constructor<?> cTor = providerClass.getConstructor(FormatService.class);
                    parser = (IFormatParser) cTor.newInstance(this);
                    // Breaking inside the try leaves the switch on success. The catch always
                    // throws, so control never falls through into the next case.
                    break;
                } catch (Exception ex) {
                    FSLOGGER_FORMAT_SERVICE.log(LogLevel.ERROR, "Could not instanciate Neo FormatParser object: ", ex);
                    throw new XQERuntimeException(ex);
                }

            case NEO_ICU:
                try {
                    // Uses the same reflective pattern as the Neo case, applied to the Neo ICU
                    // parser class.
                    Class<?> providerClass =
                        Class.forName("com.ibm.norbevia.xqe.athena.formatting.ICUFormatParser");
                    Constructor<?> cTor = providerClass.getConstructor(FormatService.class);
                    parser = (IFormatParser) cTor.newInstance(this);
                    break;
                } catch (Exception ex) {
                    FSLOGGER_FORMAT_SERVICE.log(LogLevel.ERROR, "Could not instanciate Neo ICU FormatParser object: ",
                        ex);
                    throw new XQERuntimeException(ex);
                }

            default:
                // invalid type!
                FSLOGGER_FORMAT_SERVICE.log(LogLevel.ERROR, "Unknown FormatParserType " + parserType + ".");
                break;

            }

            if (null != parser) {
                this.formatParsers.put(parserType, parser);
            }
        }

        return parser;
    }

    /**
     * This service does not handle MSAS formats: the info and locale are ignored and the empty
     * format id is returned. Each of the source-specific register methods that follow behaves the
     * same way.
     */
    @Override
    public FormatId registerMSASFormat(IFormatInfo info, Locale locale) {
        return FormatId.EMPTY_FORMAT_FID;
    }

    @Override
    public FormatId registerXmlaMsasFormat(IFormatInfo info, Locale locale) {
        return FormatId.EMPTY_FORMAT_FID;
    }

    @Override
    public FormatId registerQFWResultFormat(IFormatInfo info, Locale locale) {
        return FormatId.EMPTY_FORMAT_FID;
    }

    @Override
    public FormatId registerSNWODPCellFormat(IFormatInfo info, Locale locale) {
        return FormatId.EMPTY_FORMAT_FID;
    }

    @Override
    public FormatId registerSBWODPCellFormat(IFormatInfo info, Locale locale) {
        return FormatId.EMPTY_FORMAT_FID;
    }

    @Override
    public FormatId registerTM1CellFormat(IFormatInfo info, Locale locale) {
        return FormatId.EMPTY_FORMAT_FID;
    }

    @Override
    public FormatId registerTMRCellFormat(IFormatInfo info, Locale locale) {
        return FormatId.EMPTY_FORMAT_FID;
    }

    @Override
    public FormatId registerEssbaseCellFormat(IFormatInfo info, Locale locale) {
        return FormatId.EMPTY_FORMAT_FID;
    }

    @Override
    public FormatId registerV5Format(String formatString, Locale locale) {
        // Wrapping the raw string lets it go through the common registerFormatInfoImpl path with
        // the V5 parser type.
        V5FormatInfo formatInfo = new V5FormatInfo(formatString);
        FormatId id = registerFormatInfoImpl(formatInfo, FormatParserType.V5, locale);

        // The log message is built only when INFO logging is on, so registration pays no
        // formatting cost otherwise.
        if (loggerIsOn(LogLevel.INFO)) {
            Formatter format = new Formatter();
            FSLOGGER_FORMAT_SERVICE.log(
            	LogLevel.INFO,
            	format.format("Register %s format [%s] with id %s and locale %s.",
                FormatParserType.V5.toString(),
                formatInfo.toString(),
                id.toString(),
                String.valueOf(locale)).toString()
            );
        }

        return id;
    }

    @Override
    public FormatId registerNeoCellFormat(IFormatInfo valueFormatInfo, Locale locale) {
        // Uses the NEO parser type, whose parser getFormatParser loads by reflection on first use.
        FormatId id = registerFormatInfoImpl(valueFormatInfo, FormatParserType.NEO, locale);

        if (FSLOGGER_FORMAT_SERVICE.isOn(LogLevel.INFO)) {
            Formatter format = new Formatter();
            FSLOGGER_FORMAT_SERVICE.log(
        		LogLevel.INFO,
          		format.format("Register %s format [%s] with id %s and locale %s.",
                FormatParserType.NEO.toString(),
                valueFormatInfo,
                id.toString(),
                String.valueOf(locale)).toString()
            );
        }

        return id;
    }

    /**
     * Both value and id must be non-null, because each is dereferenced. An invalid id, an
     * unrecognized format type, or a formatter that cannot apply to the value all fall back to
     * value.toString().
     */
    @Override
    public String formatValue(IValue value, FormatId id, Locale locale) {
        // If the id is invalid we will not try to format!
        if (!id.isInvalid()) {
            FormatPropertySet formatProperties = getFormatPropertySet(id);
            // Example: a property set whose type name is currencyFormat gets an
            // ICUNumberValueFormatter, the same formatter that numberFormat gets.
            IValueFormatter valueFormatter = getValueFormatter(formatProperties.getFormatTypeName());
            if (valueFormatter != null && valueFormatter.canApply(value)) {
                return valueFormatter.applyFormat(value, formatProperties, locale);
            }
        }
        return value.toString();
    }

    /**
     * Returns a new formatter instance on every call. A null or unrecognized name gives null,
     * which formatValue treats as having no formatter.
     */
    private IValueFormatter getValueFormatter(String formatTypeName) {
        if (formatTypeName == null) {
            return null;
        } else if (formatTypeName.equals("numberFormat") || formatTypeName.equals("currencyFormat")) {
            return new ICUNumberValueFormatter();
        } else if (formatTypeName.equals("percentFormat")) {
            return new ICUPercentValueFormatter();
        } else if (formatTypeName.equals("dateTimeFormat") || formatTypeName.equals("dateFormat")
            || formatTypeName.equals("timeFormat")) {
            return new ICUDateTimeValueFormatter();
        } else if (formatTypeName.equals("stringFormat")) {
            return new ICUStringValueFormatter();
        }
        return null;
    }

    @Override
    public FormatId registerNeoICUFormat(IFormatInfo valueFormatInfo, Locale locale) {
        // Uses the NEO_ICU parser type, whose parser getFormatParser also loads by reflection on
        // first use.
        FormatId id = registerFormatInfoImpl(valueFormatInfo, FormatParserType.NEO_ICU, locale);

        if (FSLOGGER_FORMAT_SERVICE.isOn(LogLevel.INFO)) {
            Formatter format = new Formatter();
            FSLOGGER_FORMAT_SERVICE.log(
        		LogLevel.INFO,
        		format.format("Register %s format [%s] with id %s and locale %s.",
                FormatParserType.NEO_ICU.toString(),
                valueFormatInfo,
                id.toString(),
                String.valueOf(locale)).toString()
            );
        }

        return id;
    }
}
