package com.ibm.datatools.common.proprepos.propertyStore;

import java.util.Map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;

/**
 * A representation of the model object '<em><b>Config Component</b></em>': a component with its
 * properties, the ungrouped ones in the property entry map and the grouped ones in the group
 * property entry map (group id to a map of properties).
 *
 * @see com.ibm.datatools.common.proprepos.propertyStore.PropertyStorePackage#getConfigComponent()
 * @model
 */
public interface ConfigComponent extends Component {

	/** Map of property key to value, feature 8. */
	EMap getPropertyEntryMap();

	/** Map of group id to that group's property map, feature 9. */
	EMap getGroupPropertyEntryMap();

	/** A copy of the group ids. */
	EList getGroupIdList();

	/** Properties of one group, copied into a java map. */
	Map<String,String> getGroupPropertyMap(String groupId);

	/** Live java map view of the ungrouped properties. */
	Map<String,String> getPropertyMap();

	/** Copies of every group's properties, keyed by group id. */
	Map<String,Map<String,String>> getAllGroupPropertyMaps();

	/**
	 * Stores the given properties under the group id.
	 */
	void addGroupPropertyMap(String groupId, Map<String,String> groupPropertyMap);

	/**
	 * Removes the group with that id and its properties.
	 */
	void deleteGroupPropertyMap(String groupId);

	/**
	 * Adds each map of the argument as a group, under its key.
	 */
	void addAllGroupPropertyMaps(Map<String,Map<String,String>> groupPropertyMaps);

	/**
	 * Removes every group.
	 */
	void deleteAllGroupPropertyMaps();

} // ConfigComponent
