package com.norbevia.xqe.transformation.rsapi;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.trace.XQETrace;

/**
* Remove all temporary RSAPI inputs.  These are the datasets whose name ends with
* "_forPrePlanSubqueriesWrappedInTempDMRCube"
*/
public class RemoveRSAPIforPrePlan extends Transformation
{

    /**
     * Constructor
     * 
     */
    public RemoveRSAPIforPrePlan( )
    {
        mName = "RemoveRSAPIforPrePlan.";
        // Runs in the lowest pass so temporary datasets are gone before pass 1 adds or removes
        // cell rowsets.
        mPassNumbers = new int[] { RSAPIUpdateTransformationLibrary.LOWEST_PASS_NUMBER };
        mTypes = new int[] { RSAPINodeTypeEnum.DATASET };
    }

    /**
     * In order for this transformation to be applied, the following condition
     * must be true:
     *   1. there must be temporary RSAPI inputs.
     * @param node A rsapi dataset node.
     * @param environmentP Planning environment with information about the state
     *        of the planning thus far, plus an area to hold intermediate data
     *        during planning.
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public boolean passesNodeCondition( final IXQEQueryNode node, final PlanningEnvironment environmentP )
    {
        XQETrace trace = environmentP.getTrace();
        RSAPIDataset dataset = (RSAPIDataset) node;

        // getName is assumed non-null here, since endsWith is called on it directly.
        String name = dataset.getName();
        // 1. there must be temporary RSAPI inputs.
        if ( name.endsWith( "_forPrePlanSubqueriesWrappedInTempDMRCube" ) )
        {
        	 traceNodeCondition( true, "need to remove temporary RSAPIDataset.", trace );
             return true;
        }
        traceNodeCondition( false, "normal RSAPIDataset.", trace );
        return false;
    }

    /**
     * Detach the temporary dataset from the tree.
     * 
     * @param nodeP Node in the Abstract Syntax tree.
     * @param environmentP Planning environment with information about the state
     *        of the planning thus far, plus an area to hold intermediate data
     *        during planning.
     * 
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public void apply( final IXQEQueryNode nodeP, final PlanningEnvironment environmentP )
    {
        // Detaching removes the whole dataset from the tree rather than clearing its contents.
        nodeP.detach();     
    }
}
