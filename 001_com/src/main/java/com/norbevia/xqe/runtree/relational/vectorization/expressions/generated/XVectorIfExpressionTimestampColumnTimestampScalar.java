/*
 * Computes a timestamp IF for each row of a vectorized batch. Rows whose long condition is exactly
 * 1 take the same row's value from the then timestamp column; every other row, including rows with
 * a null condition, takes the fixed elseValue. evaluate reads the condition and then vectors and
 * writes the output vector in place. It picks a specialized loop by whether the condition or then
 * column repeats or is null-free, and whether a selection array is active. getColumnNo reports the
 * output index, and dumpExtraInfo traces the settings.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public class XVectorIfExpressionTimestampColumnTimestampScalar extends XVectorExpression
{

    private static final long serialVersionUID = 1L;

    private static final String ATTRIBUTE_THENCOLUMNNO = "thenColumnNo";
    private static final String ATTRIBUTE_ELSEVALUE = "elseValue";

    /**
     * Index of the long condition column; a row is true only when it is not null and equals 1.
     */
    private int columnNo;
    /**
     * Index of the timestamp column supplying values for rows whose condition is true.
     */
    private int thenColumnNo;
    /**
     * Timestamp stored into every false or null-condition row; each such slot refers to this one
     * object, since nothing here copies it.
     */
    private TimestampColumnVector.UnixTimestamp elseValue;
    /**
     * Index of the timestamp column written by evaluate and returned by getColumnNo.
     */
    private int outputColumnNo;

    /**
     * Stores the four settings as given, with no validation of the indexes or of elseValue.
     */
    public XVectorIfExpressionTimestampColumnTimestampScalar(
        int inColumnNo,
        int inThenColumnNo,
        TimestampColumnVector.UnixTimestamp inElseValue,
        int theOutputColumn) {

        columnNo = inColumnNo;
        thenColumnNo = inThenColumnNo;
        elseValue = inElseValue;
        outputColumnNo = theOutputColumn;

    }

    /**
     * Leaves all indexes at 0 and elseValue null, so the fields must be set some other way before
     * evaluate is used.
     */
    public XVectorIfExpressionTimestampColumnTimestampScalar () {
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) {

        super.evaluate(context, batch);

        // Input #1 is type long.
        final int n = batch.size;

        // An empty batch returns before any column is cast or touched.
        if (n == 0) {
             return;
        }

        // The casts assume a LongColumnVector condition and TimestampColumnVector then and output
        // columns; any other type throws ClassCastException.
        LongColumnVector conditionColumnVector = (LongColumnVector) batch.columns[columnNo];

        // Input #2 is type Timestamp.
        TimestampColumnVector thenColumnVector = (TimestampColumnVector) batch.columns[thenColumnNo];

        // Output is type Timestamp.
        TimestampColumnVector outputColVector = (TimestampColumnVector) batch.columns[outputColumnNo];

        long[] conditionVector = conditionColumnVector.vector;
        // Then values are copied into the output by reference, so output slots share UnixTimestamp
        // objects with the then column.
        TimestampColumnVector.UnixTimestamp[] thenVector = thenColumnVector.vector;
        TimestampColumnVector.UnixTimestamp[] outputVector = outputColVector.vector;

        // We do not need to do a column reset since all output fields are written.
        //
        // However, If we determine the output is repeating, we must reset the output entry.

        int[] selected = batch.selected;
        boolean[] conditionIsNull = conditionColumnVector.isNull;
        // Null flags are read only where the matching noNulls flag is false.
        boolean[] thenValueIsNull = thenColumnVector.isNull;
        boolean[] outputIsNull = outputColVector.isNull;

        // We do have to copy-through the isNull information if we use THEN clause...
        //
        outputColVector.noNulls = thenColumnVector.noNulls;
        // Output is never marked repeating, even when the condition and then column both repeat.
        outputColVector.isRepeating = false;

        // A repeating condition decides every row from index 0. A non-null 1 copies the active
        // rows from the then column; a null or any other value fills with elseValue.
        if (conditionColumnVector.isRepeating) {
            if ((conditionColumnVector.noNulls || !conditionIsNull[0]) && conditionVector[0] == 1) {
                // The selection flag, array and size are passed on, so copySelected handles only
                // the active rows.
                thenColumnVector.copySelected(batch.selectedInUse, selected, n, outputColVector);
            } else {
                outputColVector.fill(elseValue);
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
            // With neither the condition nor the then column able to hold nulls, the loops write
            // values only and leave outputIsNull as it was.
            if (thenColumnVector.noNulls) {
                // A repeating then column holds its single value at index 0, so every true row
                // reads thenVector[0].
                if (thenColumnVector.isRepeating) {
                    // With selectedInUse, selected[0..n-1] gives the rows to process. For example,
                    // n = 3 and selected = {0, 4, 9} writes rows 0, 4 and 9 only.
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                            }
                            else {
                                outputVector[i] = elseValue;
                            }
                        }
                    } else {
                        // Without a selection, rows 0 through n-1 are processed in order.
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                            }
                            else {
                                outputVector[i] = elseValue;
                            }
                        }
                    }
                } else {
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                            }
                            else {
                                outputVector[i] = elseValue;
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                            }
                            else {
                                outputVector[i] = elseValue;
                            }
                        }
                    }
                }
            } else {
                // The then column may hold nulls, so true rows also copy the then null flag. Rows
                // that take elseValue do not write outputIsNull.
                if (thenColumnVector.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                                // With a repeating then column, the null flag at index 0 applies
                                // to every true row.
                                outputIsNull[i] = thenValueIsNull[0];
                            }
                            else {
                                outputVector[i] = elseValue;
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                                outputIsNull[i] = thenValueIsNull[0];
                            }
                            else {
                                outputVector[i] = elseValue;
                            }
                        }
                    }
                } else {
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1) {
                                // Value and null flag come from the same then row i, so a null
                                // then entry makes that output row null.
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            }
                            else {
                                outputVector[i] = elseValue;
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            }
                            else {
                                outputVector[i] = elseValue;
                            }
                        }
                    }
                }
            }
        } else {
            // The condition may hold nulls, so a row takes the then value only when it is not null
            // and equals 1; a null condition gets elseValue just like false.
            if (thenColumnVector.noNulls) {
                if (thenColumnVector.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            int i = selected[j];
                            // For example, conditionIsNull[i] true with conditionVector[i] = 1
                            // still produces elseValue.
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                            }
                            else {
                                outputVector[i] = elseValue;
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                            }
                            else {
                                outputVector[i] = elseValue;
                            }
                        }
                    }
                } else {
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            int i = selected[j];
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                            }
                            else {
                                outputVector[i] = elseValue;
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                            }
                            else {
                                outputVector[i] = elseValue;
                            }
                        }
                    }
                }
            } else {
                // Both the condition and the then column may hold nulls, so this branch combines
                // the null-as-false test with copying the then null flags.
                if (thenColumnVector.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            int i = selected[j];
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                                outputIsNull[i] = thenValueIsNull[0];
                            }
                            else {
                                outputVector[i] = elseValue;
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                                outputIsNull[i] = thenValueIsNull[0];
                            }
                            else {
                                outputVector[i] = elseValue;
                            }
                        }
                    }
                } else {
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            int i = selected[j];
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            }
                            else {
                                outputVector[i] = elseValue;
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            }
                            else {
                                outputVector[i] = elseValue;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getColumnNo() {
        // Returns the output column index rather than the condition column stored in columnNo.
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {

        trace.attribute ("dataType", dataType.toString()); // A Little extra string work (not always used)...

        // Records the condition, then and output column indexes together with the else scalar.
        trace.attribute("columnNo", columnNo);
        trace.attribute("thenColumnNo", thenColumnNo);
        // String.valueOf uses the timestamp's toString, or gives "null" when elseValue is null.
        trace.attribute("elseValue", String.valueOf(elseValue));
        trace.attribute("outputColumnNo", outputColumnNo);
    }

}
