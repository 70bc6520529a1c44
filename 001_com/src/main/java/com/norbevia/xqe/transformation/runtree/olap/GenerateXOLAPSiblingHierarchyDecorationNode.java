package com.norbevia.xqe.transformation.runtree.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPEdgeDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPSiblingHierarchyDecoration;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.decoration.XOLAPSetsDecoration;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * Generate the XOLAPSetsDecoration node, the runtree node executing an
 * OLAPSiblingHierarchyDecoration.
 */
public final class GenerateXOLAPSiblingHierarchyDecorationNode extends Transformation
{
    /**
     * Registers this transformation for pass 7 on nodes of type 601013; the node is cast to
     * OLAPSiblingHierarchyDecoration in both apply and passesNodeCondition, so the type code and
     * that class must stay in step.
     */
    public GenerateXOLAPSiblingHierarchyDecorationNode()
    {
        mName = "Generate The XOLAPSiblingHierarchyDecoration node, the runtree node executing an OLAPSiblingHierarchyDecoration.";
        mPassNumbers = new int[] { 7 };
        mTypes = new int[] { LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE };
    }

    /**
     * Apply the generate XOLAPSetsDecoration.
     * 
     * @param node AST node to exchange with XOLAPSetsDecoration
     * @param environment planning environment passed to transformation
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        XOLAPSetsDecoration xNode = (XOLAPSetsDecoration) nodeFactory
                .createXNode(XNodeTypeEnum.XOLAPSETSDECORATION);
        OLAPSiblingHierarchyDecoration decoNode = (OLAPSiblingHierarchyDecoration) node;
        // The X node is initialized from the decoration before the rules are built into it, and
        // both happen while the decoration still has all its children.
        xNode.inititialize(decoNode);
        decoNode.buildDecorationRules(xNode);

        // Only the first child is kept. The other ones are detached after
        // checking whether they require an ancestors query for ragged members.
        
        boolean setNeedsAncestorsSubquery = true;
        // Walks from the last child down to index 1 so that detaching by index never shifts a
        // child that has not been visited yet; child 0 is never visited or detached.
        for (int idx = node.getNumberChildren() - 1; idx >= 1; idx--)
        {
            // Once one ragged nested decoration needs ancestors, the flag is already set on the X
            // node, so the remaining children are only detached, not scanned.
            if (setNeedsAncestorsSubquery == true)
            {
                List<IXQEQueryNode> nestDecorations = node.getChild(idx)
                        .getDescendantsOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_EDGE, true);

                for (IXQEQueryNode nestDecoNode : nestDecorations)
                {
                    // Every descendant of category 601008 is assumed to be an OLAPEdgeDecoration;
                    // any other class in that category would fail this cast.
                    OLAPEdgeDecoration nestedEdgeDecoration = (OLAPEdgeDecoration) nestDecoNode;
                    IHierarchy hierarchy = nestedEdgeDecoration.getHierarchy();
                    if ((hierarchy.isRagged() == true)
                            && (nestedEdgeDecoration
                                    .getAncestorQueryRequiredForRaggedMembers() == true))
                    {
                        xNode.setAncestorsQueryRequired(true);
                        // Setting this stops the scan of later children but not of the rest of the
                        // current child's list.
                        setNeedsAncestorsSubquery = false;
                    }
                }
            }

            node.detachChild(idx);
        }

        // Exchange happens last, after the extra children are gone, so the X node takes over only
        // the first child.
        node.getParent().exchangeChildNode(node, xNode, true);
    }

    /**
     * Validate if the Decoration node is ready this transformation to be
     * applied.
     * 
     * @param node AST node
     * @param environment planning enviroment passed to transformation
     * @return true if decoration node is able to be exchanged with an
     *         XOLAPSetsDecoration node.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        OLAPSiblingHierarchyDecoration decoNode = (OLAPSiblingHierarchyDecoration) node;

        // This transformation handles non-measure dimensions only.
        if (decoNode.getHierarchy().getDimension().isMeasuresDimension())
        {
            traceNodeCondition(false, "This transformation handles non-measure dimensions only.",
                    trace);
            return false;
        }
        return validateSiblingDecoChildren(this, trace, decoNode);
    }

    /**
     * This method will validate children are acceptable by this transformation for a target 
     * OLAPEdgeDecoration node.
     *
     * @param transf         The calling transformation
     * @param trace          used for logging and tracing
     * @param decoNode       A node that should be first child compatible.
     * @return True if the OLAPEdgeDecoration node is not grouped and its first child is
     *         acceptable as input by the calling transformation.
     */
    static boolean validateSiblingDecoChildren(
                        Transformation transf,
                        XQETrace trace,
                        OLAPEdgeDecoration decoNode)
    {   
        //Validate the children
        decoNode.validateChildren();
        
        // Grouped decorations and nodes without children are refused here, whatever their first
        // child is.
        return Utility.nodeConditionForGroupedDecoFirstChild(transf, trace, decoNode);
    }

}
