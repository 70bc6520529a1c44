/*
 * Computes a string IF for each row of a vectorized batch. Where the long condition column holds
 * exactly 1, the output row gets the fixed thenValue; otherwise it gets the same row's string from
 * the else column. The constructor fixes the three column indexes and the scalar. evaluate reads
 * the condition and else vectors from the batch and writes into the output vector in place,
 * choosing a specialized loop by whether the condition or else column repeats or is null-free, and
 * whether a selection array is active. getColumnNo reports the output index, and dumpExtraInfo
 * writes the settings to a trace.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public class XVectorIfExpressionStringScalarStringColumn extends XVectorExpression
{

    private static final long serialVersionUID = 1L;

    private static final String ATTRIBUTE_THENVALUE = "thenValue";
    private static final String ATTRIBUTE_ELSECOLUMNNO = "elseColumnNo";

    /**
     * Index in batch.columns of the long condition column; a row counts as true only when it is
     * not null and its value is exactly 1, so 0, 2 or -1 all count as false.
     */
    private int columnNo;
    /**
     * Scalar string placed into every output row whose condition is true; the same reference goes
     * into each such slot.
     */
    private String thenValue;
    /**
     * Index of the string column that supplies the value for rows whose condition is false or
     * null.
     */
    private int elseColumnNo;
    /**
     * Index of the string column this expression writes into; getColumnNo returns it.
     */
    private int outputColumnNo;

    /**
     * Stores the condition, then-scalar, else and output settings exactly as given, with no range
     * or null checks; evaluate relies on the indexes naming columns of the expected types.
     */
    public XVectorIfExpressionStringScalarStringColumn(
        int inColumnNo,
        String inThenValue,
        int inElseColumnNo,
        int theOutputColumn) {

        columnNo = inColumnNo;
        thenValue = inThenValue;
        elseColumnNo = inElseColumnNo;
        outputColumnNo = theOutputColumn;

    }

    /**
     * Leaves every field at its Java default (all indexes 0, thenValue null), so the fields must
     * be set some other way before evaluate is used.
     */
    public XVectorIfExpressionStringScalarStringColumn () {
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) {

        // The inherited evaluate step runs before any column of this batch is read or written
        // here.
        super.evaluate(context, batch);

        // Input #1 is type long.
        final int n = batch.size;

        // An empty batch returns at once, leaving the output vector and its flags exactly as they
        // were.
        if (n == 0) {
             return;
        }

        // The casts assume the condition column is a LongColumnVector and the else and output
        // columns are StringColumnVectors; any other type at these indexes throws
        // ClassCastException.
        LongColumnVector conditionColumnVector = (LongColumnVector) batch.columns[columnNo];

        // Input #2 is type String.
        StringColumnVector elseColumnVector = (StringColumnVector) batch.columns[elseColumnNo];

        // Output is type String.
        StringColumnVector outputColVector = (StringColumnVector) batch.columns[outputColumnNo];

        // The backing arrays are fetched once so the loops below index them directly.
        long[] conditionVector = conditionColumnVector.vector;
        String[] elseVector = elseColumnVector.vector;
        String[] outputVector = outputColVector.vector;

        // We do not need to do a column reset since all output fields are written.
        //
        // However, If we determine the output is repeating, we must reset the output entry.

        int[] selected = batch.selected;
        // The isNull arrays are consulted only on paths where the matching noNulls flag is false.
        boolean[] conditionIsNull = conditionColumnVector.isNull;
        boolean[] elseValueIsNull = elseColumnVector.isNull;
        boolean[] outputIsNull = outputColVector.isNull;

        // We do have to copy-through the isNull information if we use ELSE clause...
        //
        outputColVector.noNulls = elseColumnVector.noNulls;
        // Output is never marked repeating, even when both inputs repeat, because rows are written
        // individually, or through fill or copySelected when the condition repeats.
        outputColVector.isRepeating = false;

        // A repeating condition keeps its single value at index 0, so that one value decides every
        // row. A null there, or any value other than 1, sends the whole batch to the else column.
        if (conditionColumnVector.isRepeating) {
            // noNulls short-circuits the test, so isNull[0] is read only when the column may hold
            // nulls. For example, noNulls false, isNull[0] false and vector[0] = 1 selects
            // thenValue.
            if ((conditionColumnVector.noNulls || !conditionIsNull[0]) && conditionVector[0] == 1) {
                outputColVector.fill(thenValue);
            } else {
                // The batch's selection flag, selected array and size are passed on, so only the
                // active rows are copied from the else column into the output.
                elseColumnVector.copySelected(batch.selectedInUse, selected, n, outputColVector);
            }
            //
            // Note that the if-then, if-else-value, and output column vectors can
            // each have their own noNulls and isNull states...
            //
            return;
        }

        /*
         * Condition Expression is non-repeating.
         */

        if (conditionColumnVector.noNulls) {
            // With neither input able to hold nulls, the loops write values only and leave
            // outputIsNull untouched, matching the noNulls flag already copied from the else
            // column.
            if (elseColumnVector.noNulls) {
                // A repeating else column holds its one value at index 0, so every false row reads
                // elseVector[0] rather than elseVector[i].
                if (elseColumnVector.isRepeating) {
                    // When selectedInUse is set, selected[0..n-1] lists the rows to process and n
                    // counts them; unlisted rows keep their old output. For example, n = 2 and
                    // selected = {3, 7} writes only rows 3 and 7.
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenValue;
                            }
                            else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    } else {
                        // Without a selection, rows 0 through n-1 are processed in order and i is
                        // the row itself.
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenValue;
                            }
                            else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    }
                } else {
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenValue;
                            }
                            else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenValue;
                            }
                            else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    }
                }
            } else {
                // The else column may hold nulls here, so each false row also copies the else
                // row's null flag. Rows that take thenValue do not write outputIsNull.
                if (elseColumnVector.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenValue;
                            }
                            else {
                                outputVector[i] = elseVector[0];
                                // With a repeating else column, the null flag at index 0 stands
                                // for every row.
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenValue;
                            }
                            else {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    }
                } else {
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenValue;
                            }
                            else {
                                // Value and null flag come from the same else row i, so a null
                                // else entry makes that output row null.
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenValue;
                            }
                            else {
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    }
                }
            }
        } else {
            // The condition may hold nulls, so a row takes thenValue only when it is not null and
            // equals 1; a null condition falls to the else value just like false.
            if (elseColumnVector.noNulls) {
                if (elseColumnVector.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            int i = selected[j];
                            // For example, conditionIsNull[i] true with conditionVector[i] = 1
                            // still yields elseVector[0].
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenValue;
                            }
                            else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenValue;
                            }
                            else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    }
                } else {
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            int i = selected[j];
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenValue;
                            }
                            else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenValue;
                            }
                            else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    }
                }
            } else {
                // Both the condition and the else column may hold nulls, so this branch combines
                // the null-as-false test with copying the else null flags.
                if (elseColumnVector.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            int i = selected[j];
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenValue;
                            }
                            else {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenValue;
                            }
                            else {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    }
                } else {
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            int i = selected[j];
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenValue;
                            }
                            else {
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenValue;
                            }
                            else {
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
    public int getColumnNo() {
        // Returns the output column index, not the condition column index held in columnNo.
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {

        trace.attribute ("dataType", dataType.toString()); // A Little extra string work (not always used)...

        // Records the condition, else and output column indexes together with the then scalar.
        trace.attribute("columnNo", columnNo);
        // String.valueOf gives the text "null" when thenValue is null instead of throwing.
        trace.attribute("thenValue", String.valueOf(thenValue));
        trace.attribute("elseColumnNo", elseColumnNo);
        trace.attribute("outputColumnNo", outputColumnNo);
    }

}
