package com.norbevia.mfw4j.framework.implHeap;

import com.norbevia.mfw4j.framework.MFWCluster;
import com.norbevia.mfw4j.framework.MFWLinkManager;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.utilities.MFWException;

import java.util.Vector;

/**
 * <p>
 * Title: MFWLinkManagerHeap
 * </p>
 * <p>
 * Description: Provide storage and management of MFWLink objects in a heap data
 * structure.
 * 
 * This class uses a vector whose entries are cleared in the destroy method.
 * </p>
 * 
 * @see MFWLinkManager
 */
public final class MFWLinkManagerHeap extends MFWLinkManager
{
	// the existence of a link means that the linked metadata is shared and can
	// be reused; a link's id is its index in this vector
	Vector<Link> mLinks = null;

	/**
	 * Constructor for <code>MFWLinkManagerHeap</code>
	 * @param aCluster the cluster this link manager belongs to
	 */
	public MFWLinkManagerHeap(MFWCluster aCluster) {
		super(aCluster);
		mLinks = new Vector<Link>();
	}

	/*
	 * @see com.norbevia.mfw4j.framework.MFWLinkManager#destroy()
	 */
	@Override
	public void destroy() {
		super.destroy();
		mLinks.clear();
	}

	/*
	 * @see com.norbevia.mfw4j.framework.MFWLinkManager#getLinkSource(short)
	 */
	@Override
	protected MFWMetadataSource getLinkSource(short idLink) {
		// A link id is its position in mLinks, so valid ids run from 0 to size minus 1.
		MFWException.ASSERT((idLink >= 0) && (idLink < mLinks.size()),
				"Invalid link source id");
		Link aLink = mLinks.get(idLink);
		return aLink.mMetadataSrc;
	}

	/*
	 * @see com.norbevia.mfw4j.framework.MFWLinkManager#getLinkContainer(short)
	 */
	@Override
	protected MFWNodeObject getLinkContainer(short idLink) {
		MFWException.ASSERT((idLink >= 0) && (idLink < mLinks.size()),
				"Invalid link source id");
		Link aLink = mLinks.get(idLink);
		return aLink.mLinkParent;
	}

	/*
	 * @see com.norbevia.mfw4j.framework.MFWLinkManager#findOrAddLink(MFWMetadataSource
	 * aSource, MFWNodeObject aParent)
	 */
	@Override
	public short findOrAddLink(MFWMetadataSource aSource, MFWNodeObject aParent) {
		// A linear scan using equals on the source, so each metadata source maps to a single link
		// id and the first link added wins.
		for (int idx = 0; idx < mLinks.size(); idx++) {
			Link aLink = mLinks.get(idx);
			MFWMetadataSource aSrc = aLink.mMetadataSrc;
			if (aSrc.equals(aSource)) {
				return (short) idx;
			}
		}
		// need to add this source as a new one
		mLinks.add(new Link(aSource, aParent));
		// The cast to short limits ids to 32767; with more links the id would wrap to a negative
		// value and fail the ASSERT checks.
		short idNewLink = (short) (mLinks.size() - 1);
		// ensure global links were setup properly for children of this link
		setupGlobalLinks(aSource, idNewLink);
		return idNewLink;
	}

	/**
	 * Return an array of valid link IDs.
	 * @return array of valid link IDs
	 */
	@Override
	protected short[] getLinkIDs() {
		// Ids are dense, so this is simply 0 through size minus 1, for example {0, 1, 2} for three
		// links.
		short[] outIDs = new short[mLinks.size()];
		for (int idx = 0; idx < mLinks.size(); idx++) {
			outIDs[idx] = (short) idx;
		}
		return outIDs;
	}
}
