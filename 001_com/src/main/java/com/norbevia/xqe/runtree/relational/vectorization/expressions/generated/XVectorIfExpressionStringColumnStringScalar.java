/*
 * Evaluates a vectorized IF over one batch with a string column on the THEN side and a string
 * constant on the ELSE side. Rows whose long condition is non-null and exactly 1 take the THEN
 * column's entry for that row, plus its null flag where that column may hold nulls. All other rows
 * take elseValue. Array slots receive String references, so no characters are copied. evaluate
 * casts the three indexed columns and copies noNulls from the THEN column. It then either handles
 * a repeating condition with one copy or fill, or runs one of sixteen loops picked by condition
 * nulls, THEN nulls, THEN repetition and selection use.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public class XVectorIfExpressionStringColumnStringScalar extends XVectorExpression
{
	private static final long	serialVersionUID	      = 1L;
	private static final String	ATTRIBUTE_THENCOLUMNNO	  = "thenColumnNo";
	private static final String	ATTRIBUTE_ELSEVALUE	      = "elseValue";
	/**
	 * Index of the condition column; only a non-null value of exactly 1 selects the THEN entry.
	 */
	private int	                columnNo;
	/**
	 * Index of the THEN column, cast to StringColumnVector in evaluate; when that column is
	 * repeating, its element 0 serves every row.
	 */
	private int	                thenColumnNo;
	/**
	 * The constant whose reference is stored into every row that does not pass the condition.
	 */
	private String	            elseValue;
    private int	                outputColumnNo;
    
    /**
     * Stores the indexes and the constant as given; nothing is checked until evaluate indexes
     * batch.columns.
     */
    public XVectorIfExpressionStringColumnStringScalar( int inColumnNo, int inThenColumnNo, String inElseValue, int theOutputColumn)
    {
        columnNo = inColumnNo;
        thenColumnNo = inThenColumnNo;
        elseValue = inElseValue;
        outputColumnNo = theOutputColumn;
    }
    
    /**
     * Leaves both column indexes at 0 and elseValue null.
     */
    public XVectorIfExpressionStringColumnStringScalar()
    {
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch)
    {
        super.evaluate(context, batch);

        int n = batch.size;
        // An empty batch returns before any output flag or slot changes.
        if ( n == 0 )
        {
            return;
        }

        // Input #1 is type LongColumnVector.
        LongColumnVector conditionColumnVector = (LongColumnVector) batch.columns[columnNo];

        // Input #2 is type String.
        StringColumnVector thenColumnVector = (StringColumnVector) batch.columns[thenColumnNo];

        // Input #3 is type String.

        // Output is type String.
        StringColumnVector outputColVector = (StringColumnVector) batch.columns[outputColumnNo];

        // We do not need to do a column reset since we are carefully changing the output.
        long[] conditionVector = conditionColumnVector.vector;

        // We optimize by assigning the object references associated with the vectors used by all the rows to a
        // local variable.
        String[] thenVector = thenColumnVector.vector;

        String[] outputVector = outputColVector.vector;
        int[] selected = batch.selected;
        boolean[] conditionIsNull = conditionColumnVector.isNull;
        boolean[] thenValueIsNull = thenColumnVector.isNull;
        boolean[] outputIsNull = outputColVector.isNull;
        // noNulls follows the THEN column, which is the only input whose null flags are copied
        // into outputIsNull below.
        outputColVector.noNulls = thenColumnVector.noNulls;
        outputColVector.isRepeating = false;

        if (conditionColumnVector.isRepeating)
        {
            // Element 0 decides all rows: a non-null 1 copies the THEN column, and a null or any
            // other value fills the output with elseValue.
            if ((conditionColumnVector.noNulls || !conditionIsNull[0]) && conditionVector[0] == 1)
            {
                // copySelected is given the selection flag, the selection array and n, the same
                // inputs the loops use, with the output vector as its target.
                thenColumnVector.copySelected(batch.selectedInUse, selected, n, outputColVector);
            }
            else
            {
                outputColVector.fill(elseValue);
            }
            // The return keeps the per-row loops from reading condition slots past element 0 of a
            // repeating vector.
            return;
        }

        // Carefully handle NULLs...
        if (conditionColumnVector.noNulls)
        {
            // Neither input has nulls here, so rows receive only String references and
            // outputIsNull is not written.
            if (thenColumnVector.noNulls)
            {
                // A repeating THEN keeps its one entry at element 0; for example, condition
                // {1,1,0} with THEN entry "a" and elseValue "z" gives {"a","a","z"}, the two "a"
                // slots sharing one reference.
                if (thenColumnVector.isRepeating)
                {
                    if (batch.selectedInUse)
                    {
                        // j counts live rows and i is the slot it names, so slots not listed in
                        // selected keep their earlier contents.
                        for (int j = 0; j != n; j++)
                        {
                            int i = selected[j];
                            if (conditionVector[i] == 1)
                            {
                                outputVector[i] = thenVector[0];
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
                                outputVector[i] = thenVector[0];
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
                    if (batch.selectedInUse)
                    {
                        for (int j = 0; j != n; j++)
                        {
                            int i = selected[j];
                            if (conditionVector[i] == 1)
                            {
                                // Takes the THEN entry at the same slot; for example, THEN
                                // {"x","y"} with condition {0,1} yields {elseValue,"y"}.
                                outputVector[i] = thenVector[i];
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
                                outputVector[i] = thenVector[i];
                            }
                            else
                            {
                                outputVector[i] = elseValue;
                            }
                        }
                    }
                }
            }
            else
            {
                // Has nulls.

                if (thenColumnVector.isRepeating)
                {
                    // THEN may hold nulls, so each THEN row copies the matching null flag along
                    // with the reference, while ELSE rows write only elseValue.
                    if (batch.selectedInUse)
                    {
                        for (int j = 0; j != n; j++)
                        {
                            int i = selected[j];
                            if (conditionVector[i] == 1)
                            {
                                outputVector[i] = thenVector[0];
                                // With a repeating THEN, the null flag at element 0 applies to
                                // every THEN row.
                                outputIsNull[i] = thenValueIsNull[0];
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
                                outputVector[i] = thenVector[0];
                                outputIsNull[i] = thenValueIsNull[0];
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
                    if (batch.selectedInUse)
                    {
                        for (int j = 0; j != n; j++)
                        {
                            int i = selected[j];
                            if (conditionVector[i] == 1)
                            {
                                outputVector[i] = thenVector[i];
                                // Flag and reference come from the same slot i, so a null THEN
                                // entry at row 3 with condition 1 makes output row 3 null.
                                outputIsNull[i] = thenValueIsNull[i];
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
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            }
                            else
                            {
                                outputVector[i] = elseValue;
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // We have nulls in the selection predicate.
            if (thenColumnVector.noNulls)
            {
                // The condition may hold nulls, and each test checks conditionIsNull before the
                // value, so a null row goes to elseValue like a false one.
                if (thenColumnVector.isRepeating)
                {
                    if (batch.selectedInUse)
                    {
                        for (int j = 0; j != n; j++)
                        {
                            int i = selected[j];
                            // A null condition whose stored value is 1 still takes elseValue,
                            // since && stops at the null check.
                            if (!conditionIsNull[i] && conditionVector[i] == 1)
                            {
                                outputVector[i] = thenVector[0];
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
                            if (!conditionIsNull[i] && conditionVector[i] == 1)
                            {
                                outputVector[i] = thenVector[0];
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
                    if (batch.selectedInUse)
                    {
                        for (int j = 0; j != n; j++)
                        {
                            int i = selected[j];
                            if (!conditionIsNull[i] && conditionVector[i] == 1)
                            {
                                outputVector[i] = thenVector[i];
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
                            if (!conditionIsNull[i] && conditionVector[i] == 1)
                            {
                                outputVector[i] = thenVector[i];
                            }
                            else
                            {
                                outputVector[i] = elseValue;
                            }
                        }
                    }
                }
            }
            else
            {
                // There are both nulls in selection predicate and in a THEN or ELSE.
                if (thenColumnVector.isRepeating)
                {
                    // Both the condition and THEN may be null: the condition's null check chooses
                    // the branch, and THEN rows carry their own null flags.
                    if (batch.selectedInUse)
                    {
                        for (int j = 0; j != n; j++)
                        {
                            int i = selected[j];
                            if (!conditionIsNull[i] && conditionVector[i] == 1)
                            {
                                outputVector[i] = thenVector[0];
                                outputIsNull[i] = thenValueIsNull[0];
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
                            if (!conditionIsNull[i] && conditionVector[i] == 1)
                            {
                                outputVector[i] = thenVector[0];
                                outputIsNull[i] = thenValueIsNull[0];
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
                    if (batch.selectedInUse)
                    {
                        for (int j = 0; j != n; j++)
                        {
                            int i = selected[j];
                            if (!conditionIsNull[i] && conditionVector[i] == 1)
                            {
                                outputVector[i] = thenVector[i];
                                // Example: a null condition at row 0 gives elseValue there, while
                                // condition 1 at row 1 with a null THEN entry gives a null output
                                // at row 1.
                                outputIsNull[i] = thenValueIsNull[i];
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
                            if (!conditionIsNull[i] && conditionVector[i] == 1)
                            {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            }
                            else
                            {
                                outputVector[i] = elseValue;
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
        // Result column for callers; columnNo and thenColumnNo are inputs only.
        return outputColumnNo;
    }
    
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute("dataType", dataType.toString());
        trace.attribute("columnNo", columnNo);
        trace.attribute(ATTRIBUTE_THENCOLUMNNO, thenColumnNo);
        // String.valueOf with a String argument uses the Object overload, so a null elseValue is
        // traced as the text "null" rather than throwing.
        trace.attribute(ATTRIBUTE_ELSEVALUE, String.valueOf(elseValue));
        trace.attribute("outputColumnNo", outputColumnNo);
    }
}
