package com.norbevia.xqe.transformation.rsapi;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIRowset;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Remove the RSAPI cell rowset from a cross tab dataset
 * whose edges have no measure rowset.
 */
public class RemoveRSAPICellRowset extends Transformation
{
    /**
     * Constructor
     * 
     */
    public RemoveRSAPICellRowset( )
    {
        mName = "Remove RS API cell rowset of a RS API dataset.";
        // Same pass and node type as RecheckAddRSAPICellRowset, whose condition is the inverse of
        // this one.
        mPassNumbers = new int[] { 1 };
        mTypes = new int[] { RSAPINodeTypeEnum.DATASET };
    }
    
    /**
     * Condition for applying this transformation to a node.
     * 
     * In order to get this transformation to apply the following
     * conditions must hold true:
     * 1. There must be a cell rowset
     * 2. The rds cube must have multiple edges
     * 3. No rowset of an edge may be a measure rowset.
     * 
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public boolean passesNodeCondition( final IXQEQueryNode node, final PlanningEnvironment environmentP )
    {
        boolean status = false;
        
        XQETrace trace = environmentP.getTrace(); 
        RSAPIDataset dataset = (RSAPIDataset) node;
        // 1. There must be a cell rowset
        // 2. The rds cube must have multiple edges
        if ( dataset.isCrossTabReport() && dataset.getCellRowset() != null )
        {
            // 3. No rowset of an edge may be a measure rowset.
            boolean hasMeasureRowset = false;
            RSAPIEdge[] edges = dataset.getEdges();
            
            for ( int i = 0; i < edges.length; i++ )
            {
                // A null rowsets array counts as having no measure rowset.
                RSAPIRowset[] rowsets = edges[i].getRowsets();
                if ( rowsets != null )
                {
                    for ( int j = 0; j < rowsets.length; j++ )
                    {
                        if ( rowsets[j].isMeasureRowset() )
                        {
                            hasMeasureRowset = true;
                            break;
                        }
                    }
                    
                    // Stops scanning the remaining edges after the first measure rowset is found.
                    if ( hasMeasureRowset )
                    {
                        break;
                    }
                }
            }
            if ( hasMeasureRowset )
            {
                status = false;
                traceNodeCondition( status, "The QRD has multiple edges and a measure rowset.", trace );
                return status;
            }
            // No edge has a measure rowset, so the cell rowset has no measures to carry and is
            // removed.
            status = true;
            traceNodeCondition( status, "The QRD has multiple edges but no measure rowset.", trace );
            return status;
        }
        status = false;
        traceNodeCondition( status, "The QRD does not represent a cross tab, so it has no cell rowset.", trace );
        return status;
    }

    /**
     * 
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     * 
     * @param nodeP The node which the transformation is being applied to.
     * @param environmentP Planning environment with information about the state
     *                     of the planning thus far, plus an area to hold
     *                     intermediate data during planning.
     */
    public void apply( final IXQEQueryNode nodeP, final PlanningEnvironment environmentP )
    {
        RSAPIDataset dataset = (RSAPIDataset)nodeP;
        // Clearing the cell rowset makes this condition fail next time, which stops the rule from
        // repeating.
        dataset.setCellRowset( null );
        environmentP.setTreeHasBeenModified( );
    } 
}
