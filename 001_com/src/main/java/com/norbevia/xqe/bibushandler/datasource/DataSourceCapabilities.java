package com.norbevia.xqe.bibushandler.datasource;

import com.norbevia.xqe.data.model.CapabilitiesKey;
import com.norbevia.xqe.data.model.CapabilitiesKeyParts;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.AbstractConfiguration;
import org.apache.commons.configuration2.MapConfiguration;
import org.apache.commons.configuration2.convert.DisabledListDelimiterHandler;

/**
 * Thin layer for System Capabilities management.
 */
public class DataSourceCapabilities implements IDataSourceCapabilities
{
    /**
     * Newline.
     */
    private static final String NEW_LINE = "\n";

    /**
     * The configuration representing the capabilities of the DataSource.
     */
    protected AbstractConfiguration config = null;

    /**
     * The data source these capabilities describe.
     */
    private IDataSource dataSource;

    /**
     * The identifier quote string.
     */
    private String delimiterIdentifierQuoteString;

    /**
     * The catalog delimiter string.
     */
    private String catalogDelimiterString;

    /**
     * The schema delimiter string.
     */
    private String schemaDelimiterString;

    /**
     * The table delimiter string.
     */
    private String tableDelimiterString;

    /**
     * The column delimiter string.
     */
    private String columnDelimiterString;

    /**
     * The catalog separator string.
     */
    private String catalogSeparatorString;

    /**
     * The literal quote escape string.
     */
    private String literalQuoteEscape;

    /**
     * The column alias keyword string.
     */
    private String columnAliasKeywordString;
    
    /**
     * String based cache of capabilities, for faster access.
     */
    protected ConcurrentMap<String, String> stringValueCache;

    /**
     * Boolean based cache of capabilities, for faster access.
     */
    protected ConcurrentMap<String, Boolean> booleanValueCache;
    
    /**
     * FunctionCache is used to store function signatures using function names
     * as node key, for faster data access.
     */
    private HashMap<String, ArrayList<FunctionSignature>> functionCache = 
                                           new HashMap<String, ArrayList<FunctionSignature>>();

    /**
     * CapabilitiesKey that is used as the primary cache key for this data source.
     */
    private final CapabilitiesKey capabilitiesKey;
    /**
     * CapabilitiesKey built from the full set of key parts, used to resolve the provider capabilities.
     */
    private final CapabilitiesKey capabilitiesKeyFullParts;

    /**
     * Remembers whether the local configuration has already been copied. A system will operate with a referenced cached
     * capabilities until any change is made to it, at which time the cached capabilitles will be cloned and the local
     * copy will be modified.
     */
    protected boolean copied = false;

    /**
     * Whether the secondary query for checking member rules is used.
     */
    private boolean useCheckMemberRulesSecondaryQuery = false;

    /**
     * Instantiates a new data source capabilities.
     */
    public DataSourceCapabilities()
    {
        delimiterIdentifierQuoteString = null;
        catalogDelimiterString = null;
        catalogSeparatorString = ".";
        schemaDelimiterString = null;
        columnAliasKeywordString = null;
        columnDelimiterString = null;
        literalQuoteEscape = null;
        tableDelimiterString = null;
        capabilitiesKey = null;
        capabilitiesKeyFullParts = null;
    }

    /**
     * Creates an instance of DataSourceCapabilities.
     *
     * @param aCapabilitiesKey a CapabilitiesKey
     * @param configuration the configuration of Capabilities properties for this datasource
     */
    public DataSourceCapabilities(CapabilitiesKey aCapabilitiesKey, AbstractConfiguration configuration)
    {
        delimiterIdentifierQuoteString = null;
        catalogDelimiterString = null;
        catalogSeparatorString = ".";
        schemaDelimiterString = null;
        columnAliasKeywordString = null;
        columnDelimiterString = null;
        literalQuoteEscape = null;
        tableDelimiterString = null;

        capabilitiesKey = aCapabilitiesKey;
        capabilitiesKeyFullParts = null;

        config = configuration;

        initValueCaches();
    }

    /**
     * Creates an instance of DataSourceCapabilities with null key parts and no configurations.
     *
     * @param aDataSource an IDataSource
     * @throws XQERuntimeException the XQE execution issue
     */
    public DataSourceCapabilities(IDataSource aDataSource)
    {
        this(aDataSource, CapabilitiesKeyParts.NULL_KEY_PARTS, null);
    }

    /**
     * Creates an instance of DataSourceCapabilities.
     *
     * @param aDataSource an IDataSource
     * @param parts the parts
     * @param configs the configs
     */
    public DataSourceCapabilities(IDataSource aDataSource, CapabilitiesKeyParts parts, Map<String, AbstractConfiguration> configs)
    {
        initValueCaches();
        dataSource = aDataSource;

        // When the parts carry a connection string, the registry key is built from that string
        // alone, while the full-parts key is still used to resolve the provider capabilities in
        // init().
        if(parts.getConnectionString() == null)
        {
            // Without a connection string both keys are the same instance, so registration and
            // resolution use one key.
            capabilitiesKey = new CapabilitiesKey(parts.getType(dataSource), parts, configs);
            capabilitiesKeyFullParts = capabilitiesKey;
        }
        else
        {
            capabilitiesKey = new CapabilitiesKey(null, null, null, parts.getConnectionString());
            capabilitiesKeyFullParts = new CapabilitiesKey(parts.getType(dataSource), parts, configs);
        }
        
        // Order matters: init() sets config, initFunctionCache() iterates config's keys, and
        // setDelimiters() reads through the value caches created above, so none of these can move
        // before init().
        init();
        initFunctionCache();
        setDelimiters();

        // This registers the instance before the constructor returns, so the registry can hand out
        // an object whose subclass constructor has not yet run.
        ProviderCapabilites.getInstance().addCapabilities(capabilitiesKey, this);
    }

    /**
     * Initialize the capability caches.
     */
    protected void initValueCaches()
    {
        stringValueCache = new ConcurrentHashMap<String, String>();
        booleanValueCache = new ConcurrentHashMap<String, Boolean>();
    }

    /**
     * init properties based on given datasource.
     *
     * @throws XQERuntimeException the XQE execution issue
     */
    private void init()
    {
        try
        {
            // 
            // Determine the appropriate set of Provider Capabilities to use
            // for this particular DataSource instance.
            //
            AbstractConfiguration providerCapabilities = ProviderCapabilites.getInstance().resolveProviderCapabilities(capabilitiesKeyFullParts);

            // A freshly resolved configuration is shared, not owned, so the first setValue call
            // must copy it before writing.
            copied = false;
            config = providerCapabilities;
        }
        catch(Exception e)
        {
            throw XQERuntimeException.wrap(XQEMessageKeys.GEN_UnexpectedException, e);
        }
    }

    /**
     * Sets the delimiters.
     */
    public void setDelimiters()
    {
        delimiterIdentifierQuoteString = getStringValue("delimiters.identifierQuoteString", null);

        // catalog delimiter
        String temp = getStringValue("delimiters.catalogDelimiter", null);

        // An empty string counts as absent, so each specific delimiter falls back to the
        // identifier quote string, which may itself be null.
        if((temp != null) && (temp.length() != 0))
        {
            catalogDelimiterString = temp;
        }
        else
        {
            catalogDelimiterString = getIdentifierQuoteString();
        }

        // schema delimiter
        temp = getStringValue("delimiters.schemaDelimiter", null);

        if((temp != null) && (temp.length() != 0))
        {
            schemaDelimiterString = temp;
        }
        else
        {
            schemaDelimiterString = getIdentifierQuoteString();
        }

        // table delimiter
        temp = getStringValue("delimiters.tableDelimiter", null);

        if((temp != null) && (temp.length() != 0))
        {
            tableDelimiterString = temp;
        }
        else
        {
            tableDelimiterString = getIdentifierQuoteString();
        }

        // column delimiter
        temp = getStringValue("delimiters.columnDelimiter", null);

        if((temp != null) && (temp.length() != 0))
        {
            columnDelimiterString = temp;
        }
        else
        {
            columnDelimiterString = getIdentifierQuoteString();
        }

        // catalog separator
        temp = getStringValue("delimiters.catalogSeparator", null);

        // Unlike the other delimiters, the catalog separator never falls back to the quote string;
        // when unset or empty it is always ".".
        if((temp != null) && (temp.length() != 0))
        {
            catalogSeparatorString = temp;
        }
        else
        {
            catalogSeparatorString = ".";
        }

        literalQuoteEscape = getStringValue("delimiters.literalQuoteEscape", null);

        columnAliasKeywordString = getStringValue("keywords.columnAlias", null);
    }
    
    // Container class for processing function signatures
    private class FunctionSignature implements Comparable<FunctionSignature>
    {
        private String signString; // hold the signature string list
        private long[] signMask;   // its data type mask
        
        FunctionSignature(String signStr, long[] mask)
        {
            signString = signStr;
            signMask = mask;
        }
        public long[] getSignMask()
        {
            return signMask;
        }
        
        /**
         * Returns this signature string only when the argument count equals the mask count and
         * every argument matches its position; otherwise it returns null.
         */
        public String getMatchingSign(IDataType[] fArguments)
        {
            String dataTypeSigns = null;
            if (fArguments.length == signMask.length)
            {
                // parameters match each data type in the signature
                int i = 0;
                for (; i < fArguments.length; i++)
                {
                    // A null argument is accepted only at a position whose mask is Long.MAX_VALUE;
                    // any narrower mask rejects it.
                    if (fArguments[i] == null)
                    {
                        // it is a NULL parameters and therefore it must match any parameters
                        if (signMask[i] != Long.MAX_VALUE)
                            break;
                    }
                    else if (((PropertiesDataTypeMask.getDataTypeMask(fArguments[i].getTypeName())) & signMask[i]) == 0)
                        break;
                }
                // The i > 0 test means a zero-argument call never matches, even against an empty
                // signature.
                if (i > 0 && i == fArguments.length)
                    dataTypeSigns = signString;
            }
            return dataTypeSigns;
           
        }

        /**
         * Compare this signature against the provided signature by their data type masks.
         * 
         * The masks are compared position by position over the length of the shorter
         * signature; the first differing mask decides the order (-1 or 1). If all
         * compared positions are equal, 0 is returned.
         */
        @Override
        public int compareTo(FunctionSignature funcInit)
        {
            // Signatures of different lengths that agree on their shared prefix compare as 0, so
            // the sort keeps their relative order rather than ranking them. For example, masks
            // {2,4} and {2} compare equal, while {1} sorts before {2,4}.
            int i=0, paramsCount=0;
            int count0 = signMask.length;
            long[] maskInput = funcInit.getSignMask();
            int count1 = maskInput.length;
            if (count0 < count1)
                paramsCount = count0;
            else
                paramsCount = count1;
            for (i=0; i < paramsCount;i++)
            {
                if (signMask[i] == maskInput[i]) 
                    continue;
                else if (signMask[i] < maskInput[i])
                    return -1;
                else
                    return 1;
            }
            return 0;
        }
    }

    /**
     * Parse through the function signatures and buffer them into the local function signature caches. 
     * 
     * Function signatures are stored using the function name as a graph node key and data type signatures
     * as a signature list. 
     * 
     */
    public void initFunctionCache()
    {
        Iterator<String> keys = config.getKeys(); // iterate through the config properties
        try
        {
            String key;
            while(keys.hasNext())
            {
                key = keys.next();
                // A key such as "f[a,b]" splits on either bracket into "f" and "a,b". Keys with no
                // brackets give one part, and keys with nested or further brackets give more than
                // two, so both are skipped here.
                String[] parts = SPLITTER.split(key);
                // it is possible that the function name itself contains '[]'
                // '[]' is also used in XQE configuration for window function
                // define "olap.Window.Specification" 
                if (parts.length == 2
                    && !parts[0].equals("olap.Window.Specification"))
                {
                    String functionName = parts[0];
                    ArrayList<FunctionSignature> funcSigns = functionCache.get(functionName);
                    if (funcSigns == null)
                    {
                        funcSigns = new ArrayList<FunctionSignature>();
                        functionCache.put(functionName, funcSigns);
                    }
                    // Each comma-separated type name in the brackets becomes one mask, so the mask
                    // count fixes the arity this signature accepts.
                    String [] inits = parts[1].split(COMMA);
                    long[] masks = new long[inits.length];
                    for(int i=0; i< inits.length; i++)
                    {
                        masks[i] = PropertiesDataTypeMask.getDataTypeMask(inits[i]);
                    }
                    // store the function name, parameter signature and its data type mask
                    funcSigns.add(new FunctionSignature(parts[1], masks));

                }

            }
            // sort the functionCache 
            for (String aKey : functionCache.keySet())
            {
                ArrayList<FunctionSignature> funcSigns = functionCache.get(aKey);
                // Sorting by mask puts signatures with smaller masks first, and
                // getMatchingSignatures returns the first hit, so this order decides which
                // overload wins when several match.
                Collections.sort(funcSigns);
            }
        }
        catch(Exception e)
        {
            throw XQERuntimeException.wrap(XQEMessageKeys.GEN_UnexpectedException, e);
        }
    }
    /**
     * Finds the signature string of the given function that matches the supplied argument list. 
     * The argument array has a list of parameter types. 
     * 
     * The sorted list of cached signatures is searched and the first signature whose
     * data type masks match the argument types is used.
     * 
     * @param functionName the function name
     * @param fArguments the argument types
     * @return the signature if found, null otherwise
     */
    private String getMatchingSignatures(String functionName, IDataType[] fArguments)
    {
        int i;
        String key=null;
        ArrayList<FunctionSignature> funcSigns = functionCache.get(functionName);
        // An unknown function name gives a null list and falls through to return null.
        for (i=0; (funcSigns != null) && (i<funcSigns.size());i++)
        {
            key = funcSigns.get(i).getMatchingSign(fArguments);
            if (key != null)
                return key; // returns the first match
        }
         
        return key;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.data.model.IDataSourceCapabilities#isSupported(java.lang.String)
     */
    public boolean isSupported(String key)
    {
        return getBooleanValue(key, false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.data.model.IDataSourceCapabilities#getStringValue(java.lang.String, java.lang.String)
     */
    public String getStringValue(String key, String defaultValue)
    {
        if (key == null)
        {
            return defaultValue;
        }
        
        // Only non-null values are cached, so a missing key is read from the configuration again
        // on every call, and the default supplied on the first successful call does not stick.
        String value = stringValueCache.get(key);
        if (null == value)
        {
            // When the key is absent, the supplied default is what gets cached, and later calls
            // for the same key return it even if they pass a different default.
            value = config.getString(key, defaultValue);
            if (value != null) 
            {
            	stringValueCache.put(key, value);
            }
        }
        return value;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.data.model.IDataSourceCapabilities#getIntegerValue(java.lang.String, int)
     */
    public int getIntegerValue(String key, int defaultValue)
    {
        return config.getInt(key, defaultValue);
    }
    
    /* (non-Javadoc)
     * @see com.norbevia.xqe.data.model.IDataSourceCapabilities#getIntegerValue(java.lang.String)
     */
    public int getIntegerValue(String key){
        try
        {
            return config.getInt(key);
        }
        catch (NoSuchElementException ex)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, ex);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.data.model.IDataSourceCapabilities#getDoubleValue(java.lang.String, double)
     */
    public double getDoubleValue(String key, double defaultValue)
    {
        return config.getDouble(key, defaultValue);
    }
    
    /* (non-Javadoc)
     * @see com.norbevia.xqe.data.model.IDataSourceCapabilities#getDoubleValue(java.lang.String)
     */
    public double getDoubleValue(String key){
        try
        {
            return config.getDouble(key);
        }
        catch (NoSuchElementException ex)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, ex);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.data.model.IDataSourceCapabilities#getBooleanValue(java.lang.String, boolean)
     */
    public boolean getBooleanValue(String key, boolean defaultValue)
    {
        if (key == null)
        {
            return defaultValue;
        }
        
        Boolean value = booleanValueCache.get(key);
        if (null == value)
        {
            // As with strings, the result is cached even when it is only the default, so the first
            // caller's default wins for that key.
            value = config.getBoolean(key, defaultValue);
            if (value != null)
            {
            	booleanValueCache.put(key, value);
            }
        }
        return value;
    }
    
    /* (non-Javadoc)
     * @see com.norbevia.xqe.data.model.IDataSourceCapabilities#getBooleanValue(java.lang.String)
     */
    public boolean getBooleanValue(String key){
        // Unlike the two-argument form, a null key is not guarded here; ConcurrentHashMap.get
        // throws NullPointerException on a null key.
        Boolean value = booleanValueCache.get(key);
        if (null == value)
        {
            try
            {
                // A missing key surfaces as NoSuchElementException only when the configuration is
                // set to throw on missing keys, as the copied map is.
                value = config.getBoolean(key);
                if (value != null)
                {
                    booleanValueCache.put(key, value);
                }
            }
            catch (NoSuchElementException ex)
            {
                throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, ex);
            }
           
        }
        return value;

    }

    /**
     * Gets the data source.
     *
     * @return the data source
     */
    public IDataSource getDatasource()
    {
        return dataSource;
    }

    @Override
    public String toString()
    {
        Iterator<String> it = config.getKeys();
        StringBuilder buffer = new StringBuilder(NEW_LINE);
        while (it.hasNext())
        {
            String key = it.next();
            buffer.append(String.format("%s=%s%s", key, config.getString(key), NEW_LINE));
        }
        return buffer.toString();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.data.model.IDataSourceCapabilities#setStringValue(java.lang.String, java.lang.String)
     */
    @Deprecated
    public void setStringValue(String key, String newValue)
    {
        setValue(key, newValue);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.data.model.IDataSourceCapabilities#setValue(java.lang.String, java.lang.Object)
     */
    @Deprecated
    public void setValue(String key, Object newValue)
    {
        // Copy-on-write: the first change flattens the shared configuration into a private map, so
        // other holders of the shared configuration never see the edit.
        if (!copied)
        {
            MapConfiguration flattenedCapabilities = new MapConfiguration(new HashMap<String, Object>());

            flattenedCapabilities.copy(config);
            // With list splitting turned off, a value containing commas is stored as one string
            // instead of a list.
            flattenedCapabilities.setListDelimiterHandler(DisabledListDelimiterHandler.INSTANCE);
            flattenedCapabilities.setThrowExceptionOnMissing(true);
            config = flattenedCapabilities;
            copied = true;
        }
        // Clearing first makes a null newValue remove the property instead of setting it.
        config.clearProperty(key);
        if (newValue != null)
        {
            config.setProperty(key, newValue);
        }

        // Both caches must drop the key, or reads would keep returning the old value. The
        // delimiter fields are not refreshed here, so changing a delimiter key needs a further
        // setDelimiters() call.
        stringValueCache.remove(key);
        booleanValueCache.remove(key);
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.data.model.IDataSourceCapabilities#getCatalogDelimiter()
     */
    public final String getCatalogDelimiter()
    {
        return catalogDelimiterString;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.data.model.IDataSourceCapabilities#getSchemaDelimiter()
     */
    public final String getSchemaDelimiter()
    {
        return schemaDelimiterString;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.data.model.IDataSourceCapabilities#getTableDelimiter()
     */
    public final String getTableDelimiter()
    {
        return tableDelimiterString;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.data.model.IDataSourceCapabilities#getColumnDelimiter()
     */
    public final String getColumnDelimiter()
    {
        return columnDelimiterString;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.data.model.IDataSourceCapabilities#getCatalogSeparator()
     */
    public final String getCatalogSeparator()
    {
        return catalogSeparatorString;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.data.model.IDataSourceCapabilities#getLiteralQuoteEscape()
     */
    public final String getLiteralQuoteEscape()
    {
        return literalQuoteEscape;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.data.model.IDataSourceCapabilities#getIdentifierQuoteString()
     */
    public String getIdentifierQuoteString()
    {
        return delimiterIdentifierQuoteString;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.data.model.IDataSourceCapabilities#getColumnAliasKeyword()
     */
    public String getColumnAliasKeyword()
    {
        return columnAliasKeywordString;
    }


    /* (non-Javadoc)
     * @see com.norbevia.xqe.data.model.IDataSourceCapabilities#setUseCheckMemberRulesSecondaryQuery(boolean)
     */
    public void setUseCheckMemberRulesSecondaryQuery(boolean checkMemRules)
    {
        useCheckMemberRulesSecondaryQuery = checkMemRules;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.data.model.IDataSourceCapabilities#getUseCheckMemberRulesSecondaryQuery()
     */
    public boolean getUseCheckMemberRulesSecondaryQuery()
    {
        return useCheckMemberRulesSecondaryQuery;
    }

    public CapabilitiesKey getKey(){
        return capabilitiesKey;
    }
    
    public AbstractConfiguration getConfiguration(){
        return config;
    }
    
    private static final Pattern SPLITTER = Pattern.compile("[\\[\\]]");
    private static final String COMMA = ",";
    private static final String OPEN_SQUARE_BRACKET = "[";
    private static final String CLOSED_SQUARE_BRACKET = "]";
    private static final String ANY_TYPE = "any";

    /* (non-Javadoc)
     * @see com.norbevia.xqe.data.model.IDataSourceCapabilities#generateKey(java.lang.String, com.norbevia.xqe.data.types.IDataType[])
     */
    @Override
    public String generateKey(String functionName, IDataType[] fArguments)
    {
          return generateKeyParameters(functionName,fArguments,true);
    }
    
    public String getFunctionPattern(String functionName, IDataType[] fArguments)
    {
       String pattern = null;

       String key = generateKeyParameters(functionName,fArguments,false);
       if (key != null)
       {
          // The cache entry is stored under the key built from the actual argument type names, not
          // under the matched signature key, so later calls with the same types skip signature
          // matching.
          pattern = stringValueCache.get(key);
          if (pattern == null)
          {
             String matchedKey = generateKey(functionName,fArguments);
             if (matchedKey != null)
             {
                pattern = config.getString(matchedKey, null);
                if (pattern != null)
                {
                   stringValueCache.put(key, pattern);
                }
              }
          }
        }
       return pattern;
    }
    /**
     * @param functionName the function name
     * @param fArguments the argument types
     * @param matchSign - if true then the signature is matched against the cached function signatures,
     *        otherwise it is built from the argument types
     * @return the generated key, or null if none could be generated
     */
    private String generateKeyParameters(String functionName, IDataType[] fArguments,
                                         boolean matchSign)
    {
        String key = null;
        if (functionName == null || fArguments == null)
            return null;
        try
        {
            // XML and JSON function and aggregate names are looked up as a plain key, without a
            // bracketed signature, whatever the arguments.
            if (functionName.startsWith("functions.XML") || functionName.startsWith("functions.JSON")
                || functionName.startsWith("aggregates.XML")
                || functionName.startsWith("aggregates.JSON"))
            {
                // special case, XML and JSON functions are looked up by name only
                String value = getStringValue(functionName, null);
                if (value != null)
                {
                    key = functionName;
                }
            }
            else if (fArguments.length > 0)
            {
                // build the signature either from the cached signatures or from the argument types
                String fSign;
                if (matchSign)
                    fSign = getMatchingSignatures(functionName, fArguments);
                else
                {   StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < fArguments.length; i++)
                    {
                        if (i != 0)
                        {
                            sb.append(COMMA);
                        }
                        if (fArguments[i] == null)
                        {
                            // A null argument is written as "any", so a call on (INTEGER, null)
                            // gives a key like "f[INTEGER,any]".
                            sb.append(ANY_TYPE);
                        }
                        else
                        {
                            sb.append(fArguments[i].getTypeName());
                        }
                    }
                    fSign = sb.toString();
                }

                
                if (fSign != null)
                {
                    key = functionName + OPEN_SQUARE_BRACKET + fSign + CLOSED_SQUARE_BRACKET;
                }
           }
            else
            {
                // A call with no arguments uses the "name[]" key, and is given a key only when a
                // value exists for it.
                key = functionName + OPEN_SQUARE_BRACKET + CLOSED_SQUARE_BRACKET; // only use function
                String value = getStringValue(key, null);
                if (value == null)
                {
                    key = null;
                }
            }
        }
        catch(XQERuntimeException ex)
        {
           // return key as null if the generation of key fails
           key = null; 
        }
    
        return key;
        
    }

}
