/*
 * Computes, for one batch, the remainder of a fixed long scalar divided by each value of a double
 * input column, and writes doubles into a double output column. The scalar and both column indexes
 * come from the constructor or from capture, which parses a plan element. evaluate first gives the
 * output a format id if it has none. It then picks a path from isRepeating, noNulls and
 * selectedInUse, and mirrors the input's null flags and shape onto the output.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorLongScalarModDoubleColumn extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    /**
     * The dividend; it is widened to double at each remainder.
     */
    private long value;
    private int columnNo;
    private int outputColumnNo;

    public XVectorLongScalarModDoubleColumn()
    {
    }

    public XVectorLongScalarModDoubleColumn(final long inValue, final int inColumnNo, final int inOutputColumnNo)
    {
        value = inValue;
        columnNo = inColumnNo;
        outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
    {
        // batch.size is the number of rows to process
        super.evaluate(context, batch);
        final int n = batch.size;
        if (n == 0)
        {
            return;
        }

        final DoubleColumnVector inputColumnVector = (DoubleColumnVector)batch.columns[this.columnNo];
        final DoubleColumnVector outputColumnVector = (DoubleColumnVector)batch.columns[this.outputColumnNo];
        // Only an output still lacking a format id gets one, built from the input column's format
        // id; an id that was set earlier is kept.
        if(outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID)
        {
            outputColumnVector.setFormatID("Undefined", FormatId.INVALID_FORMAT_FID, inputColumnVector.getFormatId());
        }
        // batch.selected contains the rows that need to be processed
        int[] selected = batch.selected;
        final boolean[] inputIsNull = inputColumnVector.isNull;
        final boolean[] outputIsNull = outputColumnVector.isNull;
        final double[] inputVector = inputColumnVector.vector;
        final double[] outputVector = outputColumnVector.vector;
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        outputColumnVector.isRepeating = inputColumnVector.isRepeating; 
        if (inputColumnVector.isRepeating) 
        {
            // Java's double remainder never throws: a zero divisor gives NaN, and 7 % 2.5 gives
            // 2.0.
            outputVector[0] = (this.value % inputVector[0]);
            // The null flag is copied even when noNulls is true, so slot 0 always matches the
            // input.
            outputIsNull[0] = inputIsNull[0];
        }
        else if (inputColumnVector.noNulls) 
        {
            // Initially there's no selected buffer, then after filter operations (LT, LE, NE, Equals, etc.)
            // There will be selected buffer contains the rows passed into next level expression.
            if (batch.selectedInUse) 
            {
                for(int j = 0; j != n; j++) 
                {
                    final int i = selected[j];
                    // Only the selected rows are written; other output slots keep their earlier
                    // values.
                    outputVector[i] = (this.value % inputVector[i]);
                }
            }
            else 
            {
                for(int i = 0; i != n; i++) 
                {
                    outputVector[i] = (this.value % inputVector[i]);
                }
            }
        }
        else 
        { // may contain nulls
            if (batch.selectedInUse) 
            {
                for(int j = 0; j != n; j++) 
                {
                    final int i = selected[j];
                    // Null rows are still computed; the copied flag marks their result as null.
                    outputVector[i] = (this.value % inputVector[i]);
                    outputIsNull[i] = inputIsNull[i];
                }
            }
            else 
            {
                for(int i = 0; i != n; i++) 
                {
                    outputVector[i] = (this.value % inputVector[i]);
                }
                // Without a selection the rows in play are exactly 0 to n-1, so one block copy of
                // the first n null flags replaces a per-row copy.
                System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
            }
        }
    }

    public int getColumnNo()
    {
        // Returns the output column index, not the input one.
        return this.outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(final XQETrace trace, final boolean includeRuntimeSpecifics)
    {
        trace.attribute("columnNo", this.columnNo);
        trace.attribute("value", String.valueOf(this.value));
        trace.attribute("outputColumnNo", this.outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) 
    {
        // The attributes are parsed before super.capture runs; a missing or non-numeric one raises
        // NumberFormatException.
        this.value = Long.valueOf(inputNode.attributeValue("value"));
        this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        this.outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        String dataType = inputNode.attributeValue("dataType");
        if (dataType != null)
        {
            // Without a dataType attribute the type is not set here.
            setDataType(DataTypeFactory.getType(dataType));
        }
        super.capture(env, inputNode);
    }    
}
