package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * This class represents a vectorized division expression for a long type column on the left side of the division and long scalar type (numeric). 
 * This division is protected against a zero denominator.  
 * For any number divided by 0, the result is null
 * 
 * Nulls of the input column are propagated to the result.
 * <p>
 *    output[i] =  isNull[i] ? null : columnLeft[i] / value;
 * 
 */
public class XVectorLongColumnSafeDivideLongScalar extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    private int columnNo; 
    private int outputColumnNo;
    private long value;
    
    public XVectorLongColumnSafeDivideLongScalar()
    {
        super();
    }    
    
    public XVectorLongColumnSafeDivideLongScalar(int inColumnNo, Number inValue, int inOutputColumnNo)
    {
        super();
        this.columnNo = inColumnNo;
        // The Number is narrowed with longValue, which drops any fraction. For example, 2.9
        // becomes 2, and 0.5 becomes 0, which then nulls every row.
        this.value = inValue.longValue();
        this.outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
    {
        super.evaluate(context, batch);

        // handle the case where the batch is empty.
        final int n = batch.size;
        if (n == 0)
        {
            return;
        }

        final LongColumnVector inputColumnVector = (LongColumnVector) batch.columns[columnNo];
        final DoubleColumnVector outputColumnVector = (DoubleColumnVector) batch.columns[outputColumnNo];
        if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID) {
            outputColumnVector.setFormatID("Divide", inputColumnVector.getFormatId(), FormatId.INVALID_FORMAT_FID);
        }
        
        int[] selected = batch.selected;
        final boolean[] inputIsNull = inputColumnVector.isNull;    // no nulls, nulls, repeating null
        final boolean[] outputIsNull = outputColumnVector.isNull;  // no nulls, nulls if answer is null
        final long[] vector = inputColumnVector.vector;
        final double[] outputVector = outputColumnVector.vector;

        // propagate the noNulls and isRepeating field when the input matches the output.
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        
        // A zero divisor nulls the entire batch through one repeating null entry. Only isNull[0]
        // is written.
        if (value == 0){
            outputColumnVector.noNulls = false;
            outputColumnVector.isRepeating = true;
            outputColumnVector.isNull[0] = true;
            
        } else if (inputColumnVector.isRepeating)
        {
            // The dividend is widened to double before dividing, so 7 / 2 stores 3.5, not 3.0.
            outputVector[0] = (double) vector[0] / value;
            outputIsNull[0] = inputIsNull[0];
            
        } else if (inputColumnVector.noNulls)
        {
            if (batch.selectedInUse)
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    // Only the selected positions are written, and positions not in selected are
                    // left untouched.
                    outputVector[i] = (double) vector[i] / value;
                }
            else
                for (int i = 0; i != n; i++) {
                    outputVector[i] = (double) vector[i] / value;
                }
            
        } else // !noNulls
        {
            // Carefully handle NULLs
            // We copy the isNull vector to the output, so it does the right thing when there are actually nulls.
            if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    outputVector[i] = (double) vector[i] / value;
                    outputIsNull[i] = inputIsNull[i];
                }
            } else {
                for (int i = 0; i != n; i++) {
                    outputVector[i] = (double) vector[i] / value;
                }
                // The null flags are copied as one block, covering exactly the n rows the loop
                // wrote.
                System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
            }
        }
    }
    
    @Override
    public int getColumnNo() {
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean b)
    {
        trace.attribute("columnNo", columnNo);
        trace.attribute("value", String.valueOf(value));
        trace.attribute("outputColumnNo", outputColumnNo);
        trace.attribute("dataType", dataType.toString());
        
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        // Long.valueOf rejects a decimal text such as "2.5" with NumberFormatException.
        value = Long.valueOf(inputNode.attributeValue("value"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
        
        super.capture(env, inputNode);
    }

}
