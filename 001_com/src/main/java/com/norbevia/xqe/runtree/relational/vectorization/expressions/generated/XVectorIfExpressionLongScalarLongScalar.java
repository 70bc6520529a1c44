/*
 * Evaluates a vectorized IF over one batch where both branches are long constants, written into a
 * long output column. Rows whose long condition is non-null and exactly 1 get thenValue, and all
 * other rows, null conditions included, get elseValue. evaluate calls the superclass and returns
 * on an empty batch. Otherwise it fills the output for a repeating condition, or runs one of four
 * loops split by possible condition nulls and by selection use.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Arrays;

public class XVectorIfExpressionLongScalarLongScalar extends XVectorExpression
{
	private static final long	serialVersionUID	= 1L;
	private static final String	ATTRIBUTE_THENVALUE	= "thenValue";
	private static final String ATTRIBUTE_ELSEVALUE = "elseValue";
	/**
	 * Condition column index; evaluate casts that slot of batch.columns to LongColumnVector.
	 */
	private int                 columnNo;
	/**
	 * Example: thenValue 7 and elseValue -1 turn conditions {1,0,null,2} into {7,-1,-1,-1}; the
	 * output is long too, so values are stored unchanged.
	 */
	private long                thenValue;
	private long              elseValue;
    private int outputColumnNo;
    
    /**
     * Stores indexes and constants as given; a bad index surfaces when evaluate reads
     * batch.columns.
     */
    public XVectorIfExpressionLongScalarLongScalar( int inColumnNo, long inThenValue, long inElseValue, int theOutputColumn)
    {
        columnNo = inColumnNo;
        thenValue = inThenValue;
        elseValue = inElseValue;
        outputColumnNo = theOutputColumn;
    }
    
    public XVectorIfExpressionLongScalarLongScalar()
    {
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch)
    {
        super.evaluate(context, batch);

        int n = batch.size;
        // Nothing is written for an empty batch, not even the output flags.
        if ( n == 0 )
        {
            return;
        }

        // Input #1 is type LongColumnVector.
        LongColumnVector conditionColumnVector = (LongColumnVector) batch.columns[columnNo];

        // Input #2 is a long scalar.

        // Input #3 is a long scalar.
        
        // Output is type LongColumnVector.
        LongColumnVector outputColVector = (LongColumnVector) batch.columns[outputColumnNo];

        // When selectedInUse is set, the first n entries of selected are the live slot numbers.
        int[] selected = batch.selected;
        boolean[] conditionIsNull = conditionColumnVector.isNull;
        boolean[] outputIsNull = outputColVector.isNull;        

        // We do not need to do a column reset since we are carefully changing the output.
        long[] conditionVector = conditionColumnVector.vector;

        // Set before any branch, so these flags hold for every path below, the early return
        // included.
        outputColVector.noNulls = false;       
        outputColVector.isRepeating = false;      
        long[] outputVector = outputColVector.vector;
        
        // A repeating condition is decided once from element 0, and the whole output is filled
        // with one constant. For example, if element 0 is non-null and 1, every row gets thenValue.
        if (conditionColumnVector.isRepeating)
        {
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
                // Only slots named in selected are written; the others keep their prior output
                // values.
                for (int j = 0; j != n; j++)
                {
                    int i = selected[j];
                    // Only exactly 1 is true; 0, -5 or 2 all take elseValue.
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
                    // The null test short-circuits, so a null row whose stored value is 1 still
                    // gets elseValue.
                    if (!conditionIsNull[i] && conditionVector[i] == 1)
                    {
                        outputVector[i] = thenValue;
                    }
                    else
                    {
                        outputVector[i] = elseValue;
                    }
                    // A constant is never null, so each written row's null flag is cleared.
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
                    // Clears the null flags for slots 0 to n-1, the slots this loop writes.
                    Arrays.fill(outputIsNull, 0, n, false);
                }
            }
        }            
     }
    
    @Override
    public int getColumnNo()
    {
        // Names the result column; columnNo is the condition input.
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
