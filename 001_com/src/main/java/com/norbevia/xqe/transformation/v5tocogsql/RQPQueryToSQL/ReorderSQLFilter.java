/*
 * For a SQLFILTER node in pass 50, moves its SQLRELATION and SQLTABLESAMPLE children to the front
 * of its child list. If there are none, its SQLPRODUCT children are moved instead. The filter node
 * itself is then made the first child of its parent.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;

public class ReorderSQLFilter
extends Transformation
{
	public ReorderSQLFilter()
	{
		mName = "Reorder SQLFilter." ;
		mPassNumbers = new int[] { 50 };
		mTypes = new int[] { SQLNodeTypeEnum.SQLFILTER };
	}

	@Override
	public void apply( IXQEQueryNode node, PlanningEnvironment environment )
	{
		moveFromClauseChildrenToBeginning( node );
		makeSQLFilter1stChildOfParent( node );
	}

	private void makeSQLFilter1stChildOfParent( IXQEQueryNode node ) 
	{
		IXQEQueryNode parent = node.getParent();
		// Detaching first keeps the node from appearing twice once it is re-added at index 0.
		parent.detachChild( node );
		parent.addChild( node, 0 );
	}

	private void moveFromClauseChildrenToBeginning( IXQEQueryNode node )
	{
		IXQEQueryNode [] fromClause = node.getChildrenOfTypesOrdered( 
				new int []{ 
					SQLNodeTypeEnum.SQLRELATION, 
					SQLNodeTypeEnum.SQLTABLESAMPLE } );
		if ( fromClause == null || fromClause.length == 0 )
		{
			//Look for a SQL From clause with only one child that is not a join
			fromClause = node.getChildrenOfTypeOrdered( SQLNodeTypeEnum.SQLPRODUCT );
		}
		
		// Each child is inserted at index 0 in turn, so the array order is reversed: [R1, R2] ends
		// as R2, R1, then the rest.
		for ( int i = 0; i < fromClause.length; i++ )
		{
			node.detachChild( fromClause[i] );
			node.addChild( fromClause[i], 0 );
		}
		
	}
}
