/*
 * Exposes parameter maps stored in the model through IParameterMaps. Entry lookups query a map's
 * parameterMapEntry children by map name, collect the key/value pairs and cache each map in a
 * concurrent map keyed by map name. Single-key and array lookups all go through that cache. Map
 * names, default values and the hidden flag are read by separate model queries: names are cached,
 * while defaults and the hidden flag are queried on every call. Priority is fixed to the MODEL
 * key, and equality and hashing follow the model ID.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.IParameterMaps;
import com.norbevia.xqe.util.xml.XMLUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An implementation of the IParameterMaps interface that reads the maps from the model.
 * Lookups without a map name use the "_env" map.
 */
class ParameterMapsModel extends MFWMetadata implements IParameterMaps
{
    int priority = IParameterMaps.EPRIORITY.MODEL.getKey();

    private String id = null;

    /**
     * Cache of map name to its key/value entries; a map with no entries is cached as an empty map,
     * so it is queried only once.
     */
    private final Map<String,Map<String,String>> entriesMap = new ConcurrentHashMap<String,Map<String,String>>();
    // map names, loaded from the model on first use
    String[] mapNames=null;

    /**
     * Format template filled with the map name as an XPath literal to find one parameterMap
     * element.
     */
    private String queryParameterMapByName = "/parameterMap[name=%s]";


// -------------------------------------------------------------------------
    ParameterMapsModel(MFWMetadataConnection mfwConnection,
                       MFWMultiRequestHandle[] mfwHandle)
    {
        super(mfwConnection,mfwHandle);
    }




    //Gets the value from the model for the given key and mapName
    @Override
    public String get(String nameOfMap, String key)
    {
        Map<String, String> theMap = getAllEntries(nameOfMap);
        // Returns null when the key is absent from the map.
        return theMap.get(key);
    }

// -------------------------------------------------------------------------

    @Override
    public String get (String key)
    {
        // Lookups without a map name go to the "_env" map.
        return get ("_env", key);
    }

// -------------------------------------------------------------------------

    @Override
    public Map<String,String> getAllEntries(String nameOfMap) {

        // internal cache first
        Map<String,String> map = entriesMap.get(nameOfMap);
        if (map != null) return map;

        map = new ConcurrentHashMap<String,String>();

        StringBuilder queryBuilder = new StringBuilder();

        queryBuilder.append("/parameterMap");
        // The map name is passed through xPathLiteral before being placed in the predicate, rather
        // than inserted raw.
        queryBuilder.append("[name=").append(XMLUtils.xPathLiteral(nameOfMap)).append("]");
        queryBuilder.append("/parameterMapEntry");

        MFWMultiRequestHandle[] entries = this.getConnection().queryHandles(this.getHandle(),queryBuilder.toString());

        if (entries != null)
        for (MFWMultiRequestHandle entry : entries)
        {
            String key = getConnection().queryValue(entry, MFWModelRes.getInstance().RID_key, new short[0]);
            String value = getConnection().queryValue(entry, MFWModelRes.getInstance().RID_value, new short[0]);

            // Entries missing either a key or a value are skipped.
            if (key !=null && value!=null)
                {
                // If a key appears twice, the later entry overwrites the earlier one.
                map.put(key,value);
            }
        }

        // Two threads may both build the same map; the last put wins, and both results hold the
        // same entries.
        entriesMap.put(nameOfMap,map);
        return map;
    }

// -------------------------------------------------------------------------
    @Override
    public String[] getMapNames()
{
    // The check is not synchronized, so concurrent first calls may each load the names and assign
    // their own array.
    if (mapNames == null) {
        loadMapNamesFromModel();
    }
        return mapNames;

}

// -------------------------------------------------------------------------
    private void loadMapNamesFromModel() {
        ArrayList<String> mapNamesArray = new ArrayList<String>();
        // Only maps that have at least one entry are listed
        MFWMultiRequestHandle[] mapNamesHandle = queryHandles(MFWModelRes.getInstance().RID_parameterMap, new short[] {MFWModelRes.getInstance().RID_name});
        if (mapNamesHandle != null) {
            for (MFWMultiRequestHandle aMap : mapNamesHandle) {
                // The parent of each name handle is the parameterMap itself; its name is kept only
                // if that map has a parameterMapEntry child.
                if (getConnection().queryHandle(aMap.getParent(), MFWModelRes.getInstance().RID_parameterMapEntry, new short[0])!=null) {
                    mapNamesArray.add(getConnection().queryValue(aMap));
                }
            }
        }
        // With no qualifying maps this is an empty array, which is cached like any other result.
        mapNames = mapNamesArray.toArray(new String[mapNamesArray.size()]);
    }

// -------------------------------------------------------------------------
    @Override
    public String getDefault(String nameOfMap) {
        String defaultValueProperty = null;
        String query = String.format(queryParameterMapByName, XMLUtils.xPathLiteral(nameOfMap));
        MFWMultiRequestHandle entryFound = this.getConnection().queryHandle(this.getHandle(),query);
        if (entryFound != null) {

            // Stays null when no map with this name exists or it has no default value.
            defaultValueProperty = getConnection().queryValue(entryFound, MFWModelRes.getInstance().RID_defaultValue, new short[0]);
        }

        return defaultValueProperty;
    }


// -------------------------------------------------------------------------
    @Override
    public boolean getHiddenProperty(String mapName) {
        boolean bHidden = false;
        String hiddenProperty = getHiddenPropertyFromModel(mapName);
        if (hiddenProperty !=null)
        {
            // Boolean.valueOf gives true only for "true" in any letter case; any other text counts
            // as not hidden.
            bHidden = Boolean.valueOf(hiddenProperty);
        }
        return bHidden;
    }

// -------------------------------------------------------------------------
    private String getHiddenPropertyFromModel(String nameOfMap) {
        String hiddenProperty = null;
        String query = String.format(queryParameterMapByName, XMLUtils.xPathLiteral(nameOfMap));
        MFWMultiRequestHandle entryFound = this.getConnection().queryHandle(this.getHandle(),query);
        if (entryFound != null) {
            hiddenProperty = getConnection().queryValue(entryFound, MFWModelRes.getInstance().RID_hidden, new short[0]);
        }
        return hiddenProperty;
    }


// -------------------------------------------------------------------------
    @Override
    public void setDefault(String nameOfMap, String value) {
        // implementation left blank by intent
    }


// -------------------------------------------------------------------------

    @Override
    public int getPriority()
    {
        return this.priority;
    }


    // The priority of model maps is fixed; the argument is ignored
    @Override
    public void setPriority (int newPriority)
    {
        this.priority = IParameterMaps.EPRIORITY.MODEL.getKey();
    }


// -------------------------------------------------------------------------

    @Override
    public ArrayList<String> getArray(String map, String key) throws XQERuntimeException
    {
        ArrayList<String> value = null;
        // A single stored value is wrapped as a one-element list; a missing key gives null instead
        // of an empty list.
        String valStr = get(map, key);
        if (valStr != null) {
            value = new ArrayList<String>();
            value.add(valStr);
        }
        return value;
    }

    @Override
    public ArrayList<String> getArray(String key) throws XQERuntimeException
    {
        // Uses the same "_env" default map as the single-key get.
        return getArray ("_env", key);
    }

    @Override
    public Map<String,ArrayList<String>> getArrayAllEntries(String nameOfMap)
    {
        // Per-key array entries are not supported for model maps, so this always throws.
        throw new UnsupportedOperationException();
    }


// -------------------------------------------------------------------------

    @Override
    public String getID() {
        if (id == null) {
            // The model ID is read once and cached.
            id = queryValue(MFWModelRes.getInstance().RID_ID, new short[0]);
        }
        return id;
    }

    @Override
    public boolean isModelMap() {
        return true;
    }

    @Override
    public boolean isQueryItemMap() {
        return false;
    }

    @Override
    public boolean equals(Object other)
    {
        if (other instanceof ParameterMapsModel)
        {
            // Two model maps are equal when their model IDs match, whatever their cached entries
            // hold.
            return ((ParameterMapsModel)other).getID().equals(getID());
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // The hash uses the same ID as equals, so equal objects hash alike.
        return getID().hashCode();
    }


}
