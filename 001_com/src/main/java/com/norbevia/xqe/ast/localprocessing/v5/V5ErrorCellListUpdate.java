package com.norbevia.xqe.ast.localprocessing.v5;

import com.norbevia.xqe.ast.XQEQueryNode;
import com.norbevia.xqe.runtree.v5.listupdate.XV5ErrorCellUpdateRule;

import java.util.ArrayList;
import java.util.List;

/**
 * Query node that collects error-cell list update rules in the order they are added. Unlike
 * V5AlternateMeasureCellUpdate, its extra category is its own type, 601027.
 */
public class V5ErrorCellListUpdate extends XQEQueryNode {

	private List<XV5ErrorCellUpdateRule> errorCellListUpdateRule = new ArrayList<XV5ErrorCellUpdateRule>();
	
	public void addCellUpdateRule(XV5ErrorCellUpdateRule cellUpdateRule)
	{
		errorCellListUpdateRule.add(cellUpdateRule);
	}
	
	@Override
	public int getType() {
		return 601027;
	}
	
	@Override
	public boolean isOfCategory(int category) {
		if (category == 601027)
			return true;
		return super.isOfCategory(category);
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public List<XV5ErrorCellUpdateRule> getCellUpdateRuleList() {
		return errorCellListUpdateRule;
	}	
}
