/*
 * Builds a member-loading query over a tabular stream of a DMR cube and, when restriction members
 * are set, limits its rows with a detail filter made from them. generateFilters first lets the
 * superclass add its filters, then collects the distinct restriction members for the projected
 * levels, merging in members the levels already hold unless tree merge is on. If the distinct
 * count is under the cube's threshold, one IN expression per member is chained into a single
 * detail filter; otherwise the list is cleared. With no filter planned, every projected level's
 * restriction members are cleared. Each projected level is recorded with a copy of this query's
 * members during generateFilters, and addRestrictionMembersToDMRLevel pushes those copies onto the
 * levels, so it has effect only after generateFilters has run.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRCube;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRLevel;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DMRMemberLoadQuery extends V5QueryOverTabularStream
{
    private int startingLevelIndex;

    /**
     * The list is kept as given, not copied. When the distinct count reaches the cube threshold,
     * generateFilters clears it in place, so a list passed to setRestrictionMembers must be
     * modifiable and the caller sees it emptied.
     */
    private List<BaseMember> restrictionMembers = Collections.emptyList();

    private final boolean useTreeMerger;
    /**
     * Created on first registration. Each projected level maps to a copy of the members it was
     * first registered with.
     */
    private Map<DMRLevel, List<BaseMember>> restrictionsToDMRLevels;

    public DMRMemberLoadQuery(DMRCube cCube, String levelName, DMRUtilities.SubqueryType type, boolean bTreeMerge)
    {
        super(cCube, type, levelName, type.toString());
        useTreeMerger = bTreeMerge;
    }

    protected int getStartingLevelIndex()
    {
        return startingLevelIndex;
    }

    protected void setStartingLevelIndex(int column)
    {
        this.startingLevelIndex = column;
    }

    /**
     * Only the first registration for a level is stored. A later call for the same level leaves
     * the earlier copy unchanged, even if the list differs.
     */
    protected void registerRestrictionMembersToDMRLevel(DMRLevel dmrLevel, List<BaseMember> theRestrictionMembers)
    {
        if (this.restrictionsToDMRLevels == null)
        {
            this.restrictionsToDMRLevels = new HashMap<>();
        }

        if (!this.restrictionsToDMRLevels.containsKey(dmrLevel))
        {
            this.restrictionsToDMRLevels.put(dmrLevel,
                new ArrayList<>(theRestrictionMembers));
        }
    }

    /**
     * Hands each recorded copy to its level's addRestrictionMembers. It does nothing if
     * generateFilters never registered a level.
     */
    public void addRestrictionMembersToDMRLevel()
    {
        if (this.restrictionsToDMRLevels == null)
        {
            return;
        }

        for (Map.Entry<DMRLevel, List<BaseMember>> e : this.restrictionsToDMRLevels.entrySet())
        {
            e.getKey().addRestrictionMembers(e.getValue());
        }
    }

    @Override
    protected  void generateFilters(IXQEQueryNode query, PlanningEnvironment planningEnv, XQENodeFactory nodeFactory)
    {
        super.generateFilters(query, planningEnv, nodeFactory);
        boolean isNoRestriction = true;
        // A null or empty list skips all filtering and leaves isNoRestriction true, so the
        // projected levels' restriction members are cleared below.
        if (this.restrictionMembers != null && !this.restrictionMembers.isEmpty())
        {        
            // Keyed by external member unique name, so members are emitted in name order. A
            // non-duplicate member with an existing name replaces the earlier entry. The map spans
            // all projected levels.
            TreeMap<String, BaseMember> currentRestrictions = new TreeMap<>();

            for (IMetadata aColumn : this.getProjectedColumns())
            {
                DMRLevel dmrLevel = (DMRLevel)aColumn;
                registerRestrictionMembersToDMRLevel(dmrLevel, this.restrictionMembers);

                // Without tree merge, the restriction members already kept on the level
                // are combined with this query's ones.
                if (!useTreeMerger)
                {
                    // The level's stored restriction members are copied while its read lock is
                    // held, and the lock is released in finally even if a comparison throws.
                    dmrLevel.readLock().lock();
                    try
                    {
                        List<BaseMember> allRestrictionMembers = new ArrayList<>(dmrLevel.getRestrictionMembers());
                        allRestrictionMembers.addAll(this.restrictionMembers);
                        
                        for (BaseMember member : allRestrictionMembers)
                        {
                            boolean bDuplicate = false;
                            
                            // A member counts as a duplicate if it is the same object as a kept
                            // member or isSameExpression matches it. Every kept member is scanned,
                            // so the cost grows with the square of the member count.
                            for (IXQEQueryNode aMember : currentRestrictions.values())
                            {
                                if (member == aMember || (member.isSameExpression(aMember, false)))
                                {
                                    bDuplicate = true;
                                    break;
                                }
                            }
                            
                            if (!bDuplicate)
                            {
                                currentRestrictions.put(member.getExternalName(), member);
                            }
                        }
                    }
                    finally
                    {
                        dmrLevel.readLock().unlock();
                    }                    
                }
                else
                {
                    for (BaseMember member : this.restrictionMembers)
                    {
                        boolean bDuplicate = false;
                        
                        for (BaseMember aMember : currentRestrictions.values())
                        {
                            if (member == aMember || (member.isSameExpression(aMember, false)))
                            {
                                bDuplicate = true;
                                break;
                            }
                        }
                        
                        if (!bDuplicate)
                        {
                            currentRestrictions.put(member.getExternalName(), member);
                        }
                    }
                }
            }
            // The threshold is read from the cube of the first projected level.
            DMRCube cube = (DMRCube)((DMRLevel)this.getProjectedColumns()[0]).getDimension().getCube();
            // With a threshold of 100, three distinct members produce a filter; exactly 100
            // members clear the list instead and leave no filter.
            if (currentRestrictions.size() < cube.getRestrictionMembersCountThreshold())
            {
                isNoRestriction = false;
                IXQEQueryNode filterExpr = null;
                for (BaseMember member : currentRestrictions.values())
                {       
                    ILevel level = member.getLevel();
                    String mun = member.getExternalName();
                    // The "logical" property may be absent; a null value only skips the nativeName
                    // property in createInExpression.
                    String logical = (String)member.getPropertyValue("logical");
                    IXQEQueryNode in = createInExpression(nodeFactory, level, mun, logical);

                    // Members with no level or an empty external name yield no IN and are skipped.
                    // If all are skipped, no filter is added, but isNoRestriction stays false, so
                    // the levels keep their restriction members.
                    if (in == null)
                    {
                        continue;
                    }

                    // Each new IN becomes the right child of a subtype-1 logical node over the
                    // expression built so far. For members A, B, C the tree nests as ((A, B), C).
                    filterExpr = createLogicalExpression(nodeFactory, in, filterExpr, 1);
                }

                if (filterExpr != null)
                {
                    V5DetailFilter detailFilter = (V5DetailFilter)nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);
                    detailFilter.setPostAutoAggregation(false);
                    detailFilter.addChild(filterExpr);
                    query.addChild(detailFilter);
                }
            }
            else
            {
                // Past the threshold no filter is built, and the shared list is emptied.
                // isNoRestriction stays true, so the levels are cleared too.
                this.restrictionMembers.clear();
            }
        }

        if (isNoRestriction)
        {
            // Clear the restriction members of every projected level
            for (IMetadata aColumn : this.getProjectedColumns())
            {
                DMRLevel dmrLevel = (DMRLevel)aColumn;
                dmrLevel.clearRestrictionMembers();
            }
        }
    }

    /**
     * Returns null for a missing level or a null or empty name; callers skip those. Otherwise the
     * IN node's first child is a model identifier bound to the level, and its second is the bound
     * member unique name.
     */
    public static IXQEQueryNode createInExpression(XQENodeFactory nodeFactory, ILevel level, String externalMUN, String logical)
    {
        if (level == null || externalMUN == null || externalMUN.length() == 0)
        {
            return null;
        }

        IXQEQueryNode in = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_IN_EXP);
        V5BoundMemberUniqueName v5BoundMemberUniqueName = (V5BoundMemberUniqueName)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME);
        v5BoundMemberUniqueName.setExternalMemberUniqueName(externalMUN);
        v5BoundMemberUniqueName.setLevel(level);
        if (logical != null)
        {
            // nativeName joins the level's V5 unique name with the logical part, passing null for
            // the third part.
            v5BoundMemberUniqueName.setPropertyValue("nativeName", UniqueNameGenerator.joinModelLogicalPhysicalParts(level.getV5UniqueName(), logical, null));
        }

        V5BoundModelIdentifier modelHierarchy = (V5BoundModelIdentifier)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
        modelHierarchy.setMetadata(level);
        in.addChild(modelHierarchy);
        in.addChild(v5BoundMemberUniqueName);

        return in;
    }

    /**
     * With no expression so far, the IN node itself is returned, which seeds the chain in
     * generateFilters. Later calls wrap the previous result and the new node under one logical
     * node of the given subtype.
     */
    public static IXQEQueryNode createLogicalExpression(XQENodeFactory nodeFactory, IXQEQueryNode in, IXQEQueryNode filterExpr, int subType)
    {
        if (filterExpr == null)
        {
            return in;
        }

        V5LogicalExpression or = (V5LogicalExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
        or.setSubType(subType);
        or.addChild(filterExpr);
        or.addChild(in);
        return or;
    }

    public List<BaseMember> getRestrictionMembers()
    {
        return restrictionMembers;
    }

    /**
     * Stores the reference as is; generateFilters may later clear this same list.
     */
    public void setRestrictionMembers(List<BaseMember> members)
    {
        this.restrictionMembers = members;
    }

    /**
     * Reports the flag given to the constructor. The same flag decides in generateFilters whether
     * the levels' stored restriction members are merged in.
     */
    @Override
    protected boolean isTreeMerge()
    {
        return this.useTreeMerger;
    }
}
