/*
 * Returns level records of one cube, sliced to the base class's range. Levels are narrowed by
 * level unique name, hierarchy, dimension or none of these, and optionally by level number.
 * execute uses the first filter that is set, in the order LUN, HUN, DUN. The hierarchy, dimension
 * and whole-cube paths each pass every hierarchy through addLevelsFromHierarchy, which applies
 * mLevelNumber. setCubeName is required before execute and the other setters are optional.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.query;

import com.ibm.cognos.aurora.api.query.provider.dim.ILevelRecord;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.exception.TM1MessageKeys;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.MetadataRecordBuilder;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Cube;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Dimension;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Hierarchy;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Level;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1MetadataSession;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.TM1Utils;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Query for finding levels.
 * Levels can be restricted based on their parent hierarchy, dimension or cube.
 * A level unique name or a level number may also be specified.
 * 
 *
 */
public class LevelRecordQuery extends MetadataQuery<ILevelRecord> {
	private String mCubeName = null;
	private String mDUN = null;
	private String mHUN = null;
	private String mLUN = null;
	/**
	 * Boxed so that null can mean no level-number filter. It is read only in
	 * addLevelsFromHierarchy, so it has no effect when mLUN is set.
	 */
	private Integer mLevelNumber = null; 
	
	public LevelRecordQuery(TM1MetadataSession session) {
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
	
	public void setLUN(String lun) {
		mLUN = lun;
	}
	
	public void setLevelNumber(Integer levelNumber) {
		mLevelNumber = levelNumber;
	}
	
	@Override
	public List<ILevelRecord> execute() throws TM1Exception {
		checkRangeRestrictions();
		if (null == mCubeName) {
			throw new IllegalArgumentException("A cube name was not specified.");
		}
		if (mRangeSize < 1) {
			return Collections.emptyList();
		}
		TM1Cube cube = getLoader().loadCube(mCubeName);
		if (null == cube) {
			throw new QLSRuntimeException(TM1MessageKeys.MET_CubeNotFound,mCubeName);
		}
		
		List<TM1Level> levelsFound = new ArrayList<TM1Level>();
		
		// A set LUN overrides HUN, DUN and level number. An unknown LUN gives an empty list, not
		// an error.
		if (null != mLUN) { // Find at most one level.
			TM1Level level = TM1Utils.findLevel(cube, mLUN, false);
			if (null != level) {
				levelsFound.add(level);
			}			
		}
		else if (null != mHUN) { // Get levels for hierarchy.
			TM1Hierarchy hierarchy = TM1Utils.findHierarchy(cube,mHUN, false);
			if (null != hierarchy) {
				addLevelsFromHierarchy(hierarchy, levelsFound);					
			}
		}
		else if (null != mDUN) { // Get levels from dimension.
			TM1Dimension dimension = TM1Utils.findDimension(cube, mDUN, false);
			if (null != dimension) {
				// Each hierarchy of the dimension contributes in turn. With a level number of 1
				// and two hierarchies, the result can hold up to two levels, one from each.
				for (TM1Hierarchy hierarchy : dimension.getHierarchies()) {
					addLevelsFromHierarchy(hierarchy,levelsFound);
				}
			}
		}
		else { // Get all levels from all dimensions/hierarchies.
			// The whole-cube path orders levels by dimension, then hierarchy, then each
			// hierarchy's own level order. The range below indexes into that combined order.
			for (TM1Dimension dimension : cube.getDimensions()) {
				for (TM1Hierarchy hierarchy : dimension.getHierarchies()) {
					addLevelsFromHierarchy(hierarchy,levelsFound);
				}
			}
		}
		
		// Example: with 7 levels found, mRangeFrom 5 and mRangeSize 10, this gives min(10, 2) = 2
		// and returns the levels at indices 5 and 6.
		final int effectiveSize = Math.min(mRangeSize, levelsFound.size() - mRangeFrom);
		if (effectiveSize <= 0) {
			return Collections.emptyList();
		}
		List<ILevelRecord> records = new ArrayList<ILevelRecord>(effectiveSize);
		for (int i = mRangeFrom; i < mRangeFrom + effectiveSize; ++i) {
			records.add(MetadataRecordBuilder.buildLevel(levelsFound.get(i), mSharedFieldIndex));
		}
		return records;
	}
	
	private void addLevelsFromHierarchy(TM1Hierarchy hierarchy, List<TM1Level> result) {
		// The number is passed to hierarchy.findLevel. A hierarchy without a level of that number
		// adds nothing rather than failing.
		if (null != mLevelNumber) { // Find a level with a specific number inside a hierarchy.
			TM1Level level = hierarchy.findLevel(mLevelNumber.intValue());
			if (null != level) {
				result.add(level);
			}
		}
		else { // Add all levels of a hierarchy.
			// Without a number filter, all levels of the hierarchy are appended in the order
			// getLevels returns them.
			result.addAll(hierarchy.getLevels());
		}
	}
	
	
	@Override
	public void release() {
		// No local resources to release.
	}
}
