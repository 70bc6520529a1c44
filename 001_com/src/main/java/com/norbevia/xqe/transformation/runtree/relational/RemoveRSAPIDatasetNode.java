package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * This transformation cleans up the tree by removing the
 * RSAPIDataset nodes.
 */
public class RemoveRSAPIDatasetNode extends RQETransformation
{
   /**
    * Constructor
    */
    public RemoveRSAPIDatasetNode()
    {
        mName                  = "Remove RSAPIDataset node.";
        mPassNumbers           = new int[] { 12 };

        // Indexed mode with unlimited iterations lets every matching dataset node in the tree be
        // removed during the pass.
        mMode                  = QTEAbstractTransformation.Mode.INDEXED;
        mApplicableIterations  = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
        mTypes                 = new int[] { RSAPINodeTypeEnum.DATASET };
    }
    
    /**
     * We remove the RSAPIDataset node, keeping its children.
     * 
     * @param  node        The node.
     * @param  environment The planning environment.
     */
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        // The children stay in place, so the run tree below the dataset is kept.
        node.extract();
    }

    /**
     * This simply determines if the node should be removed or not.
     * Check whether this node is under BigSQL engine and its first child
     * has the expected type.
     * <P/>
     * 
     * @param node        The node.
     * @param environment The planning environment.
     * @return            True if the node should be removed
     * @see               com.norbevia.xqe.ast.IXQEQueryNode
     */
    public boolean passesNodeCondition(
        final IXQEQueryNode         node,
        final IPlanningEnvironment  environment)
    {
        XQETrace trace        = environment.getTrace();
        //Only remove for Big SQL scenarios
        boolean  status       = environment.isBigSQL()
                                    && node.getChild(0).getType() == XNodeTypeEnum.XTREE;

        if (status)
        {
            traceQueryCondition(status, "In BigSQL environment.", trace);
        }
        else
        {
            traceQueryCondition(status, "Not in BigSQL environment.", trace);
        }
        return status;
    }
}
