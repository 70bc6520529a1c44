package com.norbevia.xqe.util;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ParameterMapsApp implements IParameterMaps {
    private Map<String, ArrayList<String>> parameterMap = new HashMap<String, ArrayList<String>>();
    private String mapName;
    private String defaultValue;
    /**
     * Lower values lose to higher ones when a coordinator sorts maps.
     */
    int priority = 0;

    public ParameterMapsApp(String nameOfMap, int mapPriority) {
        this.mapName = nameOfMap;
        this.priority = mapPriority;
    }

    public String get(String nameOfMap, String key) {
        if (nameOfMap.equals(this.mapName)) {
            ArrayList<String> value = parameterMap.get(key);
            if (value != null) {
                // Only the first stored value is returned; an empty list set via setArray would
                // throw here.
                return value.get(0);
            }
            return null;
        }
        return null;
    }

    public String get(String key) {
        // Always targets _env, so on a map with another name this returns null.
        return this.get(ParameterMapConstants.ENV, key);
    }

    public void set(String nameOfMap, String key, String value) throws XQERuntimeException {
        if (nameOfMap.equals(this.mapName)) {
            // we have a matching mapName
            ArrayList<String> values = null;

            // Repeated sets append rather than replace, so get keeps returning the first value
            // ever set for the key.
            if (parameterMap.containsKey(key) == true) {
                values = parameterMap.get(key);
                values.add(value);
            } else {
                values = new ArrayList<String>();
                values.add(value);
                parameterMap.put(key, values);
            }
        } else {
            // Writes to a different map name fail, unlike get which quietly returns null.
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, ParameterMapConstants.MAP_NOT_FOUND);
        }
    }

    // set array - replaces the whole list of values for the key
    // instead of adding more elements to the array
    public void setArray(String nameOfMap, String key, ArrayList<String> values) throws XQERuntimeException {
        if (nameOfMap.equals(this.mapName)) {
            // we have a matching mapName
            parameterMap.put(key, values);
        } else {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, ParameterMapConstants.MAP_NOT_FOUND);
        }
    }

    public void set(String key, String value) throws XQERuntimeException {
        // Throws unless this map was created with the _env name.
        this.set(ParameterMapConstants.ENV, key, value);
    }

    /**
     * Returns the first value of each non-empty entry of this map, or an empty map
     * if the map name does not match.
     * 
     * @param nameOfMap name of map for which all entries are desired
     * @return map of key,value pairs for this map.
     */
    public Map<String, String> getAllEntries(String nameOfMap) {
        Map<String, String> allEntries = new HashMap<String, String>();

        if (!nameOfMap.equals(this.mapName)) {
            return allEntries;
        }

        for (Map.Entry<String, ArrayList<String>> anEntry : this.parameterMap.entrySet()) {
            // Null keys, null lists and empty lists are skipped.
            if ((anEntry.getKey() != null) && (anEntry.getValue() != null) && (anEntry.getValue().size() > 0)) {
                allEntries.put(anEntry.getKey(), anEntry.getValue().get(0));
            }
        }

        return allEntries;
    }

    public void setDefault(String nameOfMap, String value) {
        // A non-matching name is ignored without error, unlike set.
        if (nameOfMap.equals(this.mapName)) {
            // we have a matching mapName
            this.defaultValue = value;
        }
    }

    public String getDefault(String nameOfMap) {
        // The name is not checked; the single default is returned for any map name.
        return this.defaultValue;
    }

    public String[] getMapNames() {
        String oneMap[] = new String[1];
        oneMap[0] = this.mapName;
        return oneMap;
    }

    public String getMapName() {
        return this.mapName;
    }

    public int getPriority() {
        return this.priority;
    }

    public void setPriority(int newPriority) {
        this.priority = newPriority;
    }

    // getArray - for a map which has an arrayList for every key
    @Override
    public ArrayList<String> getArray(String nameOfMap, String key) throws XQERuntimeException {

        ArrayList<String> value = null;
        if (nameOfMap.equals(this.mapName)) {
            // we have a matching mapName
            value = parameterMap.get(key);
        }
        return value;
    }

    public ArrayList<String> getArray(String key) throws XQERuntimeException {
        return this.getArray(ParameterMapConstants.ENV, key);
    }

    /**
     * Return the whole map as a list of ArrayList&lt;String&gt; accessed by key
     */
    public Map<String, ArrayList<String>> getArrayAllEntries(String nameOfMap) {
        if (nameOfMap.equals(this.mapName)) {
            // Returns the internal map, not a copy; null for another name.
            return parameterMap;
        }
        return null;
    }

    public int getSize() {
        return parameterMap.size();
    }

    public boolean isModelMap() {
        return false;
    }

    public boolean isQueryItemMap() {
        return false;
    }

    public boolean getHiddenProperty(String name) {
        return false;
    }

}
