/*
 * Tracks which level key columns a cube query must project for one hierarchy, and which members
 * were selected at each level, then uses them to build and read a tabular-stream query.
 * addMemberSelection records a member and its mapped ancestors. adjustProjectedLevelsToLowestLevel
 * may insert lower levels, and removeUnusedProjectedLevels can later drop them again. addToQuery
 * appends the columns and member filters and records where they start. getMemberForRowResult then
 * walks each result row's key columns from that offset down the member tree.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.data.values.MemberRSAPIValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.V5QueryOverTabularStream;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.tabstream.LoadDMRCubeSingleV5Query;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.V5ProviderCompoundKeyMapping;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.V5ProviderQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class DMRCompoundKeyMapping extends V5ProviderCompoundKeyMapping {
    
    /**
     * If more than this many qualifying members are selected, the individual 
     * member filter may be dropped 
     */
    private static final int SELECTION_FILTER_THRESHOLD = 20;
    
    /**
     * Level size assumed when a level's members are not all loaded, so a selection above half of
     * it (1000) drops the member filter in addToQuery.
     */
    private static final int FILTER_LEVEL_SIZE = 2000;
    
    /**
     * Upper bound on lowest-level descendants per qualifying member;
     * adjustProjectedLevelsToLowestLevel abandons adding the lowest level when the quotient
     * exceeds it.
     */
    private static final int MAXIMUM_CELL_FETCHING_RATIO = 100;

    /**
     * Business-key query item expressions, one per projected level. When filled from a single
     * member chain or by the optimization's ordered insert, index 0 holds the lowest level and the
     * last index the highest.
     */
    private final List <String> projectedColumns;
    private final Map <String, DMRLevel> projectedColumnToLevel;
    /**
     * One TreeSet per level, so members are kept in natural order and a member selected twice is
     * stored once.
     */
    private final Map <DMRLevel, Set<IMember>> levelToQualifingMembers;
    /**
     * Row index of the first projected column; stays -1 until addToQuery adds columns.
     */
    private int columnOffsetInQuery = -1;
    /**
     * Levels inserted by adjustProjectedLevelsToLowestLevel, recorded from the lowest upward
     * within a call, so index 0 is the lowest one added.
     */
    private List<ILevel> levelsAddedByOptimization = null;
    
    public Map<DMRLevel, Set<IMember>> getLevelToQualifyingMembers() {
        return levelToQualifingMembers;
    }

    public DMRCompoundKeyMapping () {
        projectedColumns = new ArrayList <String>();
        projectedColumnToLevel = new HashMap <String, DMRLevel>();
        levelToQualifingMembers = new HashMap <DMRLevel, Set<IMember>>();
        levelsAddedByOptimization = new ArrayList <ILevel>();
    }
    
    /**
     * Returns null rather than a partial match when a key fails to resolve.
     */
    @Override
    public<T> IMember getMemberForRowResult(List<T> row) {
        return getMemberForRowResult(row, false);
    }

    /**
     * Reads the key columns from columnOffsetInQuery onward, in the top-down order addToQuery
     * added them. The highest projected level, last in projectedColumns, anchors the walk: the
     * first key is looked up on that level, or, when it sits at index 1, as a child of the parent
     * level's first member. Each later key picks a child of the member found so far. At least one
     * column must be projected.
     */
    public<T> IMember getMemberForRowResult(List<T> row, boolean bReturnPreMember) {
        int columnCount = projectedColumns.size();
        IMember member = null;
        
        IMember preMember = null;
        
        DMRLevel level = projectedColumnToLevel.get (
                projectedColumns.get(projectedColumns.size() - 1));
        
        if (level.getIndex() == 1) { // level directly below the root level: start from the root member
            member = level.getPreviousLevel().getMembers().get(0);
        }
        
        for (int i = columnOffsetInQuery; i < columnOffsetInQuery + columnCount; ++i) {
            Value v = (Value) row.get(i);
            if (v instanceof MemberRSAPIValue) {
                v = ((MemberRSAPIValue) v).getBusinessKeyValue();
            }
            
            // Kept before each step so that, with bReturnPreMember set, the deepest match is
            // returned on failure; e.g. with three key columns where only the third matches
            // nothing, the member found for the second comes back.
            preMember = member;
            
            if (member == null) {
                // A missing or null key value is looked up as the empty string.
                String keyComponent = "";
                
                if (v != null && !v.isNull())
                    keyComponent = v.getV5formattedString();
                
                // Reached only on the first column and only when no root member was preset, since
                // the loop breaks as soon as a lookup fails.
                member = level.getMember(keyComponent);
            } else {
                member = ((IDMRMember) member).searchChildMemberAsPerBusinessKeyValue(v);
            }
            
            if (member == null) 
                break;
        }
        
        if (member == null && bReturnPreMember) {
            return preMember;
        } else {
            return member;
        }
    }
    
    /**
     * Recurses through getParent, so each mapped level gets its key column once and the member
     * joins that level's set. Recursion stops at the first level not mapped to a relational
     * column, so ancestors above it are not recorded.
     */
    @Override
    public void addMemberSelection(IMember member) {
        DMRLevel level = (DMRLevel) member.getLevel();
        
        if (!level.isMappedToRelationalColumn()) {
            // levels not mapped to a relational column are not projected
            return;
        }
        
        String businessKeyItem = level.getQueryItemExpressionForKey();
        
        // A level's key column is added only for its first member, so repeated selections on one
        // level keep a single column.
        if (!projectedColumnToLevel.containsKey(businessKeyItem)) {
            projectedColumns.add(businessKeyItem);
            projectedColumnToLevel.put(businessKeyItem, level);
        }
        
        Set<IMember> qualifyingMembers = levelToQualifingMembers.get(level);
        
        if (qualifyingMembers == null) {
            qualifyingMembers = new TreeSet<IMember>();
            levelToQualifingMembers.put(level, qualifyingMembers);
        }
        
        qualifyingMembers.add(member);
        
        IMember parent = member.getParent();
        if (parent != null) {
            addMemberSelection(parent);
        }
    }
    
    /**
     * Adds one column per projected level, highest first, and decides for each whether to filter
     * on the selected members. An empty mapping adds nothing and is not registered with the query.
     */
    public void addToQuery(V5QueryOverTabularStream subject) {
        if (projectedColumns.isEmpty())
            return;
        
        // Taken before any column is added, so it is the row index of the first column added here,
        // which getMemberForRowResult reads from.
        columnOffsetInQuery = subject.getColumnCount();
        
        // top down : highest level first, the lowest level was added first
        for (int i = projectedColumns.size() -1; i >= 0; --i) {
            String column = projectedColumns.get(i);
            DMRLevel level = projectedColumnToLevel.get(column);
            
            subject.addColumn(level);
            
            Set <IMember> memberSelections = levelToQualifingMembers.get (level);
            
            boolean addIndividualMemberFilter = true;
            boolean addRangeMemberFilter = false;
            
            int numberOfMembers = level.getMemberCount();
            int selectionCount = 0;
            
            if (memberSelections != null)
                selectionCount = memberSelections.size();
            
            // For external-aggregate queries every non-empty selection keeps its member filter,
            // subject only to the cube's size limit below.
            if (!subject.isV5QueryForDMRExternalAggregate()){
                // Every member of a fully loaded level is selected, so filtering would not narrow
                // anything.
                if (level.hasGotAllMembers() && selectionCount == numberOfMembers) {
                    addIndividualMemberFilter = false;
                }
                else if (selectionCount > SELECTION_FILTER_THRESHOLD) {
                    
                    // E.g. 30 selected of a loaded 50-member level (30 > 25), or 1200 of an
                    // unloaded level (1200 > 1000), drop the filter, while 21 of 2000 keeps it.
                    int levelSize = FILTER_LEVEL_SIZE;
                    if (level.hasGotAllMembers()){
                        levelSize = numberOfMembers;
                    }
                    
                    if (selectionCount > (levelSize / 2)){
                        addIndividualMemberFilter = false;
                    }
                    else if (selectionCount > FILTER_LEVEL_SIZE){
                        
                        addRangeMemberFilter = false;
                                    
                    }
                    
                }
            }
            
            if (selectionCount != 0) {
                if (addRangeMemberFilter) {
                    throw new IllegalArgumentException();
                } else {
                    if (addIndividualMemberFilter) {                      
                        // The cube caps how many members a detail filter may list; a larger
                        // selection is logged and the column is added without a member filter.
                        int maxAllowed = ((DMRCube)
                               level.getHierarchy().getDimension().getCube())
                               .getMaxMembersInSubQueryDetailFilter();
                        
                        if (memberSelections.size() <= maxAllowed) {
                            subject.addFilteringMembers(memberSelections);
                        }
                        else {
                            LoadDMRCubeSingleV5Query.logSingleLoading(level.getName(),
                                                    " 's members are not added when loading cells because the size exceeds ",
                                                    Integer.toString(maxAllowed));
                        }                    }
                }
            }
        }
        
        //column offset is set
        //register this mapping with the query
        subject.getCompoundKeyMappings().add(this);
    }
    
    @Override
    public void addToQuery(V5ProviderQuery subject) {
        //no-op
        return;
    }

    /**
     * Under the DMR summary optimization, extends the projection down to the lowest level the MDX
     * projects for scopeLevel's hierarchy. It adds that level's key and its ancestors' keys until
     * it meets an already projected key, stopping before the root level. Added levels also go into
     * this hierarchy's entry in listofLevels. Unprojected hierarchies, pushdown mode and non-DMR
     * mode leave everything unchanged.
     */
    public void adjustProjectedLevelsToLowestLevel (
            List<List<ILevel>> listofLevels, MDXLevelInfo levelInfo, DMRLevel scopeLevel, 
            DMRQueryStrategy queryStrategy)
    {
        
        IHierarchy hierarchy = scopeLevel.getHierarchy();
        if (levelInfo == null || 
                !levelInfo.getHierarchyInfo().projectsHierarchy(hierarchy)) 
            return;
        
        /**
         * Only in DMR mode and when we choose to use summary optimization
         */
        if (queryStrategy.getInfoData().getDMRQuerySummaryOptimizationLevel() <= 0)
            return;
        
        if (!queryStrategy.getInfoData().isDMR() || queryStrategy.getPushDownMode()) {
            return;
        }
        
        DMRCube dmrCube = (DMRCube) hierarchy.getDimension().getCube();
        DMRLevel lowestLevel = (DMRLevel) dmrCube.getWrapper(levelInfo.getLowestProjectedLevel(hierarchy));
        
        // Nothing is added when the lowest level is missing, is the root, lies below scopeLevel
        // (higher index), is unmapped, is known to have no members, or is already one of the
        // cube's filtered levels.
        if (lowestLevel == null 
                || lowestLevel.getPreviousLevel() == null
                || lowestLevel.getIndex() > scopeLevel.getIndex()
                || !lowestLevel.isMappedToRelationalColumn()
                || lowestLevel.hasGotAllMembers() && lowestLevel.getMembersOrderedMap().size() == 0
                || dmrCube.getOptimizationInfo().getFilteredLevels().contains(lowestLevel))  {
            return;
        }
        
        Set <IMember> qualifyingMembersAtLowestLevel = null;
        
        // Qualifying members come from the first projected column, the lowest projected level;
        // with no projection the set is empty.
        if (!projectedColumns.isEmpty()) {
            DMRLevel projectedLowestLevel = projectedColumnToLevel.get(projectedColumns.get(0));
            qualifyingMembersAtLowestLevel = levelToQualifingMembers.get(projectedLowestLevel);
        }
        else
            qualifyingMembersAtLowestLevel = Collections.<IMember>emptySet();
        
        // add the correct levels to projection
        long qualifyingMembersCount = 1;
        // An empty set leaves the count at 1, so the ratio division below never divides by zero.
        if (!qualifyingMembersAtLowestLevel.isEmpty())
            qualifyingMembersCount = qualifyingMembersAtLowestLevel.size();
        
        // find or create the list of levels for this hierarchy
        
        List<ILevel> levelsToBeAdded = null;
        // Each inner list is matched by its first element's hierarchy, so the lists in
        // listofLevels must be non-empty.
        for (List<ILevel> aList : listofLevels){
            if (aList.get(0).getHierarchy().equals(hierarchy))
            {
                levelsToBeAdded = aList;
                break;
            }
        }
        
        if (levelsToBeAdded == null)
        {
            levelsToBeAdded = new ArrayList<ILevel>();
            listofLevels.add(levelsToBeAdded);
        }
        
        String businessKeyItem = lowestLevel.getQueryItemExpressionForKey();
        boolean bIsLowestLevel = true;
        while (!projectedColumnToLevel.containsKey(businessKeyItem)) {
            
            // we need to get members first in this level
            if (!lowestLevel.hasGotAllMembers() && lowestLevel.getMemberCount() == 0)
                lowestLevel.getMember(0);
            
            // Only the first, lowest level is checked; once it passes, its ancestors are added
            // without a check. E.g. 4 qualifying members with 600 descendants give 150 and abort,
            // while 300 descendants give 75 and the level is added.
            if (bIsLowestLevel) {
                
                long memberCountAtLowestLevel = 0;
                for (IMember aQualifyingMember : qualifyingMembersAtLowestLevel)
                {
                    memberCountAtLowestLevel += ((IMemberCubics) aQualifyingMember)
                                                .getDescendants(lowestLevel).size();
                }
                
                // With no qualifying members, or none with descendants here, the whole level's
                // member count is used.
                if (memberCountAtLowestLevel == 0)
                    memberCountAtLowestLevel = lowestLevel.getMemberCount();
                
                // see if the ratio is over the maximum_cell_fetching_ratio, 
                // if so, we will not to add the leaf level to the projection 
                long ratio = memberCountAtLowestLevel/qualifyingMembersCount;
                
                if (ratio > MAXIMUM_CELL_FETCHING_RATIO)
                    return;
            }
            
            levelsAddedByOptimization.add(lowestLevel);
            
            // insert the key column, keeping the columns ordered from the lowest level up
            for (int i = 0; ; ++i) {
                // Inserts before the first column whose level has a smaller index, i.e. a higher
                // level, keeping columns ordered lowest first; otherwise the key is appended.
                if (i == projectedColumns.size()) {
                    projectedColumns.add(businessKeyItem);
                    break;
                }
                
                DMRLevel aLevel = projectedColumnToLevel.get(projectedColumns.get(i));

                if (aLevel.getIndex() < lowestLevel.getIndex()) {
                    projectedColumns.add(i, businessKeyItem);
                    break;
                }
            }
            
            projectedColumnToLevel.put(businessKeyItem, lowestLevel);
            
            if (!levelsToBeAdded.contains(lowestLevel))
            {
                levelsToBeAdded.add(lowestLevel);
            }
            
            lowestLevel = (DMRLevel) lowestLevel.getPreviousLevel();
            
            // Ends before the root level is projected, even when no projected ancestor was met.
            if (lowestLevel.getPreviousLevel() == null)
               return;
            
            businessKeyItem = lowestLevel.getQueryItemExpressionForKey();
            bIsLowestLevel = false;
        }
    }

    /**
     * Removes optimization-added columns from the lowest level upward until it reaches one that
     * some measure aggregation uses or one not added by the optimization. Columns above that one
     * are kept even if they are unused.
     */
    public void removeUnusedProjectedLevels(
            List<Map<IMember, List<ILevel>>> listofMeasureAggregationLevels) 
    {
        if (getLowestLevelAddedByOptimization() == null)
            return;
        
        // Walks from index 0 and relies on the lowest-first column order, so removal stops at the
        // first level that must stay.
        Iterator<String> it = projectedColumns.iterator();
        while (it.hasNext())
        {
            String columnKey = it.next();
            DMRLevel aProjecedLevel = projectedColumnToLevel.get(columnKey);
            boolean bUsedInAggregation = false;
            // A level counts as used if it appears in any level list of any measure's aggregation
            // map.
            for (Map<IMember, List<ILevel>> aMeasureAggregationLevels : listofMeasureAggregationLevels)
            {
                for (List<ILevel> aLevelList : aMeasureAggregationLevels.values())
                {
                    if (aLevelList.contains(aProjecedLevel))
                    {
                        bUsedInAggregation = true;
                        break;
                    }
                }
                
                if (bUsedInAggregation)
                    break;
            }
            
            if (bUsedInAggregation || !levelsAddedByOptimization.contains(aProjecedLevel))
            {
                return;
            }
            else
            {
                // not used by any aggregation, drop it
                it.remove();
                projectedColumnToLevel.remove(columnKey);
                // Keeps getLowestLevelAddedByOptimization in step, so it returns null once every
                // added level is dropped.
                levelsAddedByOptimization.remove(aProjecedLevel);
            }
        }
    }

    /**
     * The first level recorded by the optimization, which within one adjustment call is the lowest
     * one added; removeUnusedProjectedLevels uses null here to skip its work.
     */
    public ILevel getLowestLevelAddedByOptimization() {
        if (levelsAddedByOptimization.isEmpty())
            return null;
        else
            return levelsAddedByOptimization.get(0);
    }
    
}
