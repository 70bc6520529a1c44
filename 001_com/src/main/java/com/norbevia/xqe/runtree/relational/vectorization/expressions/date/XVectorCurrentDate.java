package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * Class that produces the current date from the execution time of the context
 *
 */
public class XVectorCurrentDate extends XVectorExpression
{
    /** For serialization **/
    private static final long serialVersionUID = 1L;

    private static final String ATTRIBUTE_OUTPUTCOLUMNNO = "outputColumnNo";

    /** the output column number **/
    protected int outputColumnNo;

    /**
     * Constructor
     * @param inOutputColumnNo
     */
    public XVectorCurrentDate(int inOutputColumnNo)
    {
        super();

        this.outputColumnNo = inOutputColumnNo;
    }

    /**
     * Returns -1 as the type of this expression
     *
     * @see com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression#getType()
     */
    @Override
    public int getType()
    {
        return -1;
    }

    /**
     * Evaluates the element in the expression by generating the current date.
     *
     * @see com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression#evaluate(com.norbevia.xqe.runtree.XDataContext, com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch)
     */
    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch)
    {
        // Set the output vector
        LongColumnVector outputColumnVector = (LongColumnVector)batch.columns[this.outputColumnNo];
        // The whole batch shares one value, so only row 0 is written and isRepeating tells readers
        // to use it for every row.
        outputColumnVector.isRepeating = true;
        outputColumnVector.noNulls = true;

        // The date comes from the context's execution time, not the clock, so every evaluation in
        // one execution sees the same date.
        DateValue dateValue = DataValueFactory.createDateValue();
        dateValue.set(context.getExecutionTime());

        outputColumnVector.vector[0] = dateValue.getLong();
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression#getColumnNo()
     */
    @Override
    public int getColumnNo()
    {
        return this.outputColumnNo;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.relational.XExpression#dumpExtraInfo(com.norbevia.xqe.trace.XQETrace, boolean)
     */
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute(ATTRIBUTE_OUTPUTCOLUMNNO, this.outputColumnNo);
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.relational.XExpression#capture(com.norbevia.xqe.query.engine.PlanningEnvironment, org.dom4j.Element)
     */
    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        // This throws if the attribute is missing or is not a number.
        this.outputColumnNo = Integer.valueOf(inputNode.attributeValue(ATTRIBUTE_OUTPUTCOLUMNNO));
    }
}
