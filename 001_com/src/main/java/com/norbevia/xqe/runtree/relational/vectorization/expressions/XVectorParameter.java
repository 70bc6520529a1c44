/*
 * Puts the current value of a named query parameter into an output column as a repeating, non-null
 * vector, so one slot stands for every row of the batch. The name comes from the name attribute at
 * capture time, and the value is looked up in the data context on each evaluate. The output column
 * number defaults to 0 until setOutColumnNumber is called.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorParameter extends XVectorExpression {

    private static final long serialVersionUID = 1L;

    private static final String ATTRIBUTE_PARAMETERNAME = "name";
    private String              name;
    private int                 outputColumnNo;


    public XVectorParameter() {
        super();
    }


    public void setOutColumnNumber(int outputCol) {
        outputColumnNo = outputCol;
    }


    @Override
    public int getColumnNo() {
        return outputColumnNo;
    }


    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) {

        ColumnVector outputColumnVector = batch.columns[outputColumnNo];
        outputColumnVector.isRepeating = true;
        outputColumnVector.noNulls = true;

        // Only the first returned value is used, and an empty array makes paramValues[0] throw
        // ArrayIndexOutOfBoundsException. The batch size is never checked, so an empty batch still
        // receives the value.
        IValue[] paramValues = context.getParameterValues(name);
        outputColumnVector.assign(0, paramValues[0]);
    }


    public void setParameterName(String theName) {
        this.name = theName;
    }


    public String getParameterName() {
        return name;
    }


    public int getType() {
        return XNodeTypeEnum.XVECTORPARAMETER;
    }


    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute("dataType", dataType.toString());
        trace.attribute(ATTRIBUTE_PARAMETERNAME, name);
        trace.attribute("outputColumnNo", outputColumnNo);
    }


    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        // Only the parameter name is read from the plan node; a missing name attribute makes
        // attribute() return null, and this line then throws NullPointerException.
        setParameterName(inputNode.attribute(ATTRIBUTE_PARAMETERNAME).getValue());
    }
}
