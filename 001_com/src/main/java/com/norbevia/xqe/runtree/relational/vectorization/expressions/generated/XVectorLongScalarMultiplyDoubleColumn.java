/*
 * Multiplies a fixed long scalar by each value of a double input column for one batch, and writes
 * doubles into a double output column. The scalar and the input and output column indexes come
 * from the constructor or from capture, which reads them from a plan element. evaluate gives the
 * output a format id taken from the input when it has none, and copies noNulls and isRepeating
 * across. It then processes slot 0 alone, the selected rows, or rows 0 to n-1, and copies null
 * flags where the input may hold nulls.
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

public class XVectorLongScalarMultiplyDoubleColumn extends XVectorExpression
{
    private static final long serialVersionUID = 1L;
    
    /**
     * The multiplier; it is widened to double before each product, so a long beyond 2^53 in
     * magnitude may lose precision.
     */
    private long value;
    private int columnNo;
    private int outputColumnNo;
    
    public XVectorLongScalarMultiplyDoubleColumn()
    {
    }
    
    public XVectorLongScalarMultiplyDoubleColumn(final long inValue, final int inColumnNo, final int inOutputColumnNo)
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
        
        final DoubleColumnVector inputColumnVector = (DoubleColumnVector)batch.columns[this.columnNo];
        final DoubleColumnVector outputColumnVector = (DoubleColumnVector)batch.columns[this.outputColumnNo];
        
        // An output that already holds a format id keeps it; otherwise setFormatID receives the
        // input's format id.
        if(outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID)
        {
            outputColumnVector.setFormatID("Multiply", FormatId.INVALID_FORMAT_FID, inputColumnVector.getFormatId());
        }
        
        // batch.selected contains the rows that need to be processed
        final int[] selected = batch.selected;
        final boolean[] inputIsNull = inputColumnVector.isNull;
        final boolean[] outputIsNull = outputColumnVector.isNull;
        final double[] inputVector = inputColumnVector.vector;
        final double[] outputVector = outputColumnVector.vector;
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        outputColumnVector.isRepeating = inputColumnVector.isRepeating; 
        if (inputColumnVector.isRepeating) 
        {
            // With value 3 and slot 0 holding 2.5, every row reads 7.5, because the output is
            // marked repeating.
            outputVector[0] = this.value * inputVector[0];
            outputIsNull[0] = inputIsNull[0];
        }
        else if (inputColumnVector.noNulls) 
        {
            // Initially there's no selected buffer, then after filter operations (LT, LE, NE, Equals, etc.)
            // There will be selected buffer contains the rows passed into next level expression.
            if (batch.selectedInUse) 
            {
                // Only the indexes in selected are written; other output slots keep their earlier
                // values.
                for(int j = 0; j != n; j++) 
                {
                    final int i = selected[j];
                    // The products follow IEEE double rules, so 0 times infinity gives NaN and
                    // nothing throws.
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
                    // Null rows are multiplied too; the copied flag marks their result as null.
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
                // Without a selection, the first n null flags are copied in one block after the
                // values are computed.
                System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
            }
        }
    }
    
    public int getColumnNo()
    {
        // Returns the output column index rather than the input one.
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
        // A missing or badly formed value, columnNo or outputColumnNo throws NumberFormatException.
        this.value = Long.valueOf(inputNode.attributeValue("value"));
        this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        this.outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        String dataType = inputNode.attributeValue("dataType");
        if (dataType != null)
        {
            // If dataType is absent, the type is not changed here.
            setDataType(DataTypeFactory.getType(dataType));
        }
        // super.capture runs only after this class's fields are set.
        super.capture(env, inputNode);
   }    
}
