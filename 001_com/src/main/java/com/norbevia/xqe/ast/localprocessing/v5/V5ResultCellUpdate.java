/*
 * Query node that holds cell update rules of any AbstractXV5CellUpdateRule subtype in the order
 * added and returns the backing list itself. Its category check matches its own type and leaves
 * other categories to XQEQueryNode.
 */
package com.norbevia.xqe.ast.localprocessing.v5;

import com.norbevia.xqe.ast.XQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.runtree.v5.cellupdate.AbstractXV5CellUpdateRule;

import java.util.ArrayList;
import java.util.List;

public class V5ResultCellUpdate extends XQEQueryNode {
	
	private List<AbstractXV5CellUpdateRule> cellUpdateRuleList = new ArrayList<AbstractXV5CellUpdateRule>();
	
	
	/**
	 * Appends without any checks, so adding the same rule twice leaves two entries.
	 */
	public void addCellUpdateRule(AbstractXV5CellUpdateRule cellUpdateRule)
	{
		cellUpdateRuleList.add(cellUpdateRule);
	}
	
	
	@Override
	public int getType() {
		return LocalProcessingNodeTypeEnum.V5_RESULT_CELL_UPDATE;
	}
	
	@Override
	public boolean isOfCategory(int category) {
		if (category == LocalProcessingNodeTypeEnum.V5_RESULT_CELL_UPDATE)
			return true;
		return super.isOfCategory(category);
	}
	
	public List<AbstractXV5CellUpdateRule> getCellUpdateRuleList() {
		return cellUpdateRuleList;
	}	
}
