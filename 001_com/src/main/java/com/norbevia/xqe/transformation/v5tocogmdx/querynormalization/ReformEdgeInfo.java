/*
 * Tracks one V5 result edge while its nested edge groups are regrouped by hierarchy for an MDX
 * query. hasAdjacentHierarchyNesting turns the edge's group tree into root-to-leaf nest paths
 * (mEdgeGroupPaths) and builds an ordered list of distinct hierarchies (mHierObjs). Later calls
 * merge or append another edge's paths, rewrite within-detail aggregations into within-set form
 * and enforce size limits. createSourceEdge then rebuilds the V5 edge groups and matching RSAPI
 * rowsets from the paths. The merge methods replace mEdgeGroupPaths and then rebuild mHierObjs
 * from it, and mEdgeNeedReform is never set back to false in this class.
 */
package com.norbevia.xqe.transformation.v5tocogmdx.querynormalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5MasterDetailWindow;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.AbstractV5Set;
import com.norbevia.xqe.ast.v5Exp.V5AggregateWithinClause;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberSetReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5MemberFunction;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;

/*
 * Contains the information relating to a v5 edge which required data item resolution to MDX query property(s).
 */
public final class ReformEdgeInfo
{
    /**
     * The edge this info describes; getEdgeId, createSourceEdge's caller and
     * assignPureCalculationsToMeasure read it.
     */
    protected V5Edge mEdge;
    /**
     * When true, hasContextIndependentUpAndDownNesting returns false without looking at any path.
     */
    protected boolean mEmptyEdge = false;
    /**
     * Becomes true when a hierarchy is nested non-adjacently, when a path fails the
     * compatible-nesting check or when a path has context-independent up-and-down nesting.
     */
    protected boolean mEdgeNeedReform = false;
    /**
     * Set only by hasCompatibleNesting, which returns its negation.
     */
    protected boolean mEdgeNeedReformForPatternHierarchies = false;
    /**
     * Distinct hierarchies of the edge, ordered as hasAdjacentHierarchyNesting places them, outer
     * nesting first; after a merge it is rebuilt in first-seen order over the new paths. Null is
     * never added by this class's path-building code.
     */
    protected ArrayList<IHierarchy> mHierObjs = new ArrayList<IHierarchy>();
    /**
     * One entry per innermost edge group, each listing that group's edge-group ancestors from
     * outermost to innermost.
     */
    protected ArrayList<ReformEdgeNestPath> mEdgeGroupPaths = new ArrayList<ReformEdgeNestPath>();

    protected int getEdgeId()
    {
        return mEdge.getEdgeID();
    }

    protected V5Edge getEdge()
    {
        return mEdge;
    }

    /*
     * Builds the edge group paths and checks whether the same hierarchy is
     * nested non-adjacently. Also, assigns hierarchy objects to
     * related v5 edge groups.
     */
    protected int hasAdjacentHierarchyNesting(List<IXQEQueryNode> v5Grps)
    {
        // The caller's list is changed in place: every group that has an edge-group child is set
        // to null, so only leaf groups survive. For example, groups A, B under A and C under B
        // become null, null, C.
        int i = 0;
        for (i = 0; i < v5Grps.size(); i++)
        {
            // Check if the v5 edge group has at least one
            // edge group as child node.
            IXQEQueryNode v5GrpTmp = v5Grps.get(i).getFirstChildByType(V5NodeTypeEnum.EDGEGROUP);
            if (v5GrpTmp != null)
                v5Grps.set(i, null);
        }
        // Each surviving leaf produces exactly one nest path.
        for (i = 0; i < v5Grps.size(); i++)
        {
            // Innermost edge group, which has no edge group child.
            if (v5Grps.get(i) != null)
            {
                V5EdgeGroup v5Grp = (V5EdgeGroup) v5Grps.get(i);
                // Collect the edge group ancestors, then reverse the path
                // so that it runs from outer to inner.
                ReformEdgeNestPath aPath = new ReformEdgeNestPath();
                ReformEdgeGroupInfo info = new ReformEdgeGroupInfo();
                info.mV5EdgeGroup = v5Grp;
                aPath.mEdgeGroupPath.add(info);
                IXQEQueryNode parent = v5Grp.getParent();
                // Climbs from the leaf to the enclosing edge, keeping only edge-group ancestors;
                // other node types in between are passed over.
                while (parent != null && parent.getType() != V5NodeTypeEnum.EDGE)
                {
                    if (parent.getType() == V5NodeTypeEnum.EDGEGROUP)
                    {
                        info = new ReformEdgeGroupInfo();
                        info.mV5EdgeGroup = (V5EdgeGroup) parent;
                        aPath.mEdgeGroupPath.add(info);
                    }
                    parent = parent.getParent();
                }
                // The path was collected leaf first; for C under B under A the list [C, B, A]
                // becomes [A, B, C].
                Collections.reverse(aPath.mEdgeGroupPath);
                mEdgeGroupPaths.add(aPath);
            }
        }
        // Hierarchy most recently placed by the plain-append branch; later unplaced hierarchies go
        // directly after it.
        IHierarchy lastTopHier = null;
        int insertAbovePosition, insertBelowPosition;
        for (i = 0; i < mEdgeGroupPaths.size(); i++)
        {
            // insertAbovePosition ends up as the index in mHierObjs of the first already-known
            // hierarchy that also occurs in this path, letting new hierarchies of the path go in
            // front of it.
            insertAbovePosition = insertBelowPosition = -1;
            ReformEdgeNestPath aPath = mEdgeGroupPaths.get(i);
            // The outer loop stops as soon as a position is found.
            for (int k = 0; k < mHierObjs.size() && insertAbovePosition==-1; k++)
            {
                IHierarchy hierObj = mHierObjs.get(k);
                int j = 0;
                for (j = 0; j < aPath.mEdgeGroupPath.size(); j++)
                {
                    ReformEdgeGroupInfo info = aPath.mEdgeGroupPath.get(j);
                    V5EdgeGroup v5Grp = info.mV5EdgeGroup;
                    IHierarchy v5GrpHier = v5Grp.getPropertyHierarchy();
                    // Process edge groups with hierarchy only
                    if (v5GrpHier != null)
                    {
                        if (!v5GrpHier.isShell())
                        {
                            if (hierObj.equals(v5GrpHier))
                            {
                                insertAbovePosition = k;
                                break;
                            }
                        }
                    }
                }
                if(insertAbovePosition > -1)
                {
                    // j is 0 when the match is the path's outermost group; then nothing may go
                    // above it, so the position is dropped and the search over mHierObjs ends.
                    if(j==0)
                    {
                        //look below, as the hierarchy will not be added at all
                        insertAbovePosition = -1;
                        break;
                    }
                }
            }
            // Holds the hierarchy of every group visited so far in this path, including nulls from
            // groups without a usable hierarchy.
            ArrayList<IHierarchy> seenHierarchy = new ArrayList<IHierarchy>();
            IHierarchy lastHier = null;
            for (int j = 0; j < aPath.mEdgeGroupPath.size(); j++)
            {
                ReformEdgeGroupInfo info = aPath.mEdgeGroupPath.get(j);
                V5EdgeGroup v5Grp = info.mV5EdgeGroup;
                // A shell hierarchy is not kept: the group is treated as a calculated member with
                // no hierarchy.
                info.mHierarchy = v5Grp.getPropertyHierarchy();
                // Process edge groups with hierarchy only
                if (info.mHierarchy != null)
                {
                    if (info.mHierarchy.isShell())
                    {
                        info.mHierarchy = null;
                        info.mIsCalculatedMember = true;
                    }
                }
                // Runs after the shell handling, and mHierarchy is tested again afterwards rather
                // than relying on the earlier check.
                info.prepareCalculationWithHierarchy();
                if (info.mHierarchy != null)
                {
                    if (!mHierObjs.contains(info.mHierarchy))
                    {
                        // first one to be saved
                        if(mHierObjs.isEmpty())
                        {
                            mHierObjs.add(info.mHierarchy);
                            lastTopHier = info.mHierarchy;
                        }
                        else
                        {
                            // find the position of the nearest non-shell parent hierarchy
                            insertBelowPosition = -1;
                            // For a nested group, climbs past parents whose hierarchy is a shell
                            // to the nearest real parent hierarchy; insertBelowPosition stays -1
                            // if that hierarchy is not yet listed.
                            if (v5Grp.getParent().getType() == V5NodeTypeEnum.EDGEGROUP)
                            {
                                IHierarchy parentHierarchy = ((V5EdgeGroup)v5Grp.getParent()).getPropertyHierarchy();
                                IXQEQueryNode parentV5Group = v5Grp.getParent().getParent();
                                while (parentHierarchy.isShell() && parentV5Group != null && parentV5Group.getType() == V5NodeTypeEnum.EDGEGROUP) 
                                {
                                    parentHierarchy = ((V5EdgeGroup)parentV5Group).getPropertyHierarchy();
                                    parentV5Group = parentV5Group.getParent();
                                }
                                insertBelowPosition = mHierObjs.indexOf(parentHierarchy);
                            }

                            // Placement priority: before an already-listed child hierarchy, else
                            // just below the parent, else above the known child found earlier,
                            // else after lastTopHier. Example: with [Time, Product] and a new Geo
                            // group nested under a Time group whose children have no listed
                            // hierarchy, insertBelowPosition is 0 and Geo is inserted at 1, giving
                            // [Time, Geo, Product].
                            int childHierarchyPos = getChildrenGroupHierarchyPosition(insertBelowPosition, v5Grp);
                            if(childHierarchyPos > -1)
                            {
                                mHierObjs.add(childHierarchyPos, info.mHierarchy);
                            }
                            // insert below the parent
                            else if(insertBelowPosition > -1)
                            {
                                mHierObjs.add(insertBelowPosition+1, info.mHierarchy); 
                            }
                            // insert above the child 
                            else if(insertAbovePosition > -1)
                            {
                                mHierObjs.add(insertAbovePosition++, info.mHierarchy); 
                            }
                            // else simple append
                            else
                            {
                                // Only this branch moves lastTopHier, so a run of unrelated top
                                // hierarchies stays in encounter order.
                                mHierObjs.add(mHierObjs.indexOf(lastTopHier)+1, info.mHierarchy);
                                lastTopHier = info.mHierarchy;
                            }
                        }
                    }
                    else if(insertAbovePosition > -1)
                        insertAbovePosition = -1;

                    // A change from lastHier to a hierarchy already seen earlier in the path marks
                    // it non-adjacent. For hierarchies [Time, Product, Time] the third group
                    // triggers this; for [Time, Time, Product] the path stays adjacent.
                    if (aPath.mIsAdjacent && lastHier != null && !lastHier.equals(info.mHierarchy))
                    {
                        if (seenHierarchy.contains(info.mHierarchy))
                        {
                            aPath.mIsAdjacent = false;
                            // The capability check runs only for the first non-adjacent case found
                            // on the edge; once mEdgeNeedReform is true it is skipped.
                            if (!mEdgeNeedReform)
                            {
                                IXQEQueryNode[] valueSets;
                                String refDataItemProperty1, refDataItemProperty2;
                                MDXQuery mdxQuery = null;
                                // Climbs to the nearest ancestor edge group whose property
                                // hierarchy equals this group's, the outer occurrence whose value
                                // set is named in the error below.
                                V5EdgeGroup ancestorV5Grp = (V5EdgeGroup) v5Grp.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
                                while (!v5Grp.getPropertyHierarchy().equals(ancestorV5Grp.getPropertyHierarchy()))
                                {
                                    ancestorV5Grp = (V5EdgeGroup) ancestorV5Grp.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
                                }

                                mdxQuery = (MDXQuery) ancestorV5Grp.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
                                V5MasterDetailWindow window = (V5MasterDetailWindow) mdxQuery.getAncestorOfType(LocalProcessingNodeTypeEnum.V5_MASTERDETAIL_WINDOW);
                                // Reporter mode counts as unsupported when no master-detail window
                                // encloses the MDX query or when the window's combined node id
                                // differs from its own id.
                                boolean unsupportedReporterMode = (window == null || (window.getMasterDetailWindowNodeIDCombined() != window.getId().intValue()));
                                IDataSourceCapabilities capabilities = mdxQuery.getCapabilities();
                                // Only the combination of unsupported reporter mode and a data
                                // source lacking the non-adjacent same-hierarchy capability raises
                                // the planning error; it names the hierarchy, the first value set
                                // data items of the outer and inner groups, and the query.
                                if (unsupportedReporterMode && !capabilities.isSupported("v5.reportermode.nonadjacentNestingSameHierarchy"))
                                {
                                    valueSets = ancestorV5Grp.getChildrenOfType(V5NodeTypeEnum.VALUESET);
                                    refDataItemProperty1 = ((V5ValueSet) valueSets[0]).getRefDataItemProperty();
                                    valueSets = v5Grp.getChildrenOfType(V5NodeTypeEnum.VALUESET);
                                    refDataItemProperty2 = ((V5ValueSet) valueSets[0]).getRefDataItemProperty();
                                    throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidHierarchyDistributionOnEdge, info.mHierarchy.getName(), refDataItemProperty1, refDataItemProperty2, mdxQuery.getRefQueryProperty());
                                }

                                // Otherwise the nesting is accepted and the edge is marked for
                                // reform.
                                mEdgeNeedReform = true;
                            }
                        }
                    }
                    // lastHier moves only on groups that have a hierarchy, so groups without one
                    // do not break adjacency.
                    lastHier = info.mHierarchy;
                }
                seenHierarchy.add(info.mHierarchy);
            }
            // Stops at the first path with a calculation between groups of the same hierarchy;
            // later paths are not built into mHierObjs.
            if (calculationBetweenSameHierarchy(aPath))
                return -1;
        }
        // Result is -1 for a calculation between same-hierarchy groups, 1 when reform is needed
        // and 0 otherwise.
        if (!mEdgeNeedReform)
            return 0;
        else
            return 1;
    }

    // find the parent , child position in the hierarchy chain
    private int getChildrenGroupHierarchyPosition(int parentHierarchyPos,V5EdgeGroup v5Grp)
    {
        // Searches the direct child groups of v5Grp for the smallest listed hierarchy position
        // that still lies below the parent position. A child with the same hierarchy as v5Grp is
        // looked through recursively, and a child whose hierarchy is not listed gives -1 and is
        // ignored. Example: parent at 0 and child positions 3 then 2 give 3, then 2 because 2 is
        // smaller and above 0, so 2 is returned.
        int childHierarchyPos = -1;
        IXQEQueryNode[] groupChildren = v5Grp.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP);
        IHierarchy v5GrpHierarchy = v5Grp.getPropertyHierarchy();
        for(IXQEQueryNode group:groupChildren)
        {
            // the child hierarchy and the parents is same then compare with child position
            int groupHierarchyPos = -1;
            IHierarchy childHierarchy = ((V5EdgeGroup)group).getPropertyHierarchy();
            if(childHierarchy != null && childHierarchy.equals(v5GrpHierarchy))
                groupHierarchyPos = getChildrenGroupHierarchyPosition(parentHierarchyPos,(V5EdgeGroup)group);
            else
                groupHierarchyPos = mHierObjs.indexOf(childHierarchy);

           if(groupHierarchyPos != -1)
           {
                // The first found position is always taken; a later one replaces it only if it is
                // smaller and greater than the parent position.
                if(childHierarchyPos == -1)
                    childHierarchyPos = groupHierarchyPos;
                else if(childHierarchyPos > groupHierarchyPos && groupHierarchyPos > parentHierarchyPos)
                    childHierarchyPos = groupHierarchyPos;
           }
        }
        return childHierarchyPos;
    }
    /**
     * Returns true when a calculated-member group follows at least one non-calculated group and a
     * later non-calculated group repeats a hierarchy seen before that calculation. Example: [Time,
     * calc, Time] gives true, [Time, calc, Product] gives false and [calc, Time, Time] gives false
     * because nothing was seen when the calculation was met.
     */
    protected boolean calculationBetweenSameHierarchy(ReformEdgeNestPath aPath)
    {
        ArrayList<IHierarchy> seen = new ArrayList<IHierarchy>();
        int i = 0;
        for (i = 0; i < aPath.mEdgeGroupPath.size(); i++)
        {
            boolean goAfter = false;
            ReformEdgeGroupInfo info = aPath.mEdgeGroupPath.get(i);
            if (!info.mIsCalculatedMember)
            {
                if(!seen.contains(info.mHierarchy))
                    seen.add(info.mHierarchy);
            }
            else if(!seen.isEmpty())
                goAfter = true;
            if(goAfter)
            {
                int j = i+1;
                while(j < aPath.mEdgeGroupPath.size())
                {
                    ReformEdgeGroupInfo infoAfter = aPath.mEdgeGroupPath.get(j);
                    if((!infoAfter.mIsCalculatedMember) && seen.contains(infoAfter.mHierarchy))
                            return true;
                    j++;
                }
            }
         }
        return false;
    }

    /**
     * Detects a shared hierarchy by comparing the union's size with the summed sizes. Example:
     * sizes 2 and 3 with a union of 4 means one shared hierarchy, so true. A hierarchy repeated
     * inside one list would also count.
     */
    protected boolean containSameHierarchy(ReformEdgeInfo edgeInfo)
    {
        HashSet<IHierarchy> seen = new HashSet<IHierarchy>();
        int s0 = mHierObjs.size();
        int s1 = edgeInfo.mHierObjs.size();
        seen.addAll(mHierObjs);
        seen.addAll(edgeInfo.mHierObjs);
        return ((s0 + s1) != seen.size());
    }

    /**
     * Prepares both edges the same way before their paths are combined: within-detail groups are
     * resolved without the move check, then level information is fetched per hierarchy.
     */
    protected void initialMerge(IXQENodeFactory nodeFactory, ReformEdgeInfo edgeInfo, PlanningEnvironment environment, ReformInfo reformInfo)
    {
        resolveWithinDetail(nodeFactory, false, reformInfo);
        edgeInfo.resolveWithinDetail(nodeFactory, false, reformInfo);
        initializeLevelInfo(environment);
        edgeInfo.initializeLevelInfo(environment);
    }

    /**
     * Replaces this edge's paths with the pairwise merge of both edges' paths, so n and m paths
     * give up to n times m new paths; a pair whose merge returns null is dropped. When exactly one
     * hierarchy is shared and allowed, bestConcateNestPath merges around it, otherwise
     * concateNestPath is used. mHierObjs is rebuilt at the end.
     */
    protected void mergeEdge(IXQENodeFactory nodeFactory, ReformEdgeInfo edgeInfo, PlanningEnvironment environment, ReformInfo reformInfo)
    {
        initialMerge(nodeFactory, edgeInfo, environment, reformInfo);
        IHierarchy sameHier = applyOptimizedMergeEdge(nodeFactory, edgeInfo, environment, reformInfo);
        ArrayList<ReformEdgeNestPath> newEdgeGroupPaths = new ArrayList<ReformEdgeNestPath>();
        for (ReformEdgeNestPath aPath : mEdgeGroupPaths)
        {
            for (ReformEdgeNestPath anOtherPath : edgeInfo.mEdgeGroupPaths)
            {
                ReformEdgeNestPath aNewPath = null;
                if(sameHier == null)
                    aNewPath = aPath.concateNestPath(nodeFactory, this, anOtherPath, edgeInfo.getEdgeId(), environment, reformInfo);
                else
                    aNewPath = aPath.bestConcateNestPath(sameHier, nodeFactory, this, anOtherPath, reformInfo);
                if (aNewPath != null)
                {
                    newEdgeGroupPaths.add(aNewPath);
                }
            }
        }
        mEdgeGroupPaths = newEdgeGroupPaths;
        updateHierarchiesAfterMerge();
    }

    /**
     * Rebuilds mHierObjs from the current paths in first-seen order, skipping nulls and repeats,
     * so it always matches mEdgeGroupPaths after a merge.
     */
    protected void updateHierarchiesAfterMerge()
    {
        mHierObjs.clear();
        for (ReformEdgeNestPath aPath : mEdgeGroupPaths)
        {
            for(ReformEdgeGroupInfo info : aPath.mEdgeGroupPath)
            {
                if(info.mHierarchy != null && !mHierObjs.contains(info.mHierarchy))
                    mHierObjs.add(info.mHierarchy);
            }
        }
    }

    // need to return the same hierarchy because there may be calculation on the hierarchy
    protected IHierarchy applyOptimizedMergeEdge(IXQENodeFactory nodeFactory, ReformEdgeInfo edgeInfo, PlanningEnvironment environment, ReformInfo reformInfo)
    {
        // Intersects the two hierarchy lists; the optimized merge applies only when exactly one
        // hierarchy is shared.
        HashSet<IHierarchy> seen = new HashSet<IHierarchy>();
        //find the same hierarchies between two edges
        seen.addAll(mHierObjs);
        seen.retainAll(edgeInfo.mHierObjs);
        //if we have exactly one same hierarchy in two edges
        if(seen.size() != 1)
            return null;
        IHierarchy hier = seen.iterator().next();
        // A null shared entry also disables the optimization.
        if(hier == null)
            return null;
        // Any pair of paths with a context-dependent set or multiple calculations on the shared
        // hierarchy disables the optimization for the whole edge.
        for (int i = 0; i < mEdgeGroupPaths.size(); i++)
        {
            ReformEdgeNestPath aPath = mEdgeGroupPaths.get(i);
            for(int j = 0; j < edgeInfo.mEdgeGroupPaths.size(); j++)
            {
                ReformEdgeNestPath anOtherPath = edgeInfo.mEdgeGroupPaths.get(j);
                if(aPath.hasContextDependentSetOrMultiCalc(hier, environment, anOtherPath, reformInfo))
                    return null;
           }
        }
        return hier;
    }

    /**
     * For each path, groups its edge group infos by hierarchy and fetches level information
     * separately for each hierarchy's groups.
     */
    protected void initializeLevelInfo(PlanningEnvironment environment)
    {
        for (int i = 0; i < mEdgeGroupPaths.size(); i++)
        {
            ReformEdgeNestPath aPath = mEdgeGroupPaths.get(i);
            // group and order them according to hierarchy
            HashMap<IHierarchy, ArrayList<ReformEdgeGroupInfo>> mp = aPath.groupingEdgeGroupsByHierarchy(false, null);
            Iterator<Entry<IHierarchy, ArrayList<ReformEdgeGroupInfo>>> it = mp.entrySet().iterator();
            while(it.hasNext()){
                Entry<IHierarchy, ArrayList<ReformEdgeGroupInfo>> e = it.next();
                ArrayList<ReformEdgeGroupInfo> list = e.getValue();
                aPath.fetchLevelInfo(list, environment);
            }
        }
    }

    /**
     * Appends the other edge's paths beneath this edge's paths. A path with no measure and no pure
     * calculation is concatenated with every path of edgeInfo. Other paths are kept as they are,
     * and their pure calculations may be moved onto edgeInfo's first hierarchy. Returns false only
     * when nothing was concatenated and edgeInfo reduces to one single-member group.
     */
    protected boolean appendEdge(IXQENodeFactory nodeFactory, ReformEdgeInfo edgeInfo)
    {
        int i = 0, j = 0;
        boolean bUsed = false;
        ArrayList<ReformEdgeNestPath> newEdgeGroupPaths = new ArrayList<ReformEdgeNestPath>();
        // Maps a calculation's edge group to the infos that will receive the new hierarchy; the
        // shared empty list marks a group that must not be retargeted.
        HashMap<V5EdgeGroup, ArrayList<ReformEdgeGroupInfo>> pureCalcToMeasureMp = new HashMap<V5EdgeGroup, ArrayList<ReformEdgeGroupInfo>>();
        ArrayList<ReformEdgeGroupInfo> emptyLS = new ArrayList<ReformEdgeGroupInfo>();
        HashMap<ReformEdgeGroupInfo, ReformEdgeNestPath> pureCalcToPathMp = new HashMap<ReformEdgeGroupInfo, ReformEdgeNestPath>();
        for (i = 0; i < mEdgeGroupPaths.size(); i++)
        {
            ReformEdgeNestPath aPath = mEdgeGroupPaths.get(i);
            ArrayList<ReformEdgeGroupInfo> ls = new ArrayList<ReformEdgeGroupInfo>();
            // Fills ls with the path's pure calculation groups and reports whether the path has a
            // measure.
            boolean b = aPath.hasMeasureAndGetPureCalculation(ls);
            if (!b && ls.isEmpty())
            {
                for (j = 0; j < edgeInfo.mEdgeGroupPaths.size(); j++)
                    newEdgeGroupPaths.add(aPath.concateNestPath(edgeInfo.mEdgeGroupPaths.get(j)));
                bUsed = true;
            }
            else 
            {
                // Only a path with no measure and exactly one pure calculation offers that
                // calculation for retargeting; further paths ending in the same group add their
                // infos to the same list.
                if(!b && ls.size()==1)
                {
                    // May need to change later on, e.g., we have
                    // a calculation is in the parent path and
                    // another calculation is in the child path.
                    // Another case: we have same calculation in
                    // the parent and child paths
                     if (!pureCalcToMeasureMp.containsKey(ls.get(0).mV5EdgeGroup))
                     {
                         pureCalcToMeasureMp.put(ls.get(0).mV5EdgeGroup, ls);
                     }
                     else
                     {
                         ArrayList<ReformEdgeGroupInfo> ls1 = pureCalcToMeasureMp.get(ls.get(0).mV5EdgeGroup);
                         // A group already blocked by the empty list stays blocked, and nothing is
                         // ever added to the shared empty list.
                         if (!ls1.isEmpty())
                             ls1.addAll(ls);
                     }
                     pureCalcToPathMp.put(ls.get(0), aPath);
                }
                else
                {
                    for(j=0;j<ls.size();j++)
                    {
                        // A measure or several calculations block every listed group; because put
                        // replaces an earlier list, a block wins whatever order the paths come in.
                        pureCalcToMeasureMp.put(ls.get(j).mV5EdgeGroup, emptyLS);
                    }
                }
                newEdgeGroupPaths.add(aPath);
            }
        }
        Iterator<Entry<V5EdgeGroup, ArrayList<ReformEdgeGroupInfo>>> it = pureCalcToMeasureMp.entrySet().iterator();
        while(it.hasNext()){
            Entry<V5EdgeGroup, ArrayList<ReformEdgeGroupInfo>> e = it.next();
            V5EdgeGroup v5Grp = e.getKey();
            ArrayList<ReformEdgeGroupInfo> ls1 = e.getValue();
            if (!ls1.isEmpty())
            {
                // The hierarchy used is the first entry of edgeInfo's hierarchy list.
                IHierarchy measureHier = edgeInfo.mHierObjs.get(0);
                v5Grp.setPropertyHierarchy(measureHier);
                //TODO refDataItemProperty and memberUniqueName can be null
                IXQEQueryNode[] v5Vsets = v5Grp.getChildrenOfTypeOrdered(V5NodeTypeEnum.VALUESET);
                V5ValueSet v5ValueSet = (V5ValueSet) v5Vsets[0];
                IXQEQueryNode[] calcs = v5ValueSet.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN, false);
                for(i=0;i<calcs.length;i++)
                {
                    V5MemberFunction fnc = (V5MemberFunction)calcs[i];
                    // Functions with one to three children are padded to three by
                    // ensureMUNAndCaption and then get the hierarchy as a fourth child; functions
                    // that already have four or more are left alone, so a repeat pass does not add
                    // a second hierarchy.
                    if(fnc.getNumberChildren()<4)
                    {
                        ensureMUNAndCaption(nodeFactory, fnc, v5ValueSet.getRefDataItemProperty());
                        IXQEQueryNode measureHierNode = MDXBuilder.buildMDXBaseHierarchyExpr(nodeFactory, measureHier);
                        fnc.addChild(measureHierNode);
                    }
                }
                for(i=0;i<ls1.size();i++)
                    ls1.get(i).mHierarchy = measureHier;
            }
        }

        // With no concatenated path, edgeInfo's paths are added as sibling paths unless edgeInfo
        // is a single group holding one member, in which case the paths stay unchanged and false
        // is returned. Any retargeting done above has still been applied.
        if (!bUsed)
        {
            IMember[] mun = { null };
            String[] v5MUN = { null };
            String[] cap = { null };
            //can merge simply remove the child measures edge, which has a single hierarchy
            if(!useOnlyOneMeasureMember(edgeInfo.mEdgeGroupPaths, mun, v5MUN, cap))
                mEdgeGroupPaths.addAll(edgeInfo.mEdgeGroupPaths);
            else
                return false;
        }
        else
            mEdgeGroupPaths = newEdgeGroupPaths;

        return true;
    }

    /**
     * Returns true when the list has one path with one group whose first value set has exactly one
     * child that, past a set function, is a bound member identifier or a member function. The
     * single-element arrays are outputs: mun gets the member, or v5MUN and cap get the second and
     * third function arguments when present. A member function returns true even with only one
     * argument.
     */
    protected boolean useOnlyOneMeasureMember(ArrayList<ReformEdgeNestPath> edgeGroupPaths, IMember[] mun, String[] v5MUN, String[] cap)
    {
        if (edgeGroupPaths.size() != 1)
            return false;
        ReformEdgeNestPath aPath = edgeGroupPaths.get(0);
        if(aPath.mEdgeGroupPath.size() != 1 )
            return false;
        ReformEdgeGroupInfo aGroup = aPath.mEdgeGroupPath.get(0);
        IXQEQueryNode[] v5Vsets = aGroup.mV5EdgeGroup.getChildrenOfTypeOrdered(V5NodeTypeEnum.VALUESET);
        V5ValueSet v5ValueSet = (V5ValueSet) v5Vsets[0];
        IXQEQueryNode[] children = v5ValueSet.getChildren();
        if (children == null || children.length != 1)
            return false;
        IXQEQueryNode child = V5ToCogMDXUtilities.getChildOverSet(children[0], V5ExpNodeTypeEnum.V5_EXP_SET_FCN);
        if (child.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
        {
            V5BoundModelIdentifier identifier = (V5BoundModelIdentifier) child;
            IMetadata meta = identifier.getMetadata();
            if (meta.getObjectType() == MetadataType.MEMBER)
            {
                mun[0] = (IMember) meta;
                return true;
            }
        }
        else if (child.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN)
        {
            IXQEQueryNode[] params = child.getChildren();
            if (params.length > 1)
            {
                V5LiteralValue memberName = (V5LiteralValue) params[1];
                v5MUN[0] = memberName.getValue().getString();
            }
            if (params.length > 2)
            {
                V5LiteralValue memberCap = (V5LiteralValue) params[2];
                cap[0] = memberCap.getValue().getString();
            }
            return true;
        }
        return false;
    }

    /**
     * Pads a member function's children up to three string literals: with one child, the default
     * name "V5C" is added second; with two, the data item name, or "V5C" when it is null, is added
     * third. Example: a function holding only its expression, for data item Revenue, becomes
     * [expr, V5C, Revenue]. Functions with zero or three or more children are unchanged.
     */
    protected static void ensureMUNAndCaption(IXQENodeFactory nodeFactory, V5MemberFunction fnc, String dataItemName)
    {
        int size = fnc.getNumberChildren();
        // append first string parameter
        if (size == 1)
        {
            String defaultName = "V5C";
            V5LiteralValue memberName = (V5LiteralValue) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
            IDataType valueDataType = DataTypeFactory.getStringType();
            memberName.setDataType(valueDataType);
            memberName.setValue(defaultName);
            fnc.addChild(memberName);
        }
        size = fnc.getNumberChildren();
        // append second string parameter
        if (size == 2)
        {
            V5LiteralValue memberName = (V5LiteralValue) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
            IDataType valueDataType = DataTypeFactory.getStringType();
            memberName.setDataType(valueDataType);
            if(dataItemName != null)
                memberName.setValue(dataItemName);
            else
                memberName.setValue("V5C");
            fnc.addChild(memberName);
        }
    }

    /**
     * Reorders each path into adjacent nesting and returns the largest state any path reports;
     * per-path states 0, 2 and 1 give 2. Each path's distinct hierarchy list is recomputed after
     * its reorder.
     */
    protected int makeAdjacentNesting(ReformInfo reformInfo)
    {
        int state = 0;
        for (int i = 0; i < mEdgeGroupPaths.size(); i++)
        {
            ReformEdgeNestPath aPath = mEdgeGroupPaths.get(i);
            int s = aPath.makeAdjacentNesting(reformInfo);
            if (state < s)
                state = s;
            aPath.getDistinctHierarchyPath();
        }
        return state;
    }

    /**
     * Returns false if any path's distinct hierarchy list places aHier before aParentHier.
     * Example: [Geo, Time] with parent Time and child Geo gives idxP 1 and idxC 0, so false. Paths
     * missing either hierarchy do not affect the result.
     */
    protected boolean verifyParentChild(IHierarchy aParentHier, IHierarchy aHier, ArrayList<ReformEdgeNestPath> seenHierPaths)
    {
        for (int i = 0; i < seenHierPaths.size(); i++)
        {
            ReformEdgeNestPath aPath = seenHierPaths.get(i);
            ArrayList<IHierarchy> aHierPath = aPath.mDistinctHierObjOfPath;
            int idxP = aHierPath.indexOf(aParentHier);
            int idxC = aHierPath.indexOf(aHier);
            if (idxP != -1 && idxC != -1 && idxP > idxC)
                return false;
        }
        return true;
    }

    /**
     * Checks every path without stopping early; any incompatible path sets both reform flags,
     * which stay set.
     */
    protected boolean hasCompatibleNesting()
    {
        // for all group paths
        for (int i = 0; i < mEdgeGroupPaths.size(); i++)
        {
            ReformEdgeNestPath aPath = mEdgeGroupPaths.get(i);
            if (!aPath.checkHierarchyPathHaveCompatibleNesting(mHierObjs))
            {
                mEdgeNeedReformForPatternHierarchies = true;
                mEdgeNeedReform = true;
            }
        }
        return !mEdgeNeedReformForPatternHierarchies;
    }

    /**
     * Only paths flagged incompatible are reordered to follow the mHierObjs order.
     */
    protected void sortEdgeGroupsToPatternHierarchies()
    {
        for (int i = 0; i < mEdgeGroupPaths.size(); i++)
        {
            ReformEdgeNestPath aPath = mEdgeGroupPaths.get(i);
            if (!aPath.mIsCompatible)
                aPath.sortEdgeGroupPathToPatternHierarchies(mHierObjs);
        }
    }

    /**
     * Builds a tree from the paths under a dummy root, each group's node becoming the parent for
     * the next group via insertChild, then counts the tree's nodes against the limit.
     */
    protected void checkEdgeGroupsExceedLimit(int limit)
    {
        ReformTreeNode dummyRoot = new ReformTreeNode(null);
        for (ReformEdgeNestPath aReformPath : mEdgeGroupPaths)
        {
            ReformTreeNode parent = dummyRoot;
            ArrayList<ReformEdgeGroupInfo> aPath = aReformPath.mEdgeGroupPath;
            for (ReformEdgeGroupInfo info : aPath)
            {
                ReformTreeNode aNode = new ReformTreeNode(info);
                parent = parent.insertChild(aNode);
            }
        }

        // Starting at -1 keeps the dummy root out of the count.
        int[] n =
        { -1 };
        checkNodesExceedLimit(n, limit, dummyRoot);
    }

    /**
     * Counts nodes depth first through the shared one-element counter and throws once the count
     * reaches the limit. Example: limit 3 gives root 0, then 1 and 2, and the third real node
     * makes 3 and throws, so at most limit minus one real nodes pass.
     */
    protected void checkNodesExceedLimit(int[] n, int limit, ReformTreeNode node)
    {
        n[0] = n[0] + 1;
        if (n[0] >= limit)
        {
            throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedLargeReportSameHierarchyRowCol);
        }
        for (ReformTreeNode child : node.mChildren)
        {
            checkNodesExceedLimit(n, limit, child);
        }
    }

    /**
     * Rebuilds the edge's V5 groups from the current paths. The paths are first folded into a
     * tree, the edge's old children are detached and one new group plus one new RSAPI rowset is
     * created per tree node. The tree is built before the detach because its infos still point at
     * the old groups, whose value sets are copied.
     */
    protected void createSourceEdge(IXQENodeFactory nodeFactory, V5Edge edge)
    {
        RSAPIEdge srcRsapiEdge = (RSAPIEdge) edge.getPropertyValue("RSAPIEdge");

        // Shared by the whole rebuild so that group names stay unique across all branches.
        HashMap<String, ArrayList<V5EdgeGroup>> seenGrpNames = new HashMap<String, ArrayList<V5EdgeGroup>>();
        ReformTreeNode dummyRoot = new ReformTreeNode(null);

        for (int i = 0; i < mEdgeGroupPaths.size(); i++)
        {
            ReformTreeNode parent = dummyRoot;
            ReformEdgeNestPath aReformPath = mEdgeGroupPaths.get(i);
            ArrayList<ReformEdgeGroupInfo> aPath = aReformPath.mEdgeGroupPath;

            for (int j = 0; j < aPath.size(); j++)
            {
                ReformEdgeGroupInfo info = aPath.get(j);
                ReformTreeNode aNode = new ReformTreeNode(info);
                parent = parent.insertChild(aNode);
            }
        }

        edge.detachChildren();

        IXQEQueryNode lastV5Grp = edge;
        RSAPIEdgeRowset lastRowset = null;

        // Each top-level node starts with the edge as parent and no parent rowset; Java passes
        // these by value, so the callee's reassignments do not leak into later siblings.
        for (int i = 0; i < dummyRoot.mChildren.size(); i++)
        {
            createSourceV5EdgeGroup(nodeFactory, dummyRoot.mChildren.get(i), lastV5Grp, lastRowset, srcRsapiEdge, seenGrpNames);
        }
    }

    protected void createSourceV5EdgeGroup(IXQENodeFactory nodeFactory, ReformTreeNode node, IXQEQueryNode lastV5Grp, RSAPIEdgeRowset lastRowset, RSAPIEdge srcRsapiEdge, HashMap<String, ArrayList<V5EdgeGroup>> seenGrpNames)
    {
        // Copies one tree node into a new edge group under lastV5Grp, then recurses so its
        // children nest under the new group and its new rowset.
        V5EdgeGroup orgV5Grp = node.mGrpInfo.mV5EdgeGroup;
        IXQEQueryNode[] v5Vsets = orgV5Grp.getChildrenOfTypeOrdered(V5NodeTypeEnum.VALUESET);
        V5ValueSet orgV5Vset = (V5ValueSet) v5Vsets[0];
        V5EdgeGroup newGrp;
        V5ValueSet newValueSet;
        ArrayList<V5EdgeGroup> grpList = null;
        RSAPIEdgeRowset targetRsapiRowset = (RSAPIEdgeRowset) orgV5Vset.getPropertyValue("RSAPIEdgeRowset");
        String name = (String) orgV5Vset.getPropertyValue("name");
        // A value set name is kept only if it contains the _rm_sep_ marker; otherwise the target
        // rowset's name is used.
        if (name == null || name.length() == 0 || name.indexOf("_rm_sep_") == -1)
            name = targetRsapiRowset.getName();

        if (!seenGrpNames.containsKey(name))
        {
            grpList = new ArrayList<V5EdgeGroup>();
            seenGrpNames.put(name, grpList);
        }
        else
        {
            // Repeated names get a suffix counting the groups already using that base name: Rows,
            // then Rows_rm_1, then Rows_rm_2.
            grpList = seenGrpNames.get(name);
            name = name.concat("_rm_".concat(Integer.toString(grpList.size())));
        }

        // The value set is deep copied and the new group takes the old group's properties, so the
        // original groups are not reused in the rebuilt edge.
        newValueSet = (V5ValueSet) nodeFactory.deepCopyNode(orgV5Vset);
        newValueSet.setNameProperty(name);

        newGrp = (V5EdgeGroup) nodeFactory.createNode(V5NodeTypeEnum.EDGEGROUP);
        orgV5Grp.copyPropertiesTo(newGrp);

        // Registering the new group on the info lets later steps such as resolveReportSummary
        // reach the copies.
        node.mGrpInfo.addNewV5EdgeGroup(newGrp);
        newGrp.addChild(newValueSet);
        // The new rowset becomes the parent rowset passed to this node's children.
        lastRowset = cloneRowset(name, srcRsapiEdge, lastRowset, targetRsapiRowset);
        newValueSet.setRSAPIEdgeRowset(lastRowset);
        lastV5Grp.addChild(newGrp);

        lastV5Grp = newGrp;
        grpList.add(newGrp);
        for (int i = 0; i < node.mChildren.size(); i++)
        {
            createSourceV5EdgeGroup(nodeFactory, node.mChildren.get(i), lastV5Grp, lastRowset, srcRsapiEdge, seenGrpNames);
        }
    }

    /**
     * Creates the rowset for a rebuilt group on the source edge. It keeps the target rowset's id
     * when both rowsets belong to edges with the same ordinal and otherwise draws the source
     * edge's next id. It copies the reference data item and data items by index. It then links the
     * rowset under lastRowset, as the nested rowset if there is none yet, or at the end of that
     * nested rowset's sibling chain.
     */
    protected RSAPIEdgeRowset cloneRowset(String name, RSAPIEdge srcRsapiEdge, RSAPIEdgeRowset lastRowset, RSAPIEdgeRowset targetRsapiRowset)
    {
        RSAPIEdgeRowset srcRsapiRowset = new RSAPIEdgeRowset();
        srcRsapiRowset.setName(name);
        srcRsapiRowset.setEdge(srcRsapiEdge);
        if (targetRsapiRowset.getEdge().getOrdinal() == srcRsapiEdge.getOrdinal())
            srcRsapiRowset.setRowsetId(targetRsapiRowset.getRowsetId());
        else
            srcRsapiRowset.setRowsetId(srcRsapiEdge.getNextRowsetId());
        srcRsapiRowset.setRefDataItem(targetRsapiRowset.getRefDataItem());
        RSAPIDataItem[] dataItems = targetRsapiRowset.getDataItems();
        for (int idx = 0; idx < dataItems.length; idx++)
            srcRsapiRowset.setDataItem(idx, dataItems[idx]);

        srcRsapiRowset.setParentRowset(lastRowset);
        if (lastRowset != null)
        {
            RSAPIEdgeRowset nextRowset = lastRowset.getNestedRowset();
            if (nextRowset == null)
            {
                lastRowset.setNestedRowset(srcRsapiRowset);
            }
            else
            {
                // Example: if the parent's nested rowset R1 already has sibling R2, the new rowset
                // becomes R2's sibling.
                RSAPIEdgeRowset childRowset = nextRowset.getSiblingRowset();
                while (childRowset != null)
                {
                    nextRowset = childRowset;
                    childRowset = nextRowset.getSiblingRowset();
                }
                nextRowset.setSiblingRowset(srcRsapiRowset);
            }
        }
        srcRsapiEdge.addRowset(srcRsapiRowset);
        return srcRsapiRowset;
    }

    /**
     * For groups with a within data item that are not within detail, moves the report-summary flag
     * of the original value set onto the rebuilt copies as the treatedAsReportSummary property. It
     * has an effect only after createSourceEdge has filled mNewV5EdgeGroups.
     */
    protected void resolveReportSummary()
    {
        //report summary treated by MDX as within edgedetail
        for (int i = 0; i < mEdgeGroupPaths.size(); i++)
        {
            ReformEdgeNestPath aReformPath = mEdgeGroupPaths.get(i);
            ArrayList<ReformEdgeGroupInfo> aPath = aReformPath.mEdgeGroupPath;
            for (int j = 0; j < aPath.size(); j++)
            {
                ReformEdgeGroupInfo info = aPath.get(j);
                //treated as EDF
                if(info.mWithinDataItemName != null && !info.mWithinDetail)
                {
                    V5EdgeGroup v5Grp = info.mV5EdgeGroup;
                    IXQEQueryNode[] v5Vsets = v5Grp.getChildrenOfTypeOrdered(V5NodeTypeEnum.VALUESET);
                    V5ValueSet v5Vset = (V5ValueSet) v5Vsets[0];
                    String flag = v5Vset.isReportSummary();
                    if(flag != null && info.mNewV5EdgeGroups!=null)
                    {
                        for(int k=0;k<info.mNewV5EdgeGroups.size();k++)
                        {
                            IXQEQueryNode[] newV5Vsets = info.mNewV5EdgeGroups.get(k).getChildrenOfTypeOrdered(V5NodeTypeEnum.VALUESET);
                            V5ValueSet newV5Vset = (V5ValueSet) newV5Vsets[0];
                            newV5Vset.setIsReportSummary(null);
                            newV5Vset.setPropertyValue("treatedAsReportSummary", new Boolean(true));
                        }
                    }
                }
            }
        }
    }

    //Insert relevant group between the edge group and its child
    protected void resolveWithinDetail(IXQENodeFactory nodeFactory, boolean bCheck, ReformInfo reformInfo) 
    {
        // for all group paths
        for (ReformEdgeNestPath aReformPath : mEdgeGroupPaths)
        {
            // Each within-detail group whose detail paths are needed is converted to a within-set
            // aggregation. getDetailPaths returns null only when bCheck is true and no group moved
            // or duplicated a detail path, and such groups are left as they are.
            for (ReformEdgeGroupInfo info : aReformPath.mEdgeGroupPath)
            {
                if(!info.mWithinDetail)
                    continue;
                String dataItemName = info.mWithinDataItemName;
                ReformDetailPath detailPath = getDetailPaths(aReformPath, dataItemName, bCheck, reformInfo);
                if(detailPath==null)
                    continue;
                // Flags are switched before the rewrite, so a later call skips this group.
                info.mWithinDetail = false;
                info.mWithinDetailToWithinSet = true;
                
                IXQEQueryNode[] v5Vsets = info.mV5EdgeGroup.getChildrenOfTypeOrdered(V5NodeTypeEnum.VALUESET);
                V5ValueSet v5Vset = (V5ValueSet) v5Vsets[0];
                // The first rewrite sets this marker, so a value set shared by several infos is
                // rewritten only once.
                if (Boolean.TRUE != v5Vset.getPropertyValue("treatedAsReportSummary"))    
                {
                    v5Vset.setPropertyValue("treatedAsReportSummary", Boolean.TRUE);
                    info.mWithinDetailClause.setSubType(V5AggregateWithinClause.SUBTYPE_WITHIN_SET);
                    
                    // information to decorate all the edges: top attr.
                     // information to clean out all the edges : summary in refquery and vsets
                    if (detailPath.hasChildren())
                    {
                        // The detail tree is attached only when it has children.
                        info.mWithinDetailClause.setPropertyValue("detailPaths", detailPath);
                    }
                    
                    // Wraps the value set's first child as set(memberFunction(originalExpression,
                    // literal, data item name)); with three children, a later ensureMUNAndCaption
                    // adds nothing before the hierarchy is appended.
                    V5MemberFunction fnc = (V5MemberFunction) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN);
                    IXQEQueryNode[] children = v5Vset.getChildren();
                    IXQEQueryNode v5Set = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_SET_FCN);
                    fnc.insertParent(v5Set);
                    v5Vset.exchangeChildNode(children[0], v5Set);
                    fnc.addChild(children[0]);
                    V5LiteralValue memberName = (V5LiteralValue) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
                    IDataType valueDataType = DataTypeFactory.getStringType();
                    memberName.setDataType(valueDataType);
                    memberName.setValue("");
                    fnc.addChild(memberName);
                    memberName = (V5LiteralValue) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
                    memberName.setDataType(valueDataType);
                    memberName.setValue(info.mDataItem);
                    fnc.addChild(memberName);
                }
            } 
        }
    }

    /**
     * Reports whether, in any other path, the named group and everything after it are detail
     * groups and its nesting no longer matches what precedes it. Before it, the same hierarchy is
     * followed by a different one, or a later detail hierarchy other than its own already appeared
     * earlier. Example: before [Time, Product] and the named group on Time gives true because
     * Product follows Time.
     */
    protected boolean edgeGroupMoved(ReformEdgeNestPath currentPath, String dataItemName)
    {
        //find out if any edge group(s) moved into the summary detail
        for (ReformEdgeNestPath aReformPath : mEdgeGroupPaths)
        {
            if(aReformPath.equals(currentPath))
                continue;
            ArrayList<IHierarchy> before = new ArrayList<IHierarchy>();
            ArrayList<ReformEdgeGroupInfo> aPath = aReformPath.mEdgeGroupPath;
            for (int j = 0; j < aPath.size(); j++)
            {
                ReformEdgeGroupInfo info = aPath.get(j);
                if(info.mIsCalculatedMember)
                    continue;
                if(info.mDataItem.equals(dataItemName))
                {
                    boolean bIsDetail = info.mIsDetail;
                    ArrayList<IHierarchy> after = new ArrayList<IHierarchy>();
                    // Stops at the first following group that is not detail; such a path is
                    // abandoned at the break below.
                    for(int k=j+1;bIsDetail && k < aPath.size(); k++)
                    {
                        if(!aPath.get(k).mIsDetail)
                        {
                            bIsDetail = false;
                            break;
                        }
                        else if(!aPath.get(k).mIsCalculatedMember)
                            after.add(aPath.get(k).mHierarchy);
                    }
                    if(!bIsDetail)
                        break;
                    //is this a descendant? if not, then it is a case it has
                    //moved. If it is a descendant of that parent
                    //operator, then two hierarchies it is descendant of
                    //must exist in the before list before the parent hier
                    int idx = before.indexOf(info.mHierarchy);
                    if(idx!=-1)
                    {
                        for(int k=idx+1;k<before.size();k++)
                        {
                            if(before.get(k)!=info.mHierarchy)
                                return true;
                        }
                    }
                    after.retainAll(before);
                    after.remove(info.mHierarchy);
                    if(!after.isEmpty())
                        return true;
                }
                else
                   before.add(info.mHierarchy);
            }
        }
        return false;
    }

    /**
     * Returns the first info with this data item name, searching paths in order, or null when none
     * matches.
     */
    protected ReformEdgeGroupInfo getEdgeGroupInfoByDataItemName(String dataItemName)
    {
         for (ReformEdgeNestPath aReformPath : mEdgeGroupPaths)
        {
            for (ReformEdgeGroupInfo info : aReformPath.mEdgeGroupPath)
            {
                if (info.mDataItem.equals(dataItemName))
                    return info;
            }
        }
        return null;
    }

    /**
     * Returns the first info whose V5 edge group equals the given one, or null when none matches.
     */
    protected ReformEdgeGroupInfo getEdgeGroupInfoByV5EdgeGroup(V5EdgeGroup edgeGroup)
    {
        for (ReformEdgeNestPath aReformPath : mEdgeGroupPaths)
        {
            for (ReformEdgeGroupInfo info : aReformPath.mEdgeGroupPath)
            {
                if (info.mV5EdgeGroup.equals(edgeGroup))
                    return info;
            }
        }
        return null;
    }

    /**
     * Collects, as data item name lists, every root-to-leaf route in the original group tree below
     * the named group. Routes touching a within-detail or converted group are dropped, and only
     * non-calculated detail groups are kept. Each list is reordered to adjacent nesting and added
     * only if an equal list is not already present.
     */
    protected void getOriginalDetailPaths(String dataItemName, ArrayList<ArrayList<String>> orgPaths)
    {
        ReformEdgeGroupInfo edgeGroup = getEdgeGroupInfoByDataItemName(dataItemName);
        ArrayList<ArrayList<ReformEdgeGroupInfo>> orgInfoPaths = new ArrayList<ArrayList<ReformEdgeGroupInfo>>();
        LinkedList<ReformEdgeGroupInfo> stack = new LinkedList<ReformEdgeGroupInfo>();
        getDetailPathsRecursive(stack, edgeGroup, orgInfoPaths);
        ArrayList<ReformEdgeGroupInfo> tmpList = new ArrayList<ReformEdgeGroupInfo>();
        for(ArrayList<ReformEdgeGroupInfo> aPath : orgInfoPaths)
        {
            tmpList.clear();
            boolean bskip = false;
            for(ReformEdgeGroupInfo aInfo : aPath)
            {
                if (aInfo.mWithinDetail || aInfo.mWithinDetailToWithinSet)
                {
                    bskip = true;
                    break;
                }
                // tmpList gathers the groups to strip: those that are not detail or are calculated
                // members.
                if(aInfo.mIsDetail && !aInfo.mIsCalculatedMember)
                    continue;
                tmpList.add(aInfo);
            }
            if(!bskip)
            {
                aPath.removeAll(tmpList);
                if(!aPath.isEmpty())
                {
                    mEdgeGroupPaths.get(0).makeAdjacentNesting(aPath,null);
                    ArrayList<String> nameList = new ArrayList<String>();
                    for(ReformEdgeGroupInfo aInfo : aPath)
                    {
                        nameList.add(aInfo.mDataItem);
                    }
                    if(!orgPaths.contains(nameList))
                        orgPaths.add(nameList);
                }
            }
        }
    }

    //collect every path from this edge group down to a leaf edge group
    protected void getDetailPathsRecursive(LinkedList<ReformEdgeGroupInfo> stack, ReformEdgeGroupInfo edgeGroup, ArrayList<ArrayList<ReformEdgeGroupInfo>> orgInfoPaths)
    {
        // Depth-first walk of the original V5 tree; each leaf adds a snapshot of the current
        // stack. Example: A with leaf B and with C over D yields [A, B] and [A, C, D]. Child
        // groups are mapped back to infos through the paths, so each child must appear in some
        // path.
        stack.addLast(edgeGroup);
        IXQEQueryNode[] children = edgeGroup.mV5EdgeGroup.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP);
        for(IXQEQueryNode aNode : children)
        {
            ReformEdgeGroupInfo childInfo = getEdgeGroupInfoByV5EdgeGroup((V5EdgeGroup)aNode);
            getDetailPathsRecursive(stack, childInfo, orgInfoPaths);        
        }
        if(children.length == 0) //leaf of this path
        {
            ArrayList<ReformEdgeGroupInfo> list = new ArrayList<ReformEdgeGroupInfo>();
            list.addAll(stack);
            orgInfoPaths.add(list);
        }
        stack.removeLast();
    }

    //get existing detail paths to the node
    protected void getExisitngDetailPaths(String dataItemName, ReformEdgeNestPath currentPath, ArrayList<ArrayList<String>> infoPaths)
    {
        // an existing edge group should not have path which has already has a member set ref within summary detail
        for (ReformEdgeNestPath aReformPath : mEdgeGroupPaths)
        {
            // Gathers detail name lists from every path other than currentPath. A null name takes
            // each path's non-calculated detail groups, or none if the path has a within-detail or
            // converted group. A given name takes, from each occurrence of that name onward, the
            // non-calculated detail groups, reordered to adjacent nesting. Lists are
            // order-sensitive and added once.
            if(aReformPath.equals(currentPath))
                continue;
            //null means get everything
            if(dataItemName == null)
            {
                ArrayList<ReformEdgeGroupInfo> list = new ArrayList<ReformEdgeGroupInfo>();
                for (ReformEdgeGroupInfo info : aReformPath.mEdgeGroupPath)
                {
                    if(info.mWithinDetail || info.mWithinDetailToWithinSet)
                    {
                        list.clear();
                        break;
                    }
                    if(info.mIsDetail && !info.mIsCalculatedMember)
                        list.add(info);
                }
                if(!list.isEmpty())
                {
                    ArrayList<String> nameList = new ArrayList<String>();
                    for(ReformEdgeGroupInfo aInfo : list)
                    {
                        nameList.add(aInfo.mDataItem);
                    }
                    if (!infoPaths.contains(nameList))
                        infoPaths.add(nameList);
                }
            }
            else
            {
                for (int i = 0; i < aReformPath.mEdgeGroupPath.size(); i++)
                {
                    ReformEdgeGroupInfo info = aReformPath.mEdgeGroupPath.get(i);
                    if (info.mDataItem.equals(dataItemName))
                    {
                        ArrayList<ReformEdgeGroupInfo> list = new ArrayList<ReformEdgeGroupInfo>();
                        for (int j = i; j < aReformPath.mEdgeGroupPath.size(); j++)
                        {
                            info = aReformPath.mEdgeGroupPath.get(j);
                            if(info.mIsDetail && !info.mIsCalculatedMember) 
                                list.add(info);
                        }
                        if(!list.isEmpty())
                        {                            
                            mEdgeGroupPaths.get(0).makeAdjacentNesting(list,null);
                            ArrayList<String> nameList = new ArrayList<String>();
                            for(ReformEdgeGroupInfo aInfo : list)
                            {
                                nameList.add(aInfo.mDataItem);
                            }
                            if (!infoPaths.contains(nameList))
                                infoPaths.add(nameList);
                        }
                    }
                }            
            }
        }
    }

    /**
     * Returns true when an existing detail path that is not itself an original path has a name
     * whose predecessor disagrees with the original paths, as judged by nameDuplicated for each
     * consecutive pair.
     */
    protected boolean containDuplicatePaths(String dataItemName, ReformEdgeNestPath currentPath, ArrayList<ArrayList<String>> orgPaths)
    {
        //detailPaths = orgPaths + infoPaths or infoPaths - orgPaths, always check by if
        //member set can merge two paths correctly
        ArrayList<ArrayList<String>> infoPaths = new ArrayList<ArrayList<String>>();
        getExisitngDetailPaths(dataItemName, currentPath, infoPaths);
        for(ArrayList<String> aPath : infoPaths)
        {
           if(orgPaths.contains(aPath))
                continue;
           String prev = null;
           for(String name : aPath)
           {             
               if(nameDuplicated(prev, name, orgPaths))
                   return true;
               prev = name;
               
           }
        }
        return false;
    }

    /**
     * Reorders each original path in place to the order of an existing path that has exactly the
     * same names; orig [A, B] with existing [B, A] becomes [B, A]. The first such existing path
     * wins.
     */
    protected void sortOriginalDetailPathsByExistingPaths(String dataItemName, ReformEdgeNestPath currentPath, ArrayList<ArrayList<String>> orgPaths)
    {
        //sort original: reform to existing 
        ArrayList<ArrayList<String>> infoPaths = new ArrayList<ArrayList<String>>();
        // get everything
        getExisitngDetailPaths(null, currentPath, infoPaths);
        for(ArrayList<String> aPath : orgPaths)
        {
            HashSet<String> s1 = new HashSet<String>();
            s1.addAll(aPath);
            for(ArrayList<String> aExistingPath : infoPaths)
            {
                HashSet<String> s2 = new HashSet<String>();
                s2.addAll(aExistingPath);
                if(s1.equals(s2))
                {
                    if(!aPath.equals(aExistingPath))
                    {
                        aPath.clear();
                        aPath.addAll(aExistingPath);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns true when name is absent from every original path, when it starts an original path
     * while prev is non-null, or when its predecessor there differs from prev. Example: originals
     * [[A, B, C]] and existing [A, C]: A is first with prev null and passes, C has predecessor B
     * rather than A, so true.
     */
    protected boolean nameDuplicated(String prev, String name, ArrayList<ArrayList<String>> orgPaths)
    {
        boolean bContains = false;
        for(ArrayList<String> aPath : orgPaths)
        {
            if(aPath.contains(name))
            {
                bContains = true;
                int idx = aPath.indexOf(name);
                if(idx==0)
                {
                    if(prev==null)
                        continue;
                    else
                        return true;
                }
                String p = aPath.get(idx-1);
                if(!p.equals(prev))
                {
                    return true;
                }
            }
        }
        return !bContains;
    }

    /**
     * Builds a tree of detail paths rooted at the named data item and records a copy of each
     * node's edge group info in reformInfo. With bCheck true it returns null unless some group
     * moved or an existing path conflicts with the originals. Names after the first in each
     * original path descend from the node returned for the previous name, and a node keeps its
     * first recorded info.
     */
    protected ReformDetailPath getDetailPaths(ReformEdgeNestPath currentPath, String dataItemName, boolean bCheck, ReformInfo reformInfo)
    {
        ArrayList<ArrayList<String>> orgPaths = new ArrayList<ArrayList<String>>();
        //detailPaths = orgPaths + infoPaths or infoPaths - orgPaths
        getOriginalDetailPaths(dataItemName, orgPaths);
        if(bCheck && !edgeGroupMoved(currentPath, dataItemName) && !containDuplicatePaths(dataItemName, currentPath, orgPaths))
            return null;
        ReformDetailPath rt = new ReformDetailPath();
        rt.mName = dataItemName;
        reformInfo.mMpDetailPathToGrp.put(rt, getEdgeGroupInfoByDataItemName(dataItemName).copyFrom());
        for(ArrayList<String> aDetailPath : orgPaths)
        {
            ReformDetailPath lastNode = rt;
            for(int i=1;i<aDetailPath.size();i++)
            {
                String aName = aDetailPath.get(i);
                lastNode = lastNode.addChildInTree(aName);
                if (!reformInfo.mMpDetailPathToGrp.containsKey(lastNode))
                    reformInfo.mMpDetailPathToGrp.put(lastNode, getEdgeGroupInfoByDataItemName(aName).copyFrom());
            }
        }
        return rt;
    }


    /**
     * Moves every group of the edge onto the query's measures hierarchy. Member functions with
     * fewer than four children are padded by ensureMUNAndCaption and get the measures hierarchy
     * appended, each group's property hierarchy becomes measures and each path's distinct
     * hierarchy list becomes just measures. The hierarchy is appended to mHierObjs without a
     * presence check.
     */
    protected void assignPureCalculationsToMeasure(MDXQuery theMdxQuery, IXQENodeFactory nodeFactory)
    {
        IHierarchy hierMeasure =  theMdxQuery.getMeasuresHierarchy();
        mHierObjs.add(hierMeasure);
        IXQEQueryNode[] calcs = mEdge.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN, false); //Do not check traverseSetFunctions
        for (int i = 0; i < calcs.length; i++)
        {
            V5MemberFunction fnc = (V5MemberFunction) calcs[i];
            if(fnc.getNumberChildren() < 4)
            {
                String dataItemName = null;
                IXQEQueryNode v5Valueset = fnc.getAncestorOfType(V5NodeTypeEnum.VALUESET);
                // A function outside any value set gets a null name, so ensureMUNAndCaption falls
                // back to its default caption.
                if (v5Valueset != null)
                {
                    dataItemName = ((V5ValueSet)v5Valueset).getRefDataItemProperty();
                }
                ensureMUNAndCaption(nodeFactory, fnc, dataItemName);
                IXQEQueryNode measureHier = MDXBuilder.buildMDXBaseHierarchyExpr(nodeFactory, hierMeasure);
                fnc.addChild(measureHier);
            }
        }
        for (int i = 0; i < mEdgeGroupPaths.size(); i++)
        {
            ReformEdgeNestPath aReformPath = mEdgeGroupPaths.get(i);
            aReformPath.mDistinctHierObjOfPath.clear();
            aReformPath.mDistinctHierObjOfPath.add(hierMeasure);
            ArrayList<ReformEdgeGroupInfo> aPath = aReformPath.mEdgeGroupPath;
            for (int j = 0; j < aPath.size(); j++)
            {
                ReformEdgeGroupInfo info = aPath.get(j);
                info.mV5EdgeGroup.setPropertyHierarchy(hierMeasure);
                info.mHierarchy = hierMeasure;
            }
        }
    }

    /**
     * Asks every path, without stopping early, whether it has context-independent up-and-down
     * nesting; any positive answer marks the edge for reform.
     */
    protected boolean hasContextIndependentUpAndDownNesting(PlanningEnvironment environment)
    {
        if(mEmptyEdge)
            return false;
        boolean b = false;
        for (int i = 0; i < mEdgeGroupPaths.size(); i++)
        {
            ReformEdgeNestPath aPath = mEdgeGroupPaths.get(i);
            if(aPath.hasContextIndependentUpAndDownNesting(environment))
                b = true;                
        }
        if(b && !mEdgeNeedReform)
            mEdgeNeedReform = true;
        return b;
    }

    /**
     * Returns true if sorting changed any path; every path is sorted regardless.
     */
    protected boolean sortEdgeGroupsNoUpAndDownNesting(PlanningEnvironment environment)
    {
        boolean b = false;
        for (int i = 0; i < mEdgeGroupPaths.size(); i++)
        {
            ReformEdgeNestPath aPath = mEdgeGroupPaths.get(i);
            if(aPath.sortEdgeGroupsNoUpAndDownNesting(environment))
                b = true;
        }
        return b;
    }
    
    /**
     * Adds the value set names of every path to the caller's set.
     */
    protected void getAllValueSetNames(HashSet<String> valueSets)
    {
        for(ReformEdgeNestPath aPath : mEdgeGroupPaths)
        {   
            aPath.getAllValueSetNames(valueSets);
        }
    }
    
    /**
     * Fills the caller's map with groups whose member set references point at any of the given
     * value sets, with the referring data items.
     */
    protected void getEdgeGroupsWithMemeberSetReferenceForValueSets(HashSet<String> valuesets, HashMap<ReformEdgeGroupInfo, HashSet<V5DataItem>> groupsWithMemberSet)
    {
        for(ReformEdgeNestPath aPath : mEdgeGroupPaths)
        {   
            aPath.getEdgeGroupsWithMemeberSetReferenceForValueSets(valuesets, groupsWithMemberSet);
        }
    }
    
    /**
     * Returns the groups of edgeInfo, not of this edge, whose member set references point at value
     * sets of this edge.
     */
    protected HashSet<ReformEdgeGroupInfo> getGroupsWithMemberSet(ReformEdgeInfo edgeInfo)
    {
        HashSet<String> valueSetNames = new HashSet<String>();
        getAllValueSetNames(valueSetNames);
        HashMap<ReformEdgeGroupInfo, HashSet<V5DataItem>> edgeGroups = new HashMap<ReformEdgeGroupInfo, HashSet<V5DataItem>>();
        edgeInfo.getEdgeGroupsWithMemeberSetReferenceForValueSets(valueSetNames, edgeGroups);
        HashSet<ReformEdgeGroupInfo> groupsWithMemberSet = new HashSet<ReformEdgeGroupInfo>();
        groupsWithMemberSet.addAll(edgeGroups.keySet());
        return groupsWithMemberSet;
    }
    
    /**
     * True when the path contains any of the given groups, matched by ReformEdgeGroupInfo
     * equality.
     */
    protected boolean pathHasMemberSet(ReformEdgeNestPath path, HashSet<ReformEdgeGroupInfo> groupsWithMemberSet)
    {
        HashSet<ReformEdgeGroupInfo> tmp = new HashSet<ReformEdgeGroupInfo>();
        tmp.addAll(path.mEdgeGroupPath);
        tmp.retainAll(groupsWithMemberSet);
        return !tmp.isEmpty();
    }
    
    /**
     * If anotherPath has groups referring to aPath's value sets, returns a clone of anotherPath
     * with those groups replaced by resolved copies; otherwise returns null so the caller drops
     * the pair. aPath's hierarchies are passed as the target set and anotherPath's as the source
     * set.
     */
    protected ReformEdgeNestPath resolvePathsForMemeberSetReference(IXQENodeFactory nodeFactory, ArrayList<ReformEdgeGroupInfo> newCreated, ReformEdgeNestPath aPath, ReformEdgeNestPath anotherPath)
    {
        HashSet<String> valueSetsAPath = new HashSet<String>();
        aPath.getAllValueSetNames(valueSetsAPath);
        HashMap<ReformEdgeGroupInfo, HashSet<V5DataItem>> edgeGroups = new HashMap<ReformEdgeGroupInfo, HashSet<V5DataItem>>();
        anotherPath.getEdgeGroupsWithMemeberSetReferenceForValueSets(valueSetsAPath, edgeGroups);
        if(edgeGroups.isEmpty())
            return null;
        ReformEdgeNestPath newAnotherPath = anotherPath.clonePath();
        resolveMemberSet(nodeFactory, newAnotherPath, edgeGroups, newCreated, getHierarchiesInEdgeGroups(aPath.mEdgeGroupPath), getHierarchiesInEdgeGroups(anotherPath.mEdgeGroupPath));
        return newAnotherPath;
    }
    
    /**
     * Uses bestConcateNestPath around the single shared hierarchy when there is one, otherwise
     * concateNestPath with the given edge id.
     */
    protected ReformEdgeNestPath mergePaths(IXQENodeFactory nodeFactory, IHierarchy sameHier, int edgeId, PlanningEnvironment environment, ReformInfo reformInfo, ReformEdgeNestPath aPath, ReformEdgeNestPath anotherPath)
    {
        ReformEdgeNestPath aNewPath = null;
        if (sameHier != null)
            aNewPath = aPath.bestConcateNestPath(sameHier, nodeFactory, this, anotherPath, reformInfo);
        else
            aNewPath = aPath.concateNestPath(nodeFactory, this, anotherPath, edgeId, environment, reformInfo);
        return aNewPath;
    }

    /**
     * Merges like mergeEdge, but each pair of paths is checked for member set references into the
     * other edge. Pairs where both refer are dropped, pairs where neither does merge plainly, and
     * when one refers it is first resolved against the other and merged behind it. newCreated is
     * shared across all pairs so identical resolutions reuse one group.
     */
    protected void mergeEdgeForMemeberSetReference(IXQENodeFactory nodeFactory, ReformEdgeInfo edgeInfo, PlanningEnvironment environment, ReformInfo reformInfo)
    {   
        initialMerge(nodeFactory, edgeInfo, environment, reformInfo);
        IHierarchy sameHier = applyOptimizedMergeEdge(nodeFactory, edgeInfo, environment, reformInfo);
        // Each call passes the other edge, so these are the groups of edgeInfo and of this edge
        // respectively that refer to the other side.
        HashSet<ReformEdgeGroupInfo> groupsWithMemberSetInEdgeInfo = getGroupsWithMemberSet(edgeInfo);
        HashSet<ReformEdgeGroupInfo> groupsWithMemberSetInThis = edgeInfo.getGroupsWithMemberSet(this);
        ArrayList<ReformEdgeGroupInfo> newCreated = new ArrayList<ReformEdgeGroupInfo>();
        ArrayList<ReformEdgeNestPath> newEdgeGroupPaths = new ArrayList<ReformEdgeNestPath>();
        for (ReformEdgeNestPath aPath : mEdgeGroupPaths)
        {
            boolean bAPathHasMemberSet = pathHasMemberSet(aPath, groupsWithMemberSetInThis);
            for (ReformEdgeNestPath anotherPath : edgeInfo.mEdgeGroupPaths)
            {
                boolean bAnotherPathHasMemberSet = pathHasMemberSet(anotherPath, groupsWithMemberSetInEdgeInfo);
                if (bAPathHasMemberSet && bAnotherPathHasMemberSet) 
                {
                    //we cannot merge them
                }
                else if (!bAPathHasMemberSet && !bAnotherPathHasMemberSet)
                {
                    // a simple merge is needed
                    ReformEdgeNestPath aNewPath = mergePaths(nodeFactory, sameHier, edgeInfo.getEdgeId(), environment, reformInfo, aPath, anotherPath);
                    if (aNewPath != null)
                    {
                        newEdgeGroupPaths.add(aNewPath);
                    }
                }
                else
                {
                    ReformEdgeNestPath aNewPath=null;
                    
                    if (bAnotherPathHasMemberSet)
                    {
                        ReformEdgeNestPath newAntherPath = resolvePathsForMemeberSetReference(nodeFactory, newCreated, aPath, anotherPath);
                        if (newAntherPath != null)
                            aNewPath = mergePaths(nodeFactory, sameHier, edgeInfo.getEdgeId(), environment, reformInfo, aPath, newAntherPath);
                    }
                    else
                    {
                        // When this edge's path holds the references, the roles swap: edgeInfo's
                        // path receives the resolved path and this edge's id is used.
                        ReformEdgeNestPath newAPath = resolvePathsForMemeberSetReference(nodeFactory, newCreated, anotherPath, aPath);
                        if (newAPath != null)
                            aNewPath = mergePaths(nodeFactory, sameHier, getEdgeId(), environment, reformInfo, anotherPath, newAPath);
                    }
                    if (aNewPath != null)
                        newEdgeGroupPaths.add(aNewPath);
                }
            }
        }
        mEdgeGroupPaths = newEdgeGroupPaths;
        updateHierarchiesAfterMerge();
    }

    
    /**
     * Collects the non-null hierarchies of the given groups.
     */
    protected HashSet<IHierarchy> getHierarchiesInEdgeGroups(ArrayList<ReformEdgeGroupInfo> edgeGroups)
    {
        HashSet<IHierarchy> hierarchies = new HashSet<IHierarchy>();
        for(ReformEdgeGroupInfo aGroup : edgeGroups)
        {
            if(aGroup.mHierarchy != null)
                hierarchies.add(aGroup.mHierarchy);
        }
        return hierarchies;
    }
    /**
     * Replaces each group of the cloned path that has pending member set references. It reuses a
     * group already created from the same V5 edge group, by identity, with an equal data item set,
     * and otherwise builds a new one and records it in newCreated.
     */
    protected void resolveMemberSet(IXQENodeFactory nodeFactory,
            ReformEdgeNestPath newAnotherPath,
            HashMap<ReformEdgeGroupInfo, HashSet<V5DataItem>> edgeGroups,
            ArrayList<ReformEdgeGroupInfo> newCreated,
            HashSet<IHierarchy> hierarchiesInTargetPath,
            HashSet<IHierarchy> hierarchiesInSourcePath)
    {
        for (int i = 0; i < newAnotherPath.mEdgeGroupPath.size(); i++)
        {
            ReformEdgeGroupInfo aGroup = newAnotherPath.mEdgeGroupPath.get(i);
            if (edgeGroups.containsKey(aGroup))
            {
                HashSet<V5DataItem> dataItems = edgeGroups.get(aGroup);
                ReformEdgeGroupInfo aNewGroup = null;
                for(ReformEdgeGroupInfo newCreatedGroup : newCreated)
                {
                    if(newCreatedGroup.mV5EdgeGroup == aGroup.mV5EdgeGroup && newCreatedGroup.mMemeberSetDataItems.equals(dataItems))
                    {
                        aNewGroup = newCreatedGroup;
                        break;
                    }
                }
                if(aNewGroup==null)
                {
                    aNewGroup = resolveMemeberSetWithDataItem(nodeFactory, aGroup, dataItems, hierarchiesInTargetPath, hierarchiesInSourcePath);
                    newCreated.add(aNewGroup);    
                }
                newAnotherPath.mEdgeGroupPath.set(i, aNewGroup);
            }
        }
    }
    
    /**
     * Builds a new info and edge group around a deep copy of the group's first value set. Each
     * member set reference is replaced by the first of its referring data items that is in
     * dataItems, as given by the reference map's key order. Single-hierarchy sets whose hierarchy
     * is in the target path but not the source path are flagged context independent. The data
     * items are recorded so resolveMemberSet can match reuse.
     */
    protected ReformEdgeGroupInfo resolveMemeberSetWithDataItem(IXQENodeFactory nodeFactory, ReformEdgeGroupInfo aGroup, HashSet<V5DataItem> dataItems, HashSet<IHierarchy> hiersInTargetPath, HashSet<IHierarchy> hiersInSourcePath)
    {
        //v5 edge group, new member-set, refdataitem, name
        ReformEdgeGroupInfo newInfo = aGroup.copyFrom();
        V5EdgeGroup newGrp = (V5EdgeGroup) nodeFactory.createNode(V5NodeTypeEnum.EDGEGROUP);
        IXQEQueryNode[] v5Vsets = newInfo.mV5EdgeGroup.getChildrenOfTypeOrdered(V5NodeTypeEnum.VALUESET);
        V5ValueSet orgV5Vset = (V5ValueSet) v5Vsets[0];
        V5ValueSet newValueSet = (V5ValueSet) nodeFactory.deepCopyNode(orgV5Vset);
        IXQEQueryNode[] memebrsets = newValueSet.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBERSET_REFERENCE, false); 
        for(IXQEQueryNode memberSetRef : memebrsets)
        {
            ArrayList<V5DataItem> items = new ArrayList<V5DataItem>();
            items.addAll(((V5BoundMemberSetReference)memberSetRef).getRefDataItemsToValueSets().keySet());
            items.retainAll(dataItems);
            SetV5MemberSetReferenceValueSetAssociation.replaceMemberSetReferenceWithDataItem(nodeFactory, (V5BoundMemberSetReference)memberSetRef, items.get(0));
        }
        //context-independent sets
        List<IXQEQueryNode> v5Sets = newValueSet.getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_SET, false);
        for(IXQEQueryNode aV5Set : v5Sets)
        {
            AbstractV5Set aSet = (AbstractV5Set)aV5Set;
            MDXHierInfo hierInfo = aSet.getHierarchyInfo();
            if(hierInfo != null && hierInfo.getNumProjectedHierarchies()==1)
            {
                IHierarchy hier = hierInfo.getProjectedHierarchy(0);
                if(!hiersInSourcePath.contains(hier) && hiersInTargetPath.contains(hier))
                {
                    aSet.flagContextIndependent();
                }
            }
        }
        newGrp.addChild(newValueSet);
        newInfo.mV5EdgeGroup = newGrp;
        newInfo.mV5EdgeGroup.setPropertyHierarchy(newInfo.mHierarchy);
        newInfo.mMemeberSetDataItems = new HashSet<V5DataItem>();
        newInfo.mMemeberSetDataItems.addAll(dataItems);
        return newInfo;
    }
    
    /**
     * Returns true at the first path reporting inverse nesting of the same hierarchy; later paths
     * are not checked.
     */
    public boolean hasInverseNestingSameHierarchy(PlanningEnvironment environment)
    {   
        for(ReformEdgeNestPath path : mEdgeGroupPaths)
        {
            if (path.hasInverseNestingSameHierarchy(environment))
                return true;
        }
        return false;
    }
}
