/*
 * Computes, for each live row of a batch, a fixed double divided by a long input column, and
 * writes double results into an output column. A row's result is null when its divisor is zero or
 * its input row is null. The scalar and both column indexes come either from the constructor or
 * from capture, which reads them from plan XML attributes. evaluate copies the input's noNulls and
 * isRepeating flags to the output, then picks a loop by repeating, null-free and selection state.
 * dumpExtraInfo writes the same attributes capture reads.
 */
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

public class XVectorDoubleScalarSafeDivideLongColumn extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    /**
     * The dividend shared by every row; the input column supplies the divisors.
     */
    private double value;
    private int columnNo;
    private int outputColumnNo;
    
    public XVectorDoubleScalarSafeDivideLongColumn()
    {
    }
    
    /**
     * Accepts any Number and keeps its double value, so an Integer 7 becomes 7.0; a null inValue
     * throws NullPointerException on doubleValue.
     */
    public XVectorDoubleScalarSafeDivideLongColumn(Number inValue, int inColumnNo, int inOutputColumnNo)
    {
        columnNo = inColumnNo;
        value = inValue.doubleValue();
        outputColumnNo = inOutputColumnNo;
    }
    
    /**
     * Rows are addressed through batch.selected when selectedInUse is set, otherwise as positions
     * 0 to size-1; only those output positions are written.
     */
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
    {
        super.evaluate(context, batch);
        
        int n = batch.size;
        
        // An empty batch leaves the output column and its flags as they were.
        if (n == 0)
        {
            return;
        }

        // These casts throw ClassCastException if columnNo does not name a long vector or
        // outputColumnNo does not name a double vector.
        LongColumnVector inputColumnVector = (LongColumnVector) batch.columns[columnNo];
        
        DoubleColumnVector outputColumnVector = (DoubleColumnVector) batch.columns[outputColumnNo];
        
        // The output format is derived only while it is still unset, from the input column's
        // format; later batches keep it.
        if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID)
        {
            outputColumnVector.setFormatID("Divide", inputColumnVector.getFormatId(), FormatId.INVALID_FORMAT_FID); 
        }
        
        int[] selected = batch.selected;         
        boolean[] inputIsNull = inputColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;
        long[] vector = inputColumnVector.vector;
        double[] outputVector = outputColumnVector.vector;
        
        // The flags start as copies of the input's; a branch below may only turn noNulls off,
        // because a zero divisor can add nulls the input did not have.
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        
        // A repeating input holds its one value at position 0, so a single division there stands
        // for the whole batch; value 10.0 and vector[0] 4 give 2.5 for all rows.
        if (inputColumnVector.isRepeating)
        {
            if (vector[0] != 0 && !inputIsNull[0])
            {        
                outputVector[0] = value / vector[0];
            } 
            else 
            {
                outputColumnVector.noNulls = false;
                outputColumnVector.isNull[0] = true;
            } 
        } 
        else if (inputColumnVector.noNulls)
        {
            if (batch.selectedInUse)
            {
                for(int j = 0; j != n; j++) 
                {
                    int i = selected[j];
                    // Dividing by a zero long would give Infinity, or NaN when value is 0.0, so
                    // the row is marked null instead.
                    if (vector[i] == 0)
                    {
                        outputColumnVector.noNulls = false;
                        outputIsNull[i] = true;
                    }
                    else
                    {
                        // The long is widened to double before dividing, so value 1.0 and divisor
                        // 3 give 0.333… rather than integer division; longs above 2^53 in
                        // magnitude may round.
                        outputVector[i] = value / vector[i];
                    }
                }
            } 
            else 
            {
                for(int i = 0; i != n; i++) 
                {
                    if (vector[i] == 0)
                    {
                        outputColumnVector.noNulls = false;
                        outputIsNull[i] = true;
                    }
                    else
                    {
                        outputVector[i] = value / vector[i];
                    }
                }
            }
        } 
        else 
        {
            // The input may hold nulls here, so a row is null if it is null in the input or has a
            // zero divisor.
            if (batch.selectedInUse)
            {
                for(int j = 0; j != n; j++) 
                {
                    int i = selected[j];
                    if (vector[i] != 0 && !inputIsNull[i])
                    {
                        outputVector[i] = value / vector[i];
                    } 
                    else 
                    {
                        outputColumnVector.noNulls = false;
                        outputIsNull[i] = true;
                    }
                }
            } 
            else 
            {
                // The input null mask for positions 0 to n-1 is copied first; the loop then adds
                // the nulls that come from zero divisors.
                System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
                for(int i = 0; i != n; i++) 
                {
                    if (vector[i] != 0 && !inputIsNull[i])
                    {
                        outputVector[i] = value / vector[i];
                    } 
                    else 
                    {
                        outputColumnVector.noNulls = false;
                        outputIsNull[i] = true;
                    }                                
                }
            }
        }
    }
    
    /**
     * Returns the output column index, where this expression writes its results.
     */
    public int getColumnNo() 
    {
        return outputColumnNo;
    }
    
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        // Emits attributes under the names capture reads; dataType must already be set, or
        // toString throws.
        trace.attribute("value", String.valueOf(value));
        trace.attribute("columnNo", columnNo);
        trace.attribute("outputColumnNo", outputColumnNo);        
        trace.attribute("dataType", dataType.toString());        
    }
    
    public void capture(PlanningEnvironment env, Element inputNode)
    { 
        // Each attribute must be present: a missing value or index makes the parse throw, and a
        // missing dataType makes attribute return null before getValue.
        value = Double.valueOf(inputNode.attributeValue("value"));
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));        
        dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
        
        // This class's fields are filled before the superclass capture runs.
        super.capture(env, inputNode);
    }
}
