/*
 * Holds sort keys as child nodes. The key count is the child count, and getSortKey(i) casts child
 * i to SortKey, so each child read that way must be a SortKey.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class Sort extends QuerySpecAbstractNode{
	
	@Override
	public int getType() {
		return QueryNodeTypeEnum.SORT;
	}
	
	public int getNumberOfKeys()
	{
		return getNumberChildren();
	}
	
	public SortKey getSortKey(int index)
	{
		return (SortKey)getChild(index);
	}	
	
	public IXQEQueryNode[] getSortKeys()
	{
		return getChildren();
	}
	
	@Override
	public void accept(IQueryNodeVisitor visitor){
		
	}

}
