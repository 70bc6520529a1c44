package com.norbevia.xqe.transformation.rsapi;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.data.types.VariantType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPICellRowset;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIRowset;
import com.norbevia.xqe.rsapi.RSAPIUsage;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Add the RSAPI cell rowset to the tree after planning
 * if a cross tab dataset has a measure rowset but no cell rowset.
 */
public class RecheckAddRSAPICellRowset extends Transformation
{
    /**
     * Used as both name and label of the single fact data item in the new cell rowset.
     */
    private static final String STRING_VALUE = "value";
    
    /**
     * Constructor
     * 
     */
    public RecheckAddRSAPICellRowset( )
    {
        mName = "Check if a cell rowset is required after query planning.";
        // Runs in pass 1 of the library, after the temporary pre-plan datasets were detached in
        // pass 0.
        mPassNumbers = new int[] { 1 };
        mTypes = new int[] { RSAPINodeTypeEnum.DATASET };
    }
    
    /**
     * Condition for applying this transformation to a node.
     * 
     * In order to get this transformation to apply the following
     * conditions must hold true:
     * 1. There must be no cell rowset
     * 2. The rds cube must have multiple edges
     * 3. At least one rowset of an edge must be a measure rowset.
     * 
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public boolean passesNodeCondition( final IXQEQueryNode node, final PlanningEnvironment environmentP )
    {
        boolean status = false;
        
        XQETrace trace = environmentP.getTrace(); 
        // The cast assumes mTypes limits this rule to RSAPIDataset nodes.
        RSAPIDataset dataset = (RSAPIDataset) node;
        // 1. There must be no cell rowset
        if ( dataset.getCellRowset() != null )
        {
            // An existing cell rowset is never replaced, which keeps the rule from applying again
            // after apply has run.
            return false;
        }
        // 2. The rds cube must have multiple edges
        if ( dataset.isCrossTabReport() )
        {
            boolean hasMeasureRowset = false;
            // 3. At least one rowset of an edge must be a measure rowset.
            RSAPIEdge[] edges = dataset.getEdges();
            
            // Edges whose rowsets array is null are skipped; an empty edges array leaves
            // hasMeasureRowset false.
            for ( int i = 0; i < edges.length; i++ )
            {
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
                    
                    // Leaves the outer loop as well once any edge holds a measure rowset.
                    if ( hasMeasureRowset )
                    {
                        break;
                    }
                }
            }
            if ( hasMeasureRowset )
            {
                status = true;
                traceNodeCondition( status, "The QRD has multiple edges and a measure rowset.", trace );
                return status;
            }
            status = false;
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
        // The cell rowset holds one nullable VARIANT fact item at index 0, named "value", with
        // rowset id 0.
        RSAPICellRowset cellRowset = new RSAPICellRowset();
        RSAPIDataset dataset = (RSAPIDataset)nodeP;
        cellRowset.setRowsetId( 0 );
        
        RSAPIDataItem value = new RSAPIDataItem();
        value.setDataType( VariantType.VARIANT );
        value.setUsage( RSAPIUsage.FACT );
        value.setNullable( true );
        value.setName( STRING_VALUE );
        value.setLabel( STRING_VALUE );
        cellRowset.setDataItem( 0,value );
        dataset.setCellRowset( cellRowset );
        // Flags the change so the planner knows the tree was modified in this pass.
        environmentP.setTreeHasBeenModified( );
    } 
}
