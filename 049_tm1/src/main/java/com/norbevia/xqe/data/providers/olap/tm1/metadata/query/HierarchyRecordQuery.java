package com.norbevia.xqe.data.providers.olap.tm1.metadata.query;

import com.norbevia.xqe.data.providers.olap.tm1.TM1MessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1.TM1ODPException;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Cube;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Dimension;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Hierarchy;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1MetadataSession;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1Utils;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.util.LocalizedString;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The data provider query class used to query {@link HierarchyRecord}s.
 * @see HierarchyRecord
 */
public class HierarchyRecordQuery
        extends MetadataQuery<HierarchyRecord>
{
	/**
	 * The cube name to search on (required).
	 */
	private String mCubeName = null;
	
	/**
	 * The Dimension Unique Name to search on (optional).
	 */
	private String mDUN = null;
	
	/**
	 * The Hierarchy Unique Name to search on (optional).
	 */
	private String mHUN = null;
	
	/**
	 * Construct a HierarchyRecordQuery.
	 * @param session
	 * 		The parent session.
	 */
	public HierarchyRecordQuery (TM1MetadataSession session)
	{
		super(session);
	}
	
	/**
	 * Set the cube name to search on (required).
	 * @param name
	 * 		The name of the cube to search on.
	 */
	public void setCubeName (String name)
	{
		mCubeName = name;
	}
	
	/**
	 * Set the Dimension Unique Name (optional).
	 * @param dun
	 *      The Dimension Unique Name to search on.
	 */
	public void setDUN (String dun)
	{
	    mDUN = dun;
	}
	
	/**
	 * Set the Hierarchy Unique Name (optional).
	 * @param hun
	 *      The Hierarchy Unique Name to search on.
	 */
	public void setHUN (String hun)
	{
	    mHUN = hun;
	}

	/**
	 * Executes the given hierarchy query and returns the results.
	 * @return The list of acquired hierarchy records.
	 * @throws TM1Exception
	 * 		Thrown if a fatal error occurred during the query.
	 */
	@Override
	public List<HierarchyRecord> execute ()
			throws TM1Exception
	{
		checkRangeRestrictions();
		// We must have a cube name.
		if (null == mCubeName)
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "A cube name was not specified.");

		if (mRangeSize < 1)
			return Collections.<HierarchyRecord>emptyList();
		TM1Cube cube = getLoader().loadCube(mCubeName, getCubeCache());
		if (null == cube)
			throw new TM1ODPException(TM1MessageKeys.MET_CANNOT_FIND_CUBE, mCubeName);
		List<TM1Hierarchy> hierarchiesFound = new ArrayList<TM1Hierarchy>();
		// A HUN takes precedence over a DUN; when both are set the DUN is ignored.
		if (null != mHUN)
		{
		    // We just want one hierarchy. Find it, if it exists.
		    TM1Hierarchy hierarchy = TM1Utils.findHierarchy(cube, mHUN, false);
		    if (null != hierarchy)
		        hierarchiesFound.add(hierarchy);
		}
	    else if (null != mDUN)
	    {
            // We just want one dimension. Find it, if it exists.
            TM1Dimension dimension = TM1Utils.findDimension(cube, mDUN, false);
            // An unmatched DUN leaves the list empty, so the query returns nothing rather than
            // failing.
            if (null != dimension)
            	hierarchiesFound.addAll(dimension.getHierarchies());
	    }
		else
		{
	        // We don't have a specific dimension or hierarchy, so look at the whole cube.
	        for (TM1Dimension dimension : cube.getDimensions())
	            hierarchiesFound.addAll(dimension.getHierarchies());
		}
		// Limit by range.
		int effectiveSize = Math.min(mRangeSize, hierarchiesFound.size() - mRangeFrom);
		if (effectiveSize <= 0)
			return Collections.<HierarchyRecord>emptyList();
		List<HierarchyRecord> records = new ArrayList<HierarchyRecord>(effectiveSize);
		for (int i = mRangeFrom; i < mRangeFrom+effectiveSize; ++i)
		{
			records.add(buildRecord(hierarchiesFound.get(i)));
		}
		return records;
	}
	/**
	 * @param hierarchy
	 * 		The TM1 hierarchy object.
	 * @return The constructed hierarchy record.
	 */
	private HierarchyRecord buildRecord (TM1Hierarchy hierarchy)
	{
		TM1Dimension dimension = hierarchy.getDimension();
		TM1Cube cube = dimension.getCube();
        // Create a hierarchy record and fill it in with data.
        HierarchyRecord record = new HierarchyRecord();
        record.setCatalogName("CATALOG");
        record.setCubeName(cube.getName());
        record.setDimensionUniqueName(dimension.getUniqueName());
        record.setName(hierarchy.getName());
		record.setCaption(new LocalizedString(mLocale, hierarchy.getCaption()));
        record.setUniqueName(hierarchy.getUniqueName());
        record.setDescription(hierarchy.getCaption());
        // The cardinality is narrowed to int, so values above the int range would wrap.
        record.setCardinality((int)hierarchy.getCardinality());
        record.setRagged(hierarchy.isRagged());
        record.setBalanced(hierarchy.isBalanced());
        record.setParentChild(hierarchy.isParentChild());
        // The default member name is converted without an emptiness check, unlike the all member
        // below.
        String defaultMUN = TM1Utils.convertProviderMUNToMDDSMUN(hierarchy.getCommonMUNPrefix(),
        		hierarchy.getDefaultMemberUN());
        record.setDefaultMemberUniqueName(defaultMUN);
        // An empty all-member name means no highest rollup member is set on the record; the name
        // must not be null.
        if (hierarchy.getAllMemberUN().length() > 0)
        {
        	String allMUN = TM1Utils.convertProviderMUNToMDDSMUN(hierarchy.getCommonMUNPrefix(), hierarchy.getAllMemberUN());
        	record.setHighestRollupMemberUniqueName(allMUN);
        }
        record.setHidden(false);
        // The hierarchy name serves as both the unique id and the PPDS_KEY dynamic field.
        record.setUniqueId(hierarchy.getName());
        record.setDynamicField("PPDS_KEY", hierarchy.getName());
        return record;
	}

	@Override
	public void release ()
	{
	}
}
