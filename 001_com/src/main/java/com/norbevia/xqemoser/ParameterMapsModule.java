/*
 * Holds parameter maps read from a module's JSON: for each map name, a key-to-value table and an
 * optional default value. loadFromModule fills entriesMap, defaultsMap and mapNames, and the
 * lookups read them afterwards. Lookups return null before any load and for unknown names.
 * Single-key lookups use the map named "_env", and array lookups wrap the one stored string in a
 * list.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.IParameterMaps;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class ParameterMapsModule implements IParameterMaps {
    // Starting Priority.
    int priority = EPRIORITY.MODEL.getKey();
    private static final String GOVERNOR = "_governor";

    /**
     * ConcurrentHashMap rejects null keys and values, so a map without "identifier", or an entry
     * without "key" or "value", makes loading throw NullPointerException.
     */
    private final Map<String, Map<String, String>> entriesMap = new ConcurrentHashMap<String, Map<String, String>>();
    private final Map<String, String> defaultsMap = new ConcurrentHashMap<String, String>();
    /**
     * Replaced as a whole at the end of each load, in JSON order; names from an earlier load stay
     * in entriesMap but drop out of this array.
     */
    String[] mapNames = new String[0];
    MoserMetadataConnection metadataConnection = null;

    ParameterMapsModule(MoserMetadataConnection theMetadataConnection) {
        this.metadataConnection = theMetadataConnection;
    }

    @SuppressWarnings("unchecked")
    public void loadFromModule(JSONArray parameterMaps) {

        ArrayList<String> mapNamesArrayList = new ArrayList<String>();

        for (int i = 0; i < parameterMaps.size(); i++) {
            JSONObject jMap = (JSONObject) parameterMaps.get(i);
            String name = (String) jMap.get("identifier");
            JSONArray parameterMapEntries = (JSONArray) jMap.get("parameterMapEntry");
            Map<String, String> hmap = new ConcurrentHashMap<String, String>();

            // Check for null because if the Map is empty, it contains NO parameterMapEntries,
            // and the JSONArray will be null
            if(parameterMapEntries != null) {
                for (int k = 0; k < parameterMapEntries.size(); k++) {
                    JSONObject parameterMapEntry = (JSONObject) parameterMapEntries.get(k);
                    String key = (String) parameterMapEntry.get("key");
                    String val = (String) parameterMapEntry.get("value");
                    // A repeated key within one map keeps the last value.
                    hmap.put(key, val);
                }
            }

            String def = (String) jMap.get("defaultValue");
            if (def != null) {
                defaultsMap.put(name, def);
            }
            entriesMap.put(name, hmap);
            mapNamesArrayList.add(name);
        }

        mapNames = mapNamesArrayList.toArray(new String[mapNamesArrayList.size()]);
    }

    /**
     * Returns null when the map or the key is unknown; a null map name or key throws from
     * ConcurrentHashMap.
     */
    public String get(String nameOfMap, String key) {
        Map<String, String> theMap = getAllEntries(nameOfMap);
        if (theMap != null) {
            return theMap.get(key);
        }
        return null;
    }

    public String get(String key) {
        return get("_env", key);
    }

    /**
     * Returns the stored map itself, so changes the caller makes to it show up in later lookups.
     */
    public Map<String, String> getAllEntries(String nameOfMap) {
        Map<String, String> map = entriesMap.get(nameOfMap);
        return map;
    }

    public String[] getMapNames() {
        return mapNames;
    }

    public String getDefault(String nameOfMap) {
        String defaultValueProperty = defaultsMap.get(nameOfMap);
        return defaultValueProperty;
    }

    public void setDefault(String nameOfMap, String value) {

    }

    public boolean getHiddenProperty(String mapName) {
        String hiddenProperty = getHiddenPropertyFromModel(mapName);
        if (hiddenProperty != null) {
            return Boolean.valueOf(hiddenProperty).booleanValue();
        } else {
            return false;

        }

    }

    private String getHiddenPropertyFromModel(String mapName) {
        String hiddenProperty = null;
        return hiddenProperty;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int newPriority) {
        priority = EPRIORITY.MODEL.getKey();
    }

    /**
     * Example: a stored value "a,b" comes back as the one-element list ["a,b"], with no splitting;
     * an absent value gives null.
     */
    public ArrayList<String> getArray(String map, String key) throws XQERuntimeException {
        ArrayList<String> value = null;
        String valStr = get(map, key);
        if (valStr != null) {
            value = new ArrayList<String>();
            value.add(valStr);
        }
        return value;
    }

    public ArrayList<String> getArray(String key) throws XQERuntimeException {
        return getArray("_env", key);
    }

    public Map<String, ArrayList<String>> getArrayAllEntries(String nameOfMap) {
        throw new UnsupportedOperationException();
    }

    public boolean isModelMap() {
        return true;
    }

    public boolean isQueryItemMap() {
        return false;
    }

}
