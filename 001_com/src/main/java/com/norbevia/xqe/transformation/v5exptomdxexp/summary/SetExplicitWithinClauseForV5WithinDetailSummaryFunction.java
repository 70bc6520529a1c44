package com.norbevia.xqe.transformation.v5exptomdxexp.summary;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.v5tocogmdx.querynormalization.ReformDetailPath;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Replaces the explicit detail paths on a calculated member definition with a
 * CogMDXGroup tree that will be used to calculate the within detail summary
 * function.
 */
public final class SetExplicitWithinClauseForV5WithinDetailSummaryFunction extends Transformation
{

    /**
     * Runs only in pass 5 and only on nodes of type 1013; the cast in apply and
     * passesNodeCondition relies on that type being MDXCalculatedMemberReference.
     */
    public SetExplicitWithinClauseForV5WithinDetailSummaryFunction()
    {
        mName = "Set explicit V5WithinClause expression."; //$NON-NLS-1$
        mPassNumbers = new int[]
        {5};
        mTypes = new int[]
        {OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE};
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        //get the path out
        MDXCalculatedMemberReference ref = (MDXCalculatedMemberReference) node;
        MDXCalculatedMemberDefinition def = ref.getDefinition();
        IXQEQueryNode aggr = def.getChild(0); // node with detailPaths on it.
        // passesNodeCondition guarantees this property is non-null here, so buildDetailPaths can
        // call getName on it without a check.
        ReformDetailPath explicitDetail = (ReformDetailPath) aggr.getPropertyValue("detailPaths"); //$NON-NLS-1$

        // Clear the detail paths; they are no longer needed.
        aggr.setPropertyValue("detailPaths", null); //$NON-NLS-1$

        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        ArrayList<CogMDXGroup> scope = new ArrayList<CogMDXGroup>();
        ArrayList<CogMDXGroup> measures = new ArrayList<CogMDXGroup>();
        getScope(ref, scope, measures);

        // Without an enclosing group the error message falls back to "unknown" as the summary item
        // name, and getScope leaves both lists empty.
        CogMDXGroup refGroup = (CogMDXGroup) ref.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);

        String summaryDataItemName = "unknown";
        if (refGroup != null)
        {
        	summaryDataItemName = refGroup.getRefDataItemProperty();
        }
        
        // A null result means the top detail path names a measure group; the existing child is
        // then left in place.
        CogMDXGroup newMDXGrp = buildDetailPaths(nodeFactory, scope, measures, explicitDetail, summaryDataItemName);

        if (newMDXGrp != null)
            aggr.exchangeChildNode(aggr.getChild(0), newMDXGrp);
    }

    /*
     * Get all Groups that current node can see
     * except its enclosing group and that group's ancestor and descendant groups.
     * Measure groups are collected separately.
     */
    private void getScope(final IXQEQueryNode ref, final ArrayList<CogMDXGroup> scope,
            final ArrayList<CogMDXGroup> measures)
    {
        HashSet<IXQEQueryNode> exclude = new HashSet<IXQEQueryNode>();
        IXQEQueryNode aGrp;
        int i=0;

        // The enclosing group, its ancestor groups and its descendant groups are excluded because
        // a detail path may only name groups outside that nesting line.
        aGrp = ref.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
        if (aGrp == null) return;
        exclude.add(aGrp);

        IXQEQueryNode[] lst = aGrp.getAncestorsOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
        if (lst != null && lst.length > 0)
        {
            for (i = 0; i < lst.length; i++)
            {
                exclude.add(lst[i]);
            }
        }
        lst = aGrp.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_GROUP, false);
        if (lst != null && lst.length > 0)
        {
            for (i = 0; i < lst.length; i++)
            {
                exclude.add(lst[i]);
            }
        }

        //The rest groups are in scope.
        IXQEQueryNode v5Edge = ref.getAncestorOfType(V5NodeTypeEnum.EDGE);
        // With no V5 edge ancestor nothing is in scope, so any non-measure detail path later fails
        // with an unsupported reference.
        if (v5Edge == null) return;


        List<IXQEQueryNode> mdxGrps = v5Edge.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.COGMDX_GROUP, false);

        //save off all Measure groups and in scope groups
        if (mdxGrps != null)
        {
            for (i = 0; i < mdxGrps.size(); i++)
            {
                CogMDXGroup group = (CogMDXGroup) mdxGrps.get(i);
                // A measure group is added to measures whether or not it is excluded, so a measure
                // path is recognised even inside the enclosing line.
                if (!exclude.contains(group))
                    scope.add(group);

                // Only projected hierarchy 0 decides whether the group counts as a measure group.
                if (group.getHierarchyInfo().getProjectedHierarchy(0).getDimension().isMeasuresDimension())
                    measures.add(group);
            }
        }
    }

    /*
     * Build a new MDXGroup tree based on scope and detail path
     */
    private CogMDXGroup buildDetailPaths(final IXQENodeFactory nodeFactory,
                                         final ArrayList<CogMDXGroup> scope,
                                         final ArrayList<CogMDXGroup> measures,
                                         final ReformDetailPath nameNode,
                                         final String summaryDataItemName)
    {
        // If a reference cannot be found, throw an XQEOlapUnsupportedQueryException.

        String name = nameNode.getName();
        // Measure groups do not get a CogMDXGroup of their own.
        if (isMeasureMDXGroup(name, measures))
            return null;

        // The first group in edge order whose refDataItem equals the name wins; duplicates later
        // in scope are ignored.
        CogMDXGroup matchingGroup = getMatchingMDXGroup(name, scope);
        if (matchingGroup == null)
        {
            throw new XQEOlapUnsupportedQueryException(
                            XQEMessageKeys.PLN_UnsupportedWithinDetailReference, 
                            name, summaryDataItemName);
        }

        // Create a new CogMDXGroup that projects detail only by copying matchingGroup
        CogMDXGroup newGrp = (CogMDXGroup) nodeFactory.copyNode(matchingGroup);
        // The copy keeps matchingGroup's properties but is forced to project detail members only.
        newGrp.setProjectDetailsOnly();

        // Add a deep copy of the member definition as a child of this new node.
        IXQEQueryNode firstChild = matchingGroup.getChild(0);
        // A deep copy keeps the new tree from sharing child nodes with matchingGroup, which stays
        // in the query.
        IXQEQueryNode newChild = nodeFactory.deepCopyNode(firstChild);
        newGrp.addChild(newChild);

        List<ReformDetailPath> children = nameNode.getChildren();
        for (int i = 0; i < children.size(); i++)
        {
            // Recursion follows the detail path tree; children naming measures are dropped, and an
            // unmatched name anywhere aborts the whole rewrite with an exception.
            CogMDXGroup newChildGrp = buildDetailPaths(nodeFactory, scope, measures, children.get(i), summaryDataItemName);
            if (newChildGrp != null)
                newGrp.addChild(newChildGrp);
        }
        return newGrp;
    }

    private CogMDXGroup getMatchingMDXGroup(final String name, final ArrayList<CogMDXGroup> scope)
    {
        for (int i = 0; i < scope.size(); i++)
        {
            String groupRefDataItem = (String) scope.get(i).getPropertyValue("refDataItem"); //$NON-NLS-1$
            // Every scoped group must carry a refDataItem value, otherwise this call fails on
            // null.
            if (groupRefDataItem.equals(name))
                return scope.get(i);
        }
        return null;
    }

    private boolean isMeasureMDXGroup(final String name, final ArrayList<CogMDXGroup> measures)
    {
        Iterator<CogMDXGroup> iter = measures.iterator();
        while (iter.hasNext())
        {
            CogMDXGroup aMeasure = iter.next();
            String groupRefDataItem = (String)aMeasure.getPropertyValue("refDataItem"); //$NON-NLS-1$
            if (groupRefDataItem.equals(name))
                return true;
        }
        return false;
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        
        MDXCalculatedMemberReference ref = (MDXCalculatedMemberReference) node;
        MDXCalculatedMemberDefinition def = ref.getDefinition();
        IXQEQueryNode aggr = def.getChild(0); // node with detailPaths on it.
        Object prop = aggr.getPropertyValue("detailPaths"); //$NON-NLS-1$
        
        if(prop != null)
        {
        	traceNodeCondition(true, "explicit detail paths.", trace);
        	return true;
        }
        traceNodeCondition(false, "no explicit detail paths.", trace);
        return false;
    }
}
