/*
 * Returns dimension records of one cube, sliced to the base class's range. The records cover
 * either the single dimension named by setDUN or all of the cube's dimensions. setCubeName is
 * required before execute and setDUN is optional. execute loads the full cube, collects the
 * matching dimensions into a list, then builds records with MetadataRecordBuilder for the
 * requested window.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.query;

import com.ibm.cognos.aurora.api.query.provider.dim.IDimensionRecord;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.exception.TM1MessageKeys;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.MetadataRecordBuilder;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Cube;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Dimension;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1MetadataSession;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.TM1Utils;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DimensionRecordQuery extends MetadataQuery<IDimensionRecord> {
	private String mCubeName = null;
	private String mDUN = null;
	
	public DimensionRecordQuery(TM1MetadataSession session) {
		super(session);
	}
	
	public void setCubeName(String cubeName) {
		mCubeName = cubeName;
	}
	
	public void setDUN(String dun) {
		mDUN = dun;
	}

	@Override
	public List<IDimensionRecord> execute() throws TM1Exception {
		checkRangeRestrictions();
		// The cube name check comes before the range-size check, so a missing name throws even for
		// an empty range.
		if (null == mCubeName) {
			throw new IllegalArgumentException("A cube name was not specified.");
		}
		if (mRangeSize < 1) {
			return Collections.emptyList();
		}
		TM1Cube cube = getLoader().loadCube(mCubeName);
		// Unlike CubeRecordQuery, an unknown cube name throws here rather than returning an empty
		// list.
		if (null == cube) {
			throw new QLSRuntimeException(TM1MessageKeys.MET_CubeNotFound, mCubeName);
		}
		
		List<TM1Dimension> dimensionsFound = new ArrayList<TM1Dimension>();
		if (null != mDUN) {
			// Find at most one dimension.
			TM1Dimension dimension = TM1Utils.findDimension(cube, mDUN, false);
			if (null != dimension) {
				dimensionsFound.add(dimension);
			}			
		}
		else {
			// Add all dimensions.
			dimensionsFound.addAll(cube.getDimensions());
		}
		// Uses the same window clamp as the other record queries. For example, a single found
		// dimension with mRangeFrom 1 gives min(size, 0) = 0 and an empty list.
		final int effectiveSize = Math.min(mRangeSize, dimensionsFound.size() - mRangeFrom);
		if (effectiveSize <= 0) {
			return Collections.emptyList();
		}
		List<IDimensionRecord> records = new ArrayList<IDimensionRecord>(effectiveSize);
		for (int i = mRangeFrom; i < mRangeFrom + effectiveSize; ++i) {
			records.add(MetadataRecordBuilder.buildDimension(dimensionsFound.get(i), mSharedFieldIndex));
		}
		return records;
	}

	@Override
	public void release() {
		// Nothing to release locally.
	}	
}
