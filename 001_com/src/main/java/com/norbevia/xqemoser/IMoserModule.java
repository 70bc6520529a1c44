package com.norbevia.xqemoser;

import com.ibm.json.java.JSONObject;

import java.util.Date;

/**
 * An object that is representative of an object graph returned from Moser.
 */
public interface IMoserModule {
	
	/**
	 * The kinds of module a Moser module can be.
	 */
	public enum ModuleType {
		PHYSICAL,
		BASE,
		BUSINESS,
		VIEW,
		REPORT,
		EMBEDDED
	};
	
	/**
	 * @return the {@link ModuleType} of this module
	 */
	public ModuleType getModuleType();

	/**
	 * @return the data source information for this module.
	 */
	public MoserMetadataConnection getMetadataConnection();

	/**
	 * @return the ID of this module.
	 */
	public String getIdentifier();

	/**
	 * Return back the json representation of the metadata passed in by the modulePath
	 * @return the JSONObject for the module created from the moserModuleReader class specified when the MoserModuleManager was
	 * instantiated for the package path
	 */
	public JSONObject toJSON();

	/**
	 * @return the Last Modified Date
	 */
	public Date getDatasetLastModifiedDate();
}
