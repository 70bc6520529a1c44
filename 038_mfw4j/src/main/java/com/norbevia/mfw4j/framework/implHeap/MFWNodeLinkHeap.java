package com.norbevia.mfw4j.framework.implHeap;

import com.norbevia.mfw4j.framework.MFWCluster;
import com.norbevia.mfw4j.framework.MFWNode;
import com.norbevia.mfw4j.framework.MFWNodeLink;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWNodeObjectRoot;
import com.norbevia.mfw4j.framework.MFWQuerySpec;

/**
 * <p>
 * Title: MFWNodeLinkHeap
 * </p>
 * <p>
 * Description: Heap-based implementation of an object that holds information
 * about how a particular MFWNodeObject is connected to another one. Included in
 * the link are a query spec to find it, the parent object it is created from,
 * the RID of the child root and the link source ID.
 * </p>
 * 
 * @see MFWNodeLink
 */
final class MFWNodeLinkHeap extends MFWNodeLink {
	// the parent object that this link will connect to the target
	private MFWNodeObject mParent = null;
	/**
	 * -1 is the default before construction assigns a value; the constructor always overwrites it.
	 */
	private short mLinkChildRID = -1; // RID of child root
	// the link source ID that this node link will use to generate its link
	private short mLinkSourceID = -1;
	// the query spec
	private MFWQuerySpec mQuerySpec = null;

	/**
	 * Constructor for <code>MFWNodeLinkHeap</code> objects.
	 * @param parentObj parent object that has the link specified
	 * @param ridLinkChild the RID of the child root to link to
	 * @param idLinkSrc the link source ID
	 * @param queryPath the search expression to go from the parent to the child
	 */
	MFWNodeLinkHeap(MFWNodeObject parentObj, short ridLinkChild, short idLinkSrc,
			String queryPath) {
		mParent = parentObj;
		mLinkChildRID = ridLinkChild;
		mLinkSourceID = idLinkSrc;
		// The query path is parsed once here, and the spec is reused on every getQuerySpec call
		// until destroy.
		mQuerySpec = MFWQuerySpec.create(queryPath);
	}

	/**
	 * The encoded query spec for this object.
	 * 
	 * @return an encoded query spec for this object
	 */
	@Override
	public MFWQuerySpec getQuerySpec() {
		return mQuerySpec;
	}

	/**
	 * Get the parent object that this link is created from.
	 * 
	 * @return the parent object that this link is created from
	 */
	@Override
	public MFWNodeObject getParentObject() {
		return mParent;
	}

	/**
	 * Get the cluster that owns the root object of this link.
	 * 
	 * @return the cluster object that contains this link's root object.
	 */
	@Override
	public MFWCluster getCluster() {
		// walk up to the root and return its owning cluster
		MFWNodeObjectRoot myRoot = MFWNode.walkupToRoot(this);
		// The cluster is found by walking up from this link to its root on every call, not stored
		// in the link, so it always follows the root's current owner.
		return myRoot.getOwnerCluster();
	}

	/*
	 * @see
	 * com.norbevia.mfw4j.framework.MFWNodeLink#getLinkChildRID()
	 */
	@Override
	public short getLinkChildRID() {
		return mLinkChildRID;
	}

	/*
	 * @see
	 * com.norbevia.mfw4j.framework.MFWNodeLink#getLinkSourceID()
	 */
	@Override
	public short getLinkSourceID() {
		return mLinkSourceID;
	}

	/*
	 * @see com.norbevia.mfw4j.framework.MFWNodeLink#destroy()
	 */
	@Override
	public void destroy() {
		super.destroy();
		// Once destroyed, getQuerySpec returns null, while the parent and ids remain set.
		mQuerySpec = null;
	}
}
