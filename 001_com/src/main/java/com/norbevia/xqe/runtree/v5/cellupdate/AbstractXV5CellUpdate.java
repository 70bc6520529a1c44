/*
 * Reads cell update rules from a plan XML element, keeps them in an ordered list, and passes each
 * data row to every rule. capture walks the element's children. XAlternateMeasureCellUpdateRule
 * children become captured rules. XCellUpdateRule children, and any other element name, raise an
 * internal error. Both add paths insert rules so that those with more intersecting cell specs come
 * first, and acceptRow visits them in that order. Subclasses supply executeImpl to produce the
 * node's result.
 */
package com.norbevia.xqe.runtree.v5.cellupdate;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.dom4j.Element;

public abstract class AbstractXV5CellUpdate extends XNode
{
    private static final long serialVersionUID = 0L;

    protected List<AbstractXV5CellUpdateRule> cellUpdateRuleList = new ArrayList<AbstractXV5CellUpdateRule>();

    @Override
    public boolean isOfCategory(int cat)
    {
        // The node's own type is checked first; any other category falls through to the inherited
        // test.
        if (cat == getType())
            return true;
        return super.isOfCategory(cat);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        List<Element> childList = inputNode.elements();

        for (ListIterator<Element> listIterator = childList.listIterator(); listIterator.hasNext();)
        {
            Element anElement = listIterator.next();
            String elementName = anElement.getName();
            if (CellUpdateConstants.XCELLUPDATERULE.equals(elementName))
            {
                throwInternalError("Not supported yet.");
            }
            else if (CellUpdateConstants.XALTERNATEMEASURECELLUPDATERULE.equals(elementName))
            {
                // The no-argument rule starts with no primary cell spec; its own capture fills the
                // primary, intersecting and alternate specs from this child element.
                XV5AlternateMeasureCellUpdate.XV5AlternateMeasureCellUpdateRule altMeasureCellUpdateRule = new XV5AlternateMeasureCellUpdate.XV5AlternateMeasureCellUpdateRule();
                altMeasureCellUpdateRule.capture(env, anElement);
                addCellUpdateRule(altMeasureCellUpdateRule);
            }
            else
                throwInternalError("Invalid plan tree.");
        }
        // Rule children are captured before the inherited capture handles the same element.
        super.capture(env, inputNode);
    }

    @Override
    public void dumpExtraInfo(XQETrace trace)
    {
        super.dumpExtraInfo(trace);

        for (Iterator<AbstractXV5CellUpdateRule> it = cellUpdateRuleList.iterator(); it.hasNext();)
        {
            AbstractXV5CellUpdateRule aRule = it.next();
            aRule.dump(trace);
        }
    }

    @Override
    protected abstract IValue executeImpl(XDataContext aContext);

    public void addCellUpdateRule(AbstractXV5CellUpdateRule rule)
    {
        addOrderedCellUpdateRule(rule);
    }

    public void addCellUpdateRule(List<AbstractXV5CellUpdateRule> rules)
    {
        for (AbstractXV5CellUpdateRule cellUpdateRule : rules)
        {
            addOrderedCellUpdateRule(cellUpdateRule);
        }
    }

    // Keeps rules with more intersecting cell specs ahead of those with fewer.
    private void addOrderedCellUpdateRule(AbstractXV5CellUpdateRule rule)
    {
        // Worked example: for existing sizes [3, 1], a new rule with 2 intersecting specs goes in
        // front of the 1, giving [3, 2, 1]. The test is strict, so a rule whose size ties an
        // existing one lands after it, and ties keep arrival order.
        for (AbstractXV5CellUpdateRule orderedCellUpdateRule : cellUpdateRuleList)
        {
            if (rule.getIntersectingCellSpecList().size() > orderedCellUpdateRule
                    .getIntersectingCellSpecList().size())
            {
                cellUpdateRuleList
                        .add(cellUpdateRuleList.indexOf(orderedCellUpdateRule), rule);
                // Returning at once matters: the list was just changed inside its own for-each
                // loop, so continuing would make the iterator throw
                // ConcurrentModificationException.
                return;
            }
        }
        // Also covers the empty list and a rule with no more specs than any stored one.
        cellUpdateRuleList.add(rule);
    }

    /**
     * For each rule, call its acceptRow() method to record the row index
     * under every cell spec of the rule that accepts the row.
     * 
     * @param aRow
     *            a data row from the child resultset
     * @param rowIndex
     *            row number
     * @param cellSpecToRowIndexMap
     *            map from cell spec to the indexes of the rows it accepted
     */
    public void acceptRow(RowValue aRow, long rowIndex,
            HashMap<XV5CellSpec, ArrayList<Long>> cellSpecToRowIndexMap)
    {
        // Every rule writes into the same caller-owned map; entries are added here and never
        // cleared.
        for (int i = 0; i < cellUpdateRuleList.size(); i++)
        {
            AbstractXV5CellUpdateRule aRule = cellUpdateRuleList.get(i);
            aRule.acceptRow(aRow, rowIndex, cellSpecToRowIndexMap);
        }
        
    }

}
