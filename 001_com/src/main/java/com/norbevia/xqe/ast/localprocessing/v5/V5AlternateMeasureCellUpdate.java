/*
 * Query node that gathers alternate-measure cell update rules in insertion order and hands the
 * backing list itself to callers. It reports its own node type but also claims the result cell
 * update category.
 */
package com.norbevia.xqe.ast.localprocessing.v5;

import com.norbevia.xqe.ast.XQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.runtree.v5.cellupdate.XV5AlternateMeasureCellUpdate.XV5AlternateMeasureCellUpdateRule;

import java.util.ArrayList;
import java.util.List;

public class V5AlternateMeasureCellUpdate extends XQEQueryNode {

	private List<XV5AlternateMeasureCellUpdateRule> cellUpdateRuleList = new ArrayList<XV5AlternateMeasureCellUpdateRule>();
	
	public void addCellUpdateRule(XV5AlternateMeasureCellUpdateRule cellUpdateRule)
	{
		cellUpdateRuleList.add(cellUpdateRule);
	}
	
	@Override
	public int getType() {
		return LocalProcessingNodeTypeEnum.V5_ALTERNATE_MEASURE_CELL_UPDATE;
	}
	
	@Override
	public boolean isOfCategory(int category) {
		// Answering true here lets code that searches by the result cell update category find this
		// node too, even though getType returns a different constant.
		if (category == LocalProcessingNodeTypeEnum.V5_RESULT_CELL_UPDATE)
			return true;
		return super.isOfCategory(category);
	}
	
	public List<XV5AlternateMeasureCellUpdateRule> getCellUpdateRuleList() {
		return cellUpdateRuleList;
	}	
}
