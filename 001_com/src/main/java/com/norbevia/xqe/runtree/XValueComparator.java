/*
 * Sort comparator node that evaluates its child 0 as the sort key value and carries a
 * ValueComparator built from the plan's direction attribute. Its data type is the child's. The
 * comparator is traced as its direction and is persisted and restored as an element property named
 * comparator.
 */
package com.norbevia.xqe.runtree;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.ValueComparator;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.runtree.relational.XExpression;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * Represents a comparator within a sort.
 */
public class XValueComparator extends XExpression
{
    private static final long serialVersionUID = 1L;

    private static final String ELEMENT_COMPARATOR = "comparator";

    private static final String ATTRIBUTE_DIRECTION = "direction";

    private ValueComparator comparator;

    @Override
    protected IValue executeImpl(XDataContext context)
    {
        // The node's value is the key value produced by child 0; the comparator itself is applied
        // by whoever reads getComparator.
        return ((IExecutable) getChild(0)).execute(context);
    }

    /**
     * Set the value comparator.
     * 
     * @param theComparator
     *            The comparator to set.
     */
    public void setComparator(ValueComparator theComparator)
    {
        this.comparator = theComparator;
    }

    /**
     * Get the value comparator.
     * 
     * @return The comparator.
     */
    public ValueComparator getComparator()
    {
        return comparator;
    }

    @Override
    public int getType()
    {
        return XNodeTypeEnum.XVALUECOMPARATOR;
    }

    @Override
    public IDataType getDataType()
    {
        return ((IXExpression) getChild(0)).getDataType();
    }

    @Override
    public IDataType getDataType(IRowsetInfo rowsetInfo, int index)
    {
        // No per-index type is reported for this node.
        return null;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        // The comparator must already be set by capture or restore; the direction is traced as a
        // decimal string.
        trace.attribute(ATTRIBUTE_DIRECTION, Integer.toString(comparator.getDirection()));
        super.dumpExtraInfo(trace, includeRuntimeSpecifics);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        // The direction attribute is required: if it is missing, attribute returns null and
        // getValue throws, and a non-numeric value throws NumberFormatException.
        int direction = Integer.parseInt(inputNode.attribute(ATTRIBUTE_DIRECTION).getValue());
        setComparator(new ValueComparator(direction));
        super.capture(env, inputNode);
    }

    @Override
    protected void persistElementProperties(XQEPersistContext ctx)
    {
        super.persistElementProperties(ctx);
        // A comparator is written only when set, so restore sees the element only in that case.
        if (comparator != null)
        {
            ctx.elementProperty(ELEMENT_COMPARATOR, comparator);
        }
    }

    @Override
    protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode)
    {
        // Each element property carries a pname attribute naming it; every name other than
        // comparator is handled by the superclass.
        String pname = node.attributeValue("pname");
        if (pname.equals(ELEMENT_COMPARATOR))
        {
            Object val;
            val = ctx.elementValue(node);
            comparator = (ValueComparator) val;
        }
        else
        {
            super.restoreElementProperty(ctx, node, inputNode);
        }
    }

}
