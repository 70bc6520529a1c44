/*
 * Adds the runnable side of a chain: a chain type, the list of import functions it holds, and
 * setters for the vendor type. Its run method takes a vendor connection, object selections, import
 * rules and an element handler, and returns an ImportSummary.
 */
package com.ibm.norbevia.internal.relmd.metadata.import_.functions._chains;

import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.MetadataElementHandler;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportRules;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportMetadataFunction;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportSummary;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;

import java.util.ArrayList;

public interface MetadataImportFunctionChain
										extends ImportMetadataFunctionChain{

	/**
	 * The chain kind reported by getChainType, either full or partial.
	 */
	static public enum EChainType{
		full
		,partial;
	}

	public abstract EChainType getChainType();

	public abstract ArrayList<ImportMetadataFunction> getImportFunctionCollection();

	public abstract	ImportSummary run(
													  VendorAccessConnection connection
													, MetadataObjectSelections objectSelection
													, MetadataImportRules importRules
													, MetadataElementHandler metadataElementHandler
													);

  public abstract	void setVendorType(Database.EVendorType vendorType);
  public abstract void setRawVendorType(Database.EVendorType vendorType);


}//end-MetadataImportFunctionChain
