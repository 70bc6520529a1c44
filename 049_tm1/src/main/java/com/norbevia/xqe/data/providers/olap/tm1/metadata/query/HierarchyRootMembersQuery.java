package com.norbevia.xqe.data.providers.olap.tm1.metadata.query;

import com.norbevia.xqe.data.providers.olap.tm1.TM1MessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1.TM1ODPException;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Cube;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Dimension;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Hierarchy;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Level;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Member;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1MetadataSession;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1AliasTable;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1Utils;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.RollupTypeEnum;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.util.LocalizedString;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.ArrayList;
import java.util.List;

/**
 * The data provider query class used to query Hierarchy Root Members.
 */
public class HierarchyRootMembersQuery
        extends MetadataQuery<MemberRecord>
{
	/**
	 * The cube name to search on (required).
	 */
	private String mCubeName = null;

	/**
	 * The HUN of the hierarchy filter (required).
	 */
	private String mHUN = null;

	/**
	 * The alias table used to build member captions.
	 */
	private TM1AliasTable mAliasTable = null;
	
	/**
	 * Construct a HierarchyRootMembersQuery.
	 */
	public HierarchyRootMembersQuery (TM1MetadataSession session)
	{
		super(session);
	}

	/**
	 * Set the cube name to search on (required).
	 * 
	 * @param name
	 *        The name of the cube to search on.
	 */
	public void setCubeName (String name)
	{
		mCubeName = name;
	}

	/**
	 * Set the HUN of the Hierarchy to find the root members of.
	 * @param hun
	 *      The Hierarchy Unique Name to filter on.
	 */
	public void setHUN (String hun)
	{
		mHUN = hun;
	}
	
	public void setAliasTable (TM1AliasTable aliasTable)
	{
		mAliasTable = aliasTable;
	}

	/**
	 * Executes the given hierarchy root members query and returns the results.
	 * 
	 * @return The list of acquired root member records.
	 * @throws TM1Exception
	 *         Thrown if a fatal error occurred during the query.
	 */
	@Override
	public List<MemberRecord> execute ()
			throws TM1Exception
	{
		// We must have a cube name and a hierarchy name.
		if (null == mCubeName)
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "A cube name was not specified.");
		if (null == mHUN)
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "A Hierarchy Unique Name was not specified.");

		TM1Cube cube = getLoader().loadCube(mCubeName, getCubeCache());
		if (null == cube)
			throw new TM1ODPException(TM1MessageKeys.MET_CANNOT_FIND_CUBE, mCubeName);
		// Passing true to findHierarchy is relied on for a missing hierarchy, as the result is
		// used without a null check.
		TM1Hierarchy hierarchy = TM1Utils.findHierarchy(cube, mHUN, true);
		List<TM1Member> accessibleRoots = hierarchy.getAccessibleRoots();
		List<MemberRecord> records = new ArrayList<MemberRecord>(accessibleRoots.size());
		for (TM1Member member : accessibleRoots)
		{
			records.add(buildRecord(member));
		}
		return records;
	}
	/**
	 * @param member
	 * 		The TM1 member object.
	 * @return The constructed member record.
	 */
	private MemberRecord buildRecord (TM1Member member)
	{
		TM1Level level = member.getLevel();
		TM1Hierarchy hierarchy = level.getHierarchy();
		TM1Dimension dimension = hierarchy.getDimension();
		TM1Cube cube = dimension.getCube();
        // Create a member record and fill it in with data.
		MemberRecord record = new MemberRecord();
        record.setCatalogName("CATALOG");
        record.setCubeName(cube.getName());
        record.setDimensionUniqueName(dimension.getUniqueName());
        record.setHierarchyUniqueName(hierarchy.getUniqueName());
        // Ragged parent-child roots are placed on level 0, so that level must exist in the
        // hierarchy.
        if (hierarchy.isParentChild() && hierarchy.isRagged())
        {
        	// For ragged parent-child hierarchies, all roots are reported on level 0.
    		record.setLevelNumber(0);
    		record.setLevelUniqueName(hierarchy.findLevel(0).getUniqueName());
        }
        else
        {
    		record.setLevelNumber(member.getLevelNumber());
    		record.setLevelUniqueName(level.getUniqueName());
        }
        // Roots have no parent, so the parent level number is -1.
        record.setParentLevelNumber(-1);
        record.setName(member.getName());
        record.setUniqueName(member.getUniqueName());
        record.setDescription(member.getDescription());
        record.setChildCardinality((int)member.getChildrenCardinality());
        // Every root is reported with the ROLLUP type regardless of its own kind.
        record.setRollupType(RollupTypeEnum.ROLLUP);
        record.setUniqueId(member.getName());
        record.setDynamicField("PPDS_KEY", member.getName());
		// The caption comes from the session locale rather than mLocale and may use the alias
		// table; a null table is passed through unchanged.
		LocalizedString caption = TM1Utils.buildLocalizedCaption(
				getSession().getLocale(), member.getCaption(), mAliasTable,
				dimension.getName(), member.getAliasValues());
		record.setCaption(caption);
		return record;
	}
}
