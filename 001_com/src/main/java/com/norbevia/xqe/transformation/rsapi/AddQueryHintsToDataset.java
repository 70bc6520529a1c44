package com.norbevia.xqe.transformation.rsapi;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.util.Governors;

/**
 * Add V5 hints settings to RS API Dataset
 */

public class AddQueryHintsToDataset  extends Transformation
{
    public AddQueryHintsToDataset()
    {
        mName = "Add V5 query hints to RS API dataset.";

        // Runs in pass 1, after the pass 0 transformations that create the dataset node and copy
        // the governors onto it.
        mPassNumbers = new int[1];
        mPassNumbers[0] = 1;

        //
        // Apply for each RS API dataset node.
        //
        mTypes = new int[1];
        // 401005 is the RS API dataset node type, so apply can cast the node without a check.
        mTypes[0] = RSAPINodeTypeEnum.DATASET;
    }


    /**
     * Applies the transformation to the current node (the same
     * is passed to it as the 'node' argument); this method should
     * actually perform the transformation.
     *
     * @param node
     *        Node which causes the transformation to be applied
     *
     * @param env
     *        Planning environment used for doing transformations
     */
    public void apply(IXQEQueryNode node,
                      PlanningEnvironment env)
    {
        RSAPIDataset datasetNode = (RSAPIDataset) node;

        // The governors are those that AddRSAPIDataset stored, so this re-reads them in case they
        // changed after the dataset was built.
        Governors governors = datasetNode.getGovernors();
        Governors.ExecutionOptimization optimization = governors.getExecutionOptimization();
        // Any optimization other than ALLROWS turns the flag off; the flag is set on both branches
        // so a stale value is always overwritten.
        if(! optimization.equals(Governors.ExecutionOptimization.ALLROWS))
        {
            datasetNode.setOptimizeForAllRows(false);
        }
        else
        {
            datasetNode.setOptimizeForAllRows(true);
        }

        // Let the engine know that make a re-index
        // due to the modifications done to the sub-tree.
        //
        env.setTreeHasBeenModified();
    }

}
