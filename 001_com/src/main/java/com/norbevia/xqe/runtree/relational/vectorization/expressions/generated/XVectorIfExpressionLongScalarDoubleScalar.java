/*
 * Evaluates a vectorized IF over one batch and writes a double output column. Rows whose long
 * condition is non-null and exactly 1 receive the long constant thenValue, converted to double.
 * All other rows, including rows with a null condition, receive the double constant elseValue.
 * evaluate calls the superclass, returns on an empty batch, then either fills the output for a
 * repeating condition or runs one of four loops chosen by possible condition nulls and by
 * selection use.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Arrays;

public class XVectorIfExpressionLongScalarDoubleScalar extends XVectorExpression
{
	private static final long	serialVersionUID	= 1L;
	private static final String	ATTRIBUTE_THENVALUE	= "thenValue";
	private static final String ATTRIBUTE_ELSEVALUE = "elseValue";
	/**
	 * Index into batch.columns of the condition; evaluate casts that slot to LongColumnVector, so
	 * a slot of another type throws ClassCastException.
	 */
	private int                 columnNo;
	/**
	 * Written into a double output, so Java widens it on assignment; thenValue 3 is stored as 3.0.
	 */
	private long                thenValue;
	private double              elseValue;
    private int outputColumnNo;
    
    /**
     * Stores the indexes and constants as given; they are not checked against a batch until
     * evaluate indexes batch.columns.
     */
    public XVectorIfExpressionLongScalarDoubleScalar( int inColumnNo, long inThenValue, double inElseValue, int theOutputColumn)
    {
        columnNo = inColumnNo;
        thenValue = inThenValue;
        elseValue = inElseValue;
        outputColumnNo = theOutputColumn;
    }
    
    /**
     * Leaves each field at its Java default, so both column indexes are 0 and both constants zero.
     */
    public XVectorIfExpressionLongScalarDoubleScalar()
    {
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch)
    {
        super.evaluate(context, batch);

        int n = batch.size;
        // An empty batch returns before the output vector or its flags are touched.
        if ( n == 0 )
        {
            return;
        }

        // Input #1 is type LongColumnVector.
        LongColumnVector conditionColumnVector = (LongColumnVector) batch.columns[columnNo];

        // Input #2 is a long scalar.

        // Input #3 is a double scalar.
        
        // Output is type DoubleColumnVector.
        DoubleColumnVector outputColVector = (DoubleColumnVector) batch.columns[outputColumnNo];

        // When batch.selectedInUse is set, selected[0..n-1] name the live slots; otherwise the
        // live slots are 0..n-1.
        int[] selected = batch.selected;
        boolean[] conditionIsNull = conditionColumnVector.isNull;
        boolean[] outputIsNull = outputColVector.isNull;        

        // We do not need to do a column reset since we are carefully changing the output.
        long[] conditionVector = conditionColumnVector.vector;

        // These flags are set before any branch, so they apply to every path that follows, the
        // early return included.
        outputColVector.noNulls = false;       
        outputColVector.isRepeating = false;      
        double[] outputVector = outputColVector.vector;
        
        // A repeating condition has one value for every row, so only element 0 is tested
        // and the whole output is filled from a single constant.
        if (conditionColumnVector.isRepeating)
        {
            // A row counts as true only when it is not null and holds exactly 1; null, 0 or 2 all
            // choose elseValue.
            if ((conditionColumnVector.noNulls || !conditionIsNull[0]) && conditionVector[0] == 1)
            {
                outputColVector.fill(thenValue);
            }
            else
            {
                outputColVector.fill(elseValue);
            }
            return;
        }
        
        // Carefully handle NULLs...
        if (conditionColumnVector.noNulls)
        {
            if (batch.selectedInUse)
            {
                // j walks the live rows and i is their physical slot, so slots outside the
                // selection keep their earlier output values.
                for (int j = 0; j != n; j++)
                {
                    int i = selected[j];
                    if (conditionVector[i] == 1)
                    {
                        outputVector[i] = thenValue;
                    }
                    else
                    {
                        outputVector[i] = elseValue;
                    }
                }
            }
            else
            {
                for (int i = 0; i != n; i++)
                {
                    if (conditionVector[i] == 1)
                    {
                        outputVector[i] = thenValue;
                    }
                    else
                    {
                        outputVector[i] = elseValue;
                    }
                }
            }
        }     
        else
        {
            // Do careful maintenance of NULLs.

            if (batch.selectedInUse)
            {
                for (int j = 0; j != n; j++)
                {
                    int i = selected[j];
                    // The null check runs first, so a null row whose stored value is 1 still gets
                    // elseValue.
                    if (!conditionIsNull[i] && conditionVector[i] == 1)
                    {
                        outputVector[i] = thenValue;
                    }
                    else
                    {
                        outputVector[i] = elseValue;
                    }
                    // Each written row holds a constant, so its output null flag is cleared.
                    outputIsNull[i] = false;
                }
            }
            else
            {
                for (int i = 0; i != n; i++)
                {
                    if (!conditionIsNull[i] && conditionVector[i] == 1)
                    {
                        outputVector[i] = thenValue;
                    }
                    else
                    {
                        outputVector[i] = elseValue;
                    }
                    // Clears the null flags of slots 0 to n-1, the same slots this loop writes.
                    Arrays.fill(outputIsNull, 0, n, false);
                }
            }
        }            
     }
    
    @Override    
    public int getColumnNo()
    {
        // Returns the output column, not columnNo, which is the condition input.
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
    	trace.attribute("dataType", dataType.toString());
        trace.attribute("columnNo", columnNo);
        trace.attribute(ATTRIBUTE_THENVALUE, thenValue);
        trace.attribute(ATTRIBUTE_ELSEVALUE, elseValue);
        trace.attribute("outputColumnNo", outputColumnNo);
    }
}
