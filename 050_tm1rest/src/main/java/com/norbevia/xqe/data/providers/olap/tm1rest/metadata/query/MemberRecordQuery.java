/*
 * Resolves TM1 cube members and turns them into MemberRecord objects for a metadata request. The
 * setters hold the request state, and execute reads it. execute checks the cube name and range,
 * loads the cube, and converts the tree operators. It then follows exactly one path: search
 * criteria go to memberSearch, a MUN goes to findMembersWithTreeOps, and otherwise findMembers
 * walks a level, hierarchy, dimension or the whole cube. The gathered members are cut to
 * mRangeSize and converted with buildRecord. buildRecord renames dynamic properties using the map
 * that setDynamicProperties fills. Most of the loading is done by the loader, which receives the
 * property names, range and query modes.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.metadata.query;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTMessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTODPException;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Cube;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Dimension;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Hierarchy;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Level;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Member;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1RESTMetadata;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1RESTMetadataSession;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.QueryMode;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.TM1Utils;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.TreeOperator;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.RollupTypeEnum;
import com.norbevia.xqe.metadata.TreeOperatorEnum;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.runtree.ma.MAMunValidationException;
import com.norbevia.xqe.transformation.ma.provider.MASearchCriteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemberRecordQuery extends MetadataQuery<MemberRecord>
{
    private static final String BRACE = "["; //$NON-NLS-1$
    // int value to determine loading range for certain TReeOps
    private final static int RANGE = 51;

    private String mCubeName = null;
    private String mDUN = null;
    private String mHUN = null;
    private String mLUN = null;
    private Integer mLevelNumber = null;
    private String mMUN = null;

    /**
     * Maps a short property name to the property text as it was supplied. It is created on the
     * first setDynamicProperties call and added to on later calls, never cleared.
     */
    private Map<String,String> mPropNameToUniqueName = null;

    /**
     * The short property names handed to every loader call. When this array is non-empty, the root
     * lookups reload roots through the loader instead of using the hierarchy's cached roots.
     */
    private String[] dimProperties;

    private MASearchCriteria mSearchCriteria = null;
    private EnumSet<TreeOperatorEnum> mTreeOps = null;
    private boolean mDataQuery = false;
    private boolean mMunValidationQuery = false;

    public MemberRecordQuery (TM1RESTMetadataSession session)
    {
        super(session);
    }

    public void setCubeName (String cubeName)
    {
        mCubeName = cubeName;
    }

    public void setDUN (String dun)
    {
        mDUN = dun;
    }

    public void setHUN (String hun)
    {
        mHUN = hun;
    }

    public void setLUN (String lun)
    {
        mLUN = lun;
    }

    public void setLevelNumber (Integer levelNumber)
    {
        mLevelNumber = levelNumber;
    }

    public void setMUN (String mun)
    {
        mMUN = mun;
    }

    public void setSearchCriteria (MASearchCriteria searchCriteria)
    {
        mSearchCriteria = searchCriteria;
    }

    public void setTreeOps (EnumSet<TreeOperatorEnum> treeOps)
    {
        mTreeOps = treeOps;
    }

    /**
     * Worked example: "[Dim].[Color], Size" is split on commas and trimmed. "[Dim].[Color]" starts
     * with a bracket, so its short name is the text after the last "[" without the final
     * character, which gives "Color". "Size" keeps its own name. The map becomes
     * Color→"[Dim].[Color]" and Size→"Size".
     */
    public void setDynamicProperties (String propString)
    {
        if (mPropNameToUniqueName == null)
        {
            mPropNameToUniqueName = new HashMap<String,String>();
        }
        if (propString == null)
        {
            dimProperties = new String[0];
        }
        else
        {
            dimProperties = propString.split(",");
            for (int i = 0 ; i < dimProperties.length ; i++)
            {
                String prop = dimProperties[i].trim();
                String propName = prop;
                if (prop.startsWith("["))
                {
                    // Assumes the bracketed form ends with "]", since the final character is
                    // dropped without being checked.
                    propName = prop.substring(prop.lastIndexOf("[")+1, prop.length()-1);
                }
                mPropNameToUniqueName.put(propName, prop);
            }
            String[] temp = new String[]{};
            // The parsed array is replaced by the map's key set. Duplicate short names therefore
            // collapse to one, and the order follows the HashMap rather than the input string.
            dimProperties = mPropNameToUniqueName.keySet().toArray(temp);
        }
    }

    public void setDataQuery (boolean dataQuery)
    {
        mDataQuery = dataQuery;
    }

    public void setMunValidationQuery (boolean munValidationQuery)
    {
        mMunValidationQuery = munValidationQuery;
    }

    @Override
    public void release ()
    {
    }

    @Override
    public List<MemberRecord> execute ()
    {
        checkRangeRestrictions();
        
        if (null == mCubeName)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "A cube name was not specified.");//$NON-NLS-1$
        }

        if (mRangeSize < 1)
        {
            return Collections.emptyList();
        }

    	TM1Cube cube = getLoader(getCubeLocales()).loadCube(mCubeName,getCubeCache());

        if (null == cube)
        {
            throw new TM1RESTODPException(TM1RESTMessageKeys.MET_CANNOT_FIND_CUBE, mCubeName);
        }

        EnumSet<TreeOperator> tm1TreeOps;

        if (null != mTreeOps)
        {
            tm1TreeOps = convertTreeOps(mTreeOps);
        }
        else
        {
            tm1TreeOps = EnumSet.noneOf(TreeOperator.class);
        }

        // These modes are passed on to the loader and also decide how MUN failures are reported
        // and whether the root shortcut applies.
        Set<QueryMode> queryModes = EnumSet.noneOf(QueryMode.class);
        if (mDataQuery)
        {
            queryModes.add(QueryMode.DataQuery);
        }
        if (mMunValidationQuery)
        {
            queryModes.add(QueryMode.MunValidationQuery);
        }

        List<TM1Member> membersFound = new ArrayList<TM1Member>();

        // Search criteria take precedence over a MUN, and a MUN takes precedence over the level,
        // hierarchy and dimension restrictions.
        if (null != mSearchCriteria)
        {
            memberSearch (cube,tm1TreeOps, queryModes,membersFound);
        }

        else if (null != mMUN)
        {
            findMembersWithTreeOps (cube, tm1TreeOps, queryModes, membersFound);
        }

        else
        {
            findMembers(cube, membersFound);
        }

        if (membersFound.isEmpty())
        {
            return Collections.emptyList();
        }

        // Slicing starts at index 0. The offset mRangeFrom is given to the loader calls in
        // findMembers and memberSearch, so only the size limit is applied here.
        int effectiveSize = Math.min(mRangeSize, membersFound.size());

        List<MemberRecord> records = new ArrayList<MemberRecord>(effectiveSize);

        for (int i = 0; i < effectiveSize; ++i)
        {
            records.add(buildRecord (membersFound.get(i), mPropNameToUniqueName));
        }

        return records;
    }

    private void findMembers (TM1Cube cube, List<TM1Member> result)
    {
        // Restrictions are tried in order LUN, HUN, DUN, and finally the whole cube. Only the
        // first one that is set is used.
        if (null != mLUN)
        {
            TM1Level level = TM1Utils.findLevel(cube,mLUN,true);
            TM1Hierarchy hierarchy = level.getHierarchy();
            // Level 0 of a parent-child hierarchy is answered from the accessible roots without
            // the loader, so the range and property arguments are not applied on this branch.
            if (level.getLevelNumber() == 0 && hierarchy.isParentChild())
            {
                result.addAll(hierarchy.getAccessibleRoots());
            }
            else
            {
                getLoader(getCubeLocales()).loadLevelMembers(level,dimProperties,mRangeFrom,mRangeSize, mDataQuery,result);
            }
        }

        else if (null != mHUN)
        {
            TM1Hierarchy hierarchy = TM1Utils.findHierarchy(cube,mHUN,true);
            findMembers (hierarchy,result);
        }

        else if (null != mDUN)
        {
            TM1Dimension dimension = TM1Utils.findDimension(cube,mDUN,true);

            for (TM1Hierarchy hierarchy : dimension.getHierarchies())
            {
                findMembers(hierarchy,result);

                // Each hierarchy call can add more than is needed, so the list may go beyond
                // mRangeSize; execute trims it.
                if (result.size() >= mRangeSize)
                {
                    break;
                }
            }
        }
        else
        {
            for (TM1Dimension dimension : cube.getDimensions())
            {
                for (TM1Hierarchy hierarchy : dimension.getHierarchies())
                {
                    findMembers(hierarchy,result);

                    // This break leaves only the hierarchy loop. The dimension loop continues with
                    // the next dimension.
                    if (result.size() >= mRangeSize)
                    {
                        break;
                    }
                }
            }
        }
    }


    /**
     * Splits the MUN into a provider member name, dimension and hierarchy. In MUN-validation mode,
     * a lookup failure becomes an MAMunValidationException with a message localized to mLocale.
     * Otherwise it becomes a TM1RESTODPException.
     */
    private void findMembersWithTreeOps (TM1Cube cube, Set<TreeOperator> treeOps,Set<QueryMode> queryModes,List<TM1Member> result)
    throws TM1RESTODPException
    {
        if (null == treeOps)
        {
            throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionMissing,RestrictionType.TREEOP.toString());
        }

        String memberName = TM1Utils.convertV5MUNToProviderMUN(mMUN);
        String providerDUN = TM1Utils.extractProviderDUNFromV5MUN(mMUN);
        String providerHUN = TM1Utils.extractProviderHUNFromV5MUN(mMUN);

        TM1Dimension dimension = cube.findDimension(providerDUN);
        if (null == dimension)
        {
        	if (queryModes.contains(QueryMode.MunValidationQuery))
        	{
        		List<IXQEQueryNode> emptyContext = new ArrayList<IXQEQueryNode>();
        		XQEMessage message = new XQEMessage(TM1RESTMessageKeys.MET_NONEXISTANT_DIMENSION, providerDUN, emptyContext);
        		String errMessage = message.getBody(mLocale);
        		throw new MAMunValidationException(MAMunValidationException.Status.InvalidDimension, errMessage);
        	}
        	else
        	{
        		throw new TM1RESTODPException(TM1RESTMessageKeys.MET_NONEXISTANT_DIMENSION, providerDUN);
        	}
        }

        TM1Hierarchy hierarchy = dimension.findHierarchy(providerHUN);
        if (null == hierarchy)
        {
        	if (queryModes.contains(QueryMode.MunValidationQuery))
        	{
        		List<IXQEQueryNode> emptyContext = new ArrayList<IXQEQueryNode>();
        		XQEMessage message = new XQEMessage(TM1RESTMessageKeys.MET_NONEXISTANT_HIERARCHY, providerHUN, emptyContext);
        		String errMessage = message.getBody(mLocale);
        		throw new MAMunValidationException(MAMunValidationException.Status.InvalidHierarchy, errMessage);
        	}
        	else
        	{
        		throw new TM1RESTODPException(TM1RESTMessageKeys.MET_NONEXISTANT_HIERARCHY, providerHUN);
        	}
        }

        //optimization for accessible roots query
        if (treeOps.isEmpty() || (treeOps.size() == 1 && treeOps.contains(TreeOperator.Self) && !queryModes.contains(QueryMode.DataQuery)))
        {
            List<TM1Member> accessibleRoots = hierarchy.getAccessibleRoots();

            for (TM1Member root : accessibleRoots)
            {
                if (root.getName().equals(memberName))
                {
                    result.add(root);

                    return;
                }
            }
        }

        // The siblings of a root are the accessible roots. This branch returns only when the
        // member is itself a root; any other member goes on to the loader.
        if (treeOps.contains(TreeOperator.Siblings))
        {
            List<TM1Member> accessibleRoots = hierarchy.getAccessibleRoots();

            for (TM1Member root : accessibleRoots)
            {
                if (root.getName().equals(memberName))
                {
                	// When dynamic properties are requested, the roots are reloaded through the
                	// loader instead of taken from the cached list.
                	if (this.dimProperties != null && this.dimProperties.length > 0 )
                	{
                		accessibleRoots = getLoader(getCubeLocales()).loadAccessibleRootMembers(hierarchy); 
                	}
                	
                    result.addAll(accessibleRoots);

                    // Without Self, the matched root is taken out, leaving only its siblings.
                    if (!treeOps.contains(TreeOperator.Self))
                    {
                        result.remove(root);
                    }

                    return;
                }
            }
        }

        // General case: the loader resolves the member and applies the operators, starting at
        // offset 0 with size RANGE.
        getLoader(getCubeLocales()).loadMembersTreeOp(hierarchy,memberName,treeOps,queryModes,dimProperties,0,RANGE, result);
    }


    /**
     * A level number selects members by depth; without one, every hierarchy member is loaded
     * within the requested range. Level 0 returns the accessible roots, and a ragged parent-child
     * hierarchy returns nothing for deeper levels. A level number with no matching level adds
     * nothing.
     */
    private void findMembers (TM1Hierarchy hierarchy, List<TM1Member> result)
    {
        if (null != mLevelNumber)
        {
            int levelNumber = mLevelNumber.intValue();
            
            if (levelNumber == 0)
            {
            	if (this.dimProperties != null && this.dimProperties.length > 0 )
            	{
            		result.addAll(getLoader(getCubeLocales()).loadAccessibleRootMembers(hierarchy));
            	}
            	else
            	{
            		result.addAll(hierarchy.getAccessibleRoots());
            	}
            }
            else if (hierarchy.isParentChild() && hierarchy.isRagged())
            {
            	//hierarchy have no levels in ragged p/c case so return empty
            	List<TM1Member> members = Collections.emptyList();
            	result.addAll(members);
            }
            else
            {
                TM1Level level = hierarchy.findLevel(levelNumber);

                if (null != level)
                {
                    getLoader(getCubeLocales()).loadLevelMembers(level,dimProperties,mRangeFrom,mRangeSize, mDataQuery,result);
                }
            }
        }

        else
        {
            getLoader(getCubeLocales()).loadHierarchyMembers(hierarchy,dimProperties,mRangeFrom,mRangeSize,result);
        }
    }

    /**
     * Chooses the search context in order: the metadata the MUN resolves to, the LUN level, or the
     * HUN hierarchy. If a level number is also set, the hierarchy is narrowed to that level. An
     * unresolved MUN ends the search with no members added, and having no context at all is an
     * error.
     */
    private void memberSearch (TM1Cube cube, Set<TreeOperator> treeOps,Set<QueryMode> queryModes,List<TM1Member> result)
    throws TM1RESTODPException
    {
        if (null == treeOps)
        {
            throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionMissing,RestrictionType.TREEOP.toString());
        }

        TM1RESTMetadata metadata = null;

        if (null != mMUN)
        {
            metadata = TM1Utils.findMetadata(getSession(),cube,mMUN);

            if (null == metadata)
            {
                return;
            }
        }

        else if (null != mLUN)
        {
            metadata = TM1Utils.findLevel(cube,mLUN,true);
        }

        else if (null != mHUN)
        {
            metadata = TM1Utils.findHierarchy(cube,mHUN,true);

            if (null != metadata && null != mLevelNumber)
            {
                metadata = ((TM1Hierarchy) metadata).findLevel(mLevelNumber.intValue());
            }
        }

        else
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Member search context was not specified." );//$NON-NLS-1$
        }

        getLoader(getCubeLocales()).loadMemberSearch(metadata,mSearchCriteria,treeOps,queryModes,dimProperties,mRangeFrom,mRangeSize,result);

    }

    /**
     * Passes an empty map, so dynamic fields keep their own names.
     */
    public static MemberRecord buildRecord (TM1Member member)
    {
        return buildRecord (member, new HashMap<String,String>());
    }

    @SuppressWarnings("nls")
    public static MemberRecord buildRecord (TM1Member member, Map<String,String> propNameToUniqueName)
    {
        TM1Level level = member.getLevel();
        TM1Hierarchy hierarchy = level.getHierarchy();
        TM1Dimension dimension = hierarchy.getDimension();
        TM1Cube cube = dimension.getCube();

        MemberRecord record = new MemberRecord();

        record.setCatalogName("CATALOG");

        record.setCubeName(cube.getName());

        record.setDimensionUniqueName(dimension.getUniqueName());

        record.setHierarchyUniqueName(hierarchy.getUniqueName());

        record.setLevelNumber((int) member.getLevelNumber());

        record.setLevelUniqueName(level.getUniqueName());

        record.setName(member.getName());

        record.setUniqueName(member.getUniqueName());

        record.setDescription(member.getDescription());

        record.setChildCardinality((int) member.getChildrenCardinality());

        record.setRollupType(RollupTypeEnum.ROLLUP);

        record.setUniqueId(member.getName());

        record.setDynamicField("PPDS_KEY",member.getName()); //$NON-NLS-1$

        // A non-empty parent MUN gives one parent one level up. For example, a member at level 3
        // gets parent level 2. A member without a parent gets parent count 0 and parent level -1.
        if (null != member.getParentMUN() && member.getParentMUN().length() > 0)
        {
            record.setParentCount(1);

            record.setParentUniqueName(member.getParentMUN());

            record.setParentLevelNumber(record.getLevelNumber() - 1);

        }
        else
        {
            record.setParentCount(0);

            record.setParentLevelNumber(-1);
        }

        record.setCaption(member.getLocalizedCaption());

        Map<String,Object> dynamicFields = member.getDynamicFields();

        // A field whose name appears as a key in the map is stored under the supplied text, for
        // example Color stored as "[Dim].[Color]". Any other field keeps its own name.
        for (Map.Entry<String, Object> prop : dynamicFields.entrySet())
        {
            if (propNameToUniqueName.containsKey(prop.getKey()))
            {
                String propUniqueName = propNameToUniqueName.get(prop.getKey());
                record.setDynamicField(propUniqueName, prop.getValue());
            }
            else
            {
                record.setDynamicField(prop.getKey(), prop.getValue());
            }
        }

        // Fall back to the last part of the unique name when no member key is available
        Object memberKey = dynamicFields.get("MEMBER_KEY");
        // A Value whose isNull is true counts as missing even if its string form is not empty.
        if (memberKey == null || (memberKey.toString()).isEmpty()|| memberKey instanceof Value && ((Value)memberKey).isNull())
        {
            record.setDynamicField("MEMBER_KEY", TM1Utils.extractLastUniqueNamePart(member.getUniqueName()));
        }

        return record;
    }

    /**
     * Maps the six supported operators one to one. Any other constant raises an internal error,
     * which stops the whole query.
     */
    private static EnumSet<TreeOperator> convertTreeOps (EnumSet<TreeOperatorEnum> xqeTreeOps)
    {
        EnumSet<TreeOperator> result = EnumSet.noneOf(TreeOperator.class);

        for (TreeOperatorEnum op : xqeTreeOps)
        {
            switch (op)
            {
                case ANCESTORS:
                {
                    result.add(TreeOperator.Ancestors);
                    break;
                }
                case CHILDREN:
                {
                    result.add(TreeOperator.Children);
                    break;
                }
                case DESCENDANTS:
                {
                    result.add(TreeOperator.Descendants);
                    break;
                }
                case PARENT:
                {
                    result.add(TreeOperator.Parent);
                    break;
                }
                case SELF:
                {
                    result.add(TreeOperator.Self);
                    break;
                }
                case SIBLINGS:
                {
                    result.add(TreeOperator.Siblings);
                    break;
                }
                default:
                {
                    throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Unsupported TreeOperatorEnum: " + op.toString() );//$NON-NLS-1$
                }
            }
        }

        return result;
    }

}
