/*
 * Runs in pass 1, in indexed mode, over RS API dataset nodes and asks each dataset to adjust its
 * data item types. passesNodeCondition rejects a dataset flagged as an invalid report or one that
 * reports its types as already adjusted. apply hands the work to the dataset and then marks the
 * tree as modified.
 */
package com.norbevia.xqe.transformation.rsapi;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public class AdjustDataItemTypes extends Transformation {

    public AdjustDataItemTypes()
    {
        mName = "Adjust cross tab ref data item data types.";
        mPassNumbers = new int[] { 1 };
        mTypes = new int[] { RSAPINodeTypeEnum.DATASET };
        mMode = QTEAbstractTransformation.Mode.INDEXED;
    }
    
    @Override
    public boolean passesNodeCondition ( IXQEQueryNode node, PlanningEnvironment environment )
    {
        XQETrace trace = environment.getTrace();

        // The cast relies on mTypes limiting this transformation to DATASET nodes.
        RSAPIDataset dataset = (RSAPIDataset)node;
        if ( dataset.isInvalidReport() )
        {
            traceNodeCondition(false, "The report layout has not yet been validated.", trace);
            return false;
        }
        
        // The transformation is accepted only while the dataset's adjusted flag is still false.
        if ( !dataset.getDataTypesAdjusted() )
        {
            traceNodeCondition(true, "No attempt has been made to adjust data item types.", trace);
            return true;
        }
        
        traceNodeCondition(false, "Data item data types have already been adjusted.", trace);
        return false;
    }

    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
        RSAPIDataset dataset = (RSAPIDataset)node;
        dataset.adjustDataItemTypes();
        // Reports to the planning environment that the tree changed once the dataset has adjusted
        // its types.
        environment.setTreeHasBeenModified();
    }
}
