/*
 * Evaluates a vectorized IF over one batch with a long constant on the THEN side and a long column
 * on the ELSE side. Rows whose condition is non-null and exactly 1 get thenValue. All other rows
 * take the ELSE column's value for that row, and also its null flag where that column may hold
 * nulls. evaluate casts the three indexed columns and copies the output's noNulls from the ELSE
 * column. It then either handles a repeating condition with one fill or copy, or runs one of
 * sixteen loops picked by condition nulls, ELSE nulls, ELSE repetition and selection use.
 * getColumnNo names the result column and dumpExtraInfo traces the settings.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public class XVectorIfExpressionLongScalarLongColumn extends XVectorExpression
{
	private static final long	serialVersionUID	      = 1L;
	private static final String	ATTRIBUTE_THENVALUE	      = "thenValue";
	private static final String	ATTRIBUTE_ELSECOLUMNNO	  = "elseColumnNo";
	/**
	 * Index of the condition column in batch.columns; only a non-null value of exactly 1 selects
	 * thenValue.
	 */
	private int	                columnNo;
	/**
	 * A primitive long, so the THEN side can never supply a null to the output.
	 */
	private long	            thenValue;
	/**
	 * Index of the ELSE column; when that column is repeating, its element 0 stands for every row.
	 */
	private int	                elseColumnNo;
    private int	                outputColumnNo;
    
    /**
     * Stores the three column indexes and the constant without checking them; evaluate casts each
     * indexed slot to LongColumnVector.
     */
    public XVectorIfExpressionLongScalarLongColumn( int inColumnNo, long inThenValue, int inElseColumnNo, int theOutputColumn)
    {
        columnNo = inColumnNo;
        thenValue = inThenValue;
        elseColumnNo = inElseColumnNo;
        outputColumnNo = theOutputColumn;
    }
    
    public XVectorIfExpressionLongScalarLongColumn()
    {
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch)
    {
        super.evaluate(context, batch);

        // An empty batch returns before any flag or value of the output changes.
        int n = batch.size;
        if ( n == 0 )
        {
            return;
        }

        // Input #1 is type LongColumnVector.
        LongColumnVector conditionColumnVector = (LongColumnVector) batch.columns[columnNo];

        // Input #2 is a long scalar.

        // Input #3 is type LongColumnVector.
        LongColumnVector elseColumnVector = (LongColumnVector) batch.columns[elseColumnNo];

        // Output is type LongColumnVector.
        LongColumnVector outputColVector = (LongColumnVector) batch.columns[outputColumnNo];

        long[] conditionVector = conditionColumnVector.vector;
        long[] elseVector = elseColumnVector.vector;

        long[] outputVector = outputColVector.vector;
        int[] selected = batch.selected;
        boolean[] conditionIsNull = conditionColumnVector.isNull;
        boolean[] elseValueIsNull = elseColumnVector.isNull;
        boolean[] outputIsNull = outputColVector.isNull;        

        // We do not need to do a column reset since we are carefully changing the output.
        outputColVector.noNulls = elseColumnVector.noNulls;       
        // noNulls is copied from the ELSE column on the line above because a long constant cannot
        // be null, so ELSE is the only input that can supply a null; isRepeating is cleared
        // because values are written per row.
        outputColVector.isRepeating = false;      
        
        if (conditionColumnVector.isRepeating)
        {
            // Element 0 decides the whole batch: a non-null 1 fills the output with thenValue, and
            // a null or any other value hands the rows to the ELSE column.
            if ((conditionColumnVector.noNulls || !conditionIsNull[0]) && conditionVector[0] == 1)
            {
                outputColVector.fill(thenValue);
            }
            else
            {
                // copySelected receives the same selection flag, selection array and row count
                // that the loops use, with the output vector as its target.
                elseColumnVector.copySelected(batch.selectedInUse, selected, n, outputColVector);
            }
            // Returning here keeps the per-row loops from reading condition slots past element 0
            // of a repeating vector.
            return;
        }
        
        // Carefully handle NULLs...
        if (conditionColumnVector.noNulls)
        {
            // Neither input has nulls on this path, so each branch writes only values and leaves
            // outputIsNull as it was.
            if (elseColumnVector.noNulls)
            {
                // A repeating ELSE keeps its single value in element 0, so ELSE rows read
                // elseVector[0] rather than elseVector[i].
                if (elseColumnVector.isRepeating)
                {
                    if (batch.selectedInUse)
                    {
                        // j counts live rows and i is the slot it names; slots not listed in
                        // selected are not written.
                        for (int j = 0; j != n; j++)
                        {
                            int i = selected[j];
                            // Example: condition {1,0,3} with a repeating ELSE value of 10 and
                            // thenValue 5 gives {5,10,10}.
                            if (conditionVector[i] == 1)
                            {
                                outputVector[i] = thenValue;
                            }
                            else
                            {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    }
                    else
                    {
                        // Without a selection, every slot from 0 to n-1 is written in order.
                        for (int i = 0; i != n; i++)
                        {
                            if (conditionVector[i] == 1)
                            {
                                outputVector[i] = thenValue;
                            }
                            else
                            {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    }
                }
                else
                {
                    if (batch.selectedInUse)
                    {
                        for (int j = 0; j != n; j++)
                        {
                            int i = selected[j];
                            // Example: condition {1,0,3} with ELSE {10,20,30} and thenValue 5
                            // gives {5,20,30}, since only the first row holds exactly 1.
                            if (conditionVector[i] == 1)
                            {
                                outputVector[i] = thenValue;
                            }
                            else
                            {
                                outputVector[i] = elseVector[i];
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
                                outputVector[i] = elseVector[i];
                            }
                        }
                    }
                }
           }
            else
            {
                // Has nulls.

                if (elseColumnVector.isRepeating)
                {
                    // ELSE may hold nulls here, so each ELSE row also copies the matching null
                    // flag, while THEN rows write only the value.
                    if (batch.selectedInUse)
                    {
                        for (int j = 0; j != n; j++)
                        {
                            int i = selected[j];
                            if (conditionVector[i] == 1)
                            {
                                outputVector[i] = thenValue;
                            }
                            else
                            {
                                outputVector[i] = elseVector[0];
                                // The repeating ELSE's null flag sits at element 0 as well, so a
                                // null ELSE makes every ELSE row null.
                                outputIsNull[i] = elseValueIsNull[0];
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
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    }
                }
                else
                {
                    if (batch.selectedInUse)
                    {
                        for (int j = 0; j != n; j++)
                        {
                            int i = selected[j];
                            if (conditionVector[i] == 1)
                            {
                                outputVector[i] = thenValue;
                            }
                            else
                            {
                                outputVector[i] = elseVector[i];
                                // Example: with condition 0 and a null ELSE at row 4, output row 4
                                // becomes null; with condition 1 it becomes thenValue instead.
                                outputIsNull[i] = elseValueIsNull[i];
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
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    }
                }
           }
        }    
        else
        {
            // We have nulls in the selection predicate.
            if (elseColumnVector.noNulls)
            {
                // The condition may hold nulls, so each test checks conditionIsNull first, and a
                // null row falls through to ELSE exactly as a false one does.
                if (elseColumnVector.isRepeating)
                {
                    if (batch.selectedInUse)
                    {
                        for (int j = 0; j != n; j++)
                        {
                            int i = selected[j];
                            // A null condition with stored value 1 still takes the ELSE branch,
                            // because && stops at the null check.
                            if (!conditionIsNull[i] && conditionVector[i] == 1)
                            {
                                outputVector[i] = thenValue;
                            }
                            else
                            {
                                outputVector[i] = elseVector[0];
                            }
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
                                outputVector[i] = elseVector[0];
                            }
                        }
                    }
                }
                else
                {
                    if (batch.selectedInUse)
                    {
                        for (int j = 0; j != n; j++)
                        {
                            int i = selected[j];
                            if (!conditionIsNull[i] && conditionVector[i] == 1)
                            {
                                outputVector[i] = thenValue;
                            }
                            else
                            {
                                outputVector[i] = elseVector[i];
                            }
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
                                outputVector[i] = elseVector[i];
                            }
                        }
                    }
                }
           }
           else
           {
                // There are both nulls in selection predicate and in a THEN or ELSE.
                if (elseColumnVector.isRepeating)
                {
                    // Both the condition and ELSE may be null here: the condition's null check
                    // picks the branch, and the ELSE null flag travels with each ELSE value.
                    if (batch.selectedInUse)
                    {
                        for (int j = 0; j != n; j++)
                        {
                            int i = selected[j];
                            if (!conditionIsNull[i] && conditionVector[i] == 1)
                            {
                                outputVector[i] = thenValue;
                            }
                            else
                            {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                            }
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
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    }
                }
                else
                {
                    if (batch.selectedInUse)
                    {
                        for (int j = 0; j != n; j++)
                        {
                            int i = selected[j];
                            if (!conditionIsNull[i] && conditionVector[i] == 1)
                            {
                                outputVector[i] = thenValue;
                            }
                            else
                            {
                                outputVector[i] = elseVector[i];
                                // Example: a null condition at row 2 with a null ELSE at row 2
                                // gives a null output at row 2; a non-null ELSE of 8 there would
                                // give 8.
                                outputIsNull[i] = elseValueIsNull[i];
                            }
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
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    }
                }
           }
        }     
     }     
    
    @Override    
    public int getColumnNo()
    {
        // Callers read the result from this column; columnNo and elseColumnNo are inputs only.
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute("dataType", dataType.toString());
        trace.attribute("columnNo", columnNo);
        // thenValue goes through String.valueOf and is traced as text, so 42 appears as "42",
        // while the column indexes are passed as ints.
        trace.attribute(ATTRIBUTE_THENVALUE, String.valueOf(thenValue));
        trace.attribute(ATTRIBUTE_ELSECOLUMNNO, elseColumnNo);
        trace.attribute("outputColumnNo", outputColumnNo);
    }
}
