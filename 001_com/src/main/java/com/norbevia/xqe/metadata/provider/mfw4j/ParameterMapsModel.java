package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.IParameterMaps;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParameterMapsModel extends MFWMetadata implements IParameterMaps {
	private String defaultValue;
	int priority = IParameterMaps.EPRIORITY.MODEL.getKey();

	private String id = null;
	// the maps entries cache
	private final Map<String, Map<String, String>> entriesMap = new ConcurrentHashMap<>();
	// the maps names cache
	String[] mapNames = null;

	ParameterMapsModel(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle) {
		super(mfwConnection, mfwHandle);
	}

    public String get(String nameOfMap, String key) {
		Map<String, String> theMap = getAllEntries(nameOfMap);
		return theMap.get(key);
	}

	public String get(String key) {
		return get("_env", key);
	}

	/**
	 * returns a map of map entries (key, value). This method will attempt to load a single parameter map
	 * instance from the model. If no map has the name specified, an empty map is returned
	 */
	public Map<String, String> getAllEntries(String nameOfMap) {
		// Entries for a map are loaded from the model once and then served from the cache. A name
		// with no map, or a map with no entries, is cached as an empty map, so it is never queried
		// again.
		Map<String, String> map = entriesMap.get(nameOfMap);
		if (map == null) {
			map = new ConcurrentHashMap<>();
			String query = String.format("/parameterMap[name='%s']/parameterMapEntry", nameOfMap);
			MFWMultiRequestHandle[] entries = getConnection().queryHandles(getHandle(), query);
			if (entries != null) {
				// the ds.amp file definitley had one map, suck out entries
				for (final MFWMultiRequestHandle entry : entries) {
					String key = getConnection().queryValue(entry, "key");
					String value = getConnection().queryValue(entry, "value");
					// Entries missing either a key or a value are dropped, because the concurrent
					// map cannot store nulls.
					if (key != null && value != null) {
						map.put(key, value);
					}
				}
			}
			// Two threads can both miss and both load the same map. The later put replaces the
			// earlier one, and both hold the same content.
			entriesMap.put(nameOfMap, map);
		}
		return map;
	}

	/**
	 * gets a string array of loaded parameter map names
	 */
	public String[] getMapNames() {
		// The names are loaded once and reused until this object is discarded.
		if (mapNames == null) {
			loadMapNamesFromModel();
		}
		return mapNames;
	}

	/**
	 * gets all parameter map names that have parameter map entries
	 */
	private void loadMapNamesFromModel() {
		ArrayList<String> mapNamesArray = new ArrayList<>();
		MFWMultiRequestHandle[] mapsFound = queryHandles(MFWModelRes.getInstance().RID_parameterMap,
				new short[]{MFWModelRes.getInstance().RID_name});
		if (mapsFound != null) {
			for (MFWMultiRequestHandle aMap : mapsFound) {
				// Only maps that have at least one parameterMapEntry are listed. Query item maps
				// without entries are therefore left out.
				if (getConnection().queryHandle(aMap.getParent(),
						MFWModelRes.getInstance().RID_parameterMapEntry, new short[0]) != null) {
					mapNamesArray.add(getConnection().queryValue(aMap));
				}
			}
		}
		mapNames = mapNamesArray.toArray(new String[mapNamesArray.size()]);
	}

	public String getDefault(String mapname) {
		String query = String.format("/parameterMap[name='%s']", mapname);
		MFWMultiRequestHandle entryFound = getConnection().queryHandle(getHandle(), query);
		// This is read from the model on every call and not cached. It replaces any value stored
		// by setDefault.
		if (entryFound == null) {
			// the ds.amp file does not have the map
			defaultValue = null;
		} else {
			defaultValue = getConnection().queryValue(entryFound,
					MFWModelRes.getInstance().RID_defaultValue, new short[0]);
		}
		return this.defaultValue;
	}

	public void setDefault(String mapname, String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = IParameterMaps.EPRIORITY.MODEL.getKey();
	}

	public ArrayList<String> getArray(String map, String key) throws XQERuntimeException {
		// This returns null, not an empty list, when the key is absent. A found value always
		// becomes a one-element list.
		ArrayList<String> value = null;
		String valStr = get(map, key);
		if(valStr != null) {
			value = new ArrayList<String>();
			value.add(valStr);
		}
		return value;
	}

	public ArrayList<String> getArray(String key) throws XQERuntimeException {
		return this.getArray("_env", key);
	}

	public Map<String, ArrayList<String>> getArrayAllEntries(String nameOfMap) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getID() {
		if(this.id == null){
			this.id = queryValue(MFWModelRes.getInstance().RID_ID);
		}
		return this.id;
	}

}
