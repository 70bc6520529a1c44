package com.norbevia.xqe.transformation.olap.usage;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Detects a two-child set node whose first child projects a single ragged hierarchy
 * that overlaps the hierarchies projected by the second child.
 */
public final class NestedRaggedLevels extends Transformation
{
    /** Constructor. */
    public NestedRaggedLevels()
    {
        mName = "Nested Ragged Levels";
        mPassNumbers = new int[]{1};
        mTypes = new int[]{OLAPNodeTypeEnum.COGMDX_GROUP,
                           OLAPNodeTypeEnum.COGMDX_NEST};
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
    }


    /**
     * Marks the tree as modified.
     * 
     * @param aNode The target node.
     * @param aPlanningEnvironment The planning environment.
     */
    public void apply(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnvironment)
    {
        // The transformation only flags the tree as modified and does not rewrite the node.
        aPlanningEnvironment.setTreeHasBeenModified();
    }


    /**
     * Checks the node condition.
     * @param aNode The target set node.
     * @param aPlanningEnvironment The planning environment.
     * @return true if both children project the same ragged hierarchy.
     */
    public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnvironment)
    {
        // Check to make sure that we have exactly 2 children.
        XQETrace trace = aPlanningEnvironment.getTrace();

        // Exactly two children are required because the test compares child 0 against child 1.
        if (aNode.getNumberChildren() != 2)
        {
            traceNodeCondition(false, "Node does not have two children.", trace);
            return false;
        }

        // Now check if the ragged hierarchies overlap.

        // get first child's hier info
        MDXHierInfo firstChildHierInfo = ((AbstractMDXSet )aNode.getChild(0)).getHierarchyInfo();

        // get second child's hier info
        MDXHierInfo secondChildHierInfo = ((AbstractMDXSet )aNode.getChild(1)).getHierarchyInfo();

        // check if first child has only one projected hier
        // check if first child's is ragged
        // check if second child's projected and first child's projected overlap.
        //
        if(firstChildHierInfo.getNumProjectedHierarchies() == 1 &&
        	firstChildHierInfo.getProjectedHierarchy(0).isRagged() && 
        	firstChildHierInfo.projectedHierarchiesOverlap(secondChildHierInfo))
        {
            traceNodeCondition(true, "Both children project ragged hierarchies.", trace);
            return true;
        }

        traceNodeCondition(false, "Both children of node do not project same ragged hierarchy.", trace);
        return false;
    }
}
