/*
 * Computes, for each live row of a batch, the remainder of a fixed double divided by a long input
 * column, and writes double results into an output column. A row's result is null when its divisor
 * is zero or its input row is null. The scalar and both indexes come from the constructor or from
 * capture's plan XML attributes. evaluate copies the input's noNulls and isRepeating flags to the
 * output, then picks a loop by repeating, null-free and selection state, clearing noNulls whenever
 * it writes a null. dumpExtraInfo emits what capture reads.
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

public class XVectorDoubleScalarSafeModLongColumn extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    /**
     * The dividend shared by every row; each long in the input column is a divisor.
     */
    private double value;
    private int columnNo;
    private int outputColumnNo;
    
    public XVectorDoubleScalarSafeModLongColumn()
    {
    }
    
    /**
     * Accepts any Number and keeps its double value, so an Integer 5 becomes 5.0; a null inValue
     * throws NullPointerException.
     */
    public XVectorDoubleScalarSafeModLongColumn(Number inValue, int inColumnNo, int inOutputColumnNo)
    {
        columnNo = inColumnNo;
        value = inValue.doubleValue();
        outputColumnNo = inOutputColumnNo;
    }
    
    /**
     * Rows come from batch.selected when selectedInUse is set, otherwise positions 0 to size-1;
     * other output positions are not written.
     */
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
    {
        super.evaluate(context, batch);
        
        int n = batch.size;
        
        // An empty batch leaves the output and its flags untouched.
        if (n == 0)
        {
            return;
        }

        // The casts throw ClassCastException unless columnNo names a long vector and
        // outputColumnNo names a double vector.
        LongColumnVector inputColumnVector = (LongColumnVector) batch.columns[columnNo];
        
        DoubleColumnVector outputColumnVector = (DoubleColumnVector) batch.columns[outputColumnNo];
        
        // While unset, the output format is derived with the "Divide" operation name and the
        // input's format as first operand; later batches keep it.
        if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID)
        {
            outputColumnVector.setFormatID("Divide", inputColumnVector.getFormatId(), FormatId.INVALID_FORMAT_FID); 
        }
        
        int[] selected = batch.selected;         
        boolean[] inputIsNull = inputColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;
        long[] vector = inputColumnVector.vector;
        double[] outputVector = outputColumnVector.vector;
        
        // The copied noNulls can only be cleared below, since zero divisors add nulls the input
        // lacked.
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        
        // A repeating input keeps its value at position 0, so one remainder there covers the
        // batch; value 10.5 and vector[0] 4 give 2.5.
        if (inputColumnVector.isRepeating)
        {
            if (vector[0] != 0 && !inputIsNull[0])
            {        
                outputVector[0] = value % vector[0];
            } 
            else 
            {
                outputColumnVector.noNulls = false;
                outputColumnVector.isNull[0] = true;
            } 
        } 
        else if (inputColumnVector.noNulls)
        {
            // No input nulls exist here, so only zero divisors create output nulls.
            if (batch.selectedInUse)
            {
                for(int j = 0; j != n; j++) 
                {
                    int i = selected[j];
                    // The long is compared to zero before widening; value % 0 would give NaN, so
                    // the row is marked null instead.
                    if (vector[i] == 0)
                    {
                        outputColumnVector.noNulls = false;
                        outputIsNull[i] = true;
                    }
                    else
                    {
                        // The long divisor is widened to double, and the result keeps the
                        // dividend's sign: value -10.5 with divisor 4 gives -2.5.
                        outputVector[i] = value % vector[i];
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
                        outputVector[i] = value % vector[i];
                    }
                }
            }
        } 
        else 
        {
            // The input may hold nulls, so each row checks its null flag as well as a zero
            // divisor.
            if (batch.selectedInUse)
            {
                for(int j = 0; j != n; j++) 
                {
                    int i = selected[j];
                    if (vector[i] != 0 && !inputIsNull[i])
                    {
                        outputVector[i] = value % vector[i];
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
                // nulls for zero divisors.
                System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
                for(int i = 0; i != n; i++) 
                {
                    if (vector[i] != 0 && !inputIsNull[i])
                    {
                        outputVector[i] = value % vector[i];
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
     * Returns the output column index that this expression fills.
     */
    public int getColumnNo() 
    {
        return outputColumnNo;
    }
    
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        // Emits the attributes capture reads; dataType must be set, or toString throws.
        trace.attribute("value", String.valueOf(value));
        trace.attribute("columnNo", columnNo);
        trace.attribute("outputColumnNo", outputColumnNo);        
        trace.attribute("dataType", dataType.toString());        
    }
    
    public void capture(PlanningEnvironment env, Element inputNode)
    { 
        // Each attribute is required: a missing value or index makes the parse throw, and a
        // missing dataType makes attribute return null before getValue.
        value = Double.valueOf(inputNode.attributeValue("value"));
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));        
        dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
        
        // This class's fields are filled before the superclass capture runs.
        super.capture(env, inputNode);
    }
}
