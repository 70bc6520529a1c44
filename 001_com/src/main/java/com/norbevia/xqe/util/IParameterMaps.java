package com.norbevia.xqe.util;

import com.norbevia.xqe.exception.XQERuntimeException;

import java.util.ArrayList;
import java.util.Map;

public interface IParameterMaps {

    // The enums for the priority:
    public static enum EPRIORITY {

        /** The Constant: APPL_ADMIN_MUST_OBEY. */
        APPL_ADMIN_MUST_OBEY(100),
        /** The Constant: CQE_CONFIG_MUST_OBEY. */
        CQE_CONFIG_MUST_OBEY(90),
        /** The Constant: GLOBAL_PARAMETERS. */
        GLOBAL_PARAMETERS(89),
        /** The Constant: CONTENT_MANAGER. */
        CONTENT_MANAGER(88),
        /** The Constant: CONTENT_MANAGER - 1 */
        CONTENT_MANAGER_MINUS_1(87),

        /** The Constant: CQE_REQUEST. */
        CQE_REQUEST(70),
        /** The Constant: MODEL. */
        MODEL(0),
        /** The Constant: GETENV. */
        GETENV(-80),
        /** The Constant: CQE_CONFIG_DEFAULT. */
        CQE_CONFIG_DEFAULT(-90),
        /** The Constant: APPL_ADMIN_DEFAULT. */
        APPL_ADMIN_DEFAULT(-100);

        private int key;

        private EPRIORITY(int priority) {
            key = priority;
        }

        public int getKey() {
            return key;
        }
    }

    /**
     * Map.get with parameter key within the named map.
     * 
     * @param mapName
     *            name of the map.
     * @param key
     *            key to search in the map.
     * @return The object that satisfies the given key.
     * 
     */
    public String get(String mapName, String key) throws XQERuntimeException;

    /**
     * Choosing the entry that matches the key in the highest priority map.
     * 
     * @param key
     *            to search in the map.
     * @return The object that satisfies the given key.
     */
    public String get(String key) throws XQERuntimeException;

    /**
     * Retrieve All Entries with the given map name.
     * 
     * @param mapName
     * @return
     */
    public Map<String, String> getAllEntries(String mapName);

    /**
     * Writes into the default map read by getDefault.
     */
    public void setDefault(String key, String aValue);

    /**
     * Retrieve a map entry from the default Map Name, this is to allow any
     * module to use this default map to store certain hard code key, very much
     * like a hidden variable.
     * 
     * @param key
     * @return
     */
    public String getDefault(String key);

    /**
     * Returns the list of maps available to this instance.
     * 
     * @return map names.
     */
    public String[] getMapNames();

    /**
     * Normally set as one of the enum values higher is better, but that is not
     * a necessary rule.
     */
    public int getPriority();

    /**
     * Normally called with one of the EPRIORITY enum values (an int value)
     * higher is better, but that is not a necessary rule.
     */
    public void setPriority(int priority);

    /**
     * Retrieve the entry in the named map matching the key.
     * 
     * @param mapName
     * @param key
     * @return
     * @throws XQERuntimeException
     */
    public ArrayList<String> getArray(String mapName, String key)
            throws XQERuntimeException;

    /**
     * Choosing the entry that matches the key in the highest priority map.
     * 
     * @param key
     *            to search in the map.
     * @return the matching values
     */
    public ArrayList<String> getArray(String key) throws XQERuntimeException;

    /**
     * Retrieve All Entries with the given map name.
     * 
     * @param mapName
     * @return
     */
    public Map<String, ArrayList<String>> getArrayAllEntries(String mapName);

    /**
     * @return true if this instance of parameters map is modelish
     */
    public boolean isModelMap();

    /**
     * @return true if this instance of parameters map is queryItemish
     */
    public boolean isQueryItemMap();

    /***
     * 
     * This should only be true in the cases where we want to hide a certain
     * property in the query items.
     * 
     * @param key
     * @return
     */
    public boolean getHiddenProperty(String key);
}
