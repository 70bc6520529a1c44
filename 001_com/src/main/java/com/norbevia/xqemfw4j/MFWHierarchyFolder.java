package com.norbevia.xqemfw4j;

/**
 * Wrapper implementation for MFW4J HierarchyFolder. 
 *
 */
class MFWHierarchyFolder extends MFWFolder {

	/**
	 * Acts the same as MFWFolder; only the class differs.
	 */
	MFWHierarchyFolder(MFWMetadataConnection mfwConnection,MFWMultiRequestHandle[] mfwHandle)
	{
		super(mfwConnection,mfwHandle);
	}
}
