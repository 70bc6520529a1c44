package com.norbevia.xqe.ast.localprocessing.v5;

import com.norbevia.xqe.ast.XQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.runtree.v5.XV5PositionRow.XV5PositionRowRule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class V5PositionRow extends XQEQueryNode {

	private List<XV5PositionRowRule> positionRowRuleList = new ArrayList<XV5PositionRowRule>();
	
	private List<XV5PositionRowRule> chainedRules = new ArrayList<XV5PositionRowRule>();
	
	/**
	 * Chaining runs before the rule is added, so the new rule never matches itself. It can still
	 * rewrite the target of the rule being added.
	 */
	public void addPositionRowRule(XV5PositionRowRule positionRowRule) 
	{
		chainRuleIfNecessary(positionRowRule);
		
		positionRowRuleList.add(positionRowRule);
	}
	
	/**
	 * Only position-after rules are chained. A rule whose target matches an earlier one takes that
	 * rule's source as its new target. Rules already chained are searched first and replaced, so
	 * each run of after-rules keeps only its newest rule in chainedRules. Example: with A whose
	 * source is s1 and target t, and then B with target t, B's target becomes s1.
	 */
	private void chainRuleIfNecessary(XV5PositionRowRule positionRowRule)
	{
		// Match up positionAfter rules and chain their source and target values.
		if (positionRowRule.getPositionBefore() == true) return;
		
		// First match by target
		XV5PositionRowRule originalRule = matchRuleByTarget(chainedRules, positionRowRule);
		if (originalRule != null) {
			chainedRules.remove(originalRule);
		}
		
		if (originalRule == null) {
			originalRule = matchRuleByTarget(positionRowRuleList, positionRowRule);
		}
		
		// Now push up the source from the original rule to the target of the current rule
		if( originalRule != null){
			positionRowRule.setTargetValue(originalRule.getSourceValue());
			chainedRules.add(positionRowRule);
		}		
	}
	
	/**
	 * Returns the first rule in list order that has the same target, or null when none does.
	 */
	public XV5PositionRowRule matchRuleByTarget(List<XV5PositionRowRule> ruleList, XV5PositionRowRule ruleAfter){
		XV5PositionRowRule originalRule = null;
		
		for(Iterator<XV5PositionRowRule> iter = ruleList.iterator(); iter.hasNext();){
		     XV5PositionRowRule currentRule = iter.next();		    
		    if (currentRule.hasSameTarget(ruleAfter))
			{
				originalRule = currentRule;
				break;
			}
		}
		return originalRule;
	}
	
	/**
	 * Returns the live list in insertion order.
	 */
	public List<XV5PositionRowRule> getPositionRowRuleList(){
		return positionRowRuleList;
	}
	
	/**
	 * This is the return type of the node type
	 * 
	 * @return the type of the node
	 */
	@Override
	public int getType() {
		return LocalProcessingNodeTypeEnum.V5_POSITION_ROW;
	}

	/**
	 * This method checks to see if the node is of the given category
	 * 
	 * @param category
	 * @return true if the node is of the given category
	 */
	@Override
	public boolean isOfCategory(int category) {
		if (category == LocalProcessingNodeTypeEnum.V5_POSITION_ROW)
			return true;
		return super.isOfCategory(category);
	}
}
