/*
 * Runtree node that executes child 0 and wraps its V5 result in an
 * XV5ErrorCellListUpdateResultSet. For each non-crosstab row, that result set copies the value of
 * every column matched by a rule in colValueUpdateRuleList and sets the error state on the copy.
 * Rules come in through the two addColValueUpdateRule overloads, and the persist and restore
 * overrides only delegate to the superclass.
 */
package com.norbevia.xqe.runtree.v5.listupdate;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.resultsets.v5.V5HybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.v5.V5ResultSet;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public final class XV5ErrorCellListUpdate extends XNode
{
	private static final long serialVersionUID = 0L;

	/**
	 * The result set reads this list directly for every processed row, so the rules present at
	 * row-processing time are the ones that apply, in add order and with duplicates kept.
	 */
	protected List<XV5ErrorCellUpdateRule> colValueUpdateRuleList = new ArrayList<XV5ErrorCellUpdateRule>();

    public XV5ErrorCellListUpdate()
    {
    }

    @Override
    public int getType() {        
        return XNodeTypeEnum.ERRORCELLLISTUPDATE;
    }
    
	@Override
	protected IValue executeImpl(XDataContext context) {
		// Child 0 must execute to an IV5ResultSet, otherwise this cast throws ClassCastException.
		final IV5ResultSet sourceV5Result = (IV5ResultSet) ((IExecutable) getChild(0)).execute(context);
        final V5ResultSet v5Result = new XV5ErrorCellListUpdateResultSet(context, this, sourceV5Result);
        return new V5HybridResultSet(context, v5Result, getId());         
	}

	/**
	 *   This function sets the column update rule
	 *
	 * @param rule colValueUpdateRule
	 */
	 public void addColValueUpdateRule(XV5ErrorCellUpdateRule rule)
	{
		colValueUpdateRuleList.add(rule);
	}
	 
    public void addColValueUpdateRule(List<XV5ErrorCellUpdateRule> rules)
    {
        // Rules are appended in list order, and a null list throws NullPointerException from the
        // loop.
        for (XV5ErrorCellUpdateRule colValUpdateRule : rules)
        {
            colValueUpdateRuleList.add(colValUpdateRule);
        }
    }


	@Override
	protected void persistAttributeProperties(XQEPersistContext ctx) {
		super.persistAttributeProperties(ctx);
	}

	@Override
	protected void persistElementProperties(XQEPersistContext ctx) {
		super.persistElementProperties(ctx);
	}

	@Override
	protected void restoreAttributeProperty(XQERestoreContext ctx,
			Attribute att, Element inputNode) {
		super.restoreAttributeProperty(ctx, att, inputNode);
	}

	@Override
	protected void restoreElementProperty(XQERestoreContext ctx,
			Element node, Element inputNode) {
		super.restoreElementProperty(ctx, node, inputNode);
	}


}
