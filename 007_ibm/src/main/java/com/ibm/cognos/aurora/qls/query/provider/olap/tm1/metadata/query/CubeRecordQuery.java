/*
 * Builds cube records for either one named cube or every cube the loader returns, within the range
 * window held by the base class. execute takes the single-cube path when setCubeName was given a
 * non-null name, and the all-cubes path otherwise. Both paths use shallow loads and build records
 * with the shared field index.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.query;

import com.ibm.cognos.aurora.api.query.provider.dim.ICubeRecord;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.MetadataRecordBuilder;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Cube;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1MetadataSession;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Query for retrieving ICubeRecords for a single named cube or for all cubes.
 * 
 *
 */
public class CubeRecordQuery extends MetadataQuery<ICubeRecord> {
	private String mCubeName = null;
	
	public CubeRecordQuery(TM1MetadataSession session) {
		super(session);
	}
	
	public void setCubeName(String cubeName) {
		mCubeName = cubeName;
	}
	
	@Override
	public List<ICubeRecord> execute() throws TM1Exception {
		checkRangeRestrictions();
		// An empty or negative range size returns before any cube is loaded.
		if (mRangeSize < 1) {
			return Collections.emptyList();
		}
		if (null != mCubeName) {
			// Load and return a cube.
			TM1Cube cube = getLoader().shallowLoadCube(mCubeName);
			if (null == cube) {
				return Collections.emptyList();
			}
			// The single cube sits at position 0, so it is returned only when the range covers
			// index 0.
			if (isInRange(0)) {
				return Collections.singletonList(MetadataRecordBuilder.buildCube(cube, mSharedFieldIndex));
			}
			else {
				return Collections.emptyList();
			}
		}
		else {
			// Load and return all cubes.
			List<TM1Cube> allCubes = getLoader().shallowLoadAllCubes();
			// Clamps the window to the end of the list. With 10 cubes, mRangeFrom 8 and mRangeSize
			// 5, effectiveSize is min(5, 2) = 2, giving indices 8 and 9. A start at or past the
			// end gives zero or less and an empty list.
			final int effectiveSize = Math.min(mRangeSize, allCubes.size() - mRangeFrom);
			if (effectiveSize <= 0) {
				return Collections.emptyList();
			}
			List<ICubeRecord> records = new ArrayList<ICubeRecord>(effectiveSize);
			for (int i = mRangeFrom; i < mRangeFrom + effectiveSize; ++i) {
				records.add(MetadataRecordBuilder.buildCube(allCubes.get(i), mSharedFieldIndex));
			}
			return records;
		}
	}

	
	@Override
	public void release() {
		// Adds nothing beyond the base class release.
		super.release();
	}
}
