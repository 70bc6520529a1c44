package com.norbevia.mfw4j.framework.nodeKey;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.utilities.MFWException;

/**
 * A simple way to uniquely identify a node based on the object ID.
 *
 */
public final class MFWNodeKeyIndexed extends MFWNodeKey {

	/**
	 * The ID that uniquely identify a node.
	 */
	private String mIndexedKey = null;

	/**
	 * RID of the object ID property.
	 */
	private static short gRID_ID = MFWModelRes.getInstance().RID_ID;

	/**
	 * Default constructor.
	 * 
	 * @param objNode
	 */
	public MFWNodeKeyIndexed (MFWNodeObject objNode) {
		// The key is the object's ID value alone, so two objects with the same ID compare equal
		// wherever they sit in the tree.
		mIndexedKey = objNode.getPropertyValue(gRID_ID);
		
		// A type that declares an ID but has no value on this node stops construction here.
		MFWException.ASSERT(mIndexedKey != null, "Expecting a valid ID when generating an indexed key for a node of type:", objNode.getName());
	}

	/**
	 * Retrieve the ID used for identifiying the node.
	 * 
	 * @return Object ID of the node.
	 */
	public String getIndexedKey() {
		return mIndexedKey;
	}
	
	@Override
	public String toString() {
		return mIndexedKey;
	}

	@Override
	public boolean equals(Object obj) {
		if ( obj instanceof MFWNodeKeyIndexed ) {
			// Equality and hashing both use only the ID string, so indexed keys never equal path
			// keys.
			return mIndexedKey.equals(((MFWNodeKeyIndexed)obj).mIndexedKey);
		}
		
		return false;
	}

	@Override
	public int hashCode() {
		return mIndexedKey.hashCode();
	}

}
