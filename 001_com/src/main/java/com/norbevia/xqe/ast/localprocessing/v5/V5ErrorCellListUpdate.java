/*
 * Query node that accumulates error cell update rules in insertion order and returns the backing
 * list itself, so rules a caller adds to the returned list become part of this node.
 */
package com.norbevia.xqe.ast.localprocessing.v5;

import com.norbevia.xqe.ast.XQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.runtree.v5.listupdate.XV5ErrorCellUpdateRule;

import java.util.ArrayList;
import java.util.List;

public class V5ErrorCellListUpdate extends XQEQueryNode {

	private List<XV5ErrorCellUpdateRule> errorCellListUpdateRule = new ArrayList<XV5ErrorCellUpdateRule>();
	
	public void addCellUpdateRule(XV5ErrorCellUpdateRule cellUpdateRule)
	{
		errorCellListUpdateRule.add(cellUpdateRule);
	}
	
	@Override
	public int getType() {
		return LocalProcessingNodeTypeEnum.V5_RESULT_ERROR_CELL_LIST_UPDATE;
	}
	
	@Override
	public boolean isOfCategory(int category) {
		// Only this node's own type constant is claimed here; any other category is decided by
		// XQEQueryNode.
		if (category == LocalProcessingNodeTypeEnum.V5_RESULT_ERROR_CELL_LIST_UPDATE)
			return true;
		return super.isOfCategory(category);
	}
	
	public List<XV5ErrorCellUpdateRule> getCellUpdateRuleList() {
		return errorCellListUpdateRule;
	}	
}
