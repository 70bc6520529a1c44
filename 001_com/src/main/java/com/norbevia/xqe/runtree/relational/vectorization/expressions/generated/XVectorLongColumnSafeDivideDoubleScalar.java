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
 * This class represents a vectorized division expression for a long type column on the left side of the division and double scalar type (numeric). 
 * This division is protected against a zero denominator.  
 * For any number divided by 0, the result is null
 * 
 * Nulls of the input column are propagated to the result.
 * <p>
 *    output[i] =  isNull[i] ? null : columnLeft[i] / value;
 */
public class XVectorLongColumnSafeDivideDoubleScalar extends XVectorExpression
{
    /**
     * The no-argument constructor leaves the fields at zero until capture() fills them from the
     * plan node.
     */
    private static final long serialVersionUID = 1L;

    private int columnNo; 
    private int outputColumnNo;
    private double value;
    
    public XVectorLongColumnSafeDivideDoubleScalar()
    {
        super();
    }    
    
    public XVectorLongColumnSafeDivideDoubleScalar(int inColumnNo, Number inValue, int inOutputColumnNo)
    {
        super();
        columnNo = inColumnNo;
        // The divisor is stored as a double, so a long column is divided in floating point. For
        // example, 7 / 2.0 gives 3.5.
        value = inValue.doubleValue();
        outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
    {
        // The base evaluate runs before this expression's own work, so whatever it computes is
        // ready when the division reads the batch.
        super.evaluate(context, batch);

        // handle the case where the batch is empty.
        final int n = batch.size;
        if (n == 0)
        {
            return;
        }

        // The casts assume the planner put a long column at columnNo and a double column at
        // outputColumnNo. A different vector type fails here with a ClassCastException.
        final LongColumnVector inputColumnVector = (LongColumnVector) batch.columns[columnNo];
        final DoubleColumnVector outputColumnVector = (DoubleColumnVector) batch.columns[outputColumnNo];
        // The output format is set only once, on the first batch that finds it still invalid. A
        // scalar has no format of its own, so the invalid id is passed for the right side.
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
        // These flags are copied first and then overridden only in the zero-divisor branch. The
        // other branches rely on them matching the input.
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        
        // A zero divisor makes every row null, so one repeating null entry stands for the whole
        // batch. Only isNull[0] is written, and the rest of the output arrays are left as they
        // were. A divisor of -0.0 also compares equal to 0 and lands here.
        if (value == 0){
            outputColumnVector.noNulls = false;
            outputColumnVector.isRepeating = true;
            outputColumnVector.isNull[0] = true;
            
        } else if (inputColumnVector.isRepeating)
        {
            // When the input repeats, only entry 0 is meaningful. The quotient is computed even
            // for a null entry, and the copied null flag hides it.
            outputVector[0] = vector[0] / value;
            outputIsNull[0] = inputIsNull[0];
            
        } else if (inputColumnVector.noNulls)
        {
            if (batch.selectedInUse)
                for (int j = 0; j != n; j++) {
                    // With selectedInUse, only the n positions listed in selected are written.
                    // Other positions keep stale values.
                    int i = selected[j];
                    outputVector[i] = vector[i] / value;
                }
            else
                for (int i = 0; i != n; i++) {
                    outputVector[i] = vector[i] / value;
                }
            
        } else // !noNulls
        {
            // Carefully handle NULLs
            // We copy the isNull vector to the output, so it does the right thing when there are actually nulls.
            if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    outputVector[i] = vector[i] / value;
                    outputIsNull[i] = inputIsNull[i];
                }
            } else {
                for (int i = 0; i != n; i++) {
                    outputVector[i] = vector[i] / value;
                }
                // Without a selection, the first n null flags are copied in one call. This matches
                // rows 0..n-1 written by the loop above.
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
        value = Double.valueOf(inputNode.attributeValue("value"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
        
        super.capture(env, inputNode);
    }

}
