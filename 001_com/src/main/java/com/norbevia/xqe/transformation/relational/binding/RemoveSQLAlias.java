/*
 * Strips SQLAlias nodes out of SQL value lists and keeps them on the list through setAliasList. It
 * runs only on value lists with at least one alias child, as checked and traced in
 * passesNodeCondition.
 */
package com.norbevia.xqe.transformation.relational.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

public final class RemoveSQLAlias extends RQETransformation
{
	public RemoveSQLAlias()
	{
		this(2);
	}
	
	public RemoveSQLAlias(int passNumber)
	{
		mName			= "Remove SQLAlias nodes.";
		mPassNumbers	= new int[] { passNumber };
		mTypes			= new int[] { SQLNodeTypeEnum.SQLVALUELIST };
	}
	
	public void apply (IXQEQueryNode node, PlanningEnvironment environment)
	{
		SQLValueList	vList	= (SQLValueList)node;
		int				nChildren	= vList.getNumberChildren();
		List<SQLAlias>	aliasList	= new ArrayList<SQLAlias>(nChildren);
		
		// Builds one entry per child visited, holding the alias or null for any other child, and
		// extracts each alias from the tree.
		for (int i = 0; i < nChildren; i++)
		{
			node = vList.getChild(i);
			
			if (node.getType() != SQLNodeTypeEnum.SQLALIAS)
				aliasList.add(null);
			else
			{
				aliasList.add((SQLAlias)node);
				
				node.extract();
			}
		}
		
		vList.setAliasList(aliasList);
	}
	
	public boolean passesNodeCondition (IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace	trace	= environment.getTrace();
		// The trace message records why the node was or was not selected.
		boolean		status	= node.getFirstChildByType(SQLNodeTypeEnum.SQLALIAS) != null;
		
		if (status)
			traceQueryCondition(status, "Value list contains an expression with an alias.", trace);
		else
			traceQueryCondition(status, "Value list does not contain an expression with an alias.", trace);
		
		return status;
	}
}
