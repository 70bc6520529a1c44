/*
 * Computes, for one batch, the remainder of a fixed long scalar divided by each value of a long
 * input column into a long output column, and uses the scalar itself wherever the divisor is zero.
 * The scalar and column indexes come from the constructor or from capture, which parses them from
 * a plan element. evaluate gives the output a format id if it has none and mirrors the input's
 * noNulls and isRepeating onto the output. It then takes one of five paths, chosen by isRepeating,
 * noNulls and selectedInUse.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorLongScalarModLongColumn extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    /**
     * The dividend; each result takes its sign, because Java's % follows the sign of the dividend.
     */
    private long value;
    private int columnNo;
    private int outputColumnNo;

    public XVectorLongScalarModLongColumn()
    {
    }

    public XVectorLongScalarModLongColumn(final long inValue, final int inColumnNo, final int inOutputColumnNo)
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
        // An empty batch returns before any output flag or format is touched.
        if (n == 0)
        {
            return;
        }

        final LongColumnVector inputColumnVector = (LongColumnVector)batch.columns[this.columnNo];
        final LongColumnVector outputColumnVector = (LongColumnVector)batch.columns[this.outputColumnNo];
        // Only an unset output format id is replaced, using the input column's format id.
        if(outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID)
        {
            outputColumnVector.setFormatID("Undefined", FormatId.INVALID_FORMAT_FID, inputColumnVector.getFormatId());
        }
        // batch.selected contains the rows that need to be processed
        final int[] selected = batch.selected;
        final boolean[] inputIsNull = inputColumnVector.isNull;
        final boolean[] outputIsNull = outputColumnVector.isNull;
        final long[] inputVector = inputColumnVector.vector;
        final long[] outputVector = outputColumnVector.vector;
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        outputColumnVector.isRepeating = inputColumnVector.isRepeating; 
        if (inputColumnVector.isRepeating) 
        {
            // A zero divisor leaves the scalar as it is, as LongValue.mod does, so nothing throws,
            // even for a repeating input whose slot 0 is flagged null.
            outputVector[0] = (inputVector[0] == 0 ? this.value : this.value % inputVector[0]);
            outputIsNull[0] = inputIsNull[0];
        }
        else if (inputColumnVector.noNulls) 
        {
            // Initially there's no selected buffer, then after filter operations (LT, LE, NE, Equals, etc.)
            // There will be selected buffer contains the rows passed into next level expression.
            if (batch.selectedInUse) 
            {
                // selected[0] to selected[n-1] are the row indexes to process; other output slots
                // stay as they were.
                for(int j = 0; j != n; j++) 
                {
                    final int i = selected[j];
                    // With value 7, a divisor of 3 gives 1, a divisor of -3 also gives 1, and a
                    // divisor of 0 gives 7.
                    outputVector[i] = (inputVector[i] == 0 ? this.value : this.value % inputVector[i]);
                }
            }
            else 
            {
                for(int i = 0; i != n; i++) 
                {
                    outputVector[i] = (inputVector[i] == 0 ? this.value : this.value % inputVector[i]);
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
                    // Null rows are still computed; a zero stored under a null flag gives the scalar.
                    outputVector[i] = (inputVector[i] == 0 ? this.value : this.value % inputVector[i]);
                    outputIsNull[i] = inputIsNull[i];
                }
            }
            else 
            {
                for(int i = 0; i != n; i++) 
                {
                    outputVector[i] = (inputVector[i] == 0 ? this.value : this.value % inputVector[i]);
                }
                // The block copy carries the first n null flags, which are the same rows 0 to n-1
                // that the loop above computed.
                System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
            }
        }
    }

    public int getColumnNo()
    {
        // Returns the output column index, which is where this expression's result lands.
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
        // The attributes are parsed before super.capture runs; a missing or non-numeric one throws
        // NumberFormatException.
        this.value = Long.valueOf(inputNode.attributeValue("value"));
        this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        this.outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        String dataType = inputNode.attributeValue("dataType");
        if (dataType != null)
        {
            // The type is set only when a dataType attribute is present.
            setDataType(DataTypeFactory.getType(dataType));
        }
        super.capture(env, inputNode);
   }    
}
