/*
 * A cell update node whose execution runs child 0 and wraps its result in an alternate-measure
 * result set bound to this node. That set is in turn wrapped in a hybrid result set tagged with
 * the node id. Its nested rule type adds an alternate-measure cell spec. The spec is read in
 * capture after the primary and intersecting specs, and is written as one extra trace element.
 * Applying the rule to a cell returns false, so cells are left as they are.
 */
package com.norbevia.xqe.runtree.v5.cellupdate;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.resultsets.v5.V5HybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.v5.V5ResultSet;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;
import java.util.ListIterator;

import org.dom4j.Element;

public class XV5AlternateMeasureCellUpdate extends AbstractXV5CellUpdate
{
    private static final long serialVersionUID = 0L;
    public static final String NODE_TYPE_NAME = "XV5AlternateMeasureCellUpdate";

    @Override
    public int getType()
    {
        return XNodeTypeEnum.XV5ALTERNATEMEASURECELLUPDATE;
    }

    @Override
    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }

    public void addCellUpdateRule(XV5AlternateMeasureCellUpdateRule rule)
    {
        super.addCellUpdateRule(rule);

    }
    
    /**
     * Each rule goes through the ordered insert one at a time, so the stored list ends up sorted
     * by intersecting spec count whatever the input order.
     */
    public void addAlternateMeasureCellUpdateRule(List<XV5AlternateMeasureCellUpdateRule> rules)
    {
    	for(XV5AlternateMeasureCellUpdateRule rule : rules)
    	{
    		super.addCellUpdateRule(rule);
    	}
    }
    
    @Override
    protected IValue executeImpl(XDataContext aContext)
    {
        // Child 0 must implement IExecutable and return an IV5ResultSet; otherwise the casts throw
        // ClassCastException.
        IV5ResultSet sourceV5Result = (IV5ResultSet) ((IExecutable) getChild(0)).execute(aContext);

        V5ResultSet v5Result = new XV5AlternateMeasureCellUpdateResultSet(aContext, this, sourceV5Result);

        return new V5HybridResultSet(aContext, v5Result, getId());

    }

    public static class XV5AlternateMeasureCellUpdateRule extends AbstractXV5CellUpdateRule
    {
        private XV5CellSpec alternateMeasureCellSpec = null;
        
        /**
         * Used by the parent node's capture, which builds the rule empty and then fills it from
         * XML.
         */
        XV5AlternateMeasureCellUpdateRule()
        {
            
        }
        
        public XV5AlternateMeasureCellUpdateRule(XV5CellSpec cellSpec)
        {
            super(cellSpec);
        }
        
        @Override
        public String getRuleName()
        {
            return CellUpdateConstants.XALTERNATEMEASURECELLUPDATERULE;
        }
        
        public XV5CellSpec getAlternateMeasureCellSpec()
        {
            return alternateMeasureCellSpec;
        }
        
        public void setAlternateMeasureCellSpec(XV5CellSpec cellSpec)
        {
            alternateMeasureCellSpec = cellSpec;
        }
        
        /**
         * Leaves the cell unchanged.
         * @param cell
         * @return always false
         */
        @Override
        public boolean apply(ICell cell)
        {
                return false;
        }

        @Override
        public void capture(PlanningEnvironment env, Element inputNode)
        {
            // The inherited capture only matches primary and intersecting spec elements, so the
            // alternate spec must be read separately here.
            super.capture(env, inputNode);
            List<Element> xcellSpecList = inputNode.elements(CellUpdateConstants.XALTERNATEMEASURECELLSPEC);
            ListIterator<Element> itSpec = xcellSpecList.listIterator();
            // Requires at least one XAlternateMeasureCellSpec child, or next() throws
            // NoSuchElementException. Only the first such child is used.
            Element altMeasureElement = itSpec.next();

            XV5CellSpec altMeasureCellSpec = new XV5CellSpec();
            altMeasureCellSpec.capture(env, altMeasureElement);
            setAlternateMeasureCellSpec(altMeasureCellSpec);

        }

        @Override
        protected void dumpAdditionalElements(XQETrace trace)
        {
            // The alternate spec must already be set, through capture or the setter, before
            // dumping.
            XV5CellSpec aCellSpec = getAlternateMeasureCellSpec();
            trace.beginElement(CellUpdateConstants.XALTERNATEMEASURECELLSPEC, -1);
            aCellSpec.dumpAdditionalAttributes(trace);
            trace.endElement(-1);
        }

    }
}
