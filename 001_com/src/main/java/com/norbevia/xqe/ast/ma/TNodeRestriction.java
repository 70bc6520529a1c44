/*
 * Query node that carries an IRestrictions object, which stays null until setRestrictions is
 * called, and reports MA_TNODE_RESTRICTION as its type; isValidPlannedQuery returns the node's id.
 */
package com.norbevia.xqe.ast.ma;

import com.norbevia.xqe.ast.XQEQueryNode;
import com.norbevia.xqe.data.providers.olap.IRestrictions;

public class TNodeRestriction extends XQEQueryNode
{
	private IRestrictions restrictions = null;
	
	public void setRestrictions(IRestrictions theRestrictions) 
	{
		restrictions = theRestrictions;
	}
	
	public IRestrictions getRestrictions()
	{
		return this.restrictions;
	}
	
	public int getType()
	{ 
		return MANodeTypeEnum.MA_TNODE_RESTRICTION;
	}
	
	@Override
	public int isValidPlannedQuery() 
	{
		return getId();
	}
}
