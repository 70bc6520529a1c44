/*
 * Sets up the XQE format service and turns registered format ids into text for values. initialize
 * must run after the XQE service is up: it loads format definitions from a schema file and a
 * property-definition file, registers a fixed set of format strings under predefined ids, and can
 * enable local cast formatting. Each register method pairs a format description with a parser type
 * and locale through the inherited registerFormatInfoImpl and returns the resulting id.
 * getFormatParser creates one parser per parser type on first use and caches it in a concurrent
 * map. The static block reads the cast-formatting flag and connects the singleton's initialize and
 * release steps to the instance the factory creates.
 */
package com.norbevia.xqe.format;

import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.data.providers.relational.LOCALCastFormatter;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.string.FormatParserType;
import com.norbevia.xqe.format.string.IFormatInfo;
import com.norbevia.xqe.format.string.IFormatParser;
import com.norbevia.xqe.format.string.QFWResultCellFormatParser;
import com.norbevia.xqe.format.string.V5FormatInfo;
import com.norbevia.xqe.format.string.V5FormatParser;
import com.norbevia.xqe.format.value.IValueFormatter;
import com.norbevia.xqe.format.value.ValueFormatterManager;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.SingletonHelper;

import java.lang.reflect.Constructor;
import java.util.Formatter;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class XQEFormatService extends FormatServiceImpl
{

    /**
     * Hands back whatever FormatService.getInstance returns; the return type is FormatService, so
     * callers needing the register methods declared here must cast.
     */
    public static FormatService getInstance()
    {
        return FormatService.getInstance();
    }
    
    /**
     * Sets up the format service, and returns at once if an earlier call already succeeded; throws
     * an XQERuntimeException if XQEService is not yet initialized, so XQEService must be set up
     * first.
     */
    protected void initialize()
    {
        if (instanceInitialized)
            return;
        
        if (!XQEService.isInitialized())
        {
            throw new XQERuntimeException(XQEMessageKeys.INI_XQEServiceWasNotInitialized);
        }

        FSLOGGER_FORMAT_SERVICE.log(LogLevel.INFO, "Initializing the XQE Format Service.");

        // The loader result is true when loading had problems, and it alone decides whether this
        // call counts as a success.
        boolean problemsLoadingService = initializeFormatsUsingLoader(V5_FORMAT_FILE, XQE_PROPERTY_DEFINITION_FILE);
        
        // The flag keeps the fixed format strings from being registered twice when initialize runs
        // again after a failed load.
        if (!registeredStaticFormats)
        {
            initStaticFormatStrings();
            registeredStaticFormats = true;
        }
        
        // The flag is compared with equalsIgnoreCase, so "TRUE" or "True" also enable it; the
        // default read in the static block is "false".
        if (!registeredLocalCastingFormats && FORMATTING_ON_CAST_OPERATOR.equalsIgnoreCase("true"))
        {
            // The returned instance is not kept, so this call matters only for what creating the
            // cast formatter's singleton does.
            LOCALCastFormatter.getInstance();
            registeredLocalCastingFormats = true;
        }
        
        // Example: if the loader reports problems, instanceInitialized stays false, and a later
        // call runs the loader again but skips the static and cast steps because their own flags
        // are already true.
        instanceInitialized = !problemsLoadingService;
        
        if (instanceInitialized)
            FSLOGGER_FORMAT_SERVICE.log(LogLevel.INFO, "XQE Format Service initialized.");
        else
            FSLOGGER_FORMAT_SERVICE.log(LogLevel.ERROR, "XQE Format Service not initialized.");
    }
    
    /**
     * Only writes a log line when the logger is on; no cached parsers or registered formats are
     * cleared here.
     */
    protected void release()
    {
        if (FSLOGGER_FORMAT_SERVICE.isOn())
            FSLOGGER_FORMAT_SERVICE.log("Released XQE Format Service.");
    }

    /**
     * Falls back to value.toString() whenever any step fails: an invalid id, a missing property
     * set, no formatter for the type name, or a formatter that rejects the value.
     */
    @Override
    public String formatValue(IValue value, FormatId id, Locale locale)
    {
        if (!id.isInvalid())
        {
            FormatPropertySet formatProperties = this.getFormatPropertySet(id);
            if (formatProperties != null)
            {
                // The formatter is chosen by the type name stored in the property set, not by the
                // id itself.
                IValueFormatter valueFormatter = 
                    ValueFormatterManager.getInstance().getValueFormatter(formatProperties.getFormatTypeName());
                // Example: the id is valid and its property set names a type whose formatter
                // reports canApply false for this value; the method then falls through and returns
                // value.toString().
                if (valueFormatter != null && valueFormatter.canApply(value))
                {
                    return valueFormatter.applyFormat(value, formatProperties, locale);
                }
            }
        }
        return value.toString();
    }
    
    /**
     * Wraps the raw string in a V5FormatInfo before registering, unlike the other register
     * methods, which take an already-built IFormatInfo.
     */
    public FormatId registerV5Format(String formatString, Locale locale)
    {
        V5FormatInfo formatInfo = new V5FormatInfo(formatString);
        FormatId id = registerFormatInfoImpl(formatInfo, FormatParserType.V5, locale);
        // The message is built only when INFO logging is on, so the toString calls on the format
        // info and id are skipped otherwise.
        if(loggerIsOn(LogLevel.INFO))
        {
            Formatter format = new Formatter();
            FSLOGGER_FORMAT_SERVICE.log(
                LogLevel.INFO, 
                format.format(
                    "Register %s format [%s] with id %s and locale %s.",
                    FormatParserType.V5.toString(),
                    formatInfo.toString(),
                    id.toString(),
                    String.valueOf(locale)).toString());
        }
        return id;
    }
    
    /**
     * Registers the format under the MSAS parser type; the id returned comes from
     * registerFormatInfoImpl, and the log line is written only at INFO.
     */
    public FormatId registerMSASFormat(IFormatInfo valueFormatInfo, Locale locale)
    {
        FormatId id = registerFormatInfoImpl(valueFormatInfo, FormatParserType.MSAS, locale);
        if (FSLOGGER_FORMAT_SERVICE.isOn(LogLevel.INFO))
        {
            Formatter format = new Formatter();
            FSLOGGER_FORMAT_SERVICE.log(
                LogLevel.INFO,
                format.format(
                    "Register %s format [%s] with id %s and locale %s.",
                    FormatParserType.MSAS.toString(),
                    valueFormatInfo.toString(),
                    id.toString(),
                    String.valueOf(locale)).toString());
        }
        return id;
    }
    
    /**
     * Same steps as the MSAS method but with the XMLA_MSAS parser type; getFormatParser builds the
     * same parser class for both types.
     */
    public FormatId registerXmlaMsasFormat(IFormatInfo valueFormatInfo, Locale locale)
    {
      FormatId id = registerFormatInfoImpl(valueFormatInfo, FormatParserType.XMLA_MSAS, locale);
      if (FSLOGGER_FORMAT_SERVICE.isOn(LogLevel.INFO))
      {
          Formatter format = new Formatter();
          FSLOGGER_FORMAT_SERVICE.log(
              LogLevel.INFO,
              format.format(
                  "Register %s format [%s] with id %s and locale %s.",
                  FormatParserType.XMLA_MSAS.toString(),
                  valueFormatInfo.toString(),
                  id.toString(),
                  String.valueOf(locale)).toString());
      }
      return id;
    }
    
    /**
     * Registers under QFWRESULT, whose parser getFormatParser builds directly rather than by
     * reflection.
     */
    public FormatId registerQFWResultFormat(IFormatInfo valueFormatInfo, Locale locale)
    {
        FormatId id = registerFormatInfoImpl(valueFormatInfo, FormatParserType.QFWRESULT, locale);
        if (FSLOGGER_FORMAT_SERVICE.isOn(LogLevel.INFO))
        {
            Formatter format = new Formatter();
            FSLOGGER_FORMAT_SERVICE.log(
                LogLevel.INFO,
                format.format(
                    "Register %s format [%s] with id %s and locale %s.",
                    FormatParserType.QFWRESULT.toString(),
                    valueFormatInfo.toString(),
                    id.toString(),
                    String.valueOf(locale)).toString());
        }
        return id;
    }
    
    /**
     * Registers under SBWODP; the matching parser is loaded by class name the first time it is
     * requested.
     */
    public FormatId registerSBWODPCellFormat(IFormatInfo valueFormatInfo, Locale locale)
    {
      FormatId id = registerFormatInfoImpl(valueFormatInfo, FormatParserType.SBWODP, locale);
      if (FSLOGGER_FORMAT_SERVICE.isOn(LogLevel.INFO))
      {
          Formatter format = new Formatter();
          FSLOGGER_FORMAT_SERVICE.log(
              LogLevel.INFO,
              format.format(
                  "Register %s format [%s] with id %s and locale %s.",
                  FormatParserType.SBWODP.toString(),
                  valueFormatInfo.toString(),
                  id.toString(),
                  String.valueOf(locale)).toString());
      }
      return id;
    }
    
    /**
     * Registers under SNWODP; only the parser type differs from the SBWODP method.
     */
    public FormatId registerSNWODPCellFormat(IFormatInfo valueFormatInfo, Locale locale)
    {
      FormatId id = registerFormatInfoImpl(valueFormatInfo, FormatParserType.SNWODP, locale);
      if (FSLOGGER_FORMAT_SERVICE.isOn(LogLevel.INFO))
      {
          Formatter format = new Formatter();
          FSLOGGER_FORMAT_SERVICE.log(
              LogLevel.INFO,
              format.format(
                  "Register %s format [%s] with id %s and locale %s.",
                  FormatParserType.SNWODP.toString(),
                  valueFormatInfo.toString(),
                  id.toString(),
                  String.valueOf(locale)).toString());
      }
      return id;
    }
    
    /**
     * Registers under ESSBASE; the parser is loaded by class name on first use.
     */
    public FormatId registerEssbaseCellFormat(IFormatInfo valueFormatInfo, Locale locale)
    {
      FormatId id = registerFormatInfoImpl(valueFormatInfo, FormatParserType.ESSBASE, locale);
      if (FSLOGGER_FORMAT_SERVICE.isOn(LogLevel.INFO))
      {
          Formatter format = new Formatter();
          FSLOGGER_FORMAT_SERVICE.log(
              LogLevel.INFO,
              format.format(
                  "Register %s format [%s] with id %s and locale %s.",
                  FormatParserType.ESSBASE.toString(),
                  valueFormatInfo.toString(),
                  id.toString(),
                  String.valueOf(locale)).toString());
      }
      return id;
    }
    
    /**
     * Registers under TM1; which TM1 parser class handles it depends on a configuration flag read
     * in getFormatParser.
     */
    public FormatId registerTM1CellFormat(IFormatInfo valueFormatInfo, Locale locale)
    {
      FormatId id = registerFormatInfoImpl(valueFormatInfo, FormatParserType.TM1, locale);
      if (FSLOGGER_FORMAT_SERVICE.isOn(LogLevel.INFO))
      {
          Formatter format = new Formatter();
          FSLOGGER_FORMAT_SERVICE.log(
                  LogLevel.INFO,
                  format.format(
                          "Register %s format [%s] with id %s and locale %s.",
                          FormatParserType.TM1.toString(),
                          valueFormatInfo.toString(),
                          id.toString(),
                          String.valueOf(locale)).toString());
      }
      return id;
    } 

    /**
     * Registers under TMR; its parser is chosen by the same configuration flag as TM1.
     */
    public FormatId registerTMRCellFormat(IFormatInfo valueFormatInfo, Locale locale)
    {
      FormatId id = registerFormatInfoImpl(valueFormatInfo, FormatParserType.TMR, locale);
      if (FSLOGGER_FORMAT_SERVICE.isOn(LogLevel.INFO))
      {
          Formatter format = new Formatter();
          FSLOGGER_FORMAT_SERVICE.log(
                  LogLevel.INFO,
                  format.format(
                          "Register %s format [%s] with id %s and locale %s.",
                          FormatParserType.TMR.toString(),
                          valueFormatInfo.toString(),
                          id.toString(),
                          String.valueOf(locale)).toString());
      }
      return id;
    }     

    /**
     * Registers under NEO; the format info object is passed to the formatter as is, and %s turns
     * it into text through its toString.
     */
    public FormatId registerNeoCellFormat(IFormatInfo valueFormatInfo, Locale locale)
    {
      FormatId id = registerFormatInfoImpl(valueFormatInfo, FormatParserType.NEO, locale);
      if (FSLOGGER_FORMAT_SERVICE.isOn(LogLevel.INFO))
      {
          Formatter format = new Formatter();
          FSLOGGER_FORMAT_SERVICE.log(
                  LogLevel.INFO,
                  format.format(
                          "Register %s format [%s] with id %s and locale %s.",
                          FormatParserType.NEO.toString(),
                          valueFormatInfo,
                          id.toString(),
                          String.valueOf(locale)).toString());
      }
      return id;
    }
    
    /**
     * Returns the cached parser for the type, or builds, caches and returns a new one; the result
     * is null only for a type with no matching case below.
     */
    protected IFormatParser getFormatParser(FormatParserType parserType)
    {
        // Two threads that both find no parser here can each build one; the later put replaces the
        // earlier entry in the map.
        IFormatParser parser = formatParsers.get(parserType);
        
        if (null == parser)
        {
            // Provider-specific parsers are loaded reflectively so their modules stay optional.
            switch (parserType)
            {
                // V5 and QFWRESULT parsers are built directly because their classes are imported
                // here.
                case V5:
                    parser = new V5FormatParser(this);
                    break;
                case QFWRESULT:
                    parser = new QFWResultCellFormatParser(this);
                    break;

                // Any failure in loading, finding the one-argument constructor or creating the
                // object is logged and rethrown wrapped, so nothing is cached and the next request
                // tries again.
                case MSAS:
                    try 
                    {
                        Class<?> providerClass = Class.forName(MSAS_FORMAT_PARSER);
                        Constructor<?> cTor = providerClass.getConstructor(
                            new Class[]{ FormatService.class });
                        parser = (IFormatParser)cTor.newInstance(
                            new Object[] { this });
                    }
                    catch (Exception ex)
                    {
                        FSLOGGER_FORMAT_SERVICE.log(
                            LogLevel.ERROR, 
                            "Could not instanciate MSASCommonFormatParser object: ", 
                            ex);
                        throw XQERuntimeException.wrap(ex);
                    }                      
                    break;
                    
                // Uses the same class name as MSAS, so both parser types get the same kind of
                // parser, each cached under its own key.
                case XMLA_MSAS:
                  try 
                  {
                      Class<?> providerClass = Class.forName(MSAS_FORMAT_PARSER);
                      Constructor<?> cTor = providerClass.getConstructor(
                          new Class[]{ FormatService.class });
                      parser = (IFormatParser)cTor.newInstance(
                          new Object[] {this });
                  }
                  catch (Exception ex)
                  {
                      FSLOGGER_FORMAT_SERVICE.log(
                          LogLevel.ERROR,
                          "Could not instanciate XMLA MSASFormatParser object: ",
                          ex);
                      throw XQERuntimeException.wrap(ex);
                  }
                  break;
                  
                case TM1:
                    try
                    {
                        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(
                                ServiceEnumeration.XQE);
                        // The flag defaults to TRUE when the property is absent, so the enhanced
                        // parser is chosen unless the setting is turned off.
                        Boolean useEnhancedFormatParser = configuration.getBooleanProperty(
                                "formatting.useEnhancedTM1FormatParser[@value]",
                                Boolean.TRUE);
                        
                        Class<?> providerClass;

                        // The Boolean is unboxed here.
                        if (useEnhancedFormatParser)
                        {
                            providerClass = Class.forName("com.norbevia.xqe.data.providers.olap.tm1.data.EnhancedTM1CellFormatParser");
                        }
                        else
                        {
                            providerClass = Class.forName("com.norbevia.xqe.data.providers.olap.tm1.data.TM1CellFormatParser");
                        }
                        Constructor<?> cTor = providerClass.getConstructor(
                                new Class[] { FormatService.class } );
                        parser = (IFormatParser)cTor.newInstance(
                                new Object[] { this });
                    }
                    catch (Exception ex)
                    {
                        FSLOGGER_FORMAT_SERVICE.log(
                                LogLevel.ERROR,
                                "Could not instanciate TM1CellFormatParser object: ",
                                ex);
                        throw new XQERuntimeException(ex);
                    }
                    break;

                case TMR:
                    try
                    {
                        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(
                                ServiceEnumeration.XQE);
                        // Reads the same TM1 property key as the TM1 case, so one setting selects
                        // the enhanced or plain parser for both TM1 and TMR.
                        Boolean useEnhancedFormatParser = configuration.getBooleanProperty(
                                "formatting.useEnhancedTM1FormatParser[@value]",
                                Boolean.TRUE);
                        
                        Class<?> providerClass;

                        if (useEnhancedFormatParser)
                        {
                            providerClass = Class.forName("com.norbevia.xqe.data.providers.olap.tm1rest.data.EnhancedTMRCellFormatParser");
                        }
                        else
                        {
                            providerClass = Class.forName("com.norbevia.xqe.data.providers.olap.tm1rest.data.TMRCellFormatParser");
                        }
                        Constructor<?> cTor = providerClass.getConstructor(
                                new Class[] { FormatService.class } );
                        parser = (IFormatParser)cTor.newInstance(
                                new Object[] { this });
                    }
                    catch (Exception ex)
                    {
                        FSLOGGER_FORMAT_SERVICE.log(
                                LogLevel.ERROR,
                                "Could not instanciate TMRCellFormatParser object: ",
                                ex);
                        throw new XQERuntimeException(ex);
                    }
                    break;
                       
                // Each reflective case needs a public constructor that takes a FormatService; this
                // object is passed as that argument.
                case SBWODP:
                    try
                    {
                        Class<?> providerClass =  Class.forName("com.norbevia.xqe.data.providers.olap.sbwodp.SBWODPCellFormatParser");
                        Constructor<?> cTor = providerClass.getConstructor(
                                new Class[] { FormatService.class });
                        parser = (IFormatParser)cTor.newInstance(
                                new Object[] { this });
                    }
                    catch (Exception ex)
                    {
                        FSLOGGER_FORMAT_SERVICE.log(
                                LogLevel.ERROR,
                                "Could not instanciate SBWODPCellFormatParser object: ",
                                ex);
                        throw new XQERuntimeException(ex);
                    }
                    break;

                // A failure here is logged and wrapped in a new XQERuntimeException, so the caller
                // sees an exception, not a null parser.
                case SNWODP:
                    try
                    {
                        Class<?> providerClass =  Class.forName("com.norbevia.xqe.data.providers.olap.snwodp.SNWODPCellFormatParser");
                        Constructor<?> cTor = providerClass.getConstructor(
                                new Class[] { FormatService.class });
                        parser = (IFormatParser)cTor.newInstance(
                                new Object[] { this });
                    }
                    catch (Exception ex)
                    {
                        FSLOGGER_FORMAT_SERVICE.log(
                                LogLevel.ERROR,
                                "Could not instanciate SNWODPCellFormatParser object: ",
                                ex);
                        throw new XQERuntimeException(ex);
                    }
                    break;
                    
                // Same reflective steps as the other provider cases, with the Essbase parser class
                // name.
                case ESSBASE:
                    try
                    {
                        Class<?> providerClass =  Class.forName("com.norbevia.xqe.data.providers.olap.essbase.EssbaseCellFormatParser");
                        Constructor<?> cTor = providerClass.getConstructor(
                                new Class[] { FormatService.class });
                        parser = (IFormatParser)cTor.newInstance(
                                new Object[] { this });
                    }
                    catch (Exception ex)
                    {
                        FSLOGGER_FORMAT_SERVICE.log(
                                LogLevel.ERROR,
                                "Could not instanciate EssbaseCellFormatParser object: ",
                                ex);
                        throw new XQERuntimeException(ex);
                    }
                    break;
                // Same reflective steps, using the class name below for NEO.
                case NEO:
                    try
                    {
                        Class<?> providerClass =  Class.forName("com.ibm.norbevia.xqe.athena.formatting.FormatParser");
                        Constructor<?> cTor = providerClass.getConstructor(
                                new Class[] { FormatService.class });
                        parser = (IFormatParser)cTor.newInstance(
                                new Object[] { this });
                    }
                    catch (Exception ex)
                    {
                        FSLOGGER_FORMAT_SERVICE.log(
                                LogLevel.ERROR,
                                "Could not instanciate Neo FormatParser object: ",
                                ex);
                        throw new XQERuntimeException(ex);
                    }
                    break;
                // An unmatched type is only logged; parser stays null, nothing is cached, and each
                // later request for that type logs again.
                default:
                    FSLOGGER_FORMAT_SERVICE.log(
                        LogLevel.ERROR,
                        "Unknown FormatParserType "+parserType+".");
            }

            // Only a successfully built parser is stored, so a failed or unknown type is never
            // cached.
            if (null != parser)
                formatParsers.put(parserType, parser);
        }
        
        return parser;
    }
    
    /**
     * Binds each fixed format string to its predefined FormatId so those ids resolve without being
     * registered at run time.
     */
    private void initStaticFormatStrings()
    {
        registerStaticFormatString("", FormatId.EMPTY_FORMAT_FID);
        registerStaticFormatString("<formatGroup><numberFormat/></formatGroup>", FormatId.NUMBER_FORMAT_FID);
        registerStaticFormatString("<formatGroup><percentFormat/></formatGroup>", FormatId.PERCENT_FORMAT_FID);
        registerStaticFormatString("<formatGroup><currencyFormat/></formatGroup>", FormatId.CURRENCY_FORMAT_FID);
        registerStaticFormatString("<formatGroup><dateFormat/></formatGroup>", FormatId.DATE_FORMAT_FID);
        registerStaticFormatString("<formatGroup><dateTimeFormat/></formatGroup>", FormatId.DATETIME_FORMAT_FID);
        registerStaticFormatString("<formatGroup><timeFormat/></formatGroup>", FormatId.TIME_FORMAT_FID);
        registerStaticFormatString("<formatGroup><intervalFormat/></formatGroup>", FormatId.INTERVAL_FORMAT_FID);
        registerStaticFormatString("<formatGroup><stringFormat/></formatGroup>", FormatId.STRING_FORMAT_FID);
        registerStaticFormatString("<formatGroup><format/></formatGroup>", FormatId.CUSTOM_FORMAT_FID);
        registerStaticFormatString("<formatGroup><timeFormat showTimeZone=\"true\"/></formatGroup>", FormatId.TIMETZ_FORMAT_FID);
        registerStaticFormatString("<formatGroup><dateTimeFormat showTimeZone=\"true\"/></formatGroup>", FormatId.DATETIMETZ_FORMAT_FID);
        // Setting decimalSize to 0 is what separates the integer format from the plain number
        // format registered above.
        registerStaticFormatString("<formatGroup><numberFormat decimalSize=\"0\" /></formatGroup>", FormatId.INTEGER_FORMAT_FID);
        // The long default fixes the language and turns on grouping, on top of the zero decimal
        // size used for integers.
        registerStaticFormatString("<formatGroup><numberFormat xml:lang=\"en-us\" decimalSize=\"0\" useGrouping=\"true\" /></formatGroup>", FormatId.DEFAULT_LONG_FORMAT_FID);
        // This string is registered exactly as written, with XML entities instead of angle
        // brackets and quotes, unlike every other entry.
        registerStaticFormatString("&lt;formatGroup&gt;&lt;numberFormat xml:lang=&quot;en-us&quot;/&gt;&lt;/formatGroup&gt;", FormatId.DEFAULT_NUMBER_FORMAT_FID);
    }

    /**
     * Registers nothing and ignores both arguments; every caller receives
     * FormatId.EMPTY_FORMAT_FID.
     */
    @Override
    public FormatId registerNeoICUFormat(IFormatInfo info, Locale locale)
    {
        return FormatId.EMPTY_FORMAT_FID;
    }
    
    /**
     * One parser per FormatParserType, filled lazily by getFormatParser; the concurrent map lets
     * several threads read and add entries without external locking.
     */
    private Map<FormatParserType, IFormatParser> formatParsers = 
        new ConcurrentHashMap<FormatParserType, IFormatParser>(); 

    /**
     * Set only when loading reported no problems; it is what lets initialize return early on later
     * calls.
     */
    private volatile boolean instanceInitialized = false;
    /**
     * Becomes true after the fixed format strings are registered and is never reset here.
     */
    private volatile boolean registeredStaticFormats = false;
    /**
     * Becomes true once cast formatting is set up, which happens only when the cast flag is
     * "true".
     */
    private volatile boolean registeredLocalCastingFormats = false;

    /**
     * Shared by the MSAS and XMLA_MSAS cases, which load this class by name.
     */
    private static final String MSAS_FORMAT_PARSER = "com.norbevia.xqe.data.olap.common.MSASCommonFormatParser";
    /**
     * Holds the raw string value of the configuration property; it is set once in the static
     * block.
     */
    private static final String FORMATTING_ON_CAST_OPERATOR;
    
    /**
     * Passed with the property-definition file to initializeFormatsUsingLoader during initialize.
     */
    private static final String V5_FORMAT_FILE                      = "V5_format.xsd";
    private static final String XQE_PROPERTY_DEFINITION_FILE        = "xqe.propertyDefinition.xml";
    
    // Reads the cast-formatting flag and installs the singleton helper for the format service.
    static
    {
    
        // Runs when the class is loaded, so the configuration manager must already be able to
        // supply the XQE configuration at that point.
        XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        
        // Defaults to "false" when the property is absent, which keeps cast formatting off.
        FORMATTING_ON_CAST_OPERATOR  = config.getStringProperty("queryPlanning.localFormattingOnCastOperator[@enabled]", "false");
        
        // The helper decides how the singleton instance is created, initialized and released.
        SingletonHelper<FormatService> singletonHelper = new SingletonHelper<FormatService>()
        {
            @Override
            protected FormatService newInstance()
            {
                return CommonClassesFactory.createFormatService();
            }

            @Override
            protected void releaseImpl(FormatService theInstance)
            {
                // Calls release on the instance handed over by the helper, which for this class
                // only logs.
                theInstance.release();
            }

            @Override
            protected void initializeImpl(FormatService theInstance)
            {
                // Calls initialize on the instance, so the XQEService precondition in initialize
                // applies here as well.
                theInstance.initialize();
            }
            
        };
        // Registers the helper with the inherited setter; this runs once, when the class is
        // loaded.
        setSingletonHelper(singletonHelper);
    }

}
