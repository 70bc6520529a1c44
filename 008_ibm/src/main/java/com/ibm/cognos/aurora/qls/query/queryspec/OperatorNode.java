/*
 * Function node for an operator: setting the operator type stores the EOperator and also sets the
 * node's name to that operator's string form. A visitor is dispatched with this node's own type.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.norbevia.aurora.api.query.queryspec.expression.EOperator;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.IOperator;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class OperatorNode extends AbstractFunction implements IOperator
{
    private static final String PROPERTY_TYPE = "type"; //$NON-NLS-1$

    public OperatorNode()
    {
        super();
    }

    public int getType()
    {
        return QueryNodeTypeEnum.OPERATOR;
    }

    public EOperator getOperatorType()
    {
        return (EOperator) getPropertyValue(PROPERTY_TYPE);
    }

    public void setOperatorType(EOperator oType)
    {
        // The type is stored before toString is called, so a null oType is stored first and then
        // throws NullPointerException on the next line.
        setPropertyValue(PROPERTY_TYPE, oType);
        // Keeps the inherited name equal to the operator's string form, for example the name
        // becomes whatever toString returns for the chosen EOperator.
        setName(oType.toString());
    }

    public void accept(IQueryNodeVisitor visitor)
    {
        visitor.visit(this);
    }

}
