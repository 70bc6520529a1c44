package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.query;

import com.ibm.cognos.aurora.api.query.provider.dim.IMeasureRecord;
import com.ibm.norbevia.aurora.core.util.UniqueNameGenerator;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.exception.TM1MessageKeys;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.MetadataRecordBuilder;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Cube;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Dimension;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Hierarchy;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Level;
import com.ibm.norbevia.aurora.qls.query.provider.olap.tm1.metadata.TM1Member;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1MetadataSession;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.TM1Utils;
import com.ibm.norbevia.tm1.TM1Exception;
import com.ibm.norbevia.tm1.TreeOperator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * Query for finding measures.
 * 
 * Measures can be restricted to root measures (e.g. a root of a default hierarchy),
 * level measures, or children/self (requires specifying the parent measure).
 * Finally, a specific measure can be requested by specifying its unique name (MUN).
 *
 */
public class MeasureRecordQuery extends MetadataQuery<IMeasureRecord> {
	/**
	 * mIncludeSelf defaults to true and mIncludeChildren to false, so a bare MUN lookup returns
	 * just that member.
	 */
	private String mCubeName = null;
	private String mMUN = null;
	private String mLUN = null;
	private Integer mLevelNumber = null; 
	private boolean mRootsOnly = false;
	private boolean mIncludeSelf = true;
	private boolean mIncludeChildren = false;
	
	public MeasureRecordQuery(TM1MetadataSession session) {
		super(session);
	}

	
	public void setCubeName(String cubeName) {
		mCubeName = cubeName;
	}
	
	public void setLUN(String lun) {
		mLUN = lun;
	}
	
	public void setLevelNumber(Integer levelNum) {
		mLevelNumber = levelNum;
	}
	
	public void setMUN(String mun) {
		mMUN = mun;
	}
	
	public void setRootsOnly(boolean isRootsOnly) {
		mRootsOnly = isRootsOnly;
	}
	
	public void setIncludeSelf(boolean includeSelf) {
		mIncludeSelf = includeSelf;
	}
	
	public void setIncludeChildren(boolean includeChildren) {
		mIncludeChildren = includeChildren;
	}
	
	@Override
	public List<IMeasureRecord> execute() throws TM1Exception {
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
		
		TM1Dimension measureDim = cube.getMeasureDimension();
		if (null == measureDim) {
			// The cube has no measure dimension, so there are no measures to return.
			return Collections.emptyList();
		}
		
		List<TM1Member> measuresFound = new ArrayList<TM1Member>();
		// Only the default hierarchy of the measure dimension is searched; other hierarchies of
		// that dimension are never considered.
		findMeasures(measureDim,measuresFound);
		
		// Paging is applied after every matching measure has been loaded; example: 20 measures,
		// from 15, size 10 gives 5 records.
		final int effectiveSize = Math.min(mRangeSize, measuresFound.size() - mRangeFrom);
		if (effectiveSize <= 0) {
			return Collections.emptyList();
		}
		List<IMeasureRecord> records = new ArrayList<IMeasureRecord>(effectiveSize);
		for (int i = mRangeFrom; i < mRangeFrom + effectiveSize; ++i) {
			records.add(MetadataRecordBuilder.buildMeasure(measuresFound.get(i), mSharedFieldIndex));
		}
		return records;
	}
	
	/**
	 * Find the measures matching the criteria of this MeasureRecordQuery.
	 * The found measures are added to the given result list.
	 * 
	 * @param dimension Measure dimension to work with.
	 * @param result Resulting measures.
	 * @throws TM1Exception
	 */
	private void findMeasures(TM1Dimension dimension, List<TM1Member> result) throws TM1Exception {
		// Find the default hierarchy of the measure dimension.
		TM1Hierarchy hierarchy = dimension.getDefaultHierarchy();
		if (null == hierarchy) { // Internal error.
			throw new QLSRuntimeException(TM1MessageKeys.MET_HierarchyNotFound,
					UniqueNameGenerator.createUniqueName(dimension.getName(),dimension.getDefaultHierarchyName()));
		}
		
		// Selectors are tried in the order mMUN, mRootsOnly, mLevelNumber, mLUN, then all; each
		// later one is ignored once an earlier one is set.
		if (null != mMUN) {
			// Strip off prefix, find MUN anywhere in hierarchy.
			String providerMUN = TM1Utils.convertMDDSMUNToProviderMUN(mMUN);
			// If both include flags are false, treeOps is empty and is passed to the loader as it
			// is.
			EnumSet<TreeOperator> treeOps = EnumSet.noneOf(TreeOperator.class);
			if (mIncludeSelf) {
				treeOps.add(TreeOperator.Self);
			}
			if (mIncludeChildren) {
				treeOps.add(TreeOperator.Children);
			}
			getLoader().loadMembersTreeOp(hierarchy, providerMUN, treeOps, result);
		}
		else if (mRootsOnly) {
			// Get all accessible roots of the default hierarchy.
			result.addAll(hierarchy.getAccessibleRoots());
		}
		else if (null != mLevelNumber) { // Get all member of a level specified by level number.
			TM1Level level = hierarchy.findLevel(mLevelNumber.intValue());
			// Unlike LevelRecordQuery, a level number or level unique name with no match throws
			// here instead of yielding an empty list.
			if (null == level) {
				throw new QLSRuntimeException(TM1MessageKeys.MET_LevelNumberNotFound,mLevelNumber,hierarchy.getUniqueName());
			}
			getLoader().loadLevelMembers(level, result);
		}
		else if (null != mLUN) { // Get all members of a level.
			// The level name is converted from MDDS form to provider form before the lookup, the
			// reverse of the conversion done on output.
			String providerLUN = TM1Utils.convertMDDSLUNToProviderLUN(mLUN);
			TM1Level level = hierarchy.findLevel(providerLUN);
			if (null == level) {
				throw new QLSRuntimeException(TM1MessageKeys.MET_LevelNotFound,mLUN);
			}
			getLoader().loadLevelMembers(level,result);
		}
		else { // Get all measures in the default hierarchy.
			// Null for both member and operators is the request for all members of the hierarchy.
			getLoader().loadMembersTreeOp(hierarchy, null, null, result);
		}
	}
	
	
	@Override
	public void release() {
		// No local resources to release.
	}
}
