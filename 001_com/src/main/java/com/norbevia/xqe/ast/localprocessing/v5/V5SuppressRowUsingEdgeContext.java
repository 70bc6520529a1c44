/*
 * Query node that collects row suppression rules in insertion order and returns the backing list
 * itself. It reports its own node type but claims the position row category instead of its own.
 */
package com.norbevia.xqe.ast.localprocessing.v5;

import com.norbevia.xqe.ast.XQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.runtree.v5.XV5SuppressRowUsingEdgeContext.XV5SuppressRowRule;

import java.util.ArrayList;
import java.util.List;

/**
 * V5 XQE query node holding the rules for suppressing rows.
 * 
 */
public final class V5SuppressRowUsingEdgeContext extends XQEQueryNode {
	private List<XV5SuppressRowRule> suppressRowRuleList = new ArrayList<XV5SuppressRowRule>();
	
	public V5SuppressRowUsingEdgeContext()
	{
		super();
	}
	
	public void addSuppressRowRule(XV5SuppressRowRule suppressRowRule)
	{		
		this.suppressRowRuleList.add(suppressRowRule);
	}
	public List<XV5SuppressRowRule> getSuppressRowRuleList()
	{
		return suppressRowRuleList;
	}
	

	
	@Override
	public int getType() {
		return LocalProcessingNodeTypeEnum.V5_SUPPRESS_ROW_USING_EDGE_CONTEXT;
	}
	
	// Belongs in the same category as V5PositionRow
	@Override
	public boolean isOfCategory(int category) {
		// Only V5_POSITION_ROW is claimed here, so a check that uses this node's own type constant
		// as a category falls through to XQEQueryNode.
		if (category == LocalProcessingNodeTypeEnum.V5_POSITION_ROW)
			return true;
		return super.isOfCategory(category);
	}
}
