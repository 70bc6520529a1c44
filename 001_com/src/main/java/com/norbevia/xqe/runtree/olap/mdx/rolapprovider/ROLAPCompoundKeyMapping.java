package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAttribute;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualMember;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.V5ProviderCompoundKeyMapping;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.V5ProviderQuery;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.CollectionCast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * CompoundKeyMapping is the class that performs aggregate awareness calculations. It determine when it is valuable to
 * read through the fact tables based on the member selections from a slicer or axis. A lot of logic performed on
 * members in this class rely on these members having proper ROLAPMember.LevelKeys initialized so all of them must be
 * ROLAPMemberProxy objects.
 */
public class ROLAPCompoundKeyMapping extends V5ProviderCompoundKeyMapping {
    private static final int NUM_MEMBERS_TO_PRINT = 20;
    private HashSet<IROLAPCommonMember> mRequestedMembers;

    private boolean completeLevel = false;
    private List<ROLAPMemberProxy> mOverridePredicateMembers;
    protected List<ROLAPMetaAttribute> mProjectedColumns;

    // the columns in the query for this level
    private int mNumColumns = 0;
    private int mColumnOffsetInQuery = -1;
    private ROLAPLevel mLevel = null;
    private boolean pchSelectionForOnlyLeafMembers = false;
    private double mPredicateThreshold;

    /**
     * The member predicate threshold is only applied when overfetching is allowed. Otherwise the exact member
     * selections are used and members that match the level keys without being selected are excluded.
     */
    private final boolean mOverfetchingAllowed;
    private static final int DEFAULT_MEMBER_PREDICATE_THRESHOLD = 90;
    private static final int HUNDRED_PERCENT = 100;
    /**
     * This is rebuilt each time a column is counted, so its size always matches mNumColumns. It is
     * reused for every row, which makes row lookup non-reentrant.
     */
    private ROLAPMember.LevelKeys levelKeys = new ROLAPMember.LevelKeys(getNumColumns());

    public ROLAPCompoundKeyMapping(boolean overfetchingAllowed) {
        this(DEFAULT_MEMBER_PREDICATE_THRESHOLD, overfetchingAllowed);
    }

    public ROLAPCompoundKeyMapping(int predicateThresholdPercent, boolean overfetchingAllowed) {
        mRequestedMembers = new HashSet<IROLAPCommonMember>();
        mProjectedColumns = new ArrayList<ROLAPMetaAttribute>();
        mOverfetchingAllowed = overfetchingAllowed;

        if (predicateThresholdPercent < 0) {
            predicateThresholdPercent = 0;
        } else if (predicateThresholdPercent > HUNDRED_PERCENT) {
            predicateThresholdPercent = HUNDRED_PERCENT;
        }

        // The percentage is clamped to 0..100 and stored as a fraction, for example 90 becomes
        // 0.9.
        this.setPredicateThreshold(((double) predicateThresholdPercent) / HUNDRED_PERCENT);
    }

    private void setPredicateThreshold(double threshold) {
        // Without overfetching, any nonzero threshold is forced to 0, so addToQuery takes the
        // exact-selection path and never merges children into parents.
        if (threshold != 0 && !mOverfetchingAllowed) {
            mPredicateThreshold = 0;
        } else {
            mPredicateThreshold = threshold;
        }
    }

    public IMember getMemberForRowResult(IValue[] row) {
        return getMemberForRowResult(row, mColumnOffsetInQuery);
    }

    @Override
    public <T> IMember getMemberForRowResult(List<T> row) {
        return getMemberForRowResult(row, mColumnOffsetInQuery);
    }

    // This method iterates through each LevelKeyPart and values retrieved from
    // the sql result set, sets the value into the levelKeyPart position in a
    // LevelKeys, and uses it lookup the database member from the Level with it.
    @SuppressWarnings("unchecked")
    private <T> IMember getMemberForRowResult(List<T> row, int offset) {
        IMember member = null;

        for (int i = 0; i < getNumColumns(); i++) {
            levelKeys.setKeyValue((IValue) row.get(offset + i), i);
        }

        member = findMemberByLevelKeys();

        return member;
    }

    // handle recursive hierarchy where levelKeys might need to be looked up in another ROLAPLevel
    // than mLevel.
    // additional check: make sure that the DB returned member level keys are actually present in the selections;
    // for a recursive hierarchy the member one level up is checked as well
    private IMember findMemberByLevelKeys() {
        IMember member = null;
        ROLAPHierarchy hierarchy = (ROLAPHierarchy) mLevel.getHierarchy();
        if (hierarchy.isRecursive()) {
            // In a recursive hierarchy the same key can belong to any level, so the first level
            // that resolves it wins.
            for (ILevel level : hierarchy.getLevels()) {
                member = ((ROLAPLevel) level).getMember(levelKeys);
                if (member != null) {
                    break;
                }
            }
        } else {
            member = mLevel.getMember(levelKeys);
        }

        // With a complete level every returned key is wanted. Otherwise a row whose member was not
        // selected is dropped and yields null. In a recursive hierarchy the key may belong to a
        // data member or its owner, so the related member is checked too before the row is
        // dropped.
        if (member != null && !completeLevel && !mRequestedMembers.contains(member)) {
            if (!hierarchy.isRecursive()) {
                return null;
            }
            // this could be a recursive hierarchy member, so look one level up
            if (member instanceof ROLAPDataMember) {
                member = member.getParent();
            } else {
                member = member.getDataMember();
            }
            if (!mRequestedMembers.contains(member)) {
                return null;
            }
        }

        return member;
    }

    public ROLAPLevel getLevel() {
        return mLevel;
    }

    protected void setLevel(ROLAPLevel level) {
        mLevel = level;
    }

    public boolean isLevelComplete() {
        return completeLevel;
    }

    /**
     * If the whole Level is requested, all the members of the level are materialized into the set first.
     *
     * @return the set of requested members
     */
    public HashSet<IROLAPCommonMember> getRequestedMembers() {
        // Materializing happens only after addAllMembersFromLevel has cleared the set. After that
        // the set is kept and completeLevel remains true.
        if (mRequestedMembers == null && completeLevel) {
            mRequestedMembers = new HashSet<IROLAPCommonMember>(mLevel.getCardinality());

            for (IMember m : mLevel.getAllMembers()) {
                mRequestedMembers.add((IROLAPCommonMember) m);
            }

            ROLAPLog.log("ROLAPQuery.Performance", "Had to materialize " + mRequestedMembers.size()
                    + " members into the mRequestedMembers set in ROLAPCompoundKeyMapping.");
        }

        return mRequestedMembers;
    }

    public void setMemberSelections(ROLAPLevel level, HashSet<IROLAPCommonMember> reqMembers) {
        if (!level.isAllLevel()) {
            // retrieve the columns for this level
            if (mLevel == null) {
                mLevel = level;
                ROLAPMetaLevel roLevel = level.getMetaLevel();
                mProjectedColumns = roLevel.getLevelKeys();
            }

            // The caller's set is stored without copying, so later changes made through
            // addMemberSelection are visible to the caller.
            mRequestedMembers = reqMembers;
        }
    }

    private IMember getMemberForRowResult(IValue[] row, int offset) {
        IMember member = null;

        for (int i = 0; i < getNumColumns(); i++) {
            levelKeys.setKeyValue(row[offset + i], i);
        }

        member = findMemberByLevelKeys();

        return member;
    }

    /**
     * Add this member to the set of members that are requested.
     *
     * @param member
     */
    @Override
    public void addMemberSelection(IMember member) {
        // ignore the AllLevel as it is never in the fact table.
        ROLAPLevel level = (ROLAPLevel) member.getLevel();
        if (!level.isAllLevel()) {
            // retrieve the columns for this level
            if (mLevel == null) {
                mLevel = level;
                ROLAPMetaLevel roLevel = level.getMetaLevel();
                mProjectedColumns = roLevel.getLevelKeys();
            }

            // The cast requires every non-All member to be an IROLAPCommonMember. Members of the
            // All level are skipped, so they never reach this set.
            mRequestedMembers.add((IROLAPCommonMember) member);
        }
    }

    /**
     * Add a list of members as a selection.
     *
     * @param selections
     */
    @Override
    public void addMemberSelections(List<IMember> selections) {
        for (IMember member : selections) {
            if (member instanceof ROLAPVirtualMember) {
                this.addMemberSelection(((ROLAPVirtualMember) member).getSourceMember());
            } else {
                this.addMemberSelection(member);
            }
        }
    }

    public void addMemberSelections(List<IMember> selections, ICube sourceCube) {
        for (IMember member : selections) {
            if (member instanceof ROLAPVirtualMember) {
                this.addMemberSelection(((ROLAPVirtualMember) member).getSourceMember(sourceCube));
            } else {
                this.addMemberSelection(member);
            }
        }
    }

    /**
     * Add all members from a level. It is not actually checked, but it is assumed the level actually has members that
     * exist in the fact table. We mark this level as complete.
     *
     * @param level
     */
    public void addAllMembersFromLevel(ROLAPLevel level) {
        // ignore the AllLevel as it is never in the fact table.
        if (!level.isAllLevel()) {
            mLevel = level;
            // retrieve the columns for this level
            ROLAPMetaLevel roLevel = level.getMetaLevel();
            mProjectedColumns = roLevel.getLevelKeys();

            // we assume for now that every member in this level is valid
            completeLevel = true;
            // Null marks "all members"; getRequestedMembers builds the set only when asked.
            mRequestedMembers = null;
        }
    }

    // if the level's hierarchy is recursive, return true
    public boolean hasRecursiveHierarchy() {
        return mLevel.hasRecursiveHierarchy();
    }

    @Override
    public void addToQuery(V5ProviderQuery subject) {
        this.addToQuery(subject, null);
    }

    public void addToQuery(V5ProviderQuery subject, ArrayList<Map<ROLAPMetaAttribute, HashSet<IValue>>> levelKeyValues) {
        ROLAPQuery query = (ROLAPQuery) subject;

        if (query.compoundKeyMappings == null) {
            query.compoundKeyMappings = new ArrayList<ROLAPCompoundKeyMapping>();
        }
        // add to the list of compoundKeyMappings in the query
        query.compoundKeyMappings.add(this);

        // if the selectionThreshold = 0 default to original behavior, or if the level's hierarchy is recursive,
        // add select without optimization
        if (hasRecursiveHierarchy()) {
            query.pchCompoundKeyMappings.add(this);
            // This assumes at least one requested member. An empty or null set, such as after
            // addAllMembersFromLevel, fails here.
            final IROLAPCommonMember sampleMember = mRequestedMembers.iterator().next();
            pchSelectionForOnlyLeafMembers = mLevel.hasRecursiveHierarchy()
                    && ((mRequestedMembers.size() > 1) || (mRequestedMembers.size() == 1 && ((IROLAPMember) sampleMember).isLeaf()));
        } else if (mPredicateThreshold == 0) {
            if (levelKeyValues != null && !levelKeyValues.isEmpty()) {
                addToQueryOriginal(query, levelKeyValues.get(0));
            } else {
                addToQueryOriginal(query, null);
            }
        } else {
            addToQueryOptimized(query, levelKeyValues);
        }
    }

    public Map<ROLAPMetaAttribute, Collection<IValue>> getPchLevelKeyFilters(IROLAPQuery.QueryTarget target) {
        Map<ROLAPMetaAttribute, Collection<IValue>> levelKeyFilters = new LinkedHashMap<ROLAPMetaAttribute, Collection<IValue>>();
        HashSet<IROLAPCommonMember> memberSelections = mRequestedMembers;

        ROLAPMetaAttribute column = mProjectedColumns.get(0);
        Iterator<IROLAPCommonMember> it = memberSelections.iterator();
        // For fact queries with non-leaf selections, each member is expanded to its own key or its
        // descendants' keys. Every put uses the same first column, so only the last member's
        // values remain in the map.
        if ((target != IROLAPQuery.QueryTarget.AGG_TABLE && !isPchSelectionForLeafMembersOnly())) {
            while (it.hasNext()) {
                IROLAPCommonMember v = it.next();
                if (v instanceof ROLAPDataMember) {
                    Collection<IValue> values = new ArrayList<IValue>();
                    values.add(v.getLevelKeys().getKeyValues()[0]);
                    levelKeyFilters.put(column, values);
                } else {
                    HashSet mbrSet = new HashSet<IMember>(((IMemberCubics) v).getDescendants());

                    Collection<IValue> values = new ArrayList<IValue>();
                    Iterator<IROLAPCommonMember> memberIt = mbrSet.iterator();
                    while (memberIt.hasNext()) {
                        IROLAPCommonMember member = memberIt.next();
                        // Member proxies in some cases return null for level keys
                        if (member.getLevelKeys() != null) {
                            values.add(member.getLevelKeys().getKeyValues()[0]);
                        }
                    }
                    levelKeyFilters.put(column, values);
                }
            }
        } else {
            // For aggregate tables or leaf-only selections, the first key part of every selected
            // member is collected into one filter.
            Collection<IValue> values = new ArrayList<IValue>();
            while (it.hasNext()) {
                IROLAPCommonMember v = it.next();
                values.add(v.getLevelKeys().getKeyValues()[0]);
            }
            levelKeyFilters.put(column, values);
        }
        return levelKeyFilters;
    }

    /**
     * Registers the pch level key column as a filter to be parameterized and, when shouldProjectPchColumn allows it,
     * projects the level key columns.
     *
     * @param subject
     * @param target
     */
    public void addPchProjectionGroupingAttributes(ROLAPQuery subject, IROLAPQuery.QueryTarget target) {
        // The offset is fixed on the first call only, so repeated calls do not shift where this
        // level's keys are read in result rows.
        if (mColumnOffsetInQuery == -1) {
            mColumnOffsetInQuery = subject.getAttributeCount();
        }
        ROLAPMetaAttribute column = mProjectedColumns.get(0);

        subject.addLevelKeyFilterToBeParameterized(column);

        if (shouldProjectPchColumn(target)) {
            addProjectedColumnsToAttributeAvoidDuplicates(subject, target);
        }
    }

    public boolean shouldProjectPchColumn(IROLAPQuery.QueryTarget target) {
        // Projecting on an aggregate table while the fact query does not project would give the
        // two queries different columns, so projection requires a leaf-only selection.
        final boolean wouldCauseDifferentAggFactProjections = (target == IROLAPQuery.QueryTarget.AGG_TABLE && !isPchSelectionForLeafMembersOnly());
        final boolean shouldProjectPchColumn = isPchSelectionForLeafMembersOnly() && !wouldCauseDifferentAggFactProjections;
        return shouldProjectPchColumn;
    }

    public boolean isPchSelectionForLeafMembersOnly() {
        return pchSelectionForOnlyLeafMembers;
    }

    private void addToQueryOriginal(ROLAPQuery subject, Map<ROLAPMetaAttribute, HashSet<IValue>> levelKeyValues) {
        // The offset is taken before any attribute is added, so this level's key columns start at
        // this index in each result row.
        mColumnOffsetInQuery = subject.getAttributeCount();

        HashSet<IROLAPCommonMember> memberSelections = getRequestedMembers();
        if (levelKeyValues == null) {
            ArrayList<IROLAPCommonMember> memberList = new ArrayList<IROLAPCommonMember>();
            memberList.addAll(memberSelections);
            levelKeyValues = getLevelKeyValues(memberList);
        }

        for (Iterator<ROLAPMetaAttribute> it = levelKeyValues.keySet().iterator(); it.hasNext();) {
            ROLAPMetaAttribute column = it.next();
            subject.addAttribute(column, IROLAPQuery.QueryTarget.COMMON);
            incrementNumColumns();
            // Each key column filters independently, so the cross product of the values can match
            // members that were never selected; the exclusions below remove them.
            subject.addFilter(column, levelKeyValues.get(column));
        }

        if (!mOverfetchingAllowed) {
            // see if this selection would cause overfetching
            addExclusionsForOverfetchMembers(subject, levelKeyValues, memberSelections);
        }
    }

    // the member selection can match extra level key combinations; members of the level that match
    // the key filters without being selected are excluded
    private void addExclusionsForOverfetchMembers(ROLAPQuery subject,
            Map<ROLAPMetaAttribute, HashSet<IValue>> keyValuesMap,
            HashSet<IROLAPCommonMember> memberSelections) {
        // enumerate all members of the dim that match the filter
        IROLAPMember[] lMems = mLevel.getROLAPMembers(false);
        for (IROLAPMember lMem : lMems) {
            ROLAPMember.LevelKeys lKeys = ((IROLAPCommonMember) lMem).getLevelKeys();
            IValue[] keys = lKeys.getKeyValues();
            boolean keysMatch = true;
            // enumerate all level keys for matching members
            for (int j = 0; j < keys.length; j++) {
                // This assumes each member's key length and order match mProjectedColumns, and
                // that every column has an entry in the map.
                HashSet<IValue> keyValues = keyValuesMap.get(mProjectedColumns.get(j));
                if (!keyValues.contains(keys[j])) {
                    keysMatch = false;
                    break;
                }
            }
            // if the memberSet does not contain the key, add an exclusion filter
            // to remove members which had matching level keys
            if (keysMatch && !memberSelections.contains(lMem)) {
                subject.addExclusionFilter((IROLAPCommonMember) lMem);
            }
        }
    }

    private void addToQueryOptimized(ROLAPQuery subject,
            ArrayList<Map<ROLAPMetaAttribute, HashSet<IValue>>> predicateList) {
        mColumnOffsetInQuery = subject.getAttributeCount();

        if (predicateList == null) {
            predicateList = getOptimizedPredicate();
        }
        if (predicateList != null) {
            // Several groups, one per level, are passed as a list of alternative filters keyed by
            // dimension. A single group becomes plain column filters.
            if (predicateList.size() > 1) {
                // Add predicateList to  ROLAPQuery
                // This could lead to a bug if different levels of the same heirarchy
                // are being queryed in the same query. Need to track extra filters per level.
                ROLAPMetaAttribute column = predicateList.get(0).keySet().iterator().next();
                String dim = column.getParent().getName();
                subject.addExtraFilterList(dim, predicateList);
            } else if (predicateList.size() > 0) {
                Map<ROLAPMetaAttribute, HashSet<IValue>> keyValues = predicateList.get(0);
                for (Iterator<ROLAPMetaAttribute> it = keyValues.keySet().iterator(); it.hasNext();) {
                    ROLAPMetaAttribute column = it.next();
                    subject.addFilter(column, keyValues.get(column));
                }
            }
        }
        // Projection follows the filters and uses the offset taken at entry, so result rows line
        // up with the level key columns.
        addProjectedColumnsToAttribute(subject);
    }

    public ArrayList<Map<ROLAPMetaAttribute, HashSet<IValue>>> getSelectionsLevelKeys() {
        // An empty list means no level key filters can be given for recursive hierarchies or
        // complete levels.
        if (hasRecursiveHierarchy() || completeLevel) {
            return new ArrayList<Map<ROLAPMetaAttribute, HashSet<IValue>>>();
        }

        if (mPredicateThreshold == 0) {
            ArrayList<IROLAPCommonMember> memberList = new ArrayList<IROLAPCommonMember>();
            memberList.addAll(getRequestedMembers());
            Map<ROLAPMetaAttribute, HashSet<IValue>> keyValues = getLevelKeyValues(memberList);
            ArrayList<Map<ROLAPMetaAttribute, HashSet<IValue>>> keyValuesList = new ArrayList<Map<ROLAPMetaAttribute, HashSet<IValue>>>();
            keyValuesList.add(keyValues);
            return keyValuesList;

        }
        return getOptimizedPredicate();
    }

    private ArrayList<Map<ROLAPMetaAttribute, HashSet<IValue>>> getOptimizedPredicate() {
        List<ROLAPMemberProxy> reducedMembers = this.mOverridePredicateMembers;
        // Override members take precedence. A complete level with no override leaves
        // reducedMembers null and yields an empty list.
        if (reducedMembers == null && !completeLevel) {
            reducedMembers = optimizeMemberPredicate(getRequestedMembers().toArray(new IROLAPCommonMember[0]), false);
        }
        ArrayList<Map<ROLAPMetaAttribute, HashSet<IValue>>> predicateList = new ArrayList<Map<ROLAPMetaAttribute, HashSet<IValue>>>();

        if (reducedMembers != null) {

            for (Iterator<ROLAPMemberProxy> iter = reducedMembers.iterator(); iter.hasNext();) {
                ROLAPLevel level = (ROLAPLevel) iter.next().getLevel();
                // If any reduced member is in the All level, the predicate is dropped entirely,
                // which means the query has no filter on this level.
                if (level.isAllLevel()) {
                    return predicateList;
                }
            }

            HashMap<Level, ArrayList<IROLAPCommonMember>> memberGroup = new LinkedHashMap<Level, ArrayList<IROLAPCommonMember>>();

            for (Iterator<ROLAPMemberProxy> iter = reducedMembers.iterator(); iter.hasNext();) {
                IMember member = iter.next();
                Level level = (Level) member.getLevel();
                ArrayList<IROLAPCommonMember> mbrs = memberGroup.get(level);
                if (mbrs == null) {
                    mbrs = new ArrayList<IROLAPCommonMember>();
                }
                mbrs.add((IROLAPCommonMember) member);
                memberGroup.put(level, mbrs);
            }

            // Members at different levels have different key columns, so each level gets its own
            // map. Insertion order is kept by the LinkedHashMap.
            if (memberGroup.keySet().size() > 1) {
                for (Iterator<Level> keyIter = memberGroup.keySet().iterator(); keyIter.hasNext();) {
                    Level key = keyIter.next();
                    ArrayList<IROLAPCommonMember> memberlist = memberGroup.get(key);
                    Map<ROLAPMetaAttribute, HashSet<IValue>> keyValues = getLevelKeyValues(memberlist);
                    Map<ROLAPMetaAttribute, HashSet<IValue>> mbrsMap = new LinkedHashMap<ROLAPMetaAttribute, HashSet<IValue>>();
                    Iterator<ROLAPMetaAttribute> columnIt = keyValues.keySet().iterator();
                    while (columnIt.hasNext()) {
                        ROLAPMetaAttribute column = columnIt.next();
                        mbrsMap.put(column, keyValues.get(column));
                    }
                    predicateList.add(mbrsMap);
                }
            } else {
                for (Iterator<ArrayList<IROLAPCommonMember>> groupIt = memberGroup.values().iterator(); groupIt.hasNext();) {
                    ArrayList<IROLAPCommonMember> memberlist = groupIt.next();
                    Map<ROLAPMetaAttribute, HashSet<IValue>> keyValues = getLevelKeyValues(memberlist);
                    predicateList.add(keyValues);
                }
            }
        }
        return predicateList;
    }

    private void addProjectedColumnsToAttribute(ROLAPQuery subject) {
        for (Iterator<ROLAPMetaAttribute> it = mProjectedColumns.iterator(); it.hasNext();) {
            ROLAPMetaAttribute column = it.next();
            subject.addAttribute(column, IROLAPQuery.QueryTarget.COMMON);
            incrementNumColumns();
        }
    }

    protected void addProjectedColumnsToAttributeAvoidDuplicates(ROLAPQuery subject,
            IROLAPQuery.QueryTarget target) {
        for (Iterator<ROLAPMetaAttribute> it = mProjectedColumns.iterator(); it.hasNext();) {
            ROLAPMetaAttribute column = it.next();

            int curCount = subject.getAttributeSelections(target).size();
            int index = column.addAttributeAvoidingDuplicates(subject, target);

            // only count columns newly added to the COMMON target, so the level key offset
            // used in query results stays right when a column is a duplicate
            if (curCount == index && target == IROLAPQuery.QueryTarget.COMMON) {
                incrementNumColumns();
            }
        }
    }

    private HashMap<ROLAPMetaAttribute, HashSet<IValue>> getLevelKeyValues(ArrayList<IROLAPCommonMember> members) {
        HashMap<ROLAPMetaAttribute, HashSet<IValue>> keyValues = new LinkedHashMap<ROLAPMetaAttribute, HashSet<IValue>>();
        List<ROLAPMetaAttribute> predicateColumns = null;

        for (Iterator<IROLAPCommonMember> itr = members.iterator(); itr.hasNext();) {
            ROLAPMemberProxy mbr = (ROLAPMemberProxy) itr.next();
            ROLAPLevel level = (ROLAPLevel) mbr.getLevel();
            ROLAPMetaLevel metaLevel = level.getMetaLevel();
            // The columns come from each member's own level, so one call may mix columns of
            // several levels in a single map.
            predicateColumns = metaLevel.getLevelKeys();

            ROLAPMember.LevelKeys levelKey = mbr.getLevelKeys();
            // Members without level keys add nothing to the filter.
            if (levelKey != null) {
                IValue[] levelKeyValues = levelKey.getKeyValues();
                for (int i = 0; i < levelKeyValues.length; i++) {
                    HashSet<IValue> set = keyValues.get(predicateColumns.get(i));
                    if (set == null) {
                        set = new HashSet<IValue>();
                    }
                    set.add(levelKeyValues[i]);
                    keyValues.put(predicateColumns.get(i), set);
                }
            }
        }

        return keyValues;
    }

    /**
     * Expects the memberSelections to be a list of leaf members or membmers from the lowest level of their hierarchies.
     */
    @SuppressWarnings("unchecked")
    private ArrayList<ROLAPMemberProxy> optimizeMemberPredicate(IROLAPCommonMember[] memberSelections,
            boolean recursiveCall) {
        HashMap<ROLAPMemberProxy, Collection<IROLAPCommonMember>> pcMap = new LinkedHashMap<ROLAPMemberProxy, Collection<IROLAPCommonMember>>(
                memberSelections.length / 2);
        if (memberSelections.length > 0) {
            ROLAPMemberProxy mbr = (ROLAPMemberProxy) memberSelections[0];
            ROLAPMemberProxy parent = (ROLAPMemberProxy) mbr.getROLAPParent();
            ROLAPLevel pLevel = null;

            if (parent != null) {
                pLevel = (ROLAPLevel) parent.getLevel();
            }
            // When the parent level has fewer members than there are selections, scanning every
            // parent's children is cheaper than looking up each selection's parent. Only the first
            // selection's parent level is checked, so this relies on all selections sharing one
            // level.
            if (pLevel != null && pLevel.getROLAPCardinality() < memberSelections.length) {
                IROLAPMember[] mems = pLevel.getROLAPMembers(false);
                HashSet<IROLAPCommonMember> selSet = new HashSet<IROLAPCommonMember>(Arrays.asList(memberSelections));
                for (IROLAPMember mem : mems) {
                    List<IROLAPCommonMember> children = CollectionCast.uncheckedCast(mem.getChildren());
                    // retainAll changes the list that getChildren returned; this only stays local
                    // if getChildren hands back a fresh list.
                    children.retainAll(selSet);
                    if (!children.isEmpty()) {
                        pcMap.put((ROLAPMemberProxy) mem, children);
                    }
                }
            } else {
                // group children into parent buckets
                for (int i = 0; i < memberSelections.length; i++) {
                    mbr = (ROLAPMemberProxy) memberSelections[i];
                    parent = (ROLAPMemberProxy) mbr.getROLAPParent();
                    Collection<IROLAPCommonMember> value = pcMap.get(parent);
                    if (value == null) {
                        HashSet<IROLAPCommonMember> mbrList = new LinkedHashSet<IROLAPCommonMember>();
                        mbrList.add(mbr);
                        pcMap.put(parent, mbrList);
                    } else {
                        value.add(mbr);
                    }

                }
            }
        }

        // pick parents which have a percentage of their children selected
        int numReplacedChildren = 0;
        // The keys are copied to an array so entries can be removed from pcMap while it is
        // processed below.
        Object[] parents = pcMap.keySet().toArray();
        ROLAPMemberProxy[] parentList = new ROLAPMemberProxy[parents.length];

        int parentIdx = 0;
        for (int i = 0; i < parents.length; i++) {
            ROLAPMemberProxy parent = (ROLAPMemberProxy) parents[i];
            if (parent != null) {
                Collection<IROLAPCommonMember> mbrList = pcMap.get(parent);
                // The threshold is a fraction of the parent's child count, truncated toward zero:
                // 10 children at 0.9 gives 9, so 9 or more selected children qualify the parent.
                // With 3 children at 0.9 the product 2.7 truncates to 2, so 2 of 3 already
                // qualifies.
                int threshold = (int) (parent.getChildrenCardinality() * mPredicateThreshold);

                if (mbrList.size() >= threshold) {
                    if (mbrList.size() == 1) {
                        ROLAPLevel level = (ROLAPLevel) parent.getLevel();
                        // prevent replacing level 1 member selections of 1 with all members since that is lossy
                        if (level.isAllLevel()) {
                            continue;
                        }
                    }
                    parentList[parentIdx++] = parent;
                    numReplacedChildren += mbrList.size();
                }
            }
        }

        // If no parents meet the predicate threshold requirement, don't optimize the predicate.
        ArrayList<ROLAPMemberProxy> returnMbrs = new ArrayList<ROLAPMemberProxy>();
        if (parentIdx > 0) {
            ROLAPMemberProxy[] newParentArray = new ROLAPMemberProxy[parentIdx];
            System.arraycopy(parentList, 0, newParentArray, 0, parentIdx);

            ROLAPMemberProxy firstParent = newParentArray[0];
            // Only the first parent's level decides whether the root level is selected; all
            // qualifying parents are then taken together.
            boolean rootSelected = newParentArray[0].getLevel().isRootLevel();
            // auto select if there are no simpler (multi-level keys) levelkeys that remain as part of the
            // selection
            if (rootSelected || (parentIdx == 1 && !parentHasSmallerLevelKey(firstParent))) {
                // select the optimized members, remove them from the others
                for (ROLAPMemberProxy newParent : newParentArray) {
                    returnMbrs.add(newParent);
                    pcMap.remove(newParent); // remove the parent that has met the threshold
                }
            } else {

                ArrayList<ROLAPMemberProxy> optimizedList = optimizeMemberPredicate(newParentArray, true);
                // A nested call always accepts its own result, and only the outermost call weighs
                // whether the whole reduction is worth it.
                if (recursiveCall || isOptimizedSelectionEfficient(optimizedList, memberSelections, numReplacedChildren)) {
                    returnMbrs.addAll(optimizedList);

                    // remove the parent that has met the threshold
                    for (ROLAPMemberProxy parent : newParentArray) {
                        pcMap.remove(parent);
                    }
                }
            }

            if (ROLAPLog.isOn("ROLAPQuery", LogLevel.INFO) && !recursiveCall) {
                String ellipsis = "";
                IROLAPCommonMember[] membersToPrint;
                if (memberSelections.length > NUM_MEMBERS_TO_PRINT) {
                    ellipsis = "..." + (memberSelections.length - NUM_MEMBERS_TO_PRINT) + " more.";
                    membersToPrint = new IROLAPCommonMember[NUM_MEMBERS_TO_PRINT];
                    System.arraycopy(memberSelections, 0, membersToPrint, 0, NUM_MEMBERS_TO_PRINT);
                } else {
                    membersToPrint = memberSelections;
                }
                ROLAPLog.log("ROLAPQuery", String.format(
                        "Member predicate optimization selected parent members: %s\n" + " from original members: %s%s", returnMbrs, Arrays.toString(membersToPrint), ellipsis));
            }
        }
        // add the remaining leaf selections
        Object[] keys = pcMap.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            Collection<IROLAPCommonMember> values = pcMap.get(keys[i]);
            returnMbrs.addAll((Collection) values);

        }
        return returnMbrs;
    }

    /**
     * Returns true if this member's parent has fewer level key parts than the member itself.
     *
     * @param member
     * @return whether the parent's level key is smaller
     */
    private boolean parentHasSmallerLevelKey(ROLAPMemberProxy member) {
        ROLAPMemberProxy parent = ((ROLAPMemberProxy) member.getROLAPParent());
        if (parent == null) {
            return false;
        }
        // A parent with no level keys (All level) counts as 0 parts, and having no parent counts
        // as not smaller.
        return (getNumLevelKeyParts(parent) < getNumLevelKeyParts(member));
    }

    private boolean isOptimizedSelectionEfficient(ArrayList<ROLAPMemberProxy> optimizedList,
            IROLAPCommonMember[] memberSelections, int numReplacedChildren) {
        final int maxMultipartKeys = 30;
        final int minAbsoluteReduction = 100;
        int mpKeyCount;

        boolean optimizedPredWorthwhile = true;

        // bad optimization or none of the children were optimized away
        if (optimizedList.size() * 2 >= numReplacedChildren && optimizedList.size() + minAbsoluteReduction >= numReplacedChildren
                && numReplacedChildren != memberSelections.length) {
            optimizedPredWorthwhile = false;
            if (ROLAPLog.isOn("ROLAPQuery", LogLevel.INFO)) {
                ROLAPLog.log("ROLAPQuery", String.format(
                        "Member predicate optimization rejected optimized members because there wasn't a significant simplification: %d:%d", numReplacedChildren, optimizedList.size()));
            }
            // reject the optimization if there are more than 30 composite keys
        } else if (getNumLevelKeyParts((ROLAPMemberProxy) memberSelections[0]) <= 1) {
            mpKeyCount = 0; // count for multipart selections
            for (ROLAPMemberProxy mem : optimizedList) {
                if (getNumLevelKeyParts(mem) > 1) {
                    // The post-increment compares the count before adding, so rejection happens on
                    // the 31st member with a multipart key, not the 30th.
                    if (mpKeyCount++ == maxMultipartKeys) {
                        optimizedPredWorthwhile = false;
                        if (ROLAPLog.isOn("ROLAPQuery", LogLevel.INFO)) {
                            ROLAPLog.log("ROLAPQuery", String.format(
                                    "Member predicate optimization rejected optimized members because there were too many composite keys: %s", optimizedList));
                        }
                        break;
                    }
                }
            }
        }
        return optimizedPredWorthwhile;
    }

    private static int getNumLevelKeyParts(ROLAPMemberProxy mem) {
        // All-level members have no level keys, so they count as 0 parts instead of being
        // dereferenced.
        if (((ROLAPLevel) mem.getLevel()).isAllLevel()) {
            return 0;
        }
        int keySize = mem.getLevelKeys().getKeyValues().length;
        return keySize;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("\n firstCol: " + mColumnOffsetInQuery + "  numCols: " + getNumColumns() + "\nLevel: " + mLevel + "  level complete: " + completeLevel);

        if (mRequestedMembers != null) {
            sb.append("\nSelections: " + mRequestedMembers + "\n");
        }

        return sb.toString();
    }

    private int getNumColumns() {
        return mNumColumns;
    }

    private void incrementNumColumns() {
        mNumColumns++;
        // A new key buffer is sized to the new column count; values already set in the old buffer
        // are not carried over.
        levelKeys = new ROLAPMember.LevelKeys(mNumColumns);
    }

    public void setOverridePredicateMembers(List<ROLAPMemberProxy> overridePredicateMembers) {
        mOverridePredicateMembers = overridePredicateMembers;
    }
}
