/*
 * Evaluates a per-row conditional over one batch of rows. A long condition column chooses, row by
 * row, between two double columns, and the chosen double is written into an output double column.
 * The four column positions are fixed at construction and looked up in batch.columns on every
 * evaluate call. When the condition repeats across the batch, every row goes down one branch
 * through copySelected. Otherwise evaluate checks the flags of the condition and both branches and
 * runs the one loop that fits. getColumnNo and dumpExtraInfo report the output position and all
 * four positions.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Holds four column positions into an XVectorRowBatch: the condition, the then-branch, the
 * else-branch and the output. A row takes the then-branch only when its condition is non-null and
 * exactly 1. Values such as 0, 2 or -1, and null conditions, all take the else-branch. The only
 * fields are set by the constructors, so nothing carries over from one evaluated batch to the
 * next.
 */
public class XVectorIfExpressionDoubleColumnDoubleColumn extends XVectorExpression
{
    /**
     * Fixed serialization version for this class; Java serialization compares it when reading a
     * stored instance back, and a mismatch makes those stored copies fail to load.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Trace attribute names for the two branch positions, used only by dumpExtraInfo; the other
     * three attribute names there are written as literals.
     */
    private static final String ATTRIBUTE_THENCOLUMNNO = "thenColumnNo";
    private static final String ATTRIBUTE_ELSECOLUMNNO = "elseColumnNo";
    /**
     * Position in batch.columns of the condition column. evaluate casts that column to
     * LongColumnVector, so a column of any other type at this position fails with a
     * ClassCastException.
     */
    private int columnNo;
    /**
     * Position of the column read for rows whose condition is exactly 1; evaluate casts it to
     * DoubleColumnVector.
     */
    private int thenColumnNo;
    /**
     * Position of the column read for every other row, including rows with a null condition;
     * evaluate also casts it to DoubleColumnVector.
     */
    private int elseColumnNo;
    /**
     * Position of the column that evaluate writes into; getColumnNo returns this value, not
     * columnNo. The column must already be in the batch as a DoubleColumnVector, because evaluate
     * only writes into its existing arrays.
     */
    private int outputColumnNo; 

    /**
     * Binds the four positions in argument order: arg1ColumnNo is the condition, arg2ColumnNo the
     * then-branch, arg3ColumnNo the else-branch and inOutputColumnNo the output. No range or type
     * checks run here. A bad position shows up only when evaluate indexes batch.columns, as an
     * ArrayIndexOutOfBoundsException or a ClassCastException.
     */
    public XVectorIfExpressionDoubleColumnDoubleColumn(int arg1ColumnNo, 
                                    int arg2ColumnNo, 
                                    int arg3ColumnNo,
                                    int inOutputColumnNo) 
    {

        this.columnNo = arg1ColumnNo;
        this.thenColumnNo = arg2ColumnNo;
        this.elseColumnNo = arg3ColumnNo;
        this.outputColumnNo = inOutputColumnNo;
    }

    /**
     * Leaves all four column positions at Java's default of 0, so with this constructor alone
     * every position names column 0 of the batch.
     */
    public XVectorIfExpressionDoubleColumnDoubleColumn()
    {
        super();
    }

    /**
     * Fills the output column for the rows of batch. After the empty-batch exit, it takes the
     * arrays and flags of all four columns and sets the output's noNulls and isRepeating. It then
     * takes the copySelected shortcut for a repeating condition, or one of sixty-four loops. The
     * loop is chosen by the condition's noNulls, by which branches have noNulls, by which branches
     * repeat, and by selectedInUse. Every loop applies the same select rule; they differ only in
     * which index each array is read at and in whether null flags are copied.
     */
    public void evaluate(XDataContext context, XVectorRowBatch batch)
    {
        // The superclass evaluate runs before any column array is read here, so the arrays and
        // flags used below are the ones present after it returns.
        super.evaluate(context, batch);
        // n is the number of rows to process. With selectedInUse it is the number of leading
        // entries of selected that are used; without it, the rows run from 0 to n-1.
        int n = batch.size;
        // An empty batch returns before any cast or flag change, so the output column keeps
        // whatever noNulls, isRepeating and values it already held.
        if (n == 0) 
        {
          return;
        }

        // Each position is cast to its expected vector type. A column of another type at any of
        // the four positions throws ClassCastException here, before anything is written.
        LongColumnVector conditionColumnVector = (LongColumnVector) batch.columns[this.columnNo];
        DoubleColumnVector thenColumnVector = (DoubleColumnVector) batch.columns[this.thenColumnNo];
        DoubleColumnVector elseColumnVector = (DoubleColumnVector) batch.columns[this.elseColumnNo];
        DoubleColumnVector outputColumnVector = (DoubleColumnVector) batch.columns[this.outputColumnNo];

        // These locals refer to the columns' own arrays, not copies, so every write through
        // outputVector goes straight into the output column.
        long[] conditionVector = conditionColumnVector.vector;
        double[] thenVector = thenColumnVector.vector;
        double[] elseVector = elseColumnVector.vector;
        double[] outputVector = outputColumnVector.vector;

        // The loops below read selected only when batch.selectedInUse is true; copySelected
        // receives the array together with that flag.
        int[] selected = batch.selected;
        // Each isNull array is used only where the matching noNulls flag is false. Paths whose two
        // branches both have noNulls never touch outputIsNull, and conditionIsNull is read only
        // when the condition may hold nulls.
        boolean[] conditionIsNull = conditionColumnVector.isNull;
        boolean[] thenValueIsNull = thenColumnVector.isNull;
        boolean[] elseValueIsNull = elseColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;

        /*
        if (arg1 = 1), then output will have the same nulls as ColumnVector[2] (i.e. the then-part)
        If (arg1 = 0 or null) then output will have the same nulls as ColumnVector[3] (i.e the else part)
        */
        outputColumnVector.noNulls = thenColumnVector.noNulls && elseColumnVector.noNulls;
        // Together with the noNulls assignment just above, this sets the output flags before any
        // value is written. noNulls is true only when neither branch has nulls. For example,
        // then.noNulls true with else.noNulls false gives false, even if every row ends up taking
        // the then-branch. isRepeating is cleared because the loops write each row on its own,
        // even when both branches repeat.
        outputColumnVector.isRepeating = false;

        //When the conditional input is repeating,
        if (conditionColumnVector.isRepeating)
        {
            // Only element 0 of the condition is read, and the whole batch takes one branch. The
            // value must be non-null and exactly 1 to pick the then-branch. A null condition takes
            // the else-branch.
            if ((conditionColumnVector.noNulls || !conditionIsNull[0]) && conditionVector[0] == 1)
            {
                //i.e. the then-value. 
                thenColumnVector.copySelected(batch.selectedInUse, selected, n, outputColumnVector);
            }
            else
            {
                // the else-value
                elseColumnVector.copySelected(batch.selectedInUse, selected, n, outputColumnVector);
            }
            // Returning here skips all the per-row loops below. A repeating condition holding 0
            // sends the whole batch to the else column through copySelected, whatever the then
            // column holds. The same happens when element 0 is flagged null, because the null
            // check guards the comparison with 1.
            return;
        }

        /*
        Dispatch on the noNulls and isRepeating flags of the condition and of both branches.
        */
        if (conditionColumnVector.noNulls)
        {
            // Condition without nulls and both branches without nulls. output.noNulls was set true
            // above, so these eight loops copy only values and never write outputIsNull. The four
            // inner cases differ only in whether each branch is read at index 0 (repeating) or at
            // the row's own index.
            if (thenColumnVector.noNulls && elseColumnVector.noNulls)
            {

                // Both branches repeat, so each row gets one of just two values. Condition [1, 0,
                // 1] with then repeating 2.0 and else repeating 7.0 gives [2.0, 7.0, 2.0]. The
                // output is still written row by row, because the condition changes from row to
                // row.
                if (thenColumnVector.isRepeating && elseColumnVector.isRepeating)
                {
                    // With an active selection, j runs over the first n entries of selected and i
                    // is the row each one names. Rows that are not listed keep their old output
                    // values. For example, selected [3, 5] with n = 2 writes only outputVector[3]
                    // and outputVector[5].
                    if (batch.selectedInUse)
                    {
                        for (int j=0; j != n; j++)
                        {
                          int i = selected[j];
                          if (conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[0];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[0];
                          }
                        }
                    }
                    else
                    {
                        // Without a selection, rows 0 through n-1 are written in order, so every
                        // row of the batch gets a new output value.
                        for (int i = 0; i != n; i++)
                        {
                          // Only the exact value 1 selects the then-branch. A condition of 0, 2 or
                          // -1 all fall to the else-branch.
                          if (conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[0];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[0];
                          }
                        }
                    }  
                }
                else if (thenColumnVector.isRepeating)
                {
                // Only the then-branch repeats. Rows taking it read thenVector[0], while rows
                // taking the else-branch read elseVector at their own index. Condition [0, 1] with
                // then repeating 5.0 and else [8.0, 9.0] gives [8.0, 5.0].
                if (batch.selectedInUse)
                {
                    for (int j=0; j != n; j++)
                    {
                      int i = selected[j];
                      if (conditionVector[i] == 1) //condition is true
                      {
                        outputVector[i] = thenVector[0];
                      }
                      else // condition is not true.
                      {
                        outputVector[i] = elseVector[i];
                      }
                    }
                }
                else
                {
                    for (int i = 0; i != n; i++)
                    {
                      if (conditionVector[i] == 1) //condition is true
                      {
                        outputVector[i] = thenVector[0];
                      }
                      else // condition is not true.
                      {
                        outputVector[i] = elseVector[i];
                      }
                    }
                }
                }
                else if (elseColumnVector.isRepeating)
                {
                    // Only the else-branch repeats, the reverse of the case above: then-rows read
                    // thenVector[i] and else-rows read elseVector[0]. Condition [1, 0] with then
                    // [3.0, 4.0] and else repeating 9.0 gives [3.0, 9.0].
                    if (batch.selectedInUse)
                    {
                        for (int j=0; j != n; j++)
                        {
                          int i = selected[j];
                          if (conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[i];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[0];
                          }
                        }
                    }
                    else
                    {
                        for (int i = 0; i != n; i++)
                        {
                          if (conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[i];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[0];
                          }
                        }
                    }
                }
                else
                {
                    // Neither branch repeats, so both are read at the row's own index. This is the
                    // general per-row select that the other cases narrow down.
                    if (batch.selectedInUse)
                    {
                        for (int j=0; j != n; j++)
                        {
                          int i = selected[j];
                          if (conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[i];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[i];
                          }
                        }
                    }
                    else
                    {
                        for (int i = 0; i != n; i++)
                        {
                          if (conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[i];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[i];
                          }
                        }
                    }
                }
            }
            else if (thenColumnVector.noNulls)
            {
                // tnoNulls == true condition starts here   ------------------->
                if (thenColumnVector.isRepeating && elseColumnVector.isRepeating)
                {
                    // Then-branch without nulls, else-branch possibly null, so output.noNulls is
                    // false here. Rows taking the else-branch copy both the value and the null
                    // flag from the else column. Rows taking the then-branch write only a value
                    // and leave outputIsNull[i] as it was before this call.
                    if (batch.selectedInUse)
                    {
                        for (int j=0; j != n; j++)
                        {
                          int i = selected[j];
                          if (conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[0];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[0];
                            // The null flag comes from index 0, the same element the value is
                            // taken from, so the value and the flag always describe the same else
                            // entry.
                            outputIsNull[i] = elseValueIsNull[0];
                          }
                        }
                    }
                    else
                    {
                        for (int i = 0; i != n; i++)
                        {
                          if (conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[0];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[0];
                            outputIsNull[i] = elseValueIsNull[0];
                          }
                        }
                    }  
                }
                else if (thenColumnVector.isRepeating)
                {
                    // Then repeats and has no nulls, while else rows carry their own value and
                    // null flag from index i. Condition [1, 0] with then repeating 4.0 and an else
                    // column whose row 1 is flagged null gives 4.0 at row 0. Row 1 gets the else
                    // value stored there, with isNull set true.
                    if (batch.selectedInUse)
                    {
                        for (int j=0; j != n; j++)
                        {
                          int i = selected[j];
                          if (conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[0];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[i];
                            outputIsNull[i] = elseValueIsNull[i];
                          }
                        }
                    }
                    else
                    {
                        for (int i = 0; i != n; i++)
                        {
                          if (conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[0];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[i];
                            outputIsNull[i] = elseValueIsNull[i];
                          }
                        }
                    }
                }
                else if (elseColumnVector.isRepeating)
                {
                    // Else repeats, so every else row receives elseVector[0] and
                    // elseValueIsNull[0]. A null flag at element 0 therefore marks every else row
                    // null, while then-rows still take values from index i.
                    if (batch.selectedInUse)
                    {
                        for (int j=0; j != n; j++)
                        {
                          int i = selected[j];
                          if (conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[i];
                          }
                          else // condition is not true.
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
                          if (conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[i];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[0];
                            outputIsNull[i] = elseValueIsNull[0];
                          }
                        }
                    }
                }
                else 
                {
                    // Neither branch repeats: then-rows take thenVector[i], and else-rows take the
                    // value and null flag at index i.
                    if (batch.selectedInUse)
                    {
                        for (int j=0; j != n; j++)
                        {
                          int i = selected[j];
                          if (conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[i];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[i];
                            outputIsNull[i] = elseValueIsNull[i];
                          }
                        }
                    }
                    else
                    {
                        for (int i = 0; i != n; i++)
                        {
                          if (conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[i];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[i];
                            outputIsNull[i] = elseValueIsNull[i];
                          }
                        }
                    }
                }
            }
            else if (elseColumnVector.noNulls)
            {
                // Else-branch without nulls, then-branch possibly null; this group reverses the
                // one above. Only rows whose condition is 1 write outputIsNull, copying the then
                // column's flag, while else-rows write a value only.
                if (thenColumnVector.isRepeating && elseColumnVector.isRepeating)
                {
                    if (batch.selectedInUse)
                    {
                        for (int j=0; j != n; j++)
                        {
                          int i = selected[j];
                          if (conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[0];
                            // Because the flag is copied from element 0, a null flag there marks
                            // every then-row in the batch null.
                            outputIsNull[i] = thenValueIsNull[0];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[0];
                          }
                        }
                    }
                    else
                    {
                        for (int i = 0; i != n; i++)
                        {
                          if (conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[0];
                            outputIsNull[i] = thenValueIsNull[0];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[0];
                          }
                        }
                    }  
                }
                else if (thenColumnVector.isRepeating)
                {
                    // Then repeats: then-rows take the value and null flag from element 0, and
                    // else-rows take elseVector[i] without touching outputIsNull.
                    if (batch.selectedInUse)
                    {
                        for (int j=0; j != n; j++)
                        {
                          int i = selected[j];
                          if (conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[0];
                            outputIsNull[i] = thenValueIsNull[0];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[i];
                          }
                        }
                    }
                    else
                    {
                        for (int i = 0; i != n; i++)
                        {
                          if (conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[0];
                            outputIsNull[i] = thenValueIsNull[0];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[i];
                          }
                        }
                    }
                }
                else if (elseColumnVector.isRepeating)
                {
                    // Else repeats: then-rows copy the value and flag at index i, and else-rows
                    // take elseVector[0].
                    if (batch.selectedInUse)
                    {
                        for (int j=0; j != n; j++)
                        {
                          int i = selected[j];
                          if (conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[i];
                            outputIsNull[i] = thenValueIsNull[i];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[0];
                          }
                        }
                    }
                    else
                    {
                        for (int i = 0; i != n; i++)
                        {
                          if (conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[i];
                            outputIsNull[i] = thenValueIsNull[i];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[0];
                          }
                        }
                    }
                }
                else
                {
                    // Neither branch repeats: then-rows copy the value and flag at i, and
                    // else-rows copy only the value at i.
                    if (batch.selectedInUse)
                    {
                        for (int j=0; j != n; j++)
                        {
                          int i = selected[j];
                          if (conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[i];
                            outputIsNull[i] = thenValueIsNull[i];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[i];
                          }
                        }
                    }
                    else
                    {
                        for (int i = 0; i != n; i++)
                        {
                          if (conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[i];
                            outputIsNull[i] = thenValueIsNull[i];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[i];
                          }
                        }
                    }
                }
            }
            else
            {
                // Both branches may hold nulls, so every processed row writes outputIsNull from
                // whichever branch it takes. Condition [1, 0], with then-row 1 flagged null and
                // else-row 0 flagged null, still gives no null output. Row 0 reads then[0] and row
                // 1 reads else[1], and each row ignores the entry of the branch it did not take.
                if (thenColumnVector.isRepeating && elseColumnVector.isRepeating)
                {
                    if (batch.selectedInUse)
                    {
                        for (int j=0; j != n; j++)
                        {
                          int i = selected[j];
                          if (conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[0];
                            outputIsNull[i] = thenValueIsNull[0];
                          }
                          else // condition is not true.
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
                          if (conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[0];
                            outputIsNull[i] = thenValueIsNull[0];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[0];
                            outputIsNull[i] = elseValueIsNull[0];
                          }
                        }
                    }  
                }
                else if (thenColumnVector.isRepeating)
                {
                    // Then repeats: then-rows copy value and flag from element 0, and else-rows
                    // copy value and flag from index i.
                    if (batch.selectedInUse)
                    {
                        for (int j=0; j != n; j++)
                        {
                          int i = selected[j];
                          if (conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[0];
                            outputIsNull[i] = thenValueIsNull[0];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[i];
                            outputIsNull[i] = elseValueIsNull[i];
                          }
                        }
                    }
                    else
                    {
                        for (int i = 0; i != n; i++)
                        {
                          if (conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[0];
                            outputIsNull[i] = thenValueIsNull[0];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[i];
                            outputIsNull[i] = elseValueIsNull[i];
                          }
                        }
                    }
                }
                else if (elseColumnVector.isRepeating)
                {
                    // Else repeats: then-rows copy value and flag at i, and else-rows copy value
                    // and flag from element 0.
                    if (batch.selectedInUse)
                    {
                        for (int j=0; j != n; j++)
                        {
                          int i = selected[j];
                          if (conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[i];
                            outputIsNull[i] = thenValueIsNull[i];
                          }
                          else // condition is not true.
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
                          if (conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[i];
                            outputIsNull[i] = thenValueIsNull[i];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[0];
                            outputIsNull[i] = elseValueIsNull[0];
                          }
                        }
                    }
                }
                else
                {
                    // Neither repeats: the value and flag of the chosen branch are both read at
                    // the row's own index.
                    if (batch.selectedInUse)
                    {
                        for (int j=0; j != n; j++)
                        {
                          int i = selected[j];
                          if (conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[i];
                            outputIsNull[i] = thenValueIsNull[i];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[i];
                            outputIsNull[i] = elseValueIsNull[i];
                          }
                        }
                    }
                    else
                    {
                        for (int i = 0; i != n; i++)
                        {
                          if (conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[i];
                            outputIsNull[i] = thenValueIsNull[i];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[i];
                            outputIsNull[i] = elseValueIsNull[i];
                          }
                        }
                    }
                }
            }
        }
        else // This is where things get complicated 
            // since the conditional can have nulls.
        {
            // The condition may contain nulls. Each test checks conditionIsNull[i] before
            // comparing with 1, so a null row takes the else-branch whatever long is stored in its
            // slot. Apart from that test, the same four-by-four split of branch nulls and branch
            // repetition follows as in the section above.
            if (thenColumnVector.noNulls && elseColumnVector.noNulls)
            {
                // Both branches repeat and have no nulls. Condition [1, null, 0] with then 2.0 and
                // else 7.0 gives [2.0, 7.0, 7.0]: row 1 is null, fails the first test and joins
                // the else-rows.
                if (thenColumnVector.isRepeating && elseColumnVector.isRepeating)
                {
                    if (batch.selectedInUse)
                    {
                        for (int j=0; j != n; j++)
                        {
                          int i = selected[j];
                          // The && short-circuits, so conditionVector[i] is compared with 1 only
                          // for rows whose condition is not null.
                          if (conditionIsNull[i] == false && conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[0];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[0];
                          }
                        }
                    }
                    else
                    {
                        for (int i = 0; i != n; i++)
                        {
                          if (conditionIsNull[i] == false && conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[0];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[0];
                          }
                        }
                    }  
                }
                else if (thenColumnVector.isRepeating)
                {
                    // Then repeats: rows passing both tests read thenVector[0], and null or non-1
                    // rows read elseVector[i].
                    if (batch.selectedInUse)
                    {
                        for (int j=0; j != n; j++)
                        {
                          int i = selected[j];
                          if (conditionIsNull[i] == false && conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[0];  
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[i];
                          }
                        }
                    }
                    else
                    {
                        for (int i = 0; i != n; i++)
                        {
                          if (conditionIsNull[i] == false && conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[0];  
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[i];
                          }
                        }
                    }
                }
                else if (elseColumnVector.isRepeating)
                {
                    // Else repeats: qualifying rows read thenVector[i], and every other row, null
                    // ones included, reads elseVector[0].
                    if (batch.selectedInUse)
                    {
                        for (int j=0; j != n; j++)
                        {
                          int i = selected[j];
                          if (conditionIsNull[i] == false && conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[i];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[0];
                          }
                        }
                    }
                    else
                    {
                        for (int i = 0; i != n; i++)
                        {
                          if (conditionIsNull[i] == false && conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[i];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[0];
                          }
                        }
                    }
                }
                else
                {
                    // Neither branch repeats, and no null flags are written because output.noNulls
                    // is true.
                    if (batch.selectedInUse)
                    {
                        for (int j=0; j != n; j++)
                        {
                          int i = selected[j];
                          if (conditionIsNull[i] == false && conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[i];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[i];
                          }
                        }
                    }
                    else
                    {
                        for (int i = 0; i != n; i++)
                        {
                          if (conditionIsNull[i] == false && conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[i];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[i];
                          }
                        }
                    }
                }
            }
            else if (thenColumnVector.noNulls)
            {
                // Then has no nulls, else may. A row with a null condition takes the else value
                // and its null flag, so it becomes a null output only when the else entry it reads
                // is itself flagged null.
                if (thenColumnVector.isRepeating && elseColumnVector.isRepeating)
                {
                    if (batch.selectedInUse)
                    {
                        for (int j=0; j != n; j++)
                        {
                          int i = selected[j];
                          if (conditionIsNull[i] == false && conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[0];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[0];
                            // A repeating else flagged null at element 0 makes every
                            // null-condition or non-1 row null in the output.
                            outputIsNull[i] = elseValueIsNull[0];
                          }
                        }
                    }
                    else
                    {
                        for (int i = 0; i != n; i++)
                        {
                          if (conditionIsNull[i] == false && conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[0];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[0];
                            outputIsNull[i] = elseValueIsNull[0];
                          }
                        }
                    }  
                }
                else if (thenColumnVector.isRepeating)
                {
                    // Then repeats: then-rows write only thenVector[0], and else-rows copy value
                    // and flag at i.
                    if (batch.selectedInUse)
                    {
                        for (int j=0; j != n; j++)
                        {
                          int i = selected[j];
                          if (conditionIsNull[i] == false && conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[0];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[i];
                            outputIsNull[i] = elseValueIsNull[i];
                          }
                        }
                    }
                    else
                    {
                        for (int i = 0; i != n; i++)
                        {
                          if (conditionIsNull[i] == false && conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[0];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[i];
                            outputIsNull[i] = elseValueIsNull[i];
                          }
                        }
                    }
                }
                else if (elseColumnVector.isRepeating)
                {
                    // Else repeats: then-rows write thenVector[i], and else-rows copy value and
                    // flag from element 0.
                    if (batch.selectedInUse)
                    {
                        for (int j=0; j != n; j++)
                        {
                          int i = selected[j];
                          if (conditionIsNull[i] == false && conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[i];
                          }
                          else // condition is not true.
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
                          if (conditionIsNull[i] == false && conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[i];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[0];
                            outputIsNull[i] = elseValueIsNull[0];
                          }
                        }
                    }
                }
                else
                {
                    // Neither repeats: only rows sent to the else column write outputIsNull.
                    if (batch.selectedInUse)
                    {
                        for (int j=0; j != n; j++)
                        {
                          int i = selected[j];
                          if (conditionIsNull[i] == false && conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[i];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[i];
                            outputIsNull[i] = elseValueIsNull[i];
                          }
                        }
                    }
                    else
                    {
                        for (int i = 0; i != n; i++)
                        {
                          if (conditionIsNull[i] == false && conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[i];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[i];
                            outputIsNull[i] = elseValueIsNull[i];
                          }
                        }
                    }
                }
            }
            else if (elseColumnVector.noNulls)
            {
                // Else has no nulls, then may. Null-condition rows go to the else column, so they
                // always get a value and never write outputIsNull. Only rows whose condition is
                // exactly 1 copy a null flag, from the then column.
                if (thenColumnVector.isRepeating && elseColumnVector.isRepeating)
                {
                    if (batch.selectedInUse)
                    {
                        for (int j=0; j != n; j++)
                        {
                          int i = selected[j];
                          if (conditionIsNull[i] == false && conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[0];
                            outputIsNull[i] = thenValueIsNull[0];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[0];
                          }
                        }
                    }
                    else
                    {
                        for (int i = 0; i != n; i++)
                        {
                          if (conditionIsNull[i] == false && conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[0];
                            outputIsNull[i] = thenValueIsNull[0];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[0];
                          }
                        }
                    }  
                }
                else if (thenColumnVector.isRepeating)
                {
                    // Then repeats: then-rows copy value and flag from element 0, and else-rows
                    // write only elseVector[i].
                    if (batch.selectedInUse)
                    {
                        for (int j=0; j != n; j++)
                        {
                          int i = selected[j];
                          if (conditionIsNull[i] == false && conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[0];
                            outputIsNull[i] = thenValueIsNull[0];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[i];
                          }
                        }
                    }
                    else
                    {
                        for (int i = 0; i != n; i++)
                        {
                          if (conditionIsNull[i] == false && conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[0];
                            outputIsNull[i] = thenValueIsNull[0];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[i];
                          }
                        }
                    }
                }
                else if (elseColumnVector.isRepeating)
                {
                    // Else repeats: then-rows copy value and flag at i, and else-rows write only
                    // elseVector[0].
                    if (batch.selectedInUse)
                    {
                        for (int j=0; j != n; j++)
                        {
                          int i = selected[j];
                          if (conditionIsNull[i] == false && conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[i];
                            outputIsNull[i] = thenValueIsNull[i];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[0];
                          }
                        }
                    }
                    else
                    {
                        for (int i = 0; i != n; i++)
                        {
                          if (conditionIsNull[i] == false && conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[i];
                            outputIsNull[i] = thenValueIsNull[i];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[0];
                          }
                        }
                    }
                }
                else
                {
                    // Neither repeats: then-rows copy value and flag at i, and else-rows copy only
                    // the value at i.
                    if (batch.selectedInUse)
                    {
                        for (int j=0; j != n; j++)
                        {
                          int i = selected[j];
                          if (conditionIsNull[i] == false && conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[i];
                            outputIsNull[i] = thenValueIsNull[i];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[i];
                          }
                        }
                    }
                    else
                    {
                        for (int i = 0; i != n; i++)
                        {
                          if (conditionIsNull[i] == false && conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[i];
                            outputIsNull[i] = thenValueIsNull[i];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[i];
                          }
                        }
                    }
                }
            }
            else
            {
                // The condition and both branches may all be null, and a row's output null flag
                // depends only on the branch it takes. Condition [null, 1], with else-row 0
                // flagged null and then-row 1 flagged null, makes both output rows null. Row 0
                // takes else[0] because its condition is null; row 1 takes then[1].
                if (thenColumnVector.isRepeating && elseColumnVector.isRepeating)
                {
                    if (batch.selectedInUse)
                    {
                        for (int j=0; j != n; j++)
                        {
                          int i = selected[j];
                          if (conditionIsNull[i] == false && conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[0];
                            outputIsNull[i] = thenValueIsNull[0];
                          }
                          else // condition is not true.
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
                          if (conditionIsNull[i] == false && conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[0];
                            outputIsNull[i] = thenValueIsNull[0];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[0];
                            outputIsNull[i] = elseValueIsNull[0];
                          }
                        }
                    }  
                }
                else if (thenColumnVector.isRepeating)
                {
                    // Then repeats: then-rows copy value and flag from element 0, and other rows
                    // copy them from the else column at i.
                    if (batch.selectedInUse)
                    {
                        for (int j=0; j != n; j++)
                        {
                          int i = selected[j];
                          if (conditionIsNull[i] == false && conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[0];
                            outputIsNull[i] = thenValueIsNull[0];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[i];
                            outputIsNull[i] = elseValueIsNull[i];
                          }
                        }
                    }
                    else
                    {
                        for (int i = 0; i != n; i++)
                        {
                          if (conditionIsNull[i] == false && conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[0];
                            outputIsNull[i] = thenValueIsNull[0];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[i];
                            outputIsNull[i] = elseValueIsNull[i];
                          }
                        }
                    }
                }
                else if (elseColumnVector.isRepeating)
                {
                    // Else repeats: then-rows copy value and flag at i, and other rows copy them
                    // from element 0 of the else column.
                    if (batch.selectedInUse)
                    {
                        for (int j=0; j != n; j++)
                        {
                          int i = selected[j];
                          if (conditionIsNull[i] == false && conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[i];
                            outputIsNull[i] = thenValueIsNull[i];
                          }
                          else // condition is not true.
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
                          if (conditionIsNull[i] == false && conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[i];
                            outputIsNull[i] = thenValueIsNull[i];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[0];
                            outputIsNull[i] = elseValueIsNull[0];
                          }
                        }
                    }
                }
                else
                {
                    // The most general loop: nothing repeats and anything may be null, so each row
                    // reads its condition, then copies both the value and the flag of its branch
                    // at its own index.
                    if (batch.selectedInUse)
                    {
                        for (int j=0; j != n; j++)
                        {
                          int i = selected[j];
                          if (conditionIsNull[i] == false && conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[i];
                            outputIsNull[i] = thenValueIsNull[i];
                          }
                          else // condition is not true.
                          {
                            outputVector[i] = elseVector[i];
                            outputIsNull[i] = elseValueIsNull[i];
                          }
                        }
                    }
                    else
                    {
                        // As in every dense loop, rows 0 through n-1 are all rewritten, with value
                        // and null flag together.
                        for (int i = 0; i != n; i++)
                        {
                          if (conditionIsNull[i] == false && conditionVector[i] == 1) //condition is true
                          {
                            outputVector[i] = thenVector[i];
                            outputIsNull[i] = thenValueIsNull[i];
                          }
                          else // condition is not true.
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

    /**
     * Returns the output position, which is where a caller finds this expression's result; the
     * condition position columnNo is reported only through dumpExtraInfo.
     */
    public int getColumnNo()
    {
        return this.outputColumnNo;
    }

    /**
     * Writes five trace attributes: the inherited dataType, then the condition, then, else and
     * output positions. dataType.toString() is called directly, so dataType must be non-null when
     * tracing; includeRuntimeSpecifics is not read by this method.
     */
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute("dataType", this.dataType.toString());
        trace.attribute("columnNo", this.columnNo);
        trace.attribute(ATTRIBUTE_THENCOLUMNNO, this.thenColumnNo);
        trace.attribute(ATTRIBUTE_ELSECOLUMNNO, this.elseColumnNo);
        trace.attribute("outputColumnNo", this.outputColumnNo);
    }


}
