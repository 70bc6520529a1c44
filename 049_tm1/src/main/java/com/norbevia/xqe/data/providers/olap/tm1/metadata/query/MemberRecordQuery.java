/*
 * Answers a member metadata request against a TM1 cube. Restrictions come in through setters
 * before execute. Execute collects members by search criteria, by a member plus tree operators, or
 * by level, hierarchy, dimension or whole cube, then filters them by PPDS codes, applies the row
 * range and turns each member into a MemberRecord. setDynamicProperties fills the property names
 * that the loaders fetch and that buildRecord copies. For parent-child ragged hierarchies, an
 * AdjustedDepthTable counts each member's depth through its chain of loaded parents, and
 * buildRecord reports that depth instead of the member's stored level number.
 */
package com.norbevia.xqe.data.providers.olap.tm1.metadata.query;

import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.tm1.TM1MessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1.TM1ODPException;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Cube;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1DepthMemberQuery;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Dimension;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Hierarchy;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Level;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Member;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1MemberSearch;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1MetadataLoader;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1MetadataSession;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1AliasTable;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1Utils;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.RollupTypeEnum;
import com.norbevia.xqe.metadata.TreeOperatorEnum;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.transformation.ma.provider.MASearchCriteria;
import com.norbevia.xqe.util.LocalizedString;
import com.ibm.norbevia.tm1.TM1Exception;
import com.ibm.norbevia.tm1.TreeOperator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class MemberRecordQuery extends MetadataQuery<MemberRecord> {

    private static final String OR_DELIMITER = " or "; //$NON-NLS-1$
    private static final String BRACE = "["; //$NON-NLS-1$

    /**
     * Dynamic field that buildRecord fills from the last part of the member's unique name when the
     * member carries no value for it.
     */
    private static final String MEMBER_KEY = "MEMBER_KEY"; //$NON-NLS-1$

    private String mCubeName = null;
    private String mDUN = null;
    private String mHUN = null;
    private String mLUN = null;
    private Integer mLevelNumber = null;
    private String mMUN = null;

    /**
     * Null means no tree operators were given; execute then passes an empty set, never null.
     */
    private EnumSet<TreeOperatorEnum> mTreeOps = null;
    /**
     * Null disables PPDS filtering, while an empty collection filters out every member; see
     * filterPPDSCodes.
     */
    private Collection<String> mPPDSCodes = null;
    private MASearchCriteria mSearchCriteria = null;
    private TM1AliasTable mAliasTable = null;
    /**
     * Maps a short property name to the property string as it was requested; created by
     * setDynamicProperties, which must run before execute because buildRecord reads this map
     * without a null check.
     */
    private Map<String,String> mPropNameToUniqueName = null;

    /**
     * Short property names passed to every loader call; set to an empty array when
     * setDynamicProperties receives null.
     */
    private String[] dimProperties;

    /**
     * Cached answer of needToAdjustLevelNumbers; once set, none of the setters clears it, so later
     * calls on the same object reuse the first answer.
     */
    private Boolean mNeedToAdjustLevelNumbers = null;
    /**
     * Built by execute only when level numbers need adjusting; buildRecord reads it under the same
     * condition.
     */
    private AdjustedDepthTable mAdjustedDepthTable = null;


    public MemberRecordQuery(TM1MetadataSession session) {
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

    public void setMUN(String mun) {
        mMUN = mun;
    }

    public void setTreeOps(EnumSet<TreeOperatorEnum> treeOps) {
        mTreeOps = treeOps;
    }

    public void setPPDSCodes(Collection<String> ppdsCodes) {
        mPPDSCodes = ppdsCodes;
    }

    public void setSearchCriteria(MASearchCriteria searchCriteria) {
        mSearchCriteria = searchCriteria;
    }

    public void setAliasTable(TM1AliasTable aliasTable) {
        mAliasTable = aliasTable;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.data.providers.olap.tm1.metadata.query.MetadataQuery#execute()
     */
    @Override
    public List<MemberRecord> execute() throws TM1Exception {

        // Range checks run before anything else, so a bad range fails even when no cube name is
        // set.
        checkRangeRestrictions();

        if (null == mCubeName) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                          "A cube name was not specified."); //$NON-NLS-1$
        }

        // A range size of zero or less returns no rows without loading the cube.
        if (mRangeSize < 1) {
            return Collections.emptyList();
        }

        TM1Cube cube = getLoader().loadCube(mCubeName, getCubeCache());
        if (null == cube) {
            throw new TM1ODPException(TM1MessageKeys.MET_CANNOT_FIND_CUBE, mCubeName);
        }

        EnumSet<TreeOperator> tm1TreeOps;
        if (null != mTreeOps) {
            tm1TreeOps = convertTreeOps(mTreeOps);
        } else {
            tm1TreeOps = EnumSet.noneOf(TreeOperator.class);
        }

        List<TM1Member> membersFound = new ArrayList<TM1Member>();

        // Precedence: search criteria win over a member unique name, and both win over the level,
        // hierarchy, dimension and cube paths in findMembers.
        if (null != mSearchCriteria) {
            memberSearch(cube, tm1TreeOps, membersFound);
        }
        else if (null != mMUN) {
            findMembersWithTreeOps(cube, tm1TreeOps, membersFound);
        }
        else {
            findMembers(cube, membersFound);
        }

        // PPDS filtering
        List<TM1Member> filteredMembers = filterPPDSCodes(membersFound);

        // apply range
        int effectiveSize = Math.min(mRangeSize, filteredMembers.size() - mRangeFrom);
        if (effectiveSize <= 0) {
            return Collections.emptyList();
        }

        // apply level-number adjusting table, if needed
        if (needToAdjustLevelNumbers(cube, filteredMembers)) {
            // The table is built from the unfiltered members, so a parent removed by PPDS
            // filtering still gives its children their depth.
            buildAdjustedDepthTable(cube, membersFound);
        }

        // build records
        List<MemberRecord> records = new ArrayList<MemberRecord>(effectiveSize);
        for (int i = mRangeFrom; i < mRangeFrom + effectiveSize; i++) {
            records.add(buildRecord(filteredMembers.get(i)));
        }

        return records;
    }

    /**
     * Fills the depth table so that each parent is entered before its children, because
     * AdjustedDepthTable.addMember can only chain from a parent that is already present.
     */
    private void buildAdjustedDepthTable(TM1Cube cube, List<TM1Member> queryResult) throws TM1Exception {

        mAdjustedDepthTable = new AdjustedDepthTable();

        if (queryResult.isEmpty()) {
            return;
        }

        // In search mode, a result whose parent was already entered gets parent depth + 1 straight
        // away; otherwise its own ancestor chain is loaded, and this path returns without adding
        // the results again.
        if (mSearchCriteria != null) {
            for (TM1Member member : queryResult) {
                if (mAdjustedDepthTable.containsMUN(member.getParentMUN())) {
                    mAdjustedDepthTable.addMember(member);
                } else {
                    addAncestorsToAdjustedDepthTable(member);
                }
            }
            return;
        } else if (mMUN != null) {
            TM1Member member = TM1Utils.findMember(getSession(), cube, mMUN, true);
            addAncestorsToAdjustedDepthTable(member);
        } else if (mLUN != null || mLevelNumber != null) {
            addAncestorLevelsToAdjustedDepthTable(cube);
        }

        mAdjustedDepthTable.addMembers(queryResult.iterator());
    }

    /**
     * For level restrictions, loads every level above each target level in a ragged hierarchy, in
     * order from level 0 downward, so that each member's parent is already in the table when the
     * member is added.
     */
    private void addAncestorLevelsToAdjustedDepthTable(TM1Cube cube) throws TM1Exception {
        List<TM1Level> levels = new LinkedList<TM1Level>();
        if (mLUN != null) {
            levels.add(TM1Utils.findLevel(cube, mLUN, true));
        } else if (mLevelNumber != null) {
            int levelNumber = mLevelNumber.intValue();
            if (mHUN != null) {
                TM1Hierarchy hierarchy = TM1Utils.findHierarchy(cube, mHUN, true);
                // A level number paired with a hierarchy resolves to one level; with a dimension
                // or with neither, one level is taken per hierarchy.
                levels.add(getLowestLevelForDepth(hierarchy, levelNumber));
            } else if (mDUN != null) {
                Collection<TM1Hierarchy> hierarchies = TM1Utils.findDimension(cube, mDUN, true).getHierarchies();
                for (TM1Hierarchy hierarchy : hierarchies) {
                    levels.add(getLowestLevelForDepth(hierarchy, levelNumber));
                }
            } else {
                Collection<TM1Dimension> dimensions = cube.getDimensions();
                for (TM1Dimension dimension : dimensions) {
                    Collection<TM1Hierarchy> hierarchies = dimension.getHierarchies();
                    for (TM1Hierarchy hierarchy : hierarchies) {
                        levels.add(getLowestLevelForDepth(hierarchy, levelNumber));
                    }
                }
            }
        } else {
            // Not reachable from buildAdjustedDepthTable, which calls this only when a level
            // unique name or level number is set.
            throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionMissing,
                                          RestrictionType.LEVEL_UNIQUE_NAME.toString() + " or " +
                                          RestrictionType.LEVEL_NUMBER.toString());
        }

        for (TM1Level level : levels) {
            TM1Hierarchy hierarchy = level.getHierarchy();
            if (hierarchy.isRagged()) {
                // Example: a target at level 3 loads levels 0, 1 and 2 before the query results
                // are added.
                for (int levelNum = 0; levelNum < level.getLevelNumber(); levelNum++) {
                    TM1Level ancestorLevel = hierarchy.findLevel(levelNum);
                    List<TM1Member> levelMembers = new ArrayList<TM1Member>((int) ancestorLevel.getCardinality());
                    getLoader().loadLevelMembers(ancestorLevel, dimProperties, levelMembers);
                    mAdjustedDepthTable.addMembers(levelMembers.iterator());
                }
            }
        }
    }

    /**
     * Adds a member and its ancestor chain to the depth table, but only when the member's
     * hierarchy is ragged.
     */
    private void addAncestorsToAdjustedDepthTable(TM1Member member) throws TM1Exception {
        TM1Hierarchy hierarchy = member.getLevel().getHierarchy();
        if (hierarchy.isRagged()) {
            // A level 0 member or an accessible root has nothing above it to load, so it goes in
            // on its own and addMember gives it depth 0 unless its parent is already present.
            if (member.getLevelNumber() == 0 || hierarchy.getAccessibleRoots().contains(member)) {
                mAdjustedDepthTable.addMember(member);
            } else {
                EnumSet<TreeOperator> treeOps = EnumSet.of(TreeOperator.Self, TreeOperator.Ancestors);
                List<TM1Member> ancestors = new ArrayList<TM1Member>();
                getLoader().loadMembersTreeOp(member.getLevel().getHierarchy(), member.getProviderUniqueName(), treeOps, dimProperties, ancestors);
                // The Self and Ancestors list is read back to front, and addMember only counts a
                // parent that is already in the table, so this order decides which depths chain
                // together.
                mAdjustedDepthTable.addMembers(new InvertedList<TM1Member>(ancestors).iterator());
            }
        }
    }

    /**
     * Used by buildRecord once per member; after execute this returns the cached flag without any
     * lookup.
     */
    private boolean needToAdjustLevelNumbers(TM1Cube cube) throws TM1Exception {
        return needToAdjustLevelNumbers(cube, null);
    }

    /**
     * Chooses the hierarchy by the same precedence as the restrictions (level, hierarchy, member,
     * dimension, whole cube) and answers true when any hierarchy in scope is both parent-child and
     * ragged.
     */
    private boolean needToAdjustLevelNumbers(TM1Cube cube, List<TM1Member> queryResult) throws TM1Exception {
        if (mNeedToAdjustLevelNumbers != null) {
            return mNeedToAdjustLevelNumbers;
        }
        boolean someMissingRoots = false;
        if (mLUN != null) {
            TM1Level level = TM1Utils.findLevel(cube, mLUN, true);
            someMissingRoots = needToAdjustLevelNumbers(level.getHierarchy());
        } else if (mHUN != null) {
            TM1Hierarchy hierarchy = TM1Utils.findHierarchy(cube, mHUN, true);
            someMissingRoots = needToAdjustLevelNumbers(hierarchy);
        } else if (mMUN != null) {
            TM1Member member = null;
            // The member is looked for in the query results first, to avoid a separate lookup;
            // findMember is called with true only when it is not there.
            if (queryResult != null) {
                for (TM1Member result : queryResult) {
                    if (result.getProviderUniqueName().equals(mMUN)) {
                        member = result;
                        break;
                    }
                }
            }
            if (member == null) {
                member = TM1Utils.findMember(getSession(), cube, mMUN, true);
            }
            someMissingRoots = needToAdjustLevelNumbers(member.getLevel().getHierarchy());
        } else if (mDUN != null) {
            TM1Dimension dimension = TM1Utils.findDimension(cube, mDUN, true);
            for (TM1Hierarchy hierarchy : dimension.getHierarchies()) {
                if (needToAdjustLevelNumbers(hierarchy)) {
                    someMissingRoots = true;
                    break;
                }
            }

        } else {
            // The labelled break stops both loops at the first hierarchy that needs adjusting,
            // since one is enough to make the answer true.
            dimLoop:
            for (TM1Dimension dimension : cube.getDimensions()) {
                for (TM1Hierarchy hierarchy : dimension.getHierarchies()) {
                    if (needToAdjustLevelNumbers(hierarchy)) {
                        someMissingRoots = true;
                        break dimLoop;
                    }
                }
            }
        }
        mNeedToAdjustLevelNumbers = someMissingRoots;
        return someMissingRoots;
    }

    private boolean needToAdjustLevelNumbers(TM1Hierarchy hierarchy) {
        return hierarchy.isParentChild() && hierarchy.isRagged();
    }

    /**
     * Returns the deepest level reached by going depth levels below any accessible root, capped at
     * the hierarchy's last level. Example: 5 levels, roots at levels 0 and 2, depth 2: min(4, 2) =
     * 2 and min(4, 4) = 4, so level 4. With no accessible roots it returns level 0.
     */
    private TM1Level getLowestLevelForDepth(TM1Hierarchy hierarchy, int depth) {
        int maxLevelNumber = 0;
        for (TM1Member root : hierarchy.getAccessibleRoots()) {
            int currentMaxLevelNumber = Math.min(hierarchy.getLevels().size()-1, root.getLevelNumber() + depth);
            maxLevelNumber = Math.max(maxLevelNumber, currentMaxLevelNumber);
        }
        return hierarchy.findLevel(maxLevelNumber);
    }

    private void memberSearch(TM1Cube cube, EnumSet<TreeOperator> treeOps, List<TM1Member> result) throws TM1Exception {
        // Execute always passes a non-null set, so this check only guards other callers.
        if (null == treeOps) {
            throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionMissing,
                                          RestrictionType.TREEOP.toString());
        }

        TM1MemberSearch memberSearch = new TM1MemberSearch(getSession());

        // Search context precedence is member, then level, then hierarchy; a dimension alone is
        // not accepted. An unknown member is looked up with false and simply yields no results
        // instead of an error.
        if (null != mMUN) {
            TM1Member member = TM1Utils.findMember(getSession(),
                                                   cube, mMUN, false);
            if (null == member) {
                return; // member not found, nothing to search
            }

            memberSearch.setSearchContext(member);
        }
        else if (null != mLUN) {
            memberSearch.setSearchContext(TM1Utils.findLevel(cube, mLUN, true));
        }
        else if (null != mHUN) {
            memberSearch.setSearchContext(TM1Utils.findHierarchy(cube, mHUN, true));
            // The level number applies only to a hierarchy context; with a member or level context
            // it is not passed to the search.
            memberSearch.setLevelNumber(mLevelNumber);
        }
        else {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                          "Member search context was not specified."); //$NON-NLS-1$
        }

        memberSearch.setSearchCriteria(mSearchCriteria);
        memberSearch.setTreeOps(treeOps);
        memberSearch.setAliasTable(mAliasTable);
        memberSearch.setDimensionProperties(dimProperties);

        result.addAll(memberSearch.execute());
    }

    /**
     * Resolves the member's dimension and hierarchy from its unique name and loads the members
     * that the tree operators select relative to it.
     */
    private void findMembersWithTreeOps(TM1Cube cube, EnumSet<TreeOperator> treeOps, List<TM1Member> result) throws TM1Exception {
        if (null == treeOps) {
            throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionMissing,
                                          RestrictionType.TREEOP.toString());
        }

        // The incoming unique name is converted to the provider's form; roots are compared by
        // provider unique name.
        String providerMUN = TM1Utils.convertMDDSMUNToProviderMUN(mMUN);
        String providerDUN = TM1Utils.extractProviderDUNFromMDDSMUN(mMUN);
        String providerHUN = TM1Utils.extractProviderHUNFromMDDSMUN(mMUN);
        TM1Dimension dimension = cube.findDimension(providerDUN);
        if (null == dimension) {
            throw new TM1ODPException(TM1MessageKeys.MET_NONEXISTANT_DIMENSION, providerDUN);
        }

        TM1Hierarchy hierarchy = dimension.findHierarchy(providerHUN);
        if (null == hierarchy) {
            throw new TM1ODPException(TM1MessageKeys.MET_NONEXISTANT_HIERARCHY, providerHUN);
        }

        // Siblings of an accessible root are the other accessible roots, handled here without a
        // loader tree query. This branch returns early, so any other operator in the set is not
        // applied for a root member.
        if (treeOps.contains(TreeOperator.Siblings)) {
            List<TM1Member> accessibleRoots = hierarchy.getAccessibleRoots();
            for (TM1Member root : accessibleRoots) {
                if (root.getProviderUniqueName().equals(providerMUN)) {
                    if (dimProperties != null && dimProperties.length > 0) {
                        // The cached root list lacks property values, so roots are reloaded when
                        // properties were requested.
                        accessibleRoots = getLoader().loadAccessibleRootMembers(hierarchy, dimProperties);
                    }
                    result.addAll(accessibleRoots);
                    if (!treeOps.contains(TreeOperator.Self)) {
                        result.remove(root);
                    }
                    return; // we are done
                }
            }
            // member is not a root, just fall through to the code below
        }
        getLoader().loadMembersTreeOp(hierarchy, providerMUN, treeOps, dimProperties, result);
    }

    /**
     * Restriction precedence is level unique name, hierarchy, dimension, then the whole cube; a
     * level unique name ignores any level number.
     */
    private void findMembers(TM1Cube cube, List<TM1Member> result) throws TM1Exception {

        if (null != mLUN) {
            TM1Level level = TM1Utils.findLevel(cube, mLUN, true);

            getLoader().loadLevelMembers(level, dimProperties, result);
        }
        else if (null != mHUN) {
            TM1Hierarchy hierarchy = TM1Utils.findHierarchy(cube, mHUN, true);

            findMembers(hierarchy, result);
        }
        else if (null != mDUN) {
            TM1Dimension dimension = TM1Utils.findDimension(cube, mDUN, true);

            for (TM1Hierarchy hierarchy : dimension.getHierarchies()) {
                findMembers(hierarchy, result);
            }
        }
        else {
            for (TM1Dimension dimension : cube.getDimensions()) {
                for (TM1Hierarchy hierarchy : dimension.getHierarchies()) {
                    findMembers(hierarchy, result);
                }
            }
        }
    }

    /**
     * With a level number, level 0 means the accessible roots; other levels in a parent-child
     * ragged hierarchy are found by depth below each root, and in other hierarchies by the stored
     * level number.
     */
    private void findMembers(TM1Hierarchy hierarchy, List<TM1Member> result) throws TM1Exception {

        if (null != mLevelNumber) {
            int levelNumber = mLevelNumber;

            if (levelNumber == 0) {
                if (dimProperties != null && dimProperties.length > 0) {
                    result.addAll(getLoader().loadAccessibleRootMembers(hierarchy, dimProperties));
                } else {
                    result.addAll(hierarchy.getAccessibleRoots());
                }
            }
            else {
                // In a ragged parent-child hierarchy, stored level numbers do not match depth, so
                // one depth query runs per root and their results are appended one after another.
                if (hierarchy.isParentChild() && hierarchy.isRagged()) {
                    for (TM1Member root : hierarchy.getAccessibleRoots()) {
                        TM1DepthMemberQuery depthMemberQuery = new TM1DepthMemberQuery(getSession(), levelNumber);
                        depthMemberQuery.setSearchContext(root);
                        depthMemberQuery.setAliasTable(mAliasTable);
                        depthMemberQuery.setDimensionProperties(dimProperties);

                        result.addAll(depthMemberQuery.execute());
                    }
                }
                else {
                    TM1Level level = hierarchy.findLevel(levelNumber);

                    // A level number beyond the hierarchy's levels yields no members for that
                    // hierarchy instead of an error.
                    if (null != level) {
                        getLoader().loadLevelMembers(level, dimProperties, result);
                    }
                }
            }
        }
        else {
            getLoader().loadHierarchyMembers(hierarchy, dimProperties, result);
        }
    }

    /**
     * Keeps members whose name is in mPPDSCodes, in their original order. Null means no filter; an
     * empty collection returns an empty list.
     */
    private List<TM1Member> filterPPDSCodes(List<TM1Member> members) {
        if (null == mPPDSCodes) {
            return members;
        }
        if (mPPDSCodes.isEmpty()) {
            return Collections.emptyList();
        }
        // A member list cannot yield more matches than it has members, so the capacity is the
        // smaller of the two sizes.
        List<TM1Member> result = new ArrayList<TM1Member>(Math.min(members.size(), mPPDSCodes.size()));
        for (TM1Member m : members) {
            if (mPPDSCodes.contains(m.getName())) {
                result.add(m);
            }
        }
        return result;
    }

    /**
     * Maps each of the six supported operators one to one; any other value ends the whole request
     * with an internal error.
     */
    private static EnumSet<TreeOperator> convertTreeOps(EnumSet<TreeOperatorEnum> xqeTreeOps) {
        EnumSet<TreeOperator> result = EnumSet.noneOf(TreeOperator.class);

        for (TreeOperatorEnum op : xqeTreeOps) {
            switch (op) {
                case ANCESTORS:   result.add(TreeOperator.Ancestors);   break;
                case CHILDREN:    result.add(TreeOperator.Children);    break;
                case DESCENDANTS: result.add(TreeOperator.Descendants); break;
                case PARENT:      result.add(TreeOperator.Parent);      break;
                case SELF:        result.add(TreeOperator.Self);        break;
                case SIBLINGS:    result.add(TreeOperator.Siblings);    break;

                default:
                    throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                                  "Unsupported TreeOperatorEnum: " + op.toString()); //$NON-NLS-1$
            }
        }

        return result;
    }

    /**
     * Converts one member into a MemberRecord, adjusting its level number through the depth table
     * when execute found a parent-child ragged hierarchy in scope.
     */
    private MemberRecord buildRecord(TM1Member member) throws TM1Exception {
        TM1Level      level      = member.getLevel();
        TM1Hierarchy  hierarchy  = level.getHierarchy();
        TM1Dimension  dimension  = hierarchy.getDimension();
        TM1Cube       cube       = dimension.getCube();

        MemberRecord record = new MemberRecord();
        record.setCatalogName("CATALOG"); //$NON-NLS-1$
        record.setCubeName(cube.getName());
        record.setDimensionUniqueName(dimension.getUniqueName());
        record.setHierarchyUniqueName(hierarchy.getUniqueName());
        if (needToAdjustLevelNumbers(cube)) {
            int adjustedLevelNumber = mAdjustedDepthTable.getAdjustedLevelNumber(member);
            record.setLevelNumber(adjustedLevelNumber);
            // The level unique name follows the adjusted number, so the record names the level
            // that matches the reported depth.
            TM1Level adjustedLevel = hierarchy.findLevel(adjustedLevelNumber);
            record.setLevelUniqueName(adjustedLevel.getUniqueName());
        } else {
            record.setLevelNumber(member.getLevelNumber());
            record.setLevelUniqueName(level.getUniqueName());
        }

        record.setName(         member.getName());
        record.setUniqueName(   member.getUniqueName());
        record.setDescription(  member.getDescription());
        record.setChildCardinality((int)member.getChildrenCardinality());
        record.setRollupType(RollupTypeEnum.ROLLUP);

        // The member name is used as unique id and as PPDS_KEY, the same value that
        // filterPPDSCodes matches against.
        record.setUniqueId(member.getName());

        record.setDynamicField("PPDS_KEY",   member.getName()); //$NON-NLS-1$

        if (null != member.getParentMUN() && member.getParentMUN().length() > 0) {
            record.setParentCount(1);
            record.setParentUniqueName(TM1Utils.convertProviderMUNToMDDSMUN(hierarchy.getCommonMUNPrefix(),
                                                                             member.getParentMUN()));
            // Derived from the record's own level number, which may already be adjusted. Example:
            // adjusted level 3 gives parent level 2; a member without a parent gets -1.
            record.setParentLevelNumber(record.getLevelNumber() - 1);
        }
        else {
            record.setParentCount(0);
            record.setParentLevelNumber(-1);
        }

        LocalizedString caption = TM1Utils.buildLocalizedCaption(getSession().getLocale(),
                                                                 member.getCaption(), mAliasTable, dimension.getName(), member.getAliasValues());
        record.setCaption(caption);

        Map<String,Object> dynamicFields = member.getDynamicFields();

        // Only properties requested through setDynamicProperties are copied, stored under the
        // property string exactly as it was requested.
        for (String prop : dynamicFields.keySet()) {
            if (mPropNameToUniqueName.containsKey(prop)) {
                String propName = mPropNameToUniqueName.get(prop);
                record.setDynamicField(propName, dynamicFields.get(prop));
            }
        }

        // If MEMBER_KEY was requested but the member has no non-empty value for it, the last part
        // of the record's unique name is used instead.
        if(mPropNameToUniqueName.containsKey(MEMBER_KEY)) {
            if(!dynamicFields.containsKey(MEMBER_KEY) ||
                dynamicFields.get(MEMBER_KEY) == null || dynamicFields.get(MEMBER_KEY).toString().isEmpty()) {
              record.setDynamicField(MEMBER_KEY, TM1Utils.extractLastUniqueNamePart(record.getUniqueName()));
          }
        }

        return record;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.data.providers.olap.tm1.metadata.query.MetadataQuery#release()
     */
    @Override
    public void release() {
        // nothing to do
    }

    /**
     * Parses a comma separated property list into mPropNameToUniqueName and dimProperties. The map
     * is created once and never cleared, so entries from earlier calls stay; a null string empties
     * dimProperties but leaves the map as it was.
     */
    public void setDynamicProperties(String propString) {
        if(mPropNameToUniqueName == null) {
            mPropNameToUniqueName = new HashMap<String, String>();
        }
        if (propString == null){
            dimProperties = new String[0];
        }
        else {
            dimProperties = propString.split(","); //$NON-NLS-1$
            for(int i = 0; i < dimProperties.length; i++) {
                String prop = dimProperties[i].trim();
                String propName;
                if (prop.startsWith(BRACE)) {
                    // Takes the text after the last "[" without the final character. Example:
                    // "[Dim].[Color]" gives the short name "Color", stored against the full
                    // string.
                    propName = prop.substring(prop.lastIndexOf(BRACE)+1,prop.length()-1);
                }
                else {
                    propName = prop;
                }
                // Default fields and the parent level field are not kept, so they are neither
                // requested as extra properties nor copied by buildRecord.
                if (!TM1MetadataLoader.isDefaultField(prop) &&
                    !prop.equals(TM1Member.TM1MemberFields.PARENT_LEVEL.name())) {
                        mPropNameToUniqueName.put(propName,prop);
                }
            }
            String[] temp = new String[0];
            // dimProperties becomes the map's short names rather than the raw split values, so
            // duplicates collapse and the order follows the HashMap.
            dimProperties = mPropNameToUniqueName.keySet().toArray(temp);
        }
    }

    /**
     * Maps provider member unique names to depths counted from the top member entered, used in
     * place of stored level numbers in ragged parent-child hierarchies.
     */
    private class AdjustedDepthTable {

        Map<String, Integer> membersToDepth = new HashMap<String, Integer>();

        void addMembers(Iterator<TM1Member> iterator) {
            while (iterator.hasNext()) {
                addMember(iterator.next());
            }
        }

        /**
         * Depth is the parent's depth + 1 when the member is below level 0 and its parent is
         * already in the table, otherwise 0. Example: root A gets 0, B under A gets 1, C under B
         * gets 2. Adding a member again overwrites its depth.
         */
        void addMember(TM1Member member) {
            String parentMUN = member.getParentMUN();
            if (member.getLevelNumber() > 0 && parentMUN != null && !parentMUN.isEmpty() && membersToDepth.containsKey(parentMUN)) {
                membersToDepth.put(member.getProviderUniqueName(), membersToDepth.get(parentMUN) + 1);
            } else {
                membersToDepth.put(member.getProviderUniqueName(), 0);
            }
        }

        /**
         * Members never entered in the table keep their stored level number.
         */
        int getAdjustedLevelNumber(TM1Member member) {
            Integer levelNumber = membersToDepth.get(member.getProviderUniqueName());
            if (levelNumber == null) {
                return member.getLevelNumber();
            }
            return levelNumber;
        }

        boolean containsMUN(String memberUniqueName) {
            return membersToDepth.containsKey(memberUniqueName);
        }
    }

    /**
     * Presents a list from its last element to its first without copying it.
     */
    private final class InvertedList<T> implements Iterable<T> {

        ListIterator<T> iterator;

        private InvertedList(List<T> list) {
            // The cursor is made once here and shared by every iterator this object returns, so
            // the list can be walked only once per InvertedList.
            iterator = list.listIterator(list.size());
        }

        @Override
        public Iterator<T> iterator() {
            return new Iterator<T>() {
                @Override
                public boolean hasNext() {
                    return iterator.hasPrevious(); //inverted iteration
                }

                @Override
                public T next() {
                    return iterator.previous(); //inverted iteration
                }

                @Override
                public void remove() {
                    // Removes the element last returned by previous from the underlying list.
                    iterator.remove();
                }
            };
        }
    }

}
