package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToLevelWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToMeasureWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Create external rollUp for report summary.
 */

public final class CreateExternalRollUp extends Transformation
{
    public CreateExternalRollUp()
    {
        mName = "Create external rollUp for report summary.";        
        int[] passNumbers = {12};
        mPassNumbers = passNumbers;
        int[] types = {V5NodeTypeEnum.VALUESET};
        mTypes = types;
    }

    /** Default transformational method.
     * Creates external rollUps for the report summary and marks the measure with external aggregate where needed.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // The marker is consumed up front so passesNodeCondition, which matches only on it, does
        // not select this node again; it is removed even when no rollUp is made.
        node.removeProperty("wrapTo");

        V5ValueSet valueSet = (V5ValueSet) node;
        V5QueryResultDefinition v5QRD = (V5QueryResultDefinition) 
        node.getAncestorOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        TabStreamUtil.WrapCommonObjects env = TabStreamUtil.createCommonObjectsWrapper(environment, v5QRD);
        
        // Flags of the report summary:
        // 0 for detail, 1 for summary, 2 for within-set on report summary
        boolean[] bIsWithinSet = {false, false, false};
        if(!isReportSummary(env, valueSet, bIsWithinSet))
            return;
        
        // Index 1 set means the node summarises a summary; no external rollUp is generated for it
        // here.
        if(bIsWithinSet[1])
            return;

        IXQEQueryNode[] edges = v5QRD.getChildrenOfType(V5NodeTypeEnum.EDGE);
        // The edge holding the report summary; getLeafNodes takes only the siblings of the summary
        // on this edge instead of all its leaf groups.
        V5Edge edge = (V5Edge) node.getAncestorOfType(V5NodeTypeEnum.EDGE);
        // May be null when no edge has a single fact group; isReportMeasure then matches no edge.
        V5Edge reportMeasureEdge = getReportMeasureEdge(env, v5QRD);
        LinkedList<IXQEQueryNode> stack = new LinkedList<IXQEQueryNode>();
        int pos = 0;
        V5Edge[] twoEdges = {edge, reportMeasureEdge};
        // Recursion starts at edge 0 with an empty stack; each complete stack holds one leaf value
        // set per edge, in edge order.
        generateRollUps(env, edges, pos, stack, twoEdges, node, bIsWithinSet);
    }
    
    /** 
     * Finds the edge whose single group holds a fact item.
     * This edge is called report measure edge.<br>
     * @param env the wrapper for common objects
     * @param v5QRD the parent node QRD
     * @return report measure edge
     */
    public static V5Edge getReportMeasureEdge(TabStreamUtil.WrapCommonObjects env, V5QueryResultDefinition v5QRD)
    {
        V5Edge reportMeasureEdge = null;
        IXQEQueryNode[] edges = v5QRD.getChildrenOfType(V5NodeTypeEnum.EDGE);
        for(IXQEQueryNode edge : edges)
        {
            IXQEQueryNode[] v5Grps = edge.getDescendantsOfType(V5NodeTypeEnum.EDGEGROUP,false);
            
            // Only an edge with exactly one group can be the report measure edge; edges with
            // nested or sibling groups are skipped.
            if(v5Grps.length == 1)      // must be single group
            {
                V5ValueSet valueSet = (V5ValueSet)
                    v5Grps[0].getFirstChildByType(V5NodeTypeEnum.VALUESET);
                String refDataItem = valueSet.getRefDataItemProperty();
                V5DataItem v5DataItem = env.mSelection.getDataItemByRefName(refDataItem);
                if(TabStreamUtil.isFactItem(v5DataItem))
                {
                    // Choose the edge with the largest edge id if there are more than one
                    if(reportMeasureEdge == null || 
                        ((V5Edge)edge).getEdgeID() > reportMeasureEdge.getEdgeID())
                        reportMeasureEdge = (V5Edge)edge;
                }
            }
        }

        return reportMeasureEdge;
    }

    /**
     * Check is node report summary or not.<br>
     * @param env the wrapper for common objects
     * @param valueSet the node to be checked
     * @param bIsWithinSet flags filled in for the report summary, may be null.
     *          Index 2 is set for a within-set aggregate with a scope.
     * @return true if node is a report summary, otherwise return false.
     */
    protected boolean isReportSummary(TabStreamUtil.WrapCommonObjects env, V5ValueSet valueSet, boolean[] bIsWithinSet)
    {
        V5DataItem v5DataItem = env.mSelection.getDataItemByRefName(
                            valueSet.getRefDataItemProperty());
        // A null array means the caller wants only the yes/no answer, so the within-set scope
        // check is skipped.
        if(bIsWithinSet != null)
        {
            IXQEQueryNode[] withins = v5DataItem.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE, false);
            // Index 2 is set only when exactly one within node exists and it carries a scope
            // property; zero or several leave it false.
            if(withins.length == 1)
            {
	            Object byLayoutItems = withins[0].getPropertyValue("scope");
	            if(byLayoutItems != null)	// scope present for within-set
	                bIsWithinSet[2] = true;
            }
        }
        // The same flag array goes on to the util call, which can fill the other indexes.
        return TabStreamUtil.getReportSummaryDetailEdgeGroup(valueSet, v5DataItem, bIsWithinSet)!=null;
    }
    
    /**
     * If Report Summary appears on current or upper hierarchy, returns Report Summary.<br>
     * @param env the wrapper for common objects
     * @param valueSet the node to start the search
     * @param withinSet flags filled in for the report summary found
     * @return the Report Summary V5ValueSet node, else null
     */
    protected IXQEQueryNode getReportSummary(TabStreamUtil.WrapCommonObjects env, IXQEQueryNode valueSet, boolean[] withinSet)
    {
        // The node itself is checked first, so a summary on the start node wins over one on an
        // ancestor group.
        if(isReportSummary(env, (V5ValueSet)valueSet, withinSet))
            return valueSet;

        IXQEQueryNode grp = valueSet.getParent();
        IXQEQueryNode[] groups = grp.getAncestorsOfType(V5NodeTypeEnum.EDGEGROUP);
        // Ancestors are walked from the last array entry backwards; the first summary found is
        // returned and the flags hold its state.
        for(int i=groups.length-1;i>=0;i--)
        {
            IXQEQueryNode vs = groups[i].getFirstChildByType(V5NodeTypeEnum.VALUESET);
            if(isReportSummary(env, (V5ValueSet)vs, withinSet))
                return vs;
        }
        return null;
    }
    
    /**
     * Returns the dimension level of the node, or for a summary or fact item node
     * the first level found among the summary detail group (if included) and the ancestor groups.<br>
     * @param env the wrapper for common objects
     * @param valueSet node start for searching backwards
     * @param include boolean value indicating if the summary detail group is searched as well.
     * @return <code>V5DataItemToLevelWrapper</code> for valid detail dimension, else null
     */
    protected V5DataItemToLevelWrapper getLevelWrapper(TabStreamUtil.WrapCommonObjects env, IXQEQueryNode valueSet, boolean include)
    {
        V5ValueSet vs = (V5ValueSet) valueSet;
        V5DataItem v5DataItem = env.mSelection.getDataItemByRefName(
            vs.getRefDataItemProperty());
        
        // summary check
        IXQEQueryNode grpForSum = TabStreamUtil.getReportSummaryDetailEdgeGroup(vs, v5DataItem, null);
        // A plain dimension item maps straight to its level; more or fewer than one wrapper is
        // treated as no level.
        if(grpForSum == null && !TabStreamUtil.isFactItem(v5DataItem))
        {
            HashSet<IMetadata> metas = new HashSet<IMetadata>();
            TabStreamUtil.getWrapperObject(v5DataItem, metas);
            if(metas.size() == 1)
            {
                // The cast holds only if the item's single wrapper is a level wrapper; a measure
                // wrapper here would throw.
                return (V5DataItemToLevelWrapper)metas.iterator().next();
            }
            else
                return null;
        }

        // node is a summary or a fact item
        ArrayList<IXQEQueryNode> allGroups = new ArrayList<IXQEQueryNode>();
        IXQEQueryNode grp = vs.getParent();
        IXQEQueryNode[] groups = grp.getAncestorsOfType(V5NodeTypeEnum.EDGEGROUP);
        // The summary's detail group is tried ahead of the ancestors only when include is set.
        if(include && grpForSum != null)
            allGroups.add(grpForSum);
        allGroups.addAll(Arrays.asList(groups));
            
        // Summaries and fact items are passed over; the first other group decides, so an ambiguous
        // mapping there gives null without looking further up.
        for(IXQEQueryNode aGrp : allGroups)
        {
            vs = (V5ValueSet) aGrp.getFirstChildByType(V5NodeTypeEnum.VALUESET);
            v5DataItem = env.mSelection.getDataItemByRefName(
                                vs.getRefDataItemProperty());
            // summary check
            if(TabStreamUtil.getReportSummaryDetailEdgeGroup(vs, v5DataItem, null)!=null || (TabStreamUtil.isFactItem(v5DataItem)))
                continue;
            
            HashSet<IMetadata> metas = new HashSet<IMetadata>();
            TabStreamUtil.getWrapperObject(v5DataItem, metas);
            if(metas.size() == 1)
                return (V5DataItemToLevelWrapper)metas.iterator().next();
            else
                return null;
        }
        return null;
    }

    /**
     * Retrieves dimension level bottom up, passing over fact items up to the given group.<br>
     * @return dimension level, return null for non-detail, summary or ambiguous mapping
     */
    protected V5DataItemToLevelWrapper getDetailLevelWrapper(TabStreamUtil.WrapCommonObjects env, IXQEQueryNode grp, IXQEQueryNode leaf)
    {
        V5ValueSet vs = (V5ValueSet)leaf.getFirstChildByType(V5NodeTypeEnum.VALUESET);
        V5DataItem v5DataItem = env.mSelection.getDataItemByRefName(
                vs.getRefDataItemProperty());

        String detail = v5DataItem.getDetailProperty();
        // Only items whose detail property is true or automatic_true add a level; the property
        // must be non-null or equals throws.
        if(!detail.equals("true") && !detail.equals("automatic_true"))
            return null;

        // summary check
        if(TabStreamUtil.getReportSummaryDetailEdgeGroup(vs, v5DataItem, null)!=null)
            return null;
        if(TabStreamUtil.isFactItem(v5DataItem))
        {
            // The climb over fact items stops at the summary detail group, so a chain of facts
            // reaching it gives no level.
            if(leaf.equals(grp))
                return null;
            // A fact leaf defers to its parent group, so the level comes from the nearest non-fact
            // ancestor below grp.
            return getDetailLevelWrapper(env, grp, leaf.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP));
        }
        HashSet<IMetadata> metas = new HashSet<IMetadata>();
        TabStreamUtil.getWrapperObject(v5DataItem, metas);
        if(metas.size() == 1)
            return (V5DataItemToLevelWrapper)metas.iterator().next();
        else
            return null;
    }

    /**
     * Returns dimension level found from the leaf groups under the summary detail group.<br>
     * Ensure that at most one leaf node gives a dimension level.<br>
     * @param env the wrapper for common objects
     * @param valueSet starting node
     * @param bret return boolean array represents the status of ambiguous mapping
     * @return V5DataItemToLevelWrapper for valid non-ambiguous dimension, else null
     */
    protected V5DataItemToLevelWrapper getDetailLevelWrapper(TabStreamUtil.WrapCommonObjects env, IXQEQueryNode valueSet, boolean[] bret)
    {
        V5ValueSet vs = (V5ValueSet) valueSet;
        V5DataItem v5DataItem = env.mSelection.getDataItemByRefName(
            vs.getRefDataItemProperty());
        
        // summary check
        IXQEQueryNode grpForSum = TabStreamUtil.getReportSummaryDetailEdgeGroup(vs, v5DataItem, null);
        // Not a summary: bret reports it as ambiguous so the caller drops the whole scope.
        if(grpForSum == null)
        {
            bret[0] = true;
            return null;
        }
            
        // Leaves are the descendant groups with no child group; each is a separate detail path
        // under the summary.
        IXQEQueryNode[] groups = grpForSum.getDescendantsOfType(V5NodeTypeEnum.EDGEGROUP, true);
        ArrayList<IXQEQueryNode> leafs = new ArrayList<IXQEQueryNode>();
        for(IXQEQueryNode n : groups)
        {
            IXQEQueryNode[] tmp = n.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP);
            if(tmp.length == 0)
                leafs.add(n);
        }
        V5DataItemToLevelWrapper ret = null;
        for(IXQEQueryNode l : leafs)
        {
            V5DataItemToLevelWrapper lvl = getDetailLevelWrapper(env, grpForSum, l);
            if(lvl != null)
            {
                if(ret == null)
                    ret = lvl;
                else
                {
                    // A second leaf with a level makes the detail level ambiguous; the caller gets
                    // null with bret set, not the first level.
                    bret[0] = true;
                    return null;
                }
            }
        }
        return ret;
    }

    /**
     * If there is only one measure on currently or upper hierarchy, return the measure node.<br>
     * @param env the wrapper for common objects
     * @param valueSet start node for searching
     * @param ambiguous it is used to hold the status if there is more than one measure in the same hierarchy.
     * @return V5ValueSet node. If there are more than one measure exist on the same hierarchy, return null
     */
    protected IXQEQueryNode getMeasure(TabStreamUtil.WrapCommonObjects env, IXQEQueryNode valueSet, boolean[] ambiguous)
    {
        V5ValueSet vs = (V5ValueSet) valueSet;
        IXQEQueryNode rt = null;
        V5DataItem v5DataItem = env.mSelection.getDataItemByRefName(
            vs.getRefDataItemProperty());
        // The start node counts as a measure only if it is a fact item and not a report summary.
        if(!isReportSummary(env, vs, null) && 
            TabStreamUtil.isFactItem(v5DataItem))
            rt = valueSet;

        IXQEQueryNode grp = valueSet.getParent();
        IXQEQueryNode[] groups = grp.getAncestorsOfType(V5NodeTypeEnum.EDGEGROUP);
        
        for(int i=groups.length-1;i>=0;i--)
        {
            vs = (V5ValueSet) groups[i].getFirstChildByType(V5NodeTypeEnum.VALUESET);
            v5DataItem = env.mSelection.getDataItemByRefName(
                vs.getRefDataItemProperty());
            if(isReportSummary(env, vs, null) || !TabStreamUtil.isFactItem(v5DataItem))
                continue;
            // Two fact items on one path are ambiguous; the flag is set so createRollUp gives up
            // for this combination.
            if(rt != null)
            {
                ambiguous[0] = true;
                return null;
            }
            rt = vs;
        }
        return rt;
    }

    // Walks every combination of leaf nodes across the edges and creates a rollUp for each
    protected void generateRollUps(TabStreamUtil.WrapCommonObjects env, IXQEQueryNode[] edges, int pos, 
        LinkedList<IXQEQueryNode> stack, V5Edge[] two, IXQEQueryNode reportSummary, boolean[] flags)
    {
        // The last edge completes a combination, so each of its leaves triggers createRollUp; push
        // and pop keep the shared stack balanced.
        if(pos == edges.length-1)
        {
            ArrayList<IXQEQueryNode> nodes = getLeafNodes(edges[pos], two[0], reportSummary);
            for(IXQEQueryNode node : nodes)
            {
                stack.addLast(node);
                createRollUp(env, stack, reportSummary, two[1], flags);
                stack.removeLast();
            }
        }
        else
        {
            // An edge with no leaves ends this branch, so no combination through it is produced.
            ArrayList<IXQEQueryNode> nodes = getLeafNodes(edges[pos], two[0], reportSummary);
            for(IXQEQueryNode node : nodes)
            {
                stack.addLast(node);
                generateRollUps(env, edges, pos+1, stack, two, reportSummary, flags);
                stack.removeLast();
            }
        }
    }
    
    // On the current edge only the groups under the report summary's parent are taken, elsewhere all leaf groups.
    protected ArrayList<IXQEQueryNode> getLeafNodes(IXQEQueryNode edge, V5Edge currentEdge, IXQEQueryNode reportSummary)
    {
        ArrayList<IXQEQueryNode> leaf = new ArrayList<IXQEQueryNode>();
        // On the summary's own edge only the summary and its sibling groups take part; a summary
        // with no sibling groups stands for itself.
        if(edge.equals(currentEdge))
        {
            IXQEQueryNode parentGrp = reportSummary.getParent();
            IXQEQueryNode[] childrenGrp = parentGrp.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP);
            if(childrenGrp.length > 0)
            {
                for(IXQEQueryNode grp : childrenGrp)
                    leaf.add(grp.getFirstChildByType(V5NodeTypeEnum.VALUESET));
            }
            else
                leaf.add(reportSummary);
        }
        else
        {
            List<IXQEQueryNode> v5Grps = edge.getDescendantsOfTypeOrdered(V5NodeTypeEnum.EDGEGROUP, false);
            for(IXQEQueryNode grp : v5Grps)
            {
                // A group with no child group is a leaf; its value set joins in the tree order
                // given by the ordered lookup.
                IXQEQueryNode v5GrpTmp = grp.getFirstChildByType(V5NodeTypeEnum.EDGEGROUP);
                if(v5GrpTmp == null)
                    leaf.add(grp.getFirstChildByType(V5NodeTypeEnum.VALUESET));
            }
        }
        return leaf;
    }
    
    protected int getSolveOrder(TabStreamUtil.WrapCommonObjects env, V5ValueSet valueSet)
    {
        String itemName = valueSet.getRefDataItemProperty();
        V5DataItem item = env.mSelection.getDataItemByRefName(itemName);
        Integer s =  item.getSolveOrderProperty();
        // A missing solve order counts as 0 when summaries are compared.
        if(s != null)
            return s;
        else
            return 0;
    }
    
    protected int getEdgeId(V5ValueSet valueSet)
    {
        V5Edge edge = (V5Edge) valueSet.getAncestorOfType(V5NodeTypeEnum.EDGE);
        return edge.getEdgeID();
    }
    
    protected boolean isReportMeasure(V5ValueSet valueSet, V5Edge reportMeasureEdge)
    {
        V5Edge edge = (V5Edge) valueSet.getAncestorOfType(V5NodeTypeEnum.EDGE);
        return edge.equals(reportMeasureEdge);
    }
    
    /**
     * <pre>
     * Looks through the leaf nodes for a report summary other than the given one
     * and stores it with its flags in otherSum and otherFlags.
     * 
     * Picks the summary node among the leaf nodes by
     * solveOrder and edgeId.
     * </pre>
     * @return ValueSet node for external rollUp, null if there is none or more than one other summary
     */
    protected V5ValueSet getSummaryNode(TabStreamUtil.WrapCommonObjects env, LinkedList<IXQEQueryNode> stack, 
            boolean[] flags, IXQEQueryNode reportSummary, boolean[] otherFlags, V5ValueSet[] otherSum)
    {
        // First pass: at most one summary other than reportSummary is accepted; a second distinct
        // one stops with null.
        for(IXQEQueryNode leaf : stack)
        {
            boolean[] withinSet = {false, false, false};
            V5ValueSet sum = (V5ValueSet)getReportSummary(env, leaf, withinSet);
            if(sum == null)
                continue;
            if(!reportSummary.equals(sum))
            {
                if(otherSum[0] != null)     // multiple summary node exist
                    return null;
                otherSum[0] = sum;
                System.arraycopy(withinSet, 0, otherFlags, 0, withinSet.length);
            }
        }
        
        // A winner is picked only when a within-set applies or the report summary is on detail;
        // otherwise nothing is rolled up.
        if((otherSum[0]!=null && otherFlags[2]) ||
            (flags[0] || flags[2]))
        {
            V5ValueSet summaryNode = null;
            int summaryEdgeId = -1;
            for(IXQEQueryNode leaf : stack)
            {
                boolean[] withinSet = {false, false, false};
                V5ValueSet sum = (V5ValueSet)getReportSummary(env, leaf, withinSet);
                if(sum == null)
                    continue;
                else if(summaryNode == null)
                {
                    summaryNode = sum;
                    summaryEdgeId = getEdgeId(sum);
                    continue;
                }

                boolean bUpdate = false;
                // Without within-set the highest solveOrder, then highest edge id wins; with
                // within-set the lowest of both wins, so the innermost summary is taken.
                if(!otherFlags[2] && !flags[2])  // no within-set
                {
                    // find summary node with largest solveOrder, then largest edgeID
                    if(getSolveOrder(env, summaryNode) < getSolveOrder(env, sum) ||
                        (getSolveOrder(env, summaryNode) == getSolveOrder(env, sum)
                        && summaryEdgeId < getEdgeId(sum)))
                        bUpdate = true;
                }
                else    // find summary node with smallest solveOrder, then smallest edgeID
                {
                    if(getSolveOrder(env, summaryNode) > getSolveOrder(env, sum) ||
                        (getSolveOrder(env, summaryNode) == getSolveOrder(env, sum)
                        && summaryEdgeId > getEdgeId(sum)))
                        bUpdate = true;
                }
                if(bUpdate)
                {
                    summaryNode = sum;
                    summaryEdgeId = getEdgeId(sum);
                }
            }    // end for
            return summaryNode;
        }
        else
            return null;
    }
    
    protected void createRollUp(TabStreamUtil.WrapCommonObjects env, LinkedList<IXQEQueryNode> stack, 
        IXQEQueryNode reportSummary, V5Edge reportMeasureEdge, boolean[] flags)
    {
        boolean[] otherFlags = {false, false, false};       // holds the flags of the other summary node
        V5ValueSet[] otherSum = new V5ValueSet[1];
        V5ValueSet summaryNode = getSummaryNode(env, stack, flags, reportSummary, otherFlags, otherSum);
        // Only the combination whose winning summary is this report summary adds a rollUp, so a
        // rollUp is not added once per summary.
        if(summaryNode == null || !summaryNode.equals(reportSummary))
            return;
        
        V5ValueSet measureNode = null;

        for(IXQEQueryNode node : stack)
        {
            boolean[] ambiguous = {false};
            V5ValueSet measure = (V5ValueSet) getMeasure(env, node, ambiguous);
            if(ambiguous[0])
                return;
            if(measure != null)
            {
                // Once a non-report measure is held, a measure on the report measure edge is
                // skipped, and any other measure ends with no rollUp.
                if(measureNode != null && !isReportMeasure(measureNode, reportMeasureEdge))
                {
                    if(isReportMeasure(measure, reportMeasureEdge))
                        continue;
                    return;
                }
                measureNode = measure;
            }
        }
        
        if(measureNode == null)     // There is no measure exist
            return;

        boolean[] forceExtAggr = {false};
        V5DataItem measureItem = env.mSelection.getDataItemByRefName(
                measureNode.getRefDataItemProperty());
        // Within-set on either summary forces the rollUp without asking measureNeedExtAggr.
        if(flags[2] || // within-set on a summary node
           (otherSum[0] != null && otherFlags[2])
           )
        {
            // within-set summaries go on without checking the measure
        }
        else if(!TabStreamExternalAggrUtil.measureNeedExtAggr(env, measureItem, forceExtAggr))
            return;
        // forceExtAggr can only be set by measureNeedExtAggr, so the within-set branch never marks
        // the measure.
        if(forceExtAggr[0])
            TabStreamExternalAggrUtil.markExternalAggregate(measureItem);

        HashSet<IMetadata> measureObjs = new HashSet<IMetadata>();
        TabStreamUtil.getWrapperObject(measureItem, measureObjs);
        for(IMetadata meta : measureObjs)
        {
            V5DataItemToMeasureWrapper measureObj = (V5DataItemToMeasureWrapper) meta;
            
            AggregateTypeEnum rollType = measureObj.getRegularAggregate();
            // Any regular aggregate other than CALCULATED counts as an explicit rollUp, which
            // changes the scope chosen.
            boolean isExplicitRollUp = (rollType != AggregateTypeEnum.CALCULATED);
            ArrayList<ILevel> scope = getScope(env, stack, (V5ValueSet) reportSummary, flags, otherSum[0], otherFlags, isExplicitRollUp);
            if(scope == null)
                continue;
            // An existing scope is reused, so each distinct scope adds one external rollUp column
            // per measure wrapper.
            if(!measureObj.containsScope(scope))
            {
                V5DataItem orgItem = TabStreamUtil.getOriginalMeasureV5DataItem(env, measureObj, measureItem);
                String columnPos = TabStreamUtil.addExternalRollUp(env, scope, orgItem);
                measureObj.addScope(scope, columnPos);
            }
        }
    }
    
    /**
     * Calculates the scope of the external rollUp from the leaf nodes, depending on
     * the detail and within-set flags of the report summary and of the other summary node.
     * 
     * @param stack the set of leaf nodes for an edge/group
     * @return levels of the external rollUp, or null if none is needed
     */
    protected ArrayList<ILevel> getScope(TabStreamUtil.WrapCommonObjects env, LinkedList<IXQEQueryNode> stack, 
            V5ValueSet reportSummary, boolean[] flags, V5ValueSet otherSummary, boolean[] otherFlags,
            boolean isExplicitMeasureRollUp)
    {
        ArrayList<ILevel> scope = null;
        
        // With one summary and no within-set, only a calculated measure on detail gets a scope.
        if(otherSummary == null)        // single summary and detail combination or summary only
        {
	        if(!flags[2])                       // report summary has NO within-set
	        {
	        	if(isExplicitMeasureRollUp || !flags[0])
		            return null;
		        
		        scope = getMeasureLevelScope(env, stack, false);
	        }
	        else if(flags[0] && !isExplicitMeasureRollUp)
	        	scope = getMeasureLevelScope(env, stack, false);
	        else
	        	scope = getMeasureLevelScope(env, stack, true);
		
	        // A scope with every lowest level adds nothing over the base data, so no rollUp is
	        // made; an empty scope is kept.
	        if(containsAllLowestLevels(scope))
	            return null;
        }
        else    // at least two summary node
        {    
	        if(!flags[2] && !otherFlags[2])     // NO within-set
	        {
	            if(!isExplicitMeasureRollUp && flags[0])
	            {
                    scope = getMeasureLevelScope(env, stack, false);
	            }
	            else
	                return null;
                
                if(containsAllLowestLevels(scope))
                    return null;
	        }
	        else if(flags[2] && otherFlags[2])  // both HAS within-set
	        {
	            if(isExplicitMeasureRollUp)
	                scope = getMeasureLevelScope(env, stack, true);
	            else if(!flags[0] && !otherFlags[0])
	                scope = getMeasureLevelScope(env, stack, true);     // summary on summary
	            else if(flags[0] && otherFlags[0]) // detail on detail
	                scope = getMeasureLevelScope(env, stack, false);
	            else                            // detail outer summary
	            {
	                // Detail outer summary: the summary side (not on detail) contributes its own
	                // detail group to the scope.
	                if(!flags[0])
	                    scope = getMeasureLevelScopeIncludeOne(env, stack, reportSummary);
	                else
	                    scope = getMeasureLevelScopeIncludeOne(env, stack, otherSummary);
	            }
	            if(containsAllLowestLevels(scope))
	                return null;
	        }
	        else            // one WITHIN_SET, other one is WITHOUT
	        {
	            // Mixed within-set: the summary without within-set gives its single detail level,
	            // and an ambiguous detail drops the scope.
	            if(isExplicitMeasureRollUp) 
	            {
	                if(!flags[2])   // not WITHIN_SET
	                    scope = getMeasureLevelScopeOneDetail(env, stack, reportSummary, true);     
	                else    // report summary is WITHIN_SET
	                    scope = getMeasureLevelScopeOneDetail(env, stack, otherSummary, true);
	            }
	            else if(!flags[0] && !otherFlags[0]) // summmary on summary
	            {
	                if(!flags[2])   // not WITHIN_SET
                        scope = getMeasureLevelScopeOneDetail(env, stack, reportSummary, true);     
	                else
                        scope = getMeasureLevelScopeOneDetail(env, stack, otherSummary, true); 
	            }
	            else if(flags[0] && otherFlags[0])  // detail on detail
	                scope = getMeasureLevelScope(env, stack, false);
	            else                            // summary and detail
	            {
                    if(!flags[0])   
                    {
                        if(!flags[2])
	                        scope = getMeasureLevelScopeOneDetail(env, stack, reportSummary, false);
                        else
                            scope = getMeasureLevelScopeIncludeOne(env, stack, reportSummary);
                    }
	                else
	                {
	                    if(!otherFlags[2])
	                        scope = getMeasureLevelScopeOneDetail(env, stack, otherSummary, false);
	                    else
	                        scope = getMeasureLevelScopeIncludeOne(env, stack, otherSummary);
	                }
	            }
            
	            if(scope == null || containsAllLowestLevels(scope))
	                return null;
	        }
        }
        return scope;
    }
    
    /**
     * Checks if the scope includes the lowest level of every non-measure TBdimension_ dimension of the cube.
     * 
     * @param levelScope the levels of the scope
     * @return true if all the lowest levels are in the scope, otherwise return false
     */
    protected boolean containsAllLowestLevels(ArrayList<ILevel> levelScope)
    {
        // An empty scope returns false, so it is not treated as the full lowest-level set and is
        // still rolled up.
        if(levelScope.isEmpty())
            return false;
        List<IDimension> dims = levelScope.get(0).getDimension().getCube().getDimensions();
        for(IDimension dim : dims)
        {
            if(dim.isMeasuresDimension())
                continue;
            String nm = dim.getName();
            // Only dimensions named with the TBdimension_ prefix count; others never block the
            // check.
            if(!nm.startsWith("TBdimension_"))
                continue;
            
            IHierarchy hier = dim.getDefaultHierarchy();
            List<ILevel> lvls = hier.getLevels();
            // The last level of the default hierarchy is taken as the lowest; a dimension with no
            // levels is passed over.
            if(!lvls.isEmpty() && !levelScope.contains(lvls.get(lvls.size()-1)))
                return false;
        }

        return true;
    }
    
    // collects the level of each leaf node
    protected ArrayList<ILevel> getMeasureLevelScope(TabStreamUtil.WrapCommonObjects env, 
                                                    LinkedList<IXQEQueryNode> stack,
                                                    boolean include)
    {
        ArrayList<ILevel> scope = new ArrayList<ILevel>();

        for(IXQEQueryNode node : stack)
        {
            V5DataItemToLevelWrapper level = getLevelWrapper(env, node, include);
            if(level != null)
                scope.add(level);
        }
        return scope;
    }

    protected ArrayList<ILevel> getMeasureLevelScopeIncludeOne(TabStreamUtil.WrapCommonObjects env, 
                                                    LinkedList<IXQEQueryNode> stack,
                                                    IXQEQueryNode include)
    {
        ArrayList<ILevel> scope = new ArrayList<ILevel>();
        
        for(IXQEQueryNode node : stack)
        {
            boolean isInclude = false;
            // Only the given node searches its summary detail group; the others use their ancestor
            // groups alone.
            if(node.equals(include))
                isInclude = true;
            V5DataItemToLevelWrapper level = getLevelWrapper(env, node, isInclude);
            if(level != null)
                scope.add(level);
        }
        return scope;
    }

    // the given summary node contributes its detail level, null if that is ambiguous
    protected ArrayList<ILevel> getMeasureLevelScopeOneDetail(TabStreamUtil.WrapCommonObjects env, 
            LinkedList<IXQEQueryNode> stack, IXQEQueryNode include, boolean includeLevel)
    {
        ArrayList<ILevel> scope = new ArrayList<ILevel>();
        
        for(IXQEQueryNode node : stack)
        {
            V5DataItemToLevelWrapper level = null;
            if(node.equals(include))
            {
                boolean[] bret = {false};
                level = getDetailLevelWrapper(env, node, bret);
                if(level == null)
                {
                    // bret set means no summary or more than one leaf level, so the whole scope is
                    // dropped; null without bret just adds nothing.
                    if(bret[0])
                        return null;
                }
            }
            else
                level = getLevelWrapper(env, node, includeLevel);
            if(level != null)
                scope.add(level);
        }
        return scope;
    }

    /**
     * Passes when the node is marked with wrapTo TBAggregate_.
     * @return true if must branch to the new Transformation
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        boolean status = false;
        
        String flag = (String)node.getPropertyValue("wrapTo");
        // Only the exact value TBAggregate_ selects the node; the marker is removed again in
        // apply.
        if(flag != null && flag.equals("TBAggregate_"))
            status = true;
        
	    if(status)
	        traceNodeCondition(status, "need to create external rollUp for report summary.", trace);
	    else
            traceNodeCondition(status, "don't create external rollUp for report summary.", trace);

        return status;
    }
}
