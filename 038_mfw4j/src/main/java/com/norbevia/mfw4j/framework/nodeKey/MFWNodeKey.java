package com.norbevia.mfw4j.framework.nodeKey;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNode;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.mfw4j.framework.MFWNodeObject;

/**
 * A internally class to uniquely identify a node produced by a data source.
 */
public class MFWNodeKey {

	/**
	 * The datasource that the key applies to.
	 */
	private short mSourceID = -1;
	
	/**
	 * A current limit of 10 on the node depth when generating XPath node keys.
	 */
	protected static final int MAX_NODE_DEPTH = 10;
	
	/**
	 * Build an internal identifier for a node.
	 * 
	 * @param hNode
	 * @return An indexed key if the node is an object with an ID, otherwise an XPath key.
	 */
	public static MFWNodeKey buildKey(MFWNodeHandle hNode) {
		MFWNodeKey outKey;
		
		// An indexed key is used only when the node is an object whose type declares an ID child;
		// every other node, including properties, falls back to a path key.
		if (hNode.isObject() &&
			hNode.getInfo().findChildInfo(MFWModelRes.getInstance().RID_ID) != null) {			
			outKey = new MFWNodeKeyIndexed((MFWNodeObject)hNode);
		}
		else {
			// Property nodes and objects without an ID property land here; the path key walks up
			// to the nearest ancestor with an ID.
			outKey = new MFWNodeKeyXPath((MFWNode)hNode);
		}
		
		return outKey;
	}

	/**
	 * Default constructor.
	 */
	protected MFWNodeKey() {
	};

	/**
	 * Constructor for a key that applies to the given datasource.
	 */
	protected MFWNodeKey(short sourceID) {
		// Keys built through the default constructor keep a source ID of -1.
		mSourceID = sourceID;
	};

	
	/**
	 * Get the ID of the datasource who owns the node.
	 * 
	 * The datasouce is typically the cube/package that the internal identifier
	 * applies to.
	 * @return MetdataID of the datasouce.
	 */
	short getSourceID() {
		return mSourceID;
	}

}
