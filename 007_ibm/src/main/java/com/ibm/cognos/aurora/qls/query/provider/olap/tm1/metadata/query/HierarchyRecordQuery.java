/*
 * Returns hierarchy records of one cube, sliced to the base class's range. Hierarchies are chosen
 * by hierarchy unique name, by dimension unique name, or else as all hierarchies of all
 * dimensions. setCubeName must be called before execute, and when both setHUN and setDUN are given
 * the HUN wins and the DUN is ignored. Matching hierarchies are gathered into one list ordered by
 * the cube's dimensions and then each dimension's hierarchies, and the range indexes into that
 * combined order.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.query;

import com.ibm.cognos.aurora.api.query.provider.dim.IHierarchyRecord;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.exception.TM1MessageKeys;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.MetadataRecordBuilder;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Cube;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Dimension;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Hierarchy;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1MetadataSession;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.TM1Utils;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Query for finding hierarchies and returning them in a range.
 * 
 *
 */
public class HierarchyRecordQuery extends MetadataQuery<IHierarchyRecord> {
	private String mCubeName = null;
	private String mDUN = null;
	private String mHUN = null;
	
	
	public HierarchyRecordQuery(TM1MetadataSession session) {
		super(session);
	}
	
	public void setCubeName(String cubeName) {
		mCubeName = cubeName;
	}
	
	public void setDUN(String dun) {
		mDUN = dun;
	}
	
	public void setHUN(String hun) {
		mHUN = hun;
	}
	

	@Override
	public List<IHierarchyRecord> execute() throws TM1Exception {
		checkRangeRestrictions();
		// The required argument is checked before the range test, so a missing cube name throws
		// even when the range is empty.
		if (null == mCubeName) {
			throw new IllegalArgumentException("A cube name was not specified.");
		}
		if (mRangeSize < 1) {
			return Collections.emptyList();
		}
		
		TM1Cube cube = getLoader().loadCube(mCubeName);
		// A missing cube is an error, whereas an unknown HUN or DUN below only leads to an empty
		// result.
		if (null == cube) {
			throw new QLSRuntimeException(TM1MessageKeys.MET_CubeNotFound,mCubeName);
		}
		
		List<TM1Hierarchy> hierarchiesFound = new ArrayList<TM1Hierarchy>();
		
		if (null != mHUN) {
			// Find at most one hierarchy.
			TM1Hierarchy hierarchy = TM1Utils.findHierarchy(cube, mHUN, false);
			if (null != hierarchy) {
				hierarchiesFound.add(hierarchy);
			}
		}
		else {
			// Get hierarchies for the given DUN (if specified), or get all hierarchies if DUN not specified.
			if (null != mDUN) {
				TM1Dimension dimension = TM1Utils.findDimension(cube, mDUN, false);
				if (null != dimension) {
					hierarchiesFound.addAll(dimension.getHierarchies());
				}
			}
			else {
				// Example: dimension A with hierarchies A1 and A2, and dimension B with B1, give
				// the list A1, A2, B1. With mRangeFrom 1 and mRangeSize 2 the query returns A2 and
				// B1.
				for (TM1Dimension dimension : cube.getDimensions()) {
					hierarchiesFound.addAll(dimension.getHierarchies());
				}
			}
		}
		
		// Clamps to the end of the list. A start past the end makes this zero or negative, which
		// returns an empty list.
		final int effectiveSize = Math.min(mRangeSize, hierarchiesFound.size() - mRangeFrom);
		if (effectiveSize <= 0) {
			return Collections.emptyList();
		}
		List<IHierarchyRecord> records = new ArrayList<IHierarchyRecord>(effectiveSize);
		for (int i = mRangeFrom; i < mRangeFrom + effectiveSize; ++i) {
			records.add(MetadataRecordBuilder.buildHierarchy(hierarchiesFound.get(i), mSharedFieldIndex));
		}
		return records;
	}

	@Override
	public void release() {
		// Nothing to release locally.
	}
}
