package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

/**
 * Replaces RQP sort items with SQL sort keys.
 *
 * Executed in pass 44.
 */
public class ReplaceRQPSortItemWithSQLSortKey extends RQPTransformation
{
	/**
	 * Only this exact, case sensitive value gives ascending order; any other non null value gives
	 * descending.
	 */
	public final static String STRING_ASCENDING = "ascending";
	/**
	 * Construct a transformation and initialize all of the member fields.
	 */
	public ReplaceRQPSortItemWithSQLSortKey()
	{
		mName = "Build sort nodes from sort attribute of data item.";
		mPassNumbers = new int[]{ 44 };
		mTypes = new int[]{ RQPNodeTypeEnum.RQPSORTITEM };
	}

	/***
	 * Exchange the sort item for a SQL sort key carrying its sort order and
	 * null ordering.
	 ***/
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// Replace the RQPSortItem w/ a SQLSortKey. Set the ascendingOrder flag
		// if ordering is ascending.
		SQLSortKey sqlSortKey = (SQLSortKey)environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLSORTKEY);
		String sortOrder = (String)node.getPropertyValue("sortOrder");
		// With no sortOrder property, setAscending is not called and the key keeps its default.
		if (sortOrder != null){		
			if ( sortOrder.equals(STRING_ASCENDING))
				sqlSortKey.setAscending(true);
			else
				sqlSortKey.setAscending(false);
		}
		
		SQLSortKey.NullOrdering nullPlace = (SQLSortKey.NullOrdering)node.getPropertyValue("nullOrdering");
		// Null ordering is copied only when it is present.
		if (nullPlace != null)
			sqlSortKey.setPropertyValue("nullOrdering", nullPlace); 
		node.exchange(sqlSortKey, true);	
	}
}
