package com.norbevia.mfw4j.framework;

import com.norbevia.mfw4j.framework.implPersistence.MFWStringPoolPrst;
import com.norbevia.mfw4j.persistence.MFWPElement;
import com.norbevia.mfw4j.persistence.MFWPElementInt;
import com.norbevia.mfw4j.persistence.MFWPList;
import com.norbevia.mfw4j.persistence.MFWPStore;
import com.norbevia.mfw4j.utilities.MFWException;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Class for holding information about meta data sources.
 * This class used MFWStringPoolPrst to poolPrst all strings, therefore
 * the use of this Class is only allowed from with a MFWStore scope
 */
public class MFWMetadataSource implements Cloneable
{
    /** Metadata Source type of a model FM file */
    static public final String SOURCE_TYPE_MODEL_FM          = "modelFM"; //$NON-NLS-N$
    /** Metadata Source type of a model physical file */
    static public final String SOURCE_TYPE_MODEL_PHYSICAL    = "modelPhysical"; //$NON-NLS-N$
    /** Metadata Source type of a combination of a physical model file and a FM file */
    static public final String SOURCE_TYPE_MODEL_PHYSICAL_FM = "modelPhysicalFM"; //$NON-NLS-N$
    /** Metadata Source type of CRN file */
    static public final String SOURCE_TYPE_REPORT_CRN        = "reportCRN"; //$NON-NLS-N$
    /** Metadata Source type of a JSON file */
    static public final String SOURCE_TYPE_JSON              = "JSON";
    
    /** a list of known connection properties for loading a physical model */
    static public final String CONN_MODEL_FILE_PATH               = "modelFilePath"; //$NON-NLS-N$
    /** a list of known connection properties for retrieving metadata from a Norbevia Manager server */
    static public final String CONN_CM_SEARCH_PATH                = "cmSearchPath"; //$NON-NLS-N$
    /** a list of known connection properties for retrieving metadata from a Norbevia Manager server */
    static public final String CONN_CM_DATA_SOURCE                = "cmDataSource"; //$NON-NLS-N$
    /** a list of known connection properties for retrieving metadata from a Norbevia Manager server */
    static public final String CONN_CM_MODIFICATION_TIME          = "cmModificationTime"; //$NON-NLS-N$
    /** a list of known connection properties for loading a report */
    static public final String CONN_REPORT_NAME                   = "ReportName"; //$NON-NLS-N$
    /** a list of known connection properties for loading a report */
    static public final String CONN_SUPPRESS_REPORT_VALIDATION    = "suppressReportValidation"; //$NON-NLS-N$
    static public final String CONN_EMBEDDED_CONTENT              = "embeddedContent"; //$NON-NLS-N$

    static public final String CONN_CACHING_MODE                  = "cachingMode";           //$NON-NLS-N$
    static public final String CONN_QUERY_STACK                   = "queryStack";      //$NON-NLS-N$

    /** a list of known scope values */
    static public final String SCOPE_CATALOG = "catalog"; //$NON-NLS-N$
    static public final String SCOPE_SCHEMA  = "schema"; //$NON-NLS-N$
    static public final String SCOPE_CUBE    = "cube"; //$NON-NLS-N$
    
    /**
     * These values name which query layer is used.
     */
    static public final String QUERY_SERVICE = "queryService"; //$NON-NLS-N$
    static public final String QUERY_FRAMEWORK = "queryFramework"; //$NON-NLS-N$

    /**
     * Joins alias table entries into one string.
     */
    static public final String TM1_ALIASTABLE_DELIMITER = "+++***DELIMITER***+++"; //$NON-NLS-N$

    /**
     * These values are for the cachingMode connection property.
     */
    static public final String CACHING_TRANSIENT = "transient"; //$NON-NLS-N$
    static public final String CACHING_PERSISTENT = "persistent"; //$NON-NLS-N$
    /**
     * Creation method for an instance of MFWMetadataSource.
     * @param sType - A string contain the type of this meta data source. See SOURCE_TYPE_XXX for examples.
     * @return a new instance of MFWMetadataSource
     */
    static public MFWMetadataSource create(String sType)

    {
        return new MFWMetadataSource(sType);
    }
    
    /**
     * Constructor for MFWMetadataSource; use create() to obtain an instance.
     * @param sType - the type of this meta data source
     */
    private MFWMetadataSource(String sType)
    {
        mType = sType;
        
        // The TreeMaps keep keys sorted, so the XML dump and the persisted lists list them in key
        // order. The aliases use a LinkedHashMap, so they keep insertion order.
        mConnectionInfo = new TreeMap<String, Object>();
        mScopeInfo = new TreeMap<String, Object>();
        mSignonInfo = new TreeMap<String, Object>();
        mAliasInfo = new LinkedHashMap<String, Object>();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    public Object clone()
    {
        try {
            MFWMetadataSource src = (MFWMetadataSource)super.clone();

            // super.clone() copies the field references only, so each map is cloned to give the
            // copy its own container. Keys and values are still shared with the original.
            src.mConnectionInfo = (TreeMap<String, Object>)mConnectionInfo.clone();
            src.mScopeInfo = (TreeMap<String, Object>)mScopeInfo.clone();
            src.mSignonInfo = (TreeMap<String, Object>)mSignonInfo.clone();
            src.mAliasInfo = (LinkedHashMap<String, Object>)mAliasInfo.clone();
            
            return src;
        } catch (Exception e) {
            // On failure this asserts and then falls through to return null.
            MFWException.ASSERT(false, "Clone of MFWMetadataSource failed: \n" + MFWException.getExceptionAndStackTrace(e)); //$NON-NLS-N$
        }
        
        return null;
    }

    /** destructor for owned references */
    public void destroy()
    {
        // Only empties the maps and drops the type. The object stays usable for adding items, but
        // any caller holding a map returned by a getter now sees it empty.
        mConnectionInfo.clear();
        mScopeInfo.clear();
        mSignonInfo.clear();
        mAliasInfo.clear();
        mType = null;
    }
    /**
     * Returns the type of the meta data set.
     * @return The meta data type as a string.
     */
    public String getType()
    {
        return mType;
    }

    /** Adds connection property to this meta data source. 
     * @param sConnPropName - String containing the name of the connection property to add. See CONN_XXX for known connection properties.
     * @param sConnPropValue - The value of the connection property
     */
    public void addConnectionItem(String sConnPropName, Object sConnPropValue)
    {
        // Adding a name that is already present replaces its value.
        mConnectionInfo.put(sConnPropName, sConnPropValue);
    }
    
    /** Returns the connection property object of this meta data source. The returned object is not a copy of the data structure holding the properties!
     * @return the connection property data structure
     */
    public Map<String, Object> getConnectionInfo()
    {
        // Changes made through this map change the source directly, including what doPersist
        // writes and what equals compares.
        return mConnectionInfo;
    }
    
    /** Returns the connection property value for the provided property name.
     * @param sConnPropName - The name of the connection property. See CONN_XXX for know connection properties. 
     * @return The value of the connection property or null if a property with this name cannot be found.
     */
    public Object getConnectionItem(String sConnPropName)
    {
        return mConnectionInfo.get(sConnPropName);
    }

    /** Adds scope property to this meta data source.
     * @param sScopePropName - The name of the scope property. See SCOPE_XXX for known scope properties
     * @param sScopePropValue - The value of this scope property
     */
    public void addScope(String sScopePropName, Object sScopePropValue)
    {
        mScopeInfo.put(sScopePropName, sScopePropValue);
    }
    
    /** Returns the scope property object of this meta data source. The returned object is not a copy of the data structure holding the properties!
     * @see #getConnectionInfo() for more details.
     * @return The scope property data structure
     */
    public Map<String, Object> getScopeInfo()
    {
        return mScopeInfo;
    }
    
    /**
     * Returns the scope property value for the provided scope property name.
     * @param sScopePropName - The name of the scope property See SCOPE_XXX for known scope properties
     * @return The value of the scope property or null if a property with this name cannot be found.
     */
    public Object getScope(String sScopePropName)
    {
        return mScopeInfo.get(sScopePropName);
    }

    /** Adds sign on property to this meta data source.
     * @param sSignonPropName - The name of the single on property to add.
     * @param sSignonPropValue - The value of the single on property, as known by the underlying system.
     */
    public void addSignon(String sSignonPropName, Object sSignonPropValue)
    {
        mSignonInfo.put(sSignonPropName, sSignonPropValue);
    }
    
    /** Returns the single on property object of this meta data source. This method does not return a copy of the data structure keeping the property.
     * The object the returned data structure consist of a tree map with <String,Object> key-value pairs
     * @return sign on properties
     */
    public Map<String, Object> getSignonInfo()
    {
        return mSignonInfo;
    }
    
    /** Returns the property value for the provided sign on name
     * @param sSignonPropName The name of the Signon property
     * @return The value of the Signon property as known by the underlying system.
     */
    public Object getSignon(String sSignonPropName)
    {
        return mSignonInfo.get(sSignonPropName);
    }

    /** Adds an alias table property to this meta data source. One instance of MFWMetadataSource can have more then one alias table, each alias table added here
     * is indexed with the name of the locale. The example below shows usage.
     * @code
     * Map<String, String> aliases = new HashMap<String, String>();
     * aliases.put("a", "A,B,C,D")
     * aliases.put("b", "Gross Revenue, Gross Profit")
     * 
     * MFWMetadataSource src = MFWMetadataSource.create(MFWMetadataSource.SOURCE_TYPE_MODEL_FM);
     * src.addAlias(MFWSimpleLocale.LOCALE_EN, aliases);
     * @endcode
     * 
     * @param aLocale - The name of the locale, e.g. MFWSimpleLocale.LOCALE_EN  
     * @param aAliasTable - The table as a Map<String, String> object
     */
    public void addAlias(String aLocale, Object aAliasTable)
    {
        // Adding the same locale again replaces its table but keeps the locale's first insertion
        // position.
        mAliasInfo.put(aLocale, aAliasTable);
    }
    
    /** Returns all alias tables held by this object.
     * 
     * @return the alias tables, indexed by locale name. The returned object is not a copy.
     */
    public Map<String, Object> getAliasInfo()
    {
        return mAliasInfo;
    }

    /**
     * Returns true if the compared objects are of the same run-time class and value
     * @param rhs is the reference object with which to compare.
     * @return true if this object is the same as the obj argument; false otherwise.
     */
    public boolean equals(Object rhs)
    {
        if(rhs instanceof MFWMetadataSource)
        {
            boolean bResult;

            MFWMetadataSource ms = (MFWMetadataSource)rhs;

            // Map equality ignores iteration order, so two sources with the same aliases added in
            // a different order are equal.
            bResult = mType.equals(ms.mType) &&
                      mConnectionInfo.equals(ms.mConnectionInfo) &&
                      mScopeInfo.equals(ms.mScopeInfo) &&
                      mSignonInfo.equals(ms.mSignonInfo) &&
                      mAliasInfo.equals(ms.mAliasInfo);

            return bResult;
        }
        else
        {
            return false;
        }
    }
  
    /**
     * Persists a mfw meta data source to a poolPrst.
     * @param aStore: The poolPrst where to persist to.
     * @param aStringPool: The pool holding all strings for the framework.
     * @param aPosition: The position in the poolPrst of this publisher source.
     */
    public void doPersist(MFWPStore aStore,
                          MFWStringPoolPrst aStringPool,
                          int aPosition)
    {
        PElement psrc = new PElement(aStringPool, this);
        
        // allocate the memory into the Store first.
        for(int idx=0; idx<psrc.sizeof()/4; idx++)
            aStore.putInt(0);
            
        // Writes nothing when the element holds no source, and the reserved slots stay zero.
        psrc.persist(aStore, aPosition);
    }
    
    /**
     * Loads a mfw meta data source from a poolPrst.
     * @param aStore: The poolPrst where to read from.
     * @param aStringPool: The pool holding all strings for the framework.
     * @param aPosition: The position in the poolPrst of this publisher source.
     */
    public static MFWMetadataSource doLoad(MFWPStore aStore,
                                           MFWStringPoolPrst aStringPool,
                                           int aPosition)
    {
        // With no source given, the element gets its source only from load().
        PElement psrc = new PElement(aStringPool);

        psrc.load(aStore, aPosition);

        return psrc.getSource();
    }
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        StringWriter osw = new StringWriter();
        try
        {
            // The toString method is the XML dump. A write error is returned as text instead of
            // thrown.
            asXML(osw);
        }
        catch (IOException e)
        {
            return "toString Failed:" + e.getMessage(); //$NON-NLS-1$
        }
        
        return osw.toString();
    }
    
    /** This method will dump the contents of this meta data source in XML format into the provided output stream 
     * @param osw - Writer instance
     * @throws IOException
     */
    public void asXML(Writer osw) throws IOException
    {
     
        osw.write("<metadataSource type=\"");
        // The type is written as given. A null type reaching this write fails.
        osw.write(mType);
        osw.write("\">");
        
        dumpMap("connections", mConnectionInfo, osw);
        dumpMap("scopes", mScopeInfo, osw);
        dumpMap("signOns", mSignonInfo, osw);
        dumpMap("aliasInfo", mAliasInfo, osw);
        
        osw.write("</metadataSource>");
    }

    /**
     * Writes the entries of a map as XML elements; empty maps are skipped.
     * @param mapName
     * @param aMap
     * @param osw
     * @throws IOException 
     */
    private void dumpMap(String mapName, Map<String, Object> aMap, Writer osw) throws IOException
    {
        // An empty map writes no wrapper element at all, not an empty one.
        if(aMap.isEmpty())
            return;

        osw.write('<');
        osw.write(mapName);
        osw.write('>');
        
        Iterator<Map.Entry<String, Object>> connItr = aMap.entrySet().iterator();
        while(connItr.hasNext()) {
            Map.Entry<String, Object> aPair = connItr.next();

            osw.write('<');
            // Each key becomes the element name as given, with no escaping.
            osw.write(aPair.getKey());
            osw.write('>');
            // A null value gives an empty element, for example <cachingMode></cachingMode>.
            if (aPair.getValue() != null) {
                osw.write(aPair.getValue().toString());
            }
            
            osw.write("</");
            osw.write(aPair.getKey());
            osw.write('>');
        }
        osw.write("</");
        osw.write(mapName);
        osw.write('>');
        
    }
    
    /**
     * Element class to hold all item necessary to persist a Meta Data Source to a poolPrst.
     */
    final static public class PElement implements MFWPElement
    {
        MFWMetadataSource mSource;
        MFWStringPoolPrst mStringPool;
        
        /**
         * Constructor for the prst helper class
         * @param aStringPool: the string pool used for loading and persisting the strings in the source object.
         * @param aSource: the source object to persist.
         */
        public PElement(MFWStringPoolPrst aStringPool, MFWMetadataSource aSource)
        {
            mSource = null;
            mStringPool = null;
            mStringPool = aStringPool;
            mSource = aSource;
        }
        
        /**
         * Constructor for the prst helper class
         * @param aStringPool: the string pool used for loading and persisting the strings in the source object.
         */
        public PElement(MFWStringPoolPrst aStringPool)
        {
            mSource = null;
            mStringPool = null;
            mStringPool = aStringPool;
            mSource = null;
        }

        /**
         * 
         * @return the source object.
         */
        public MFWMetadataSource getSource()
        {
            return mSource;
        }
        
        /**
         * Checks if this object and another object have the same identity
         * @param that
         */
        public boolean isEqual(MFWPStore sourceStore, MFWPElement that)
        {
            boolean outRes;
            // The other element is cast to PElement, so it must be one. Two elements that both
            // hold no source count as equal.
            PElement thatSource = (PElement)that;
            
            outRes = (mSource == null && thatSource.mSource == null) ||
                     (mSource != null && thatSource.mSource != null && mSource.equals(thatSource.mSource));
            
            return outRes;
        }
        
        /**
         * Reset the content of the object and loads new data from the poolPrst
         * @param aStore the source of the data.
         * @param aPosition the position in the source to read from.
         */
        public void load(MFWPStore aStore, int aPosition)
        {
            // Replaces any source held before with a new instance built from the pooled type
            // string. The maps are then filled into that new instance's own maps through the
            // getters.
            int intType = aStore.getInt(aPosition);
            mSource = MFWMetadataSource.create(mStringPool.getString(intType));
            
            // Offsets must match persist(): +4 connections, +12 scopes, +20 sign-ons, +28 aliases.
            loadMap(aStore, aPosition+4, mSource.getConnectionInfo());
            loadMap(aStore, aPosition+12, mSource.getScopeInfo());
            loadMap(aStore, aPosition+20, mSource.getSignonInfo());
            loadMap(aStore, aPosition+28, mSource.getAliasInfo());
        }
        
        /**
         * Record layout at aPosition, 36 bytes in all: the pooled id of the type string at +0,
         * then one pair of list positions (key list, value list) for each map, in this order:
         * connections at +4, scopes at +12, sign-ons at +20, aliases at +28. The load method reads
         * the same offsets, so the two must change together.
         */
        public void persist(MFWPStore aStore, int aPosition)
        {
            if(mSource != null) {
                int intType = mStringPool.poolString(mSource.getType());
                aStore.updateInt(aPosition, intType);
                            
                persistMap(aStore, aPosition+4, mSource.getConnectionInfo());
                persistMap(aStore, aPosition+12, mSource.getScopeInfo());
                persistMap(aStore, aPosition+20, mSource.getSignonInfo());
                persistMap(aStore, aPosition+28, mSource.getAliasInfo());
            }
        }
        
        /**
         * Returns the size of this object.
         */
        public short sizeof()
        {
            // One int for the type plus four maps times two ints: 4 + 32 = 36 bytes. The doPersist
            // method divides this by 4 to reserve 9 ints, so it must stay a multiple of 4.
            return ( 1 * 4) + 8 * 4;
        }

        /** 
         * Returns the hash code of the source object, or of this element if there is no source.
         */
        public int getHashCode()
        {
            // Falls back to this element's own identity hash when there is no source, so two empty
            // elements hash differently even though isEqual calls them equal.
            if(mSource != null) {
                return mSource.hashCode();
            }
            else {
                return hashCode();
            }
        }

        /** 
         * Persists a map as a key list and a value list of pooled string ids.
         * @param aStore
         * @param aPosition
         * @param aMap
         */
        private void persistMap(MFWPStore aStore, int aPosition, Map<String, Object> aMap)
        {
            // A pair of zeros marks an empty map. The loadMap method reads any zero position as
            // "no entries", so an empty map comes back empty.
            if(aMap.isEmpty()) {
                aStore.updateInt(aPosition, 0);
                aStore.updateInt(aPosition + 4, 0);
            }
            else {
                // use MFWPElementInt as the stored data. 
                MFWPElementInt anEntry = new MFWPElementInt();
                // Key and value lists are created with the same size and filled in one pass over
                // the entries, so the value at index i belongs to the key at index i. The loadMap
                // method pairs them by that index.
                MFWPList<MFWPElementInt> keyList = MFWPList.create(aStore, (short)aMap.size(), anEntry);
                MFWPList<MFWPElementInt> valueList = MFWPList.create(aStore, (short)aMap.size(), anEntry);
                
                Iterator<Map.Entry<String, Object>> connItr = aMap.entrySet().iterator();
                while(connItr.hasNext()) {
                    Map.Entry<String, Object> aPair = connItr.next();
                    
                    // Keys and values are stored as pooled string ids, so every value is kept as
                    // its toString() text and loads back as a String, whatever type it had when
                    // added.
                    keyList.add(anEntry.reset(mStringPool.poolString(aPair.getKey())));
                    if (aPair.getValue() != null)
                    	valueList.add(anEntry.reset(mStringPool.poolString(aPair.getValue().toString())));
                    else
                    	valueList.add(anEntry.reset(0));
                }
                
                aStore.updateInt(aPosition, keyList.getPosition());
                aStore.updateInt(aPosition + 4, valueList.getPosition());
            }
        }

        /**
         * Loads a map from a key list and a value list of pooled string ids.
         * @param aStore
         * @param aPosition
         * @param aMap
         */
        private void loadMap(MFWPStore aStore, int aPosition, Map<String, Object> aMap)
        {
            int keyListPos = aStore.getInt(aPosition);
            int valueListPos = aStore.getInt(aPosition + 4);
            
            // A map is read only when both list positions are non-zero. Otherwise aMap is left as
            // it is.
            if(keyListPos != 0 && valueListPos != 0) {
                MFWPElementInt anEntry = new MFWPElementInt();
                MFWPList<MFWPElementInt> keyList = MFWPList.open(aStore, keyListPos);
                // All keys are read first so that the value pass can look up the key with the same
                // index.
                ArrayList<String> tempKeys = new ArrayList<String>();
                
                MFWPList<MFWPElementInt>.Iterator keyItr = keyList.getIterator();
                while(keyItr.hasNext()) {
                    keyItr.next(anEntry);
                    tempKeys.add(mStringPool.getString(anEntry.getValue()));
                }
                
                MFWPList<MFWPElementInt> valueList = MFWPList.open(aStore, valueListPos);
                
                int keyIdx = 0;
                MFWPList<MFWPElementInt>.Iterator valItr = valueList.getIterator();
                while(valItr.hasNext()) {
                    valItr.next(anEntry);
                    // Id 0, written for a null value, is resolved through the string pool like any
                    // other id.
                    aMap.put(tempKeys.get(keyIdx), mStringPool.getString(anEntry.getValue()));
                    keyIdx++;
                }
            }
        
        }
    }
    
    private String mType;
    private TreeMap<String, Object> mConnectionInfo;
    private TreeMap<String, Object> mScopeInfo;
    private TreeMap<String, Object> mSignonInfo;
    private LinkedHashMap<String, Object> mAliasInfo;
}
