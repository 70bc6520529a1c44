/*
 * Narrows the members of aggregate-rule selections to the cube's slicer context and resolves each
 * one down to the measure's scope level. getPerHierarchyMemberList drives the work: for each
 * AggregateSelection it calls applySlicerToMembersWithRule and then getResolvedMember on every
 * member that survives. The resolved members are leaf-side members reached by following either the
 * first or the last child at each level, as the selection's rule decides. The measure that fixes
 * the scope level is the first member of the combination's MeasureSelection.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.combination;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5SetFunction;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRCube;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRLevel;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.V5QueryOverTabularStream;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.SingleHierarchySimpleTupleList;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.util.IOrderedMap;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AggregateCombination extends Combination {
    
    /**
     * Index of the first unique-name part used when walking down from the hierarchy's root member;
     * name parts before this index are not used in the walk.
     */
    private static final int LEVEL_1_POSITION = 3;
    
    /**
     * Returns null when the combination has no MeasureSelection or that selection is empty;
     * otherwise returns the first measure only, even when several are selected.
     */
    public IMeasure getMeasure()
    {
        List<IMember> measures = getMeasures();
        if (measures.isEmpty())
        {
            return null;
        }
        
        return (IMeasure)measures.get(0);
    }
    
    /**
     * Get the leaf level member that matches a non-leaf memeber level according to the measure scoping
     * @param rule Aggregation rule deciding whether the first or the last child is followed
     * @param mem Member to resolve
     * @return the resolved member, or <code>null</code> if a member on the way has no children
     */
    private IMember getResolvedMember(AggregateCombinationRule rule, IMember mem)                                                   
    {
        // The loop descends one level per step until the member's level index reaches the scope
        // level index. For example, a member at level 1 with scope level 3 takes two steps. A
        // member already at or below the scope level is returned unchanged.
        DMRLevel scopeLevel = V5QueryOverTabularStream.getLowestLevelFromScope(getMeasure(), mem.getLevel());
        int currentLevelIdx = mem.getLevel().getIndex();
        int scopeLevelIdx = scopeLevel.getIndex();
        
        IMember childMember = mem;
        while (currentLevelIdx < scopeLevelIdx)
        {
            List<IMember>children = childMember.getChildren();
            // Any member on the way without children ends the walk, and the caller then drops this
            // member from its list.
            if (children.isEmpty())
            {
                return null;
            }
            // LAST follows the last child at each step; every other aggregate type follows the
            // first child.
            if (rule.getRuleAggregate() == AggregateTypeEnum.LAST)
            {
                childMember = children.get(children.size()-1);
            }
            else
            {
                childMember = children.get(0);
            }
            currentLevelIdx++;
        }
        return childMember;
    }
    
    /**
     * Get all the memberlist for the hierarchies in this combination.
     * Only selections from a hierarchy with an aggregate rule are considered; for those we add the
     * descendants of the members according to the measure scoping of the column
     */
    public List<List<IMember>> getPerHierarchyMemberList()
    {
        List<List<IMember>> perHierarchyMemberList = new ArrayList<List<IMember>>();
        // Only AggregateSelections add an entry, so the result has one list per aggregate
        // selection, in selection order, and not one per selection. A list can be empty when all
        // its members fall outside the slicers or cannot be resolved.
        for (Selection sel :getSelections()) {
            if (sel instanceof AggregateSelection)
            {
                List<IMember> resolvedFLMembers = new ArrayList<IMember>();
                // The selection's rule must already be set, as the builder does with setRule
                // before adding the selection; its inner IAggregateRule chooses between first and
                // last slicer members.
                List<IMember> membersWithRuleInSlicerContext = applySlicerToMembersWithRule(((AggregateSelection)sel).getMembersList(),
                        ((AggregateSelection)sel).getRule().getRule());
                for (IMember member : membersWithRuleInSlicerContext) {
                    IMember resolvedMember = getResolvedMember(((AggregateSelection)sel).getRule(),member);
                    if (null != resolvedMember)
                    {
                        resolvedFLMembers.add(resolvedMember);
                    }                    
                }
                perHierarchyMemberList.add(resolvedFLMembers);
            }
        }
        return perHierarchyMemberList;
    }

    
    /**
     * Apply set slicers to the members with rule set on the axis
     * 
     * @param membersWithRule Members with rule; these member may not be leaf members
     * @param rule Aggregation rule
     * @return the members with rule in the slicer context
     */
    public static List<IMember> applySlicerToMembersWithRule(final List<IMember> membersWithRule, final IAggregateRule rule){
        // Null or empty input yields an empty list, so callers need no null check.
        if (membersWithRule == null || membersWithRule.isEmpty()){
            return Collections.<IMember>emptyList();
        }
        
        List<IMember> membersWithRuleInSlicerContext = new ArrayList<IMember>();
        
        // The cube and the dimension are taken from the first member, so every member in the list
        // is treated as belonging to that dimension.
        final DMRCube cube = (DMRCube)membersWithRule.get(0).getDimension().getCube();
        
        final List<CogMDXDetailFilter> detailFilters = cube.getDetailFilters();
        final IDimension dimension = membersWithRule.get(0).getDimension();
        List<List<IMember>> slicerMembersPerSlicer = new ArrayList<List<IMember>>();
        // In order to calculate the intersections of different slicer expression, we need to calculate the slicer
        // member in the lowest level
        ILevel lowestSlicerMemberLevel = null;
        
        for (CogMDXDetailFilter filter : detailFilters){
            // Only detail filters flagged as DMR slicers are used, and only those whose set lies
            // on the same dimension as the members with rule; all other slicers are ignored here.
            if (filter.getPropertyValue("dmrSlicer") == Boolean.TRUE){
                final V5SetFunction slicerSet = (V5SetFunction) filter.getPropertyValue("dmrSlicerSet");
                final IDimension slicerDimension = ((V5BoundMemberUniqueName) slicerSet.getChild(0)).getLevel().getDimension();
                if (!dimension.equals(slicerDimension)){
                    continue;
                }
                
                List<IMember> slicerMembers = new ArrayList<IMember>();
                for (IXQEQueryNode slicerMember : slicerSet.getChildren()){
                    
                    final String slicerMemberUniqueName = ((V5BoundMemberUniqueName) slicerMember).getExternalMemberUniqueName();
                    String[] nameParts = null;
                    try
                    {
                        // A unique name that cannot be parsed stops the query with a runtime
                        // exception carrying that name.
                        nameParts = UniqueNameParser.parse(slicerMemberUniqueName, -1);
                    }
                    catch (UniqueNameParserException e)
                    {
                        throw new XQERuntimeException(XQEMessageKeys.PLN_ParsingException, e, slicerMemberUniqueName);
                    }
                    final String slicerMemberDimensionName = ((V5BoundMemberUniqueName) slicerMember).getLevel()
                            .getDimension().getName();
                    final String slicerMemberHierarchyName = ((V5BoundMemberUniqueName) slicerMember).getLevel()
                            .getHierarchy().getName();
                    final String slicerMemberLevelName = ((V5BoundMemberUniqueName) slicerMember).getLevel().getName();
                    
                    final IDimension slicerMemberDimension = cube.getDimension(slicerMemberDimensionName);
                    final ILevel slicerMemberLevel = slicerMemberDimension.getLevel(slicerMemberLevelName);
                    
                    // Keeps the deepest level, meaning the highest index, over every slicer member
                    // of every matching slicer. All slicer sets are later expanded to this single
                    // level so that their intersection compares members at the same depth.
                    if (lowestSlicerMemberLevel == null || lowestSlicerMemberLevel.getIndex() < slicerMemberLevel.getIndex()){
                        lowestSlicerMemberLevel = slicerMemberLevel;
                    }
                    
                    final IHierarchy slicerHierarchy = slicerMemberDimension.getHierarchy(slicerMemberHierarchyName);                    
                    // The runtime member is found by name: start at the first member of the
                    // hierarchy's level 0, then take one child per name part from index 3 onward.
                    // For example, five parts give two child lookups, using parts 3 and 4. If any
                    // lookup finds no child, the member becomes null and is dropped.
                    IMember runtimeSlicerMember = ((DMRLevel)slicerHierarchy.getLevel(0)).getMember(0);
                    for (int i=LEVEL_1_POSITION; i<nameParts.length; i++){
                        if (runtimeSlicerMember != null){
                            runtimeSlicerMember = runtimeSlicerMember.getChildMember(nameParts[i]);
                        }
                    }
                    if (runtimeSlicerMember != null){
                        slicerMembers.add(runtimeSlicerMember);
                    }
                }
                
                // A slicer whose members all fail to resolve adds no set, so it does not restrict
                // the result.
                if (!slicerMembers.isEmpty()){
                    slicerMembersPerSlicer.add(slicerMembers);
                }
            }
        }
        
        // When no slicer applies, the input list itself is returned rather than a new list.
        if (slicerMembersPerSlicer.isEmpty()){
            // No slicer
            return membersWithRule;
        }else{
            // OK, members in slicers from different slicer expression cannot be easily interleaving
            // need to get all the individual member involved and intersect them to figure out the final slicer members
            
            final List<Set> memberSetPerSlicer = new ArrayList<Set>();
            
            // Each slicer's members are replaced by their descendants at the deepest slicer level
            // and wrapped in a Set. This lets slicers given at different levels be intersected.
            for (List<IMember> slicerMembers : slicerMembersPerSlicer){                
                final List<IMember> lowestLevelSlicerMembers = new ArrayList<IMember>();
                
                for (IMember slicerMember : slicerMembers){
                    lowestLevelSlicerMembers.addAll(((IMemberCubics)slicerMember).getDescendants(lowestSlicerMemberLevel));
                }

                ITupleList slicerTupleList = SingleHierarchySimpleTupleList.construct(lowestLevelSlicerMembers.toArray(new IMember[0]));
                memberSetPerSlicer.add(new Set(slicerTupleList));
            }
                
            // The first slicer set seeds the result and each later one is intersected into it. For
            // example, {x1,x2,x3} and {x2,x3,x4} give {x2,x3}. An intersection failure becomes an
            // internal-error runtime exception.
            Set consolidatedSlicerMemberSet = null;
            for (Set slicerMemberSet : memberSetPerSlicer){
                if (consolidatedSlicerMemberSet == null){
                    consolidatedSlicerMemberSet = slicerMemberSet;
                }else{
                    try
                    {
                        consolidatedSlicerMemberSet = consolidatedSlicerMemberSet.intersect(slicerMemberSet, false);
                    }
                    catch (InterpreterException e)
                    {
                        throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Failed to intersect two slicer member set.");
                    }
                }
            }

            IMember[] slicerMembers = consolidatedSlicerMemberSet.getTupleList().getMembers(dimension);
            
            // Put slicing result here
            for (IMember aMemberWithRule : membersWithRule){
                // Each member is matched against every consolidated slicer member by unique-name
                // equality or prefix. If the member equals a slicer member or lies below one, the
                // member itself is collected. If a slicer member lies below the member, that
                // slicer member is collected in its place. Several matches can be collected for
                // one member.
                String memberWithRuleUniqueName = aMemberWithRule.getUniqueName();
                List<IMember> slicingResult = new ArrayList<IMember>();
                
                for (IMember slicerMember : slicerMembers){
                    String slicerMemberUniqueName = slicerMember.getUniqueName();
                    if (memberWithRuleUniqueName.equals(slicerMemberUniqueName) ||
                            memberWithRuleUniqueName.startsWith(slicerMemberUniqueName)){
                        // Case 1 and case 2: the member is the slicer member or lies below it
                        slicingResult.add(aMemberWithRule);
                    }else if (slicerMemberUniqueName.startsWith(memberWithRuleUniqueName)){
                        // Case 3: the slicer member lies below the member
                        slicingResult.add(slicerMember);
                    }
                }
                
                // No match means the member is outside the slicer context and adds nothing to the
                // result.
                if (slicingResult.isEmpty()){
                    // Case 0 here: the member is outside the slicer context
                }else{
                    // Matches are ordered by level index and then by position in their level's
                    // ordered member map, so first and last follow the raw data order.
                    if (slicingResult.size() > 1){
                        // Get the slicer member, and put the member in the raw data order
                        final Comparator<IMember> memberComparator = new Comparator<IMember>() {
                            public int compare(IMember o1, IMember o2) {
                                int o1LevelIndex = o1.getLevel().getIndex();
                                int o2LevelIndex = o2.getLevel().getIndex();
                                if (o1LevelIndex != o2LevelIndex){
                                    return o1LevelIndex - o2LevelIndex;
                                }
                                
                                final IOrderedMap<IMember> levelMembers = ((Level)o1.getLevel()).getMembersOrderedMap();
                                int o1MemberIndex = levelMembers.indexOf(o1);
                                int o2MemberIndex = levelMembers.indexOf(o2);
                                
                                return o1MemberIndex - o2MemberIndex;
                            }
                        };
                        Collections.sort(slicingResult, memberComparator);
                    }
                    
                    // Each kept member contributes exactly one entry. For example, a member whose
                    // name prefixes slicer members S1 and S2, with S1 before S2 in level order,
                    // yields S2 under LAST and S1 otherwise.
                    if (rule.getAggregate() == AggregateTypeEnum.LAST){
                        membersWithRuleInSlicerContext.add(slicingResult.get(slicingResult.size() - 1));
                    }else{
                        membersWithRuleInSlicerContext.add(slicingResult.get(0));
                    }
                }
            }
            
            return membersWithRuleInSlicerContext;
        }
    }

}
