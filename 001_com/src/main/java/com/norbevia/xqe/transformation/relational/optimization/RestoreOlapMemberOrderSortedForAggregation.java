package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLOrdinalDecoration;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.optimization.util.RestoreOlapMemberOrderUtil;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public class RestoreOlapMemberOrderSortedForAggregation extends RQETransformation
{
   /**
    * Constructor.
    */
    public RestoreOlapMemberOrderSortedForAggregation()
    {
        mName          = "Restore Olap member order sorted for windowed aggregation.";
        mPassNumbers   = new int[] { 3 };
        // Runs on sort nodes (301019), bottom up, in the initial iteration only.
        mTypes              = new int[] { SQLNodeTypeEnum.SQLSORT };
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;        
    }
    
    /**
     * @param pNode - Object node on which transformation is to be applied.
     * @param pEnv  - Planning environment in which transformation is invoked.
     */
    @Override
    public void apply( IXQEQueryNode pNode, IPlanningEnvironment pEnv )
    {
        XQENodeFactory pNodeFactory = pEnv.getNodeFactory();
        // The projection above the sort carries the window aggregate and receives the order column
        // and the final sort.
        IXQEQueryNode pSortedWindowAggregate = pNode.getAncestorOfType( SQLNodeTypeEnum.SQLPROJECT );
        // Create order column to trace position back to projection from sort node
        SQLOrdinalDecoration pOrdinalColumn = RestoreOlapMemberOrderUtil.createOrderColumn( pNode, pNodeFactory );
        // The order column is the last column of the decoration
        int virtualColumnNo = pOrdinalColumn.getNumberColumns() - 1;
        SQLValueList pValueList = (SQLValueList)pSortedWindowAggregate.getFirstChildByType( SQLNodeTypeEnum.SQLVALUELIST );
        // Add column to value list
        SQLFid pOrderFid = (SQLFid)pNodeFactory.createNode( SQLNodeTypeEnum.SQLFID );
        pOrderFid.setSourceNo( 0 );
        pOrderFid.setColumnNo( virtualColumnNo );
        pOrderFid.setVirtualColumnNo( virtualColumnNo );
        pOrderFid.setDataType( DataTypeFactory.getLongType() );
        pOrderFid.setName( pOrdinalColumn.getOrderColumnName() );
        if( pValueList.getAliasList() != null )
        {
            SQLAlias pAlias = (SQLAlias)pNodeFactory.createNode( SQLNodeTypeEnum.SQLALIAS );
            pAlias.setName( pOrderFid.getName() );
            pValueList.getAliasList().add( pAlias );
        }
        // The column is added plainly, without an aggregate, because this projection is not
        // grouped here.
        pValueList.addChild( pOrderFid );
        RestoreOlapMemberOrderUtil.propagateOrderColumn( pOrderFid, pNodeFactory );
        RestoreOlapMemberOrderUtil.createSortByOrderColumn( pSortedWindowAggregate, pNodeFactory );
    }
    
    /**
     * Check to see if transformation applies to a particular object node.
     * @param pNode - Object node on which transformation is checked.
     * @param pEnv  - Planning environment in which transformation is checked.
     * @return boolean - true if transformation is applicable, false otherwise.
     */
    @Override
    public boolean passesNodeCondition( IXQEQueryNode pNode, IPlanningEnvironment pEnv )
    {
        XQETrace trace = pEnv.getTrace();
        Boolean bWindowAggregate = pNode.getBooleanPropertyValue( "window.aggregate" ); 
        // A missing property counts as false. Comparing against Boolean.TRUE with == relies on the
        // cached instance, so a separately built Boolean true would fail here.
        boolean status = bWindowAggregate!=null && bWindowAggregate==Boolean.TRUE;
        if( status )
        {
            // Looking for window aggregation
            status = (pNode.getFirstDescendantOfTypeOrdered( SQLNodeTypeEnum.SQLFLATTEN, false )!=null);
        }
        if( status )
        {
            V5QuerySet pTopMost = RestoreOlapMemberOrderUtil.getTopMostQuerySet( pNode );
            if( pTopMost==null )
            {
                status = false;
            }
            else
            {
                Boolean isForeach = pTopMost.getBooleanPropertyValue( "MultiDimensionalSubquery" );
                // Skipped when the top query set is a multidimensional subquery or cannot be
                // found.
                status = isForeach==null || isForeach==Boolean.FALSE;
            }
        }
        // Skip if sequence with window aggregation has explicit sort with order by dataset columns
        if( status )
        {
            status = !RestoreOlapMemberOrderUtil.explicitlySortedResultset( pNode );
        }
        if( status )
        {
            traceQueryCondition( status, "Projection has sorted stream for window aggregation over OLAP" ,trace );
        }
        else
        {
            traceQueryCondition( status, "Projection does not have sorted stream for window aggregation over OLAP" ,trace );
        }
        return status;
    }
    
}
