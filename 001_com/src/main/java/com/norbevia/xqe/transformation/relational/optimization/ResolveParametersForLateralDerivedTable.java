/*
 * Turns the SQLXid nodes under a lateral derived table's query block into SQLParameter nodes
 * during pass 11. passesNodeCondition admits a query block only when it is lateral and has at
 * least one SQLXid descendant. apply then checks the block's data source once to decide whether
 * parameter markers are used, and puts a new parameter with the same name and data type in place
 * of each SQLXid under the block's first child.
 */
package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLParameter;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLXid;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * For a lateral derived table, converts the SQLXid nodes below it into SQL parameters.
 * The parameters use parameter markers only if the datasource supports them.
 * 
 */
public final class ResolveParametersForLateralDerivedTable extends RQETransformation 
{
	/**
	 * Constructor.
	 */
	public ResolveParametersForLateralDerivedTable() 
	{
		mName = "Generate parameters for lateral derived table.";
		mPassNumbers = new int[] {
				11
		};
		mTypes = new int[] {
				SQLNodeTypeEnum.SQLQUERYBLOCK
		};
	}

	@Override
	public boolean passesNodeCondition( IXQEQueryNode pNode, IPlanningEnvironment pEnv ) 
	{
		XQETrace trace = pEnv.getTrace();
		SQLQueryBlock qBlock = (SQLQueryBlock) pNode;
		// Short-circuits, so the descendant search runs only for lateral blocks; an empty result
		// fails the condition.
		boolean status = qBlock.isLateralDerivedTable() && qBlock.getDescendantsOfType(SQLNodeTypeEnum.SQLXID,false).length > 0;

		if (status) 
		{
			traceQueryCondition(status, "Parameters need to be generated.", trace);
		} 
		else 
		{
			traceQueryCondition(status, "Parameters do not need to be generated.", trace);
		}		
		
		return status;
	}
	
	@Override
	public void apply(IXQEQueryNode pNode, IPlanningEnvironment pEnv) 
	{
		XQENodeFactory pNodeFactory = pEnv.getNodeFactory();
		
		SQLQueryBlock qBlock = (SQLQueryBlock) pNode;
		
		// Stays false when the block has no data source or the source lacks the capability, so
		// parameters are still created but without markers.
		boolean useParameterizedSQL = false;
		IDataSource dataSource = qBlock.getDataSource();		
		if( dataSource!=null )
		{
			IDataSourceCapabilities dsCapabilities = dataSource.getCapabilities();
			
			if( dsCapabilities.isSupported( "supports.parameterMarkers" ) )
			{
				useParameterizedSQL = true;
			}
		}
		
		// Get SQLXid nodes to be replaced by parameters
        IXQEQueryNode paramNodes[] = pNode.getChild( 0 ).getDescendantsOfType( SQLNodeTypeEnum.SQLXID,false );
        // The whole array is collected before any exchange, so replacing nodes does not change
        // which nodes the loop visits.
        for( IXQEQueryNode paramNode : paramNodes )
        {        	
        	SQLXid xid = (SQLXid)paramNode;
            SQLParameter sqlParam = (SQLParameter)pNodeFactory.createNode( SQLNodeTypeEnum.SQLPARAMETER );
            sqlParam.setName( xid.getParameterName() );
            sqlParam.setDataType( xid.getDataType() );
            sqlParam.setUseParameterizedSQL( useParameterizedSQL );
            // The new parameter takes the SQLXid's place in the tree.
            xid.exchange( sqlParam );
        }
        return;		
	}
}
