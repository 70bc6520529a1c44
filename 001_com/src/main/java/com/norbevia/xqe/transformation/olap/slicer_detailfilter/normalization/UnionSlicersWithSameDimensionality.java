package com.norbevia.xqe.transformation.olap.slicer_detailfilter.normalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Union Slicer Sets With Same Dimensionality.
 * 
 * <p>
 * Union the operands of two CogMDXSlicers that project the same hierarchies.
 * 
 * The first child of the target CogMDXSlicer is wrapped in a new set node, the first child
 * of the matching CogMDXSlicer is moved under that set node, and the matching CogMDXSlicer
 * is extracted.
 * 
 * Post Conditions: 
 *      - the target CogMDXSlicer has been converted.
 */
public final class UnionSlicersWithSameDimensionality extends Transformation
{

    /**
     * 
     * Constructor for UnionSlicersWithSameDimensionality
     * 
     * Default constructor for UnionSlicersWithSameDimensionality.
     * 
     */
    public UnionSlicersWithSameDimensionality()
    {
        super();
        mName = "Union Slicer Sets With Same Dimensionality.";
        mPassNumbers = new int[] { 7 };
        mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_SLICER };
    }

    /**
     * Apply this transformation to the query node tree: {@inheritDoc}
     * 
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        // get xqe objects.
        IXQENodeFactory factory = env.getNodeFactory();

        IXQEQueryNode matchingSlicer = null;

        // get the ancestor query node.
        IXQEQueryNode queryNode = node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        // get the hier info of the first child of first set.
        MDXHierInfo hierInfo1 = ((AbstractMDXNode) node.getChild(0)).getHierarchyInfo();
        MDXHierInfo hierInfo2 = null;

        // get all descendants of type CogMDXSlicer.
        IXQEQueryNode[] slicerA = queryNode.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_SLICER, false);

        // compare the hierarchy info of other CogMDXSlicers with first CogMDXSlicer.
        for (int i = 0; i < slicerA.length; i++)
        {
            if (slicerA[i] != node)
            {
                // Only a slicer whose first child is in category 1022 or 1021 is compared, which
                // matches the check passesNodeCondition makes on the target.
                if (slicerA[i].getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER) || slicerA[i].getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
                {
                    // type compare.
                    hierInfo2 = ((AbstractMDXNode) slicerA[i].getChild(0)).getHierarchyInfo();
                    if (hierInfo1.compareProjectedHierarchies(hierInfo2))
                    {
                        // got a "matching" CogMDXSlicer node.
                        matchingSlicer = slicerA[i];
                        // Only the first matching slicer is merged per application, so three or
                        // more matching slicers are combined one pass at a time.
                        break;
                    }
                }
            }
        }

        // The search is repeated here because the tree can change between the condition check and
        // apply; when there is no match, the call does nothing.
        if (matchingSlicer == null)
        {
            return;
        }

        //
        // Union the operands of both CogMDXSlicers under a new set node.
        //
        IXQEQueryNode mdxSet = factory.createNode(OLAPNodeTypeEnum.MDX_SET);
        // The new set node first takes the target's own operand as its child, and the matching
        // slicer's operand is moved under it after that, so it comes second.
        node.getChild(0).insertParent(mdxSet);
        matchingSlicer.getChild(0).move(mdxSet);

        // extract the other CogMDXSlicer.
        matchingSlicer.extract();
    }

    /**
     * Verify if the transformation can be applied to the specified query node tree: {@inheritDoc}
     * 
     * <p>
     * Pre Conditions: 
     * <ol>
     * <li>Check if the CogMDXSlicer has valid children.</li>
     * <li>Check if the CogMDXSlicer first child is either an MDXMember or an MDXSet.</li>
     * <li>Check if there are two or more CogMDXSlicers projecting the same dimensionality</li>
     * </ol>
     * </p>
     * 
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();

        // 
        // Pre Condition #1:
        // verify the child categories of the CogMDXSlicer.
        //
        if (!node.validateChildCategories())
        {
            traceNodeCondition(false, "The CogMDXSlicer node has invalid child nodes.", trace);
            return false;
        }

        // 
        // Pre Condition #2:
        // verify that the CogMDXSlicer child is either an MDXMember or a set
        //
        if (!(node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)) && !(node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)))
        {
            traceNodeCondition(false, "The first child of the CogMDXSlicer node is not an AbstractMDXMember or an AbstractMDXSet.", trace);
            return false;
        }

        // 
        // Pre Condition #:
        // verify that child projects one or more hiers
        //
        MDXHierInfo hierInfo1 = ((AbstractMDXNode) node.getChild(0)).getHierarchyInfo();
        // A child that projects no hierarchies is excluded, because two such children could
        // otherwise match each other and be merged.
        if (hierInfo1.getNumProjectedHierarchies() == 0)
        {
            traceNodeCondition(false, "The first child of the target CogMDXSlicer node does not project any hierarchies.", trace);
            return false;
        }

        //
        // Post Condition #3:
        // verify there are two or more CogMDXSlicers that projecting the same hierachies
        //
        // verify that node has an ancestor of type MDXQuery.
        //
        IXQEQueryNode queryNode = node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // A slicer is expected to always lie within an MDXQuery; throwInternalError is called when
        // it does not.
        if (queryNode == null)
            node.throwInternalError("Internal Error.");
        // verify there is another CogMDXSlicer projecting the same hierachies.
        IXQEQueryNode[] slicerA = queryNode.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_SLICER, false);
        MDXHierInfo hierInfo2 = null;
        for (int i = 0; i < slicerA.length; i++)
        {
            if (slicerA[i] != node)
            {
                if (slicerA[i].getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER) || slicerA[i].getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
                {
                    // type compare.
                    hierInfo2 = ((AbstractMDXNode) slicerA[i].getChild(0)).getHierarchyInfo();
                    if (hierInfo1.compareProjectedHierarchies(hierInfo2))
                    {
                        // got a "matching" CogMDXSlicer node.
                        traceNodeCondition(true, "The first child of the target CogMDXSlicer node projects the same hierarchies as" + "at least one of the children of the other CogMDXSlicer nodes.", trace);
                        return true;
                    }
                }
            }
        }

        // 
        // The target node does not pass the condition.
        traceNodeCondition(false, "The first child of the CogMDXSlicer node does not project the same hierarchies as the first " + "child of any any of the other CogMDXSlicer nodes.", trace);
        return false;
    }
}
