package com.norbevia.xqe.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Coordinates access to parameters contained in various types of parameter maps.
 */
public class ParameterAccessCoordinator implements IParameterMaps {
	/**
	 * Orders maps by ascending priority, so after sorting the highest priority map comes last;
	 * equal priorities compare as 0 and keep their relative order under the stable sort used by
	 * Arrays.sort for objects.
	 */
	private static class ParameterMapComparator implements Comparator<IParameterMaps> {
		public int compare(IParameterMaps pm1, IParameterMaps pm2) {
			if (pm1.getPriority() == pm2.getPriority()) {
				return 0;
			}
			if (pm1.getPriority() < pm2.getPriority()) {
				return -1;
			}
			return 1;
		}
	}

	/**
	 * Maps added directly to this coordinator; duplicates are allowed and are searched once per
	 * occurrence.
	 */
	private final ArrayList<IParameterMaps> listOfMaps = new ArrayList<IParameterMaps>();
	/**
	 * Child coordinators whose maps are merged in by getAllMaps; null entries are skipped there
	 * but not in toString.
	 */
	private final ArrayList<ParameterAccessCoordinator> listOfPACs = new ArrayList<ParameterAccessCoordinator>();

	/**
	 * Used to link another PAC to this PAC.
	 * 
	 * @param aPAC incoming PAC for composite object
	 */
	public void addParameterAccessCoordinator(ParameterAccessCoordinator aPAC) {
		// No cycle check is made; linking a coordinator into its own descendants makes getAllMaps
		// recurse without end.
		listOfPACs.add(aPAC);
	}

	/**
	 * Adds a parameter map to the PAC.
	 * 
	 * @param parameterMap parameter map to add
	 */
	public void addParameterMap(IParameterMaps parameterMap) {
		listOfMaps.add(parameterMap);
	}

	/**
	 * Removes a parameter map from the PAC.
	 * 
	 * @param parameterMap parameter map to remove
	 */
	public void removeParameterMap(IParameterMaps parameterMap) {
		listOfMaps.remove(parameterMap);
	}

	/**
	 * Retrieves the list of maps, however does not include any PACs
	 * 
	 * @return maps array list
	 */
	public ArrayList<IParameterMaps> getMaps() {
		// Returns a copy, so callers can change the list without affecting this coordinator.
		ArrayList<IParameterMaps> result = new ArrayList<IParameterMaps>(this.listOfMaps.size());
		result.addAll(this.listOfMaps);
		return result;
	}

	/** 
	* Retrieves the total of all the maps for a particular PAC.  This includes the maps from any children PACs
	* that have been included with addParameterAccessCoordinator method.
	* 
	* @return maps array list
	*/
	public ArrayList<IParameterMaps> getAllMaps() {
		// Own maps come first, followed by each child's maps in depth-first order; this order only
		// matters between maps of equal priority.
		ArrayList<IParameterMaps> allMaps = new ArrayList<IParameterMaps>();

		allMaps.addAll(this.listOfMaps);

		for (ParameterAccessCoordinator pac : this.listOfPACs) {
			if (pac != null) {
				allMaps.addAll(pac.getAllMaps());
			}
		}

		return allMaps;
	}

	/**
	 * Retrieves all the contained IParameterMaps with a particular map name.
	 * 
	 * @param mapName name of the map for which maps are desired
	 * @return list of all contained maps with a particular map name
	 */
	public ArrayList<IParameterMaps> getAllMapsWithMapName(String mapName) {
		ArrayList<IParameterMaps> allMaps = getAllMaps();
		ArrayList<IParameterMaps> mapsWithMapName = new ArrayList<IParameterMaps>();

		for (IParameterMaps paramMap : allMaps) {
			String[] supportedMapNames = paramMap.getMapNames();
			// A map listing the same name twice is added twice, which does not change the
			// last-wins result of the lookups.
			for (String aMapName : supportedMapNames) {
				if (aMapName.equals(mapName)) {
					mapsWithMapName.add(paramMap);
				}
			}
		}

		return mapsWithMapName;
	}

	/**
	 * Determines if this parameter access coordinator contains a global parameters map.
	 * 
	 * @return true if a global parameters map is contained within the parameter access coordinator
	 */
	public boolean containsGlobalParametersMap() {
		for (IParameterMaps paramMap : getAllMaps()) {
			// Compares by priority value, so any map whose priority equals the global key counts,
			// whatever its type.
			if (paramMap.getPriority() == IParameterMaps.EPRIORITY.GLOBAL_PARAMETERS.getKey()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Retrieves a particular IParameterMaps that contains the key 
	 * We assume there is only one map containing the key, ignoring others 
	 * with the same map name which may also contain this key
	 * 
	 * @param mapName name of the map
	 * @param key name of the key
	 * @return a parameter map that contains the key
	 */
	public IParameterMaps getSpecificMap(String mapName, String key) {
		ArrayList<IParameterMaps> mapsWithMapName = getAllMapsWithMapName(mapName);
		IParameterMaps[] mapsWithMapNameArray = mapsWithMapName.toArray(new IParameterMaps[0]);
		// Sorting ascending then keeping the last non-null hit means the highest priority map
		// holding the key wins, despite the single-map assumption above.
		Arrays.sort(mapsWithMapNameArray, new ParameterMapComparator());

		IParameterMaps aMap = null;

		for (IParameterMaps paramMap : mapsWithMapNameArray) {
			String val = paramMap.get(mapName, key);
			if (val != null) {
				aMap = paramMap;
			}
		}

		return aMap;
	}

	/**
	 * Gets the value of key in a map, searching a maps like a stack so that each new map searched sets the 
	 * new current value if found.
	 * 
	 * That is, a priority can be assigned to any map.
	 * 
	 * @param nameOfMap name of the map where the requested key should be located
	 * @param key key of the entry to retrieve
	 * @param useDefaultValue determines whether the map's default will be used if no values are found
	 * @return the value of the specified key/value pair
	 */
	public String get(String nameOfMap, String key, boolean useDefaultValue) {
		String value = null;
		ArrayList<IParameterMaps> mapsWithMapName = getAllMapsWithMapName(nameOfMap);
		IParameterMaps[] mapsWithMapNameArray = mapsWithMapName.toArray(new IParameterMaps[0]);
		// Every matching map is queried; a later, higher priority non-null value overrides an
		// earlier one. For priorities 1 and 5 both holding the key, the value from 5 is returned.
		Arrays.sort(mapsWithMapNameArray, new ParameterMapComparator());
		for (IParameterMaps paramMap : mapsWithMapNameArray) {
			String val = paramMap.get(nameOfMap, key);
			if (val != null) {
				value = val;
			}
		}

		// The default is used only when no map held a value, and is itself the highest priority
		// non-null default.
		if (useDefaultValue && value == null) {
			value = getDefault(nameOfMap);
		}
		return value;
	}

	public String get(String nameOfMap, String key) {
		return get(nameOfMap, key, true);
	}

	public String get(String key) {
		return get("_env", key);
	}

	/**
	 * Get all entries handling priority
	 * 
	 * @param nameOfMap map name to retrieve from
	 * @return map of string,string contanining list of entries
	 */
	public Map<String, String> getAllEntries(String nameOfMap) {
		HashMap<String, String> allEntriesMap = new HashMap<String, String>();

		// get all maps in the list matching the mapname
		ArrayList<IParameterMaps> mapsWithMapName = getAllMapsWithMapName(nameOfMap);

		// Sort the maps to handle priority in case the requested nameOfMap has a key
		// that is found in more than one similar map
		IParameterMaps[] mapsWithMapNameArray = mapsWithMapName.toArray(new IParameterMaps[0]);
		// Entries are put in ascending priority order, so for a key in several maps the higher
		// priority map's value overwrites the lower.
		Arrays.sort(mapsWithMapNameArray, new ParameterMapComparator());

		for (IParameterMaps paramMap : mapsWithMapNameArray) {
			Map<String, String> mapEntries = paramMap.getAllEntries(nameOfMap);
			Set<String> keySet = mapEntries.keySet();
			for (String key : keySet) {
				allEntriesMap.put(key, mapEntries.get(key));
			}
		}

		return allEntriesMap;
	}

	public String[] getMapNames() {
		ArrayList<String> allMapNames = new ArrayList<String>();

		// Only directly added maps are listed, unlike the lookups which include child
		// coordinators; repeated names are not removed.
		for (IParameterMaps paramMap : this.listOfMaps) {
			String[] mapNamesFound = paramMap.getMapNames();
			for (String aMapName : mapNamesFound) {
				allMapNames.add(aMapName);
			}
		}

		return allMapNames.toArray(new String[allMapNames.size()]);
	}

	/**
	 * The priority should be the highest of all the priorities or another decision should be made when
	 * using a pojo pattern that has this implementation versus another pattern of IParameterMaps
	 */
	public void setPriority(int newPriority) {
		// A coordinator has no priority of its own, so nesting one inside another as a plain
		// IParameterMaps and sorting it would fail here.
		throw new UnsupportedOperationException();
	}

	/**
	 * The priority should be the highest of all the priorities or another decision should be made when
	 * using a pojo pattern that has this implementation versus another pattern of IParameterMaps
	 */
	public int getPriority() {
		throw new UnsupportedOperationException();
	}

	public void setDefault(String mapName, String value) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Get default considering PAC's list of declared maps
	 */
	public String getDefault(String nameOfMap) {
		String defaultValue = null;
		ArrayList<IParameterMaps> mapsWithMapName = getAllMapsWithMapName(nameOfMap);
		IParameterMaps[] mapsWithMapNameArray = mapsWithMapName.toArray(new IParameterMaps[0]);
		Arrays.sort(mapsWithMapNameArray, new ParameterMapComparator());
		// Get the default of the last parameter to match
		for (IParameterMaps paramMap : mapsWithMapNameArray) {
			String val = paramMap.getDefault(nameOfMap);
			if (val != null) {
				defaultValue = val;
			}
		}

		return defaultValue;
	}

	public ArrayList<String> getArray(String nameOfMap, String key) {
		ArrayList<String> value = null;

		ArrayList<IParameterMaps> mapsWithMapName = getAllMapsWithMapName(nameOfMap);
		IParameterMaps[] mapsWithMapNameArray = mapsWithMapName.toArray(new IParameterMaps[0]);
		Arrays.sort(mapsWithMapNameArray, new ParameterMapComparator());
		for (IParameterMaps paramMap : mapsWithMapNameArray) {
			// The whole list from the winning map replaces earlier ones; lists are not merged
			// across maps.
			ArrayList<String> val = paramMap.getArray(nameOfMap, key);
			if (val != null) {
				value = val;
			}
		}

		return value;
	}

	public ArrayList<String> getArray(String key) {
		return getArray("_env", key);
	}

	/**
	 * Get all entries handling priority
	 * 
	 * @param nameOfMap map name to retrieve from
	 * @return map of string, array list of strings contanining list of entries
	 */
	public Map<String, ArrayList<String>> getArrayAllEntries(String nameOfMap) {
		HashMap<String, ArrayList<String>> allEntriesMap = new HashMap<String, ArrayList<String>>();

		// get all maps in the list matching the mapname
		ArrayList<IParameterMaps> mapsWithMapName = getAllMapsWithMapName(nameOfMap);

		IParameterMaps[] mapsWithMapNameArray = mapsWithMapName.toArray(new IParameterMaps[0]);
		Arrays.sort(mapsWithMapNameArray, new ParameterMapComparator());

		for (IParameterMaps paramMap : mapsWithMapNameArray) {
			// ParameterMapsApp returns null from getArrayAllEntries for a map name it doesn't
			// hold, but getAllMapsWithMapName only passes maps that list this name.
			Map<String, ArrayList<String>> mapEntries = paramMap.getArrayAllEntries(nameOfMap);
			Set<String> keySet = mapEntries.keySet();
			for (String key : keySet) {
				allEntriesMap.put(key, mapEntries.get(key));
			}
		}

		return allEntriesMap;
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();

		for (IParameterMaps param : this.listOfMaps) {
			buffer.append(param.toString());
			buffer.append("\n");
		}

		// Child coordinators are appended without a separating newline and are not null-checked.
		for (ParameterAccessCoordinator o : this.listOfPACs) {
			buffer.append(o.toString());
		}

		return buffer.toString();
	}

	/**
	 * Build up a String containing CSV data.
	 * 
	 * @return a String containing the _env keys/values in a CSV format
	 */
	public String getEnvMapAsCSV() {
		String sCOMMA = ",";
		String sNL = "\n";
		String sEnv = "_env";
		StringBuilder bld = new StringBuilder("");
		Map<String, String> entries = getAllEntries(sEnv);

		// Figure out length of longest key (for formatting)
		int maxKeyLen = -1;
		for (String k : entries.keySet()) {
			maxKeyLen = Math.max(maxKeyLen, csvValue(k).length());
		}
		// Sort keys
		TreeSet<String> sortedKeys = new TreeSet<String>(entries.keySet());
		for (String key : sortedKeys) {
			String v = entries.get(key);
			String k = csvValue(key);
			int len = k.length();
			// Pads after the first comma so the second comma lines up; with keys "a" and "abc",
			// "a" gets 2 spaces. The padding becomes part of an empty middle column.
			int numSpaces = maxKeyLen - len;
			bld.append(k).append(sCOMMA);
			for (int j = 0; j < numSpaces; j++) {
				bld.append(' ');
			}
			bld.append(sCOMMA);
			bld.append(csvValue(v)).append(sNL);
		}

		return bld.toString();
	}

	private String csvValue(String v) {
		// A null value is written as an empty field.
		if (v == null) return "";
		String retVal = v;
		// No need to quote the value if it contains no special characters.
		if (v.contains(",") || v.contains("\"")) {
			// Replace each quote mark " with ""
			retVal = retVal.replace("\"", "\"\"");
			// Values with a comma or quote are wrapped in quotes after doubling inner quotes, so
			// a"b becomes "a""b". Newlines are not treated as special.
			retVal = "\"" + retVal + "\"";
		}
		return retVal;
	}

	public boolean isModelMap() {
		return false;
	}

	public boolean isQueryItemMap() {
		return false;
	}

	public boolean getHiddenProperty(String mapName) {
		return false;
	}
}
