/*
 * Multiplies a fixed long scalar by each value of a long input column for one batch, and writes
 * longs into a long output column. The scalar and both column indexes come from the constructor or
 * from capture, which parses them from a plan element. evaluate gives the output a format id taken
 * from the input when it has none, and mirrors the input's noNulls and isRepeating onto the
 * output. It then computes slot 0 alone, only the selected rows, or rows 0 to n-1, and copies null
 * flags wherever the input may hold nulls.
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

public class XVectorLongScalarMultiplyLongColumn extends XVectorExpression
{
    private static final long serialVersionUID = 1L;
    
    /**
     * The multiplier; a product outside the long range wraps around without an error.
     */
    private long value;
    private int columnNo;
    private int outputColumnNo;
    
    public XVectorLongScalarMultiplyLongColumn()
    {
    }
    
    public XVectorLongScalarMultiplyLongColumn(final long inValue, final int inColumnNo, final int inOutputColumnNo)
    {
        value = inValue;
        this.columnNo = inColumnNo;
        this.outputColumnNo = inOutputColumnNo;
    }
    
    @Override
    public void evaluate(final XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
    {
        // batch.size is the number of rows to process
        super.evaluate(context, batch);
        final int n = batch.size;
        if (n == 0)
        {
            return;
        }
        
        final LongColumnVector inputColumnVector = (LongColumnVector)batch.columns[this.columnNo];
        final LongColumnVector outputColumnVector = (LongColumnVector)batch.columns[this.outputColumnNo];
        
        // Only an output without a format id gets one, built from the input column's format id.
        if(outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID)
        {
            outputColumnVector.setFormatID("Multiply", FormatId.INVALID_FORMAT_FID, inputColumnVector.getFormatId());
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
            // With value 3 and slot 0 holding 4, every row reads 12, because the output is marked
            // repeating.
            outputVector[0] = this.value * inputVector[0];
            outputIsNull[0] = inputIsNull[0];
        }
        else if (inputColumnVector.noNulls) 
        {
            // Initially there's no selected buffer, then after filter operations (LT, LE, NE, Equals, etc.)
            // There will be selected buffer contains the rows passed into next level expression.
            if (batch.selectedInUse) 
            {
                // selected[0] to selected[n-1] are the rows to compute; other output slots are
                // left unchanged.
                for(int j = 0; j != n; j++) 
                {
                    final int i = selected[j];
                    // Overflow wraps, so Long.MAX_VALUE times 2 gives -2.
                    outputVector[i] = this.value * inputVector[i];
                }
            }
            else 
            {
                for(int i = 0; i != n; i++) 
                {
                    outputVector[i] = this.value * inputVector[i];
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
                    // Null rows are multiplied too; the copied flag below marks their result as
                    // null.
                    outputVector[i] = this.value * inputVector[i];
                    outputIsNull[i] = inputIsNull[i];
                }
            }
            else 
            {
                for(int i = 0; i != n; i++) 
                {
                    outputVector[i] = this.value * inputVector[i];
                }
                // The first n null flags are copied in one block, which matches the rows 0 to n-1
                // computed above.
                System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
            }
        }
    }
    
    public int getColumnNo()
    {
        // Returns the output column index, where this expression's result is stored.
        return this.outputColumnNo;
    }
    
    @Override
    public void dumpExtraInfo(final XQETrace trace, final boolean includeRuntimeSpecifics)
    {
        trace.attribute("columnNo", this.columnNo);
        trace.attribute("value", String.valueOf(this.value));
        trace.attribute("outputColumnNo", this.outputColumnNo);
    }
    
    public void capture(final PlanningEnvironment env, final Element inputNode) 
    {
        // A missing or non-numeric value, columnNo or outputColumnNo throws NumberFormatException
        // before super.capture is reached.
        this.value = Long.valueOf(inputNode.attributeValue("value"));
        this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        this.outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        String dataType = inputNode.attributeValue("dataType");
        if (dataType != null)
        {
            setDataType(DataTypeFactory.getType(dataType));
        }
        // super.capture runs after this class's own attributes are parsed.
        super.capture(env, inputNode);
   }    
}
