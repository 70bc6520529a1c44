package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLOrdinalDecoration;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.optimization.util.RestoreOlapMemberOrderUtil;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public class RestoreOlapMemberOrderForOrderDependentAggragates extends RQETransformation
{
    /**
     * Constructor.
     */    
     public RestoreOlapMemberOrderForOrderDependentAggragates()
     {
         mName          = "Restore Olap member order for aggragates dependent on tabular stream row order (running/moving).";
         mPassNumbers   = new int[] { 3 };
         // Runs on 901020 and 901021 nodes, bottom up, in the initial iteration only.
         mTypes              = new int[] { QEPNodeTypeEnum.QEPGROUPBY, QEPNodeTypeEnum.QEPHASHGROUPBY };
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
         
         IXQEQueryNode pNodeStart = pNode;
         if( pNodeStart.getType()==QEPNodeTypeEnum.QEPGROUPBY )
         {
             // For 901020 the order column is anchored at child 0 and not at the node itself.
             pNodeStart = pNode.getChild( 0 );
         }         
         // Create order column to trace positions back to the stream from running aggregate
         SQLOrdinalDecoration pOrdinalColumn = RestoreOlapMemberOrderUtil.createOrderColumn( pNodeStart, pNodeFactory );
         // The order column is the last column of the decoration
         int virtualColumnNo = pOrdinalColumn.getNumberColumns() - 1;
         
         SQLValueList pValueList = (SQLValueList)pNode.getFirstChildByType( SQLNodeTypeEnum.SQLVALUELIST );

         // Add column to value list
         SQLFid pOrderFid = (SQLFid)pNodeFactory.createNode( SQLNodeTypeEnum.SQLFID );
         pOrderFid.setSourceNo( 0 );
         pOrderFid.setColumnNo( virtualColumnNo );
         pOrderFid.setVirtualColumnNo( virtualColumnNo );
         pOrderFid.setDataType( DataTypeFactory.getLongType() );
         // The order column is a long read from source 0.
         pOrderFid.setName( pOrdinalColumn.getOrderColumnName() );
         
         // Wrap the order column in a MIN aggregate
         SQLAggregate pMinAggregate = (SQLAggregate)pNodeFactory.createNode( SQLNodeTypeEnum.SQLAGGREGATE );
         pMinAggregate.setSubType( SQLAggregate.SubType.MIN );
         pMinAggregate.addChild( pOrderFid );
         // An alias is added only when the value list has an alias list, so aliases and values
         // stay matched by position.
         if( pValueList.getAliasList() != null )
         {
             SQLAlias pAlias = (SQLAlias)pNodeFactory.createNode( SQLNodeTypeEnum.SQLALIAS );
             pAlias.setName( pOrderFid.getName() );
             pValueList.getAliasList().add( pAlias );
         }
         pValueList.addChild( pMinAggregate );
         // The column is propagated up before the sort is added, so the sort can refer to it.
         RestoreOlapMemberOrderUtil.propagateOrderColumn( pOrderFid, pNodeFactory );
         RestoreOlapMemberOrderUtil.createSortByOrderColumn( pNode, pNodeFactory );
     }
     
     /**
      * Check to see if transformation applies to a particular object node.
      * @param  pNode - Object node on which transformation is checked.
      * @param  pEnv  - Planning environment in which transformation is checked.
      * @return true if transformation is applicable, false otherwise.     */
     @Override
     public boolean passesNodeCondition( IXQEQueryNode pNode, IPlanningEnvironment pEnv )
     {
         boolean status = RestoreOlapMemberOrderUtil.isOlapBased( pNode );
         String msg;
         if( status )
         {
             msg = "Group by over OLAP";
         }
         else
         {
             msg = "Group by is not over OLAP";
         }
         
         if( status )
         {
             // Check for running/moving functions dependent on the row order from stream:
             // look up the tree through all enclosing projections for one that is member ordered.
             boolean bDependentFound = false;
             // Every enclosing projection (301015) is walked, not only the nearest one; a single
             // member ordered projection is enough.
             IXQEQueryNode pParentNode = pNode.getAncestorOfType( SQLNodeTypeEnum.SQLPROJECT );
             SQLProject pProject;
             while( pParentNode!=null )
             {
                 pProject = (SQLProject)pParentNode;
                 if( pProject.getMemberOrdered() )
                 {
                     // ordered because of running/moving and matters
                     bDependentFound = true;
                     msg += " with running/moving function";
                     break;
                 }
                 pParentNode = pParentNode.getAncestorOfType( SQLNodeTypeEnum.SQLPROJECT );
             }  
             
             status = bDependentFound;
         }
         
         if( status )
         {
             // A result that is already explicitly sorted needs no restored member order.
             status = !RestoreOlapMemberOrderUtil.explicitlySortedResultset( pNode );
             if( !status )
             {
                 msg = "Sorted result set.";
             }
         }
    
         traceQueryCondition( status, msg, pEnv.getTrace() );
         return status;
     }
    
 }
