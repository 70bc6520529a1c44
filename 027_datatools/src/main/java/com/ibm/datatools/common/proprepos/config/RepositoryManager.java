package com.ibm.datatools.common.proprepos.config;

import com.ibm.datatools.common.proprepos.propertyStore.ConfigComponent;

import java.util.Collection;

/**
 * Every method works on the one repository chosen when the manager was built; the implementation
 * prints and swallows failures rather than throwing them.
 */
public interface RepositoryManager {
	
	/**
	 * This retrives and returns a collection of all unique ConfigComponents
	 * but with only the header level information. This does not contain the properties.
	 * This is more efficient than getAllConfigComponents() when options are shown
	 * to the user
	 */
	public Collection getAllConfigComponentHeaders();

	/**
	 * This retrives and returns a collection of all unique ConfigComponents
	 * with all their properties
	 */
	public Collection getAllConfigComponents();

	/**
	 * This retrives and returns a ConfigComponent from the repository with the
	 * given componentId
	 */
	public ConfigComponent getConfigComponent(String componentId);
	
	/**
	 * Returns an empty, unsaved component; nothing is written until insertConfigComponent is
	 * called.
	 */
	public ConfigComponent getNewConfigComponent();

	public void updateConfigComponent(ConfigComponent configComp);

	public void insertConfigComponent(ConfigComponent configComp);

	public void deleteConfigComponent(String componentId);

}
