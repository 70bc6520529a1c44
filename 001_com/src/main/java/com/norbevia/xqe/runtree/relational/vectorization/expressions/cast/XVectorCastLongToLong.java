/*
 * Holds a long-to-long cast as two column numbers plus the dataType inherited from
 * XVectorExpression. capture fills all three from a plan element's attributes, dumpExtraInfo
 * writes them to the trace, and getColumnNo reports the output column.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.cast;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorCastLongToLong extends XVectorExpression
{
    private static final long serialVersionUID = 1L;
    
    private int columnNo;
    private int outputColumnNo;
    
	/**
	 * The constructor points output and input at the same column; a separate outputColumnNo
	 * appears only once capture reads one from the plan.
	 */
	public XVectorCastLongToLong(int inColumnNo)
	{
		columnNo = inColumnNo;
		outputColumnNo = inColumnNo;
	}

    @Override
    public int getColumnNo()
    {
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute("dataType", dataType.toString());

        trace.attribute("columnNo", columnNo);
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        // dom4j's attribute returns null for an absent attribute, so a plan element without
        // dataType fails here before either column number is read.
        dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());

        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));

        super.capture(env, inputNode);
    }
}
