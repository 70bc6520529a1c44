package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAbstractSlicer;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.optimization.ReplaceTNodeTrueFalse;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Replaces NOMEMBER default members of the slicer hierarchy with a hidden "_SL" aggregation of the
 * slicer set, for slicers whose reaggregation host is the dimension line.
 */
public final class AddAggrForSLOnProjHierToNoMember extends Transformation
{
    /**
     * Same key and value as the constant in AddAggrForSLOnProjHierToSlicer, so both
     * transformations share one remembered unreferenced hierarchy per query.
     */
    public static final String PROP_UNRERENCED_SLICER_HIERARCHY = "unrefSicerHierarchy"; //$NON-NLS-1$

    public AddAggrForSLOnProjHierToNoMember()
    {
        mName = "Add Aggregation for V5 Slicer On Projected Hierarchy To NOMEMBER"; //$NON-NLS-1$
        // Runs in the same pass and on the same node type as AddAggrForSLOnProjHierToSlicer; that
        // class declines while NOMEMBER nodes remain, so this one acts first.
        mPassNumbers = new int[] { 18 };
        mTypes = new int[] { OLAPNodeTypeEnum.TNODE_SLICER_ON_PROJECTED_HIERARCHY };
    }

    public void apply(IXQEQueryNode target, PlanningEnvironment env)
    {
        TNodeAbstractSlicer slicerNode = (TNodeAbstractSlicer) target;
        IXQENodeFactory nodeFactory = env.getNodeFactory();
        // make the first child of the node be a set expression
        if (!target.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
        {
            // Wraps a non-set first child so the cast to AbstractMDXSet below holds.
            target.getChild(0).insertParent(nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET));
        }
        AbstractMDXSet inputSet = (AbstractMDXSet) slicerNode.getChild(0);
        // check for empty set
        if (inputSet.getType() == OLAPNodeTypeEnum.COGMDX_EMPTYSET)
        {
            // An empty slicer set empties the whole query; a warning is reported and no NOMEMBER
            // node is touched.
            MDXQuery emptyQuery = (MDXQuery) slicerNode.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_QUERY);
            ReplaceTNodeTrueFalse.clearQuery(nodeFactory, emptyQuery);
            AddAggrForSLOnProjHierToSlicer.emptySetInFilteringExpressionWarning(env, slicerNode
                    .getOriginalExpression());
            return;
        }
        if (!inputSet.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
        {
            MDXSet setExpr = (MDXSet) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
            inputSet.insertParent(setExpr);
            inputSet = setExpr;
        }
        // The named set is built once here and deep copied for each NOMEMBER below, so the copies
        // never share nodes.
        MDXQuery query = (MDXQuery) slicerNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // Use a named set built from a copy of the slicer set, unless it already is one.
        AbstractMDXSet nset = (inputSet.getType() == OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE) ? inputSet
                : MDXBuilder.buildMDXNamedSet(nodeFactory, query, "", //$NON-NLS-1$
                        (AbstractMDXSet) nodeFactory.deepCopyNode(inputSet));
        IHierarchy slicerHierarchy = slicerNode.getHierarchy();
        MDXTuple mdxTuple = AddAggrForSLOnProjHierToSlicer.getDimensionLineTuple(nodeFactory, query);
        // Generate the expression for reaggregating the slicer.
        AbstractMDXMember dimLineMember = null;
        // An existing dimension line member is reused; otherwise the default member of the
        // unreferenced hierarchy is used and stored on the query.
        if ((mdxTuple != null) && (mdxTuple.getNumberChildren() > 0))
        {
            dimLineMember = (AbstractMDXMember) mdxTuple.getChild(0);
        }
        else
        {
            IHierarchy unrefHier = (IHierarchy) query.getPropertyValue(
                    AddAggrForSLOnProjHierToNoMember.PROP_UNRERENCED_SLICER_HIERARCHY);
            if (unrefHier == null)
            {
                unrefHier = query.getUnreferencedHierarchy();
            }
            dimLineMember = MDXBuilder.buildMDXDefaultMemberExpr(nodeFactory, unrefHier);
            DFSLAggrUtil.addMemberToContextIndependentSets(nodeFactory, query, slicerNode, dimLineMember);
            // Stored so later slicers in the same query reuse the same unreferenced hierarchy
            // rather than asking the query again.
            query.setPropertyValue(AddAggrForSLOnProjHierToNoMember.PROP_UNRERENCED_SLICER_HIERARCHY, unrefHier);
        }
        // Update the default members in query
        List<MDXDefaultMember> noMemberNodes = AddAggrForSLOnProjHierToNoMember.findNoMembers(query, slicerHierarchy);
        for (MDXDefaultMember defaultMember : noMemberNodes)
        {
            // Each no member gets its own copy of the slicer set
            AbstractMDXNode aggrExpr = null;
            // The previous copy is already attached under an earlier aggregate, so each iteration
            // copies again rather than reusing it.
            nset = (AbstractMDXSet) nodeFactory.deepCopyNode(nset);
            // This flag makes findNoMembers treat anything under this set as a context node, so a
            // NOMEMBER already handled is not matched again.
            nset.setPropertyValue("DFSLAggrSet", Boolean.TRUE); //$NON-NLS-1$
            aggrExpr = (MDXSummaryFunction) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION);
            ((MDXSummaryFunction) aggrExpr).setSummaryType(MDXSummaryFunctionTypeEnum.AGGREGATE);
            aggrExpr.addChild(nset);
            aggrExpr.addMemberToContext(nodeFactory, dimLineMember, true);
            IXQEQueryNode hiddenSlicerCalcRef = MDXBuilder.buildMDXCalculatedMemberReference(nodeFactory, query,
                    slicerHierarchy, "_SL", aggrExpr, SolveOrderUtil.getSlicerCalcSolveOrder()); //$NON-NLS-1$
            // Marks the replacement as standing in for a default member.
            hiddenSlicerCalcRef.setPropertyValue("isDefaultMember", Boolean.TRUE); //$NON-NLS-1$
            // Replace the default member.
            defaultMember.exchange(hiddenSlicerCalcRef);
        }
    }

    /**
     * Find the no member nodes of the slicer hierarchy in the query that must be replaced by the slicer
     * aggregation. No members that lie in a context node are skipped.
     * 
     * @param query the MDX query to search
     * @param slicerHierarchy the hierarchy of the slicer
     * @return the no member nodes to update
     */
    public static List<MDXDefaultMember> findNoMembers(MDXQuery query, IHierarchy slicerHierarchy)
    {
        // Collects NOMEMBER nodes of the slicer hierarchy that no summary function, flagged slicer
        // set or ignoring set encloses. Those found inside such a context are skipped; an empty
        // list means nothing to update.
        List<MDXDefaultMember> affectedNoMembers = new ArrayList<MDXDefaultMember>();
        IXQEQueryNode[] noMemberNodes = query.getDescendantsOfType(OLAPNodeTypeEnum.MDX_DEFAULTMEMBER, false);
        for (IXQEQueryNode noMemberNode : noMemberNodes)
        {
            MDXDefaultMember defaultMember = (MDXDefaultMember) noMemberNode;
            // Hierarchies are compared by identity, not equals.
            if (defaultMember.getPropertyIsNoMember() && (defaultMember.getHierarchy() == slicerHierarchy))
            {
                // go up the tree, looking for a summary function, an aggregated slicer set
                // or a set that makes the no member irrelevant
                IXQEQueryNode parent = defaultMember.getParent();
                boolean foundContextNode = false;
                // The climb stops at the query node, so context nodes outside this query are not
                // considered.
                while ((parent != null) && (parent.getType() != OLAPNodeTypeEnum.MDX_QUERY))
                {
                    if (parent.isOfCategory(OLAPNodeTypeEnum.TNODE_ABSTRACT_SLICER)
                            || Boolean.TRUE.equals(parent.getPropertyValue("DFSLAggrSet")) //$NON-NLS-1$
                            || (parent.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) && AddAggrForSLOnProjHierToNoMember
                                    .ignoreNoMember((AbstractMDXSet) parent, defaultMember, slicerHierarchy)))
                    {
                        foundContextNode = true;
                        break;
                    }
                    parent = parent.getParent();
                }
                // Skip a no member found in a context node.
                if (foundContextNode)
                {
                    continue;
                }
                affectedNoMembers.add(defaultMember);
            }
        }
        return affectedNoMembers;
    }

    /**
     * Applies only when the shared slicer precondition holds and at least one NOMEMBER node needs
     * updating; otherwise the traced reason is recorded and false returned.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
        StringBuilder sb = new StringBuilder();
        if (!AddAggrForSLOnProjHierToSlicer.nodeCondition(node, sb))
        {
            traceNodeCondition(false, sb.toString(), trace);
            return false;
        }
        MDXQuery query = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        IHierarchy slicerHierarchy = ((TNodeAbstractSlicer) node).getHierarchy();
        List<MDXDefaultMember> targetNodes = AddAggrForSLOnProjHierToNoMember.findNoMembers(query, slicerHierarchy);
        if (targetNodes.isEmpty())
        {
            traceNodeCondition(false, "There are no NOMEMBER nodes to update.", trace);
            return false;
        }
        traceNodeCondition(true,
                "There is an available hierarchy that can be used to create a calculated member on the "
                        + "DimensionLine, and a NOMEMBER default member must be updated.", trace);
        return true;
    }

    /**
     * Do not update the following no member nodes:
     * 
     * <pre>
     * 1. the set is flagged context independent;
     * 2. the slicer hierarchy is not ragged, is projected by the set, and the no member is not
     *    in a tuple that is a value expression operand.
     * </pre>
     * 
     * @param parentNode the set where no member located
     * @param noMember the no member node which is checked
     * @param inputHier the hierarchy for slicer
     * @return {@code true} the no member node should NOT be updated
     */

    private static boolean ignoreNoMember(AbstractMDXSet parentNode, MDXDefaultMember noMember, IHierarchy inputHier)
    {
        // Returns true when the NOMEMBER must be left alone: the set is flagged context
        // independent, or it projects the non-ragged slicer hierarchy and the NOMEMBER is not in a
        // value expression operand tuple.
        boolean ignoreNoMember = false;
        IXQEQueryNode noMemberParent = noMember.getParent();
        // True unless the parent is a tuple used as a value expression operand; a parent of any
        // other type also counts as true.
        boolean inTuple = ((noMemberParent.getType() != OLAPNodeTypeEnum.MDX_TUPLE || !((MDXTuple) noMemberParent)
                .isValueExpressionOperand()));
        List<IHierarchy> projHiers = parentNode.getHierarchyInfo().getProjectedHierarchies();
        // Ignore it if the set is context independent, or if the set projects the non-ragged slicer hierarchy
        // and the no member is not in a value expression tuple
        if (parentNode.isFlaggedContextIndependent()
                || (!inputHier.isRagged() && projHiers.contains(inputHier) && inTuple))
        {
            ignoreNoMember = true;
        }
        return ignoreNoMember;
    }
}
