/*
 * Evaluates a one-argument numeric function over a decimal input column and writes doubles into an
 * output column of the same batch. evaluate computes only slot 0 when the input repeats; otherwise
 * it walks the rows named by the selection, or 0..size-1, while each subclass supplies the
 * function through getResult. capture reads the data type and the two column numbers from a plan
 * element, and dumpExtraInfo writes the same three attributes to a trace.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

import org.dom4j.Element;

/**
 * Applies a one-argument numeric function (getResult) to each row of a BigDecimal column, writing
 * doubles; the null, repeating and selection flags of the input are kept.
 */
public abstract class XVectorNumericFunctionDecimal extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    /**
     * Index in batch.columns of the decimal input.
     */
    private int columnNo;

    /**
     * Index of the double output column, which getColumnNo also reports.
     */
    private int outputColumnNo;

    public XVectorNumericFunctionDecimal(int inColumnNo, int inOutputColumnNo)
    {
        columnNo = inColumnNo;
        outputColumnNo = inOutputColumnNo;
    }

    /**
     * Called only for rows whose null flag is clear.
     */
    public abstract double getResult(BigDecimal value);

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch)
    {
        super.evaluate(context, batch);

        int n = batch.size;
        // An empty batch leaves the output's flags untouched.
        if (n == 0)
            return;
        int[] selected = batch.selected;
        DecimalColumnVector inputColumnVector = (DecimalColumnVector) batch.columns[columnNo];
        DoubleColumnVector outputColumnVector = (DoubleColumnVector) batch.columns[outputColumnNo];
        boolean[] inputIsNull = inputColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;
        BigDecimal[] vector = inputColumnVector.vector;
        double[] outputVector = outputColumnVector.vector;

        // noNulls starts as the input's value and is cleared below when a null row is met.
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        if (inputColumnVector.isRepeating)
        {
            // Only slot 0 is computed; it stands for every row.
            outputIsNull[0] = inputIsNull[0];
            if (!inputIsNull[0])
                outputVector[0] = getResult(vector[0]);
            return;
        }
        for (int j = 0; j != n; j++)
        {
            // With a selection in use, rows outside it keep their earlier output.
            int i = batch.selectedInUse ? selected[j] : j;
            // Null rows are skipped; their null flag is carried over from the input.
            if (!inputColumnVector.noNulls && inputIsNull[i] || vector[i] == null)
            {
                // Besides flagged rows, a slot holding a null reference also gives a null output,
                // even when its null flag is clear.
                outputIsNull[i] = true;
                outputColumnVector.noNulls = false;
                continue;
            }
            outputIsNull[i] = false;
            outputVector[i] = getResult(vector[i]);
        }
    }

    @Override
    public int getColumnNo()
    {
        return outputColumnNo;
    }

    /**
     * Writes the same attribute names that capture reads.
     */
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute(ATTRIBUTE_COLUMNNO, columnNo);
        trace.attribute(ATTRIBUTE_OUTPUTCOLUMNNO, outputColumnNo);
        trace.attribute(ATTRIBUTE_DATATYPE, dataType.toString());
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        // Sets the fields from the element before the base class captures it. The column numbers
        // are parsed as integers, so a missing attribute throws a NumberFormatException.
        dataType = DataTypeFactory.getType(inputNode.attributeValue(ATTRIBUTE_DATATYPE));
        columnNo = Integer.valueOf(inputNode.attributeValue(ATTRIBUTE_COLUMNNO));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue(ATTRIBUTE_OUTPUTCOLUMNNO));
        super.capture(env, inputNode);
    }
}
