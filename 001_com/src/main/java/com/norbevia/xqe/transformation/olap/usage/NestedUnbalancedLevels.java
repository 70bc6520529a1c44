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
 * Detects a two-child set node whose first child projects a single unbalanced hierarchy
 * that overlaps the hierarchies projected by the second child.
 */
public final class NestedUnbalancedLevels extends Transformation
{
    /** Constructor. */
    public NestedUnbalancedLevels()
    {
        mName = "Nested Unbalanced Levels";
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
        // Only the modified flag is set, and the node is left in place.
        aPlanningEnvironment.setTreeHasBeenModified();
    }


    /**
     * Checks the node condition
     * @param aNode The target set node.
     * @param aPlanningEnvironment The planning environment.
     * @return true if criteria is met
     */
    public boolean passesNodeCondition(IXQEQueryNode aNode, 
    		PlanningEnvironment aPlanningEnvironment)
    {
        XQETrace trace = aPlanningEnvironment.getTrace();

        // Both children are read by index below, so any other child count is rejected first to
        // avoid a failed getChild.
        if (aNode.getNumberChildren() != 2)
        {
            traceNodeCondition(false, "Node does not have two children.", trace);
            return false;
        }
        
        MDXHierInfo firstChildHierInfo = ((AbstractMDXSet )aNode.getChild(0)).getHierarchyInfo();
        MDXHierInfo secondChildHierInfo = ((AbstractMDXSet )aNode.getChild(1)).getHierarchyInfo();

        // The first child must project exactly one hierarchy and it must be unbalanced; the second
        // child only needs to overlap it.
        if (firstChildHierInfo.getNumProjectedHierarchies()== 1 && 
        	firstChildHierInfo.getProjectedHierarchy(0).isUnbalanced() && 
        	firstChildHierInfo.projectedHierarchiesOverlap(secondChildHierInfo) 
        	)
        {
            // This trace text speaks of ragged hierarchies even though the test here is for
            // unbalanced ones.
            traceNodeCondition(true, "Both children project ragged hierarchies.", trace);
            return true;
        }

        traceNodeCondition(false, "Both children of node do not project same ragged hierarchy.", 
        		trace);
        return false;
    }
}
