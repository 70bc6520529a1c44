/*
 * Supplies the batch loop for two-input date functions whose result is one long per row. A
 * subclass gives getResult for one pair of positions, and evaluate applies it across the batch.
 * evaluate first decides whether the output repeats, then lets NullUtil set the output's null
 * flags, and then calls getResult only for rows the output marks non-null. An input that repeats
 * is always read at position 0. Rows are visited either through the selected index list or from 0
 * to size-1.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.NullUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class XVectorDuration extends XVectorExpression {
    private static final long serialVersionUID = 1L;

    /**
     * This shared static calendar uses ISO week rules, with Monday as the first day and at least
     * four days in week one, and is cleared of any set time.
     */
    protected static final GregorianCalendar GC_VALUE = new GregorianCalendar();

    static {
        GC_VALUE.setFirstDayOfWeek(Calendar.MONDAY);
        GC_VALUE.setMinimalDaysInFirstWeek(4);
        GC_VALUE.clear();
    }

    /**
     * These are the batch column indexes of the left input, the right input and the output. The
     * left column is always passed to getResult as its first argument.
     */
    protected int leftColumnNo;
    protected int rightColumnNo;
    protected int outputColumnNo;

    protected abstract long getResult(ColumnVector columnVector1, int index1,
            ColumnVector columnVector2, int index2);

    protected XVectorDuration(int columnNo1, int columnNo2, int theOutputColumnNo) {
        leftColumnNo = columnNo1;
        rightColumnNo = columnNo2;
        outputColumnNo = theOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) {
        super.evaluate(context, batch);
        int n = batch.size;

        // An empty batch returns before any flag or value of the output is touched.
        if (n == 0) {
            return;
        }

        ColumnVector inputColumnVector1 = batch.columns[leftColumnNo];
        ColumnVector inputColumnVector2 = batch.columns[rightColumnNo];
        LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
        long[] outputVector = outputColumnVector.vector;
        int[] selected = batch.selected;

        // The output repeats when both inputs repeat, or when either input repeats with a null at
        // slot 0, since every row then pairs with that null. For example, a repeating null left
        // input with a varying right input gives a repeating output.
        outputColumnVector.isRepeating = (inputColumnVector1.isRepeating
                && inputColumnVector2.isRepeating)
                || (inputColumnVector1.isRepeating && !inputColumnVector1.noNulls
                        && inputColumnVector1.isNull[0])
                || (inputColumnVector2.isRepeating && !inputColumnVector2.noNulls
                        && inputColumnVector2.isNull[0]);

        // handle nulls first
        NullUtil.propagateNulls(inputColumnVector1, inputColumnVector2, outputColumnVector,
                selected, n, batch.selectedInUse);

        // perform the operation, repeating vs non repeating
        if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating
                && outputColumnVector.noNulls) {
            // Only slot 0 is computed here. When both inputs repeat but the output has nulls,
            // control falls to the next branch instead.
            outputVector[0] = getResult(inputColumnVector1, 0, inputColumnVector2, 0);
        } else if (inputColumnVector1.isRepeating) {
            // The left value repeats, so it is read at position 0 while the right input is read at
            // each row's own index.
            if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    // Rows that NullUtil marked null are skipped, and their output value is left
                    // as it was.
                    if (!outputColumnVector.isNull[i]) {
                        outputVector[i] = getResult(inputColumnVector1, 0, inputColumnVector2, i);
                    }
                }
            } else {
                for (int i = 0; i != n; i++) {
                    if (!outputColumnVector.isNull[i]) {
                        outputVector[i] = getResult(inputColumnVector1, 0, inputColumnVector2, i);
                    }
                }
            }
        } else if (inputColumnVector2.isRepeating) {
            // This branch mirrors the one above, with the right value fixed at position 0 and the
            // left read per row.
            if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    if (!outputColumnVector.isNull[i]) {
                        outputVector[i] = getResult(inputColumnVector1, i, inputColumnVector2, 0);
                    }
                }
            } else {
                for (int i = 0; i != n; i++) {
                    if (!outputColumnVector.isNull[i]) {
                        outputVector[i] = getResult(inputColumnVector1, i, inputColumnVector2, 0);
                    }
                }
            }
        } else {
            // Neither input repeats, so both are read at the same row index.
            if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    if (!outputColumnVector.isNull[i]) {
                        outputVector[i] = getResult(inputColumnVector1, i, inputColumnVector2, i);
                    }
                }
            } else {
                for (int i = 0; i != n; i++) {
                    if (!outputColumnVector.isNull[i]) {
                        outputVector[i] = getResult(inputColumnVector1, i, inputColumnVector2, i);
                    }
                }
            }
        }
    }

    @Override
    public int getColumnNo() {
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        // Trace attributes are written before the base class adds its own.
        trace.attribute("dataType", dataType.toString());
        trace.attribute("leftColumnNo", String.valueOf(leftColumnNo));
        trace.attribute("rightColumnNo", String.valueOf(rightColumnNo));
        trace.attribute("outputColumnNo", String.valueOf(outputColumnNo));
        super.dumpExtraInfo(trace, includeRuntimeSpecifics);
    }
}
