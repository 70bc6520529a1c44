/*
 * Expression node that carries a single IValue as its "value" property and dispatches itself to a
 * visitor.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ILiteralNode;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class LiteralNode extends QuerySpecAbstractNode implements ILiteralNode
{
    private static final String PROPERTY_VALUE = "value"; //$NON-NLS-1$

    public LiteralNode()
    {
    }

    public int getType()
    {
        return QueryNodeTypeEnum.LITERAL;
    }

    public IValue getValue()
    {
        // The cast assumes the property was written only by setValue.
        return (IValue) getPropertyValue(PROPERTY_VALUE);
    }

    public void setValue(IValue value)
    {
        setPropertyValue(PROPERTY_VALUE, value);
    }

    public void accept(IQueryNodeVisitor visitor)
    {
        visitor.visit(this);
    }

}
