package com.norbevia.xqe.transformation.olap.slicer_detailfilter.decomposition;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAbstractSlicer;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Set;

/**
 * A transformation that removes the 'Slicer' part of the MDX query if the 'Dimension operand-expressions'
 * are the same as the 'Slicer' operand-expression or contains the same expression in a set operation.
 */
public final class RemoveSlicerWhenSetProjected extends Transformation
{
    /**
     * Constructor.
     */
    public RemoveSlicerWhenSetProjected()
    {
        // Runs only in pass 9 and only on nodes of type 1098; apply() assumes
        // passesNodeCondition() has already accepted the node.
        mName = "Replace Slicer When Set Projected.";               //$NON-NLS$
        mPassNumbers = new int[] { 9 };

        mTypes = new int[] { OLAPNodeTypeEnum.TNODE_SLICER_ON_PROJECTED_HIERARCHY };
    }

    /**
     * Removes the Slicer if the hierarchy, specified in the Slicer, is projected on the row or columns
     * and does not have an effect on projected members.
     *
     * @param node    The 'TypeNode' object of type MDXSlicer to apply this transformation to.
     * @param environment  reference to the Query Compiler environment.
     */
    @Override
    public void apply(IXQEQueryNode     node,
                      PlanningEnvironment environment)
    {
        // Detach the slicer from the query
        node.detach();
    }

    /**
     * Determines if this node can be Removed.
     * Returns true if:
     * The target node is of type MDXSlicer and the set operation within the
     * Slicer is projected.
     *
     * @param node  the node to which this transformation was applied to.
     * @param env   a reference to the PlanningEnvironment.
     * @return  boolean indicating if this transformation can be applied.
     *
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode     node,
                                       PlanningEnvironment env)
    {
        XQETrace  trace  = env.getTrace();

        // The slicer's first child is read below as its set, so an invalid child layout must fail
        // here before any cast or getChild call.
        node.throwOnInvalidChildCategories();

        IHierarchy hier = ((TNodeAbstractSlicer)node).getHierarchy();
        // A slicer outside an MDXQuery is treated as an internal error; throwInternalError is
        // expected not to return, otherwise mdxQuery.getEdges() below would fail on null.
        MDXQuery            mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (mdxQuery == null) {
            node.throwInternalError("Internal Error.");
        }
        IXQEQueryNode       slicerSet   = node.getChild(0);

        // The flag that indicates that the transformation can be applied.
        boolean applyTransformatin = false;

        // For each projected edge.
        MDXEdge [] edges = mdxQuery.getEdges();
        // Every edge must pass. One failing edge rejects the whole removal, even if another edge
        // projects the slicer set.
        for(MDXEdge edge : edges) {

            // Do we find the hierarchy of the slicer in the groups of an edge?
            boolean setProjected = false;

            // Get a list of 'Groups'.
            IXQEQueryNode [] groups = edge.getDescendantsOfTypes(new int [] {OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_NEST},false);
            // If an edge has several groups projecting the slicer hierarchy, each one must match
            // the slicer set. A single mismatch returns false, because the slicer would still
            // restrict that other set.
            for(IXQEQueryNode group : groups) {
                ((AbstractMDXNode)group).throwOnInvalidChildCategories();
                AbstractMDXSet groupSet = (AbstractMDXSet)group.getChild(0);

                // Check each 'RollupGroup','RollupNest' that projects the hierarchy specified in the slicer.
                if (groupSet.getHierarchyInfo().projectsHierarchy(hier))
                {
                    // The hierarchy may be projected more than once and we need to check each set operation
                    // to find the one that includes the slicer's operand expression.
                    // The first child of the 'Group' contains the set operation.
                    if(groupSet.isSameExpression(slicerSet, false)
                       // The more complex case below is when the projected set is an MDXSet
                       // with a single child that is exactly the same as the
                       // expression inside the slicer.
                       || (groupSet.getType() == OLAPNodeTypeEnum.MDX_SET
                           && groupSet.getNumberChildren() == 1
                           && groupSet.getChild(0).isSameExpression(slicerSet, false)))
                    {
                        // Check to see if the hierarchy referenced in the slicer is not referenced by another 'GroupNest'.
                        if (group.getNumberChildren() > 1) {
                            // A group's second child holds the nested groups. If they also
                            // reference the slicer hierarchy, the slicer still filters them, so it
                            // cannot be dropped.
                            Set<IHierarchy> hierarchies =
                                ((AbstractMDXNode)group.getChild(1)).getReferencedHierarchies();
                            if (hierarchies.contains(hier)) {
                                traceNodeCondition(false,
                                                   "The slicer hierarchy is referenced from more than one group.", trace);
                                return false;
                            }

                            // If it is a CogMDXNest, do not apply the transformation
                            // if any of the value expressions from the nest node
                            // are dependent on the slicer.
                            if (group.getType() == OLAPNodeTypeEnum.COGMDX_NEST) {
                                // Nest groups (type 1026) get one more check: any value expression
                                // that depends on the slicer context would change its result once
                                // the slicer is gone.
                                Set<MDXHierInfo> veHierInfo =
                                    ((AbstractMDXNode)group.getChild(1)).getContextDependentValueExpressionHierarchyInfo(mdxQuery);
                                if (!veHierInfo.isEmpty()) {
                                    traceNodeCondition(false,
                                                       "A value expression from a CogMDXNest node is dependent on the slicer.", trace);
                                    return false;
                                }
                            }
                        }

                        // check to see if the hierarchy referenced in the slicer is not referenced in an ancestor 'GroupNest'.
                        IXQEQueryNode [] ancestorGroups = group.getAncestorsOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
                        // Ancestor groups of type 1027 are checked through their first child. A
                        // reference to the hierarchy there, or any context-dependent value
                        // expression, blocks removal.
                        for(IXQEQueryNode ancestorGroup : ancestorGroups) {
                            ((AbstractMDXNode)ancestorGroup).throwOnInvalidChildCategories();
                           // check to see if the slicer hierarchy is referenced
                        	// by an ancestor of this group.
                            Set<IHierarchy> hierarchies =
                                ((AbstractMDXNode)ancestorGroup.getChild(0)).getReferencedHierarchies();
                            if (hierarchies.contains(hier)) {
                                traceNodeCondition(false,
                                                   "The slicer hierarchy is referenced from an ancestor group.", trace);
                                return false;
                            } else {

                                // Do not apply the transformation if any of the value expressions
                                // from the group node are dependent on the slicer.
                                Set<MDXHierInfo> veHierInfo =
                                    ((AbstractMDXNode)ancestorGroup.getChild(0)).getContextDependentValueExpressionHierarchyInfo(mdxQuery);
                                if (!veHierInfo.isEmpty()) {
                                    traceNodeCondition(false,
                                                       "A value expression is dependent on the slicer.", trace);
                                    return false;
                                }
                            }
                        }

                        // Set the flags that indicate that the transformation can be applied
                        // and that we found a projected hierarchy that matches the slicer.
                        applyTransformatin = true;
                        // setProjected only covers the current edge. applyTransformatin stays true
                        // across edges once any edge has matched.
                        setProjected = true;

                    } else {
                        // If the projected set is not the same as the slicer's operand,
                        // the transformation cannot be applied.
                        traceNodeCondition(false,
                                           "The slicer is not the only set from this hierarchy projected.", trace);
                        return false;
                    }
                }
            }

            // Since we did not find the slicer and therefore the hierarchy specified in the slicer,
            // we must make sure that it is not used in the  context of an edge.
            // If it is used in the context then we cannot apply this transformation.
            if (!setProjected)  {
                // Since the slicer hierarchy is not part of any of the "Groups" of the edges,
                // check to see if it is used in the context of an edge.
                Set<IHierarchy> hierarchies = edge.getReferencedHierarchies();
                // This edge projects no matching group, so any other reference to the hierarchy on
                // it means the slicer context still matters there.
                if (hierarchies.contains(hier)) {
                    traceNodeCondition(false,
                                       "The slicer hierarchy is referenced from an edge.", trace);
                    return false;
                }

            }
        }

        // False when no edge projected the slicer set. Example: two edges, neither projecting the
        // hierarchy nor referencing it, leads to the final return false.
        if (applyTransformatin) {
            traceNodeCondition(true,
                               "The slicer can be removed.", trace);

            return true;
        }

        traceNodeCondition(false,
                           "The slicer is not projected and cannot be removed.", trace);
        return false;
    }
}
