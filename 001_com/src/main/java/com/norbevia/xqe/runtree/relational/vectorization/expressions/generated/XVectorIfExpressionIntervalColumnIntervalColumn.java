/*
 * Vectorized IF over interval columns: for each live row of a batch, it copies the interval from
 * the then column when the long condition column holds exactly 1 and is not null, and from the
 * else column otherwise, into the output column. The four column indexes are fixed at construction
 * and are looked up in batch.columns on every evaluate call. A repeating condition is handed to
 * copySelected on one side. Every other case runs one of sixty-four loops, chosen by condition
 * nulls, which sides may hold nulls, which sides repeat, and whether a selection vector is in use.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

// This class is generated, please do not modify manually.

public class XVectorIfExpressionIntervalColumnIntervalColumn extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    /**
     * These are the trace attribute names dumpExtraInfo uses for the then and else indexes; the
     * condition and output indexes are written under inline literal names instead.
     */
    private static final String ATTRIBUTE_THENCOLUMNNO = "thenColumnNo";
    private static final String ATTRIBUTE_ELSECOLUMNNO = "elseColumnNo";
    
    /**
     * Index into batch.columns of the condition, which is cast to LongColumnVector; a row counts
     * as true only when its value is exactly 1.
     */
    private int columnNo; 
    /**
     * Index of the IntervalColumnVector whose values go to rows whose condition is true.
     */
    private int thenColumnNo; 
    /**
     * Index of the IntervalColumnVector whose values go to rows whose condition is false, not 1,
     * or null.
     */
    private int elseColumnNo; 
    /**
     * Index of the IntervalColumnVector that receives the result; getColumnNo returns this index,
     * not the condition index.
     */
    private int outputColumnNo; 
    
    /**
     * Stores the four indexes without checking them. A bad index or a column of another vector
     * type surfaces only in evaluate, as an ArrayIndexOutOfBoundsException or a ClassCastException
     * from the casts there.
     */
    public XVectorIfExpressionIntervalColumnIntervalColumn(int inColumnNo, int inThenColumnNo, int inElseColumnNo, int inOutputColumnNo) 
    {
        this.columnNo = inColumnNo; 
        this.thenColumnNo = inThenColumnNo; 
        this.elseColumnNo = inElseColumnNo; 
        this.outputColumnNo = inOutputColumnNo; 
    }

    /**
     * With this constructor all four indexes keep Java's default of 0, so evaluate would look up
     * the condition, both branches and the output at batch.columns[0].
     */
    public XVectorIfExpressionIntervalColumnIntervalColumn()
    {
    }

    /**
     * Fills the output column for the n live rows of the batch and leaves rows outside the
     * selection unwritten. Each row's choice reads vector1 at that row's index. It then copies a
     * reference from vector2 or vector3, plus the matching null flag when that side may hold
     * nulls.
     */
    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch)
    {
        // The inherited evaluate runs before the empty-batch check, so it runs on every call, even
        // when n is 0.
        super.evaluate(context, batch);
        int n = batch.size;

        // An empty batch returns before any cast or flag write, so the output column keeps
        // whatever noNulls and isRepeating it already had.
        if (n == 0) {
            return;
        }

        // All four casts happen here, once per call; a column of the wrong vector type throws
        // ClassCastException before any output value or flag is written.
        LongColumnVector condColumnVector = (LongColumnVector) batch.columns[this.columnNo];
        IntervalColumnVector thenColumn = (IntervalColumnVector) batch.columns[this.thenColumnNo];
        IntervalColumnVector elseColumn = (IntervalColumnVector) batch.columns[this.elseColumnNo];
        IntervalColumnVector outputColVector = (IntervalColumnVector) batch.columns[this.outputColumnNo];
        // Local copies of the arrays and flags keep field reads out of the loops below: vector1 is
        // the condition, vector2 holds the then values and vector3 the else values.
        long[] vector1 = condColumnVector.vector;
        IntervalColumnVector.IntervalStruct[] vector2 = thenColumn.vector;
        IntervalColumnVector.IntervalStruct[] vector3 = elseColumn.vector;
        IntervalColumnVector.IntervalStruct[] outputVector = outputColVector.vector;
        // sel holds row indexes. When selectedInUse is true only sel[0..n-1] are visited, so for n
        // = 3 and sel = {2, 5, 9} only output rows 2, 5 and 9 change.
        int[] sel = batch.selected;
        boolean[] condNull = condColumnVector.isNull;
        boolean[] thenNull = thenColumn.isNull;
        boolean[] elseNull = elseColumn.isNull;
        boolean[] outNull = outputColVector.isNull;

        // nulls are entirely determined by then/else
        outputColVector.noNulls = thenColumn.noNulls && elseColumn.noNulls;
        // The output is marked non-repeating before any branch. The per-row loops below write each
        // live row on its own, even when both inputs repeat.
        outputColVector.isRepeating = false;
        // i is declared outside the loops because the selected-row loops set it from sel[j], while
        // the unselected loops use it directly as the counter.
        int i = 0;

        // A repeating condition gives the same answer for every row. The whole batch is then taken
        // from one side, and the decision rests on vector1[0] and its null flag.
        if (condColumnVector.isRepeating) {
            // Worked cases: vector1[0] = 1 with noNulls false and condNull[0] true goes to else,
            // and vector1[0] = 1 with noNulls true takes then without reading condNull. A value of
            // 0 or 2 goes to else in every case.
            if ((condColumnVector.noNulls || !condNull[0]) && vector1[0] == 1) {
               // copySelected gets the selection flag, sel and n, so only live rows are copied.
               // Any flags it sets on the output come after the noNulls and isRepeating
               // assignments made above.
               thenColumn.copySelected(batch.selectedInUse, sel, n, outputColVector);
            } else {
               elseColumn.copySelected(batch.selectedInUse, sel, n, outputColVector);
            }
            // Returning here means the per-row loops below only ever see a non-repeating
            // condition, so they index vector1 by row.
            return;
        }

        // cond input has no nulls
        if (condColumnVector.noNulls) {
            // Neither side may hold nulls, so only values are copied and outNull is never written
            // in this group; output noNulls is true here from the assignment above.
            if (thenColumn.noNulls && elseColumn.noNulls) {
                // Both sides repeat: every true row gets the shared object vector2[0] and every
                // false row gets vector3[0], and no entry past index 0 of either side is read.
                if (thenColumn.isRepeating && elseColumn.isRepeating) {
                    // With a selection vector the loop walks j over 0..n-1 and writes row sel[j];
                    // without one it writes rows 0..n-1 directly. Every group below uses this same
                    // pair of loops.
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            i = sel[j];
                            if (vector1[i] == 1) {
                                // The assignment copies a reference to an IntervalStruct, so the
                                // output row and vector2[0] are one object; a later change to that
                                // object shows in both.
                                outputVector[i] = vector2[0];
                            } else {
                                outputVector[i] = vector3[0];
                            }
                        }
                    } else {
                        for(i = 0; i != n; i++) {
                            // Condition example: vector1 = {1, 0, 3} gives then, else, else for
                            // rows 0, 1 and 2, since only the exact value 1 counts as true.
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                            } else {
                                outputVector[i] = vector3[0];
                            }
                        }
                    }
                } else if (thenColumn.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            i = sel[j];
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                            } else {
                                outputVector[i] = vector3[i];
                            }
                        }
                    } else {
                        for(i = 0; i != n; i++) {
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                            } else {
                                outputVector[i] = vector3[i];
                            }
                        }
                    }
                } else if (elseColumn.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            i = sel[j];
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                            } else {
                                outputVector[i] = vector3[0];
                            }
                        }
                    } else {
                        for(i = 0; i != n; i++) {
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                            } else {
                                outputVector[i] = vector3[0];
                            }
                        }
                    }
                } else {
                    // Neither side repeats, so both are read at the row index: for selected row
                    // sel[j] = 4 the output gets vector2[4] or vector3[4], according to
                    // vector1[4].
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            i = sel[j];
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                            } else {
                                outputVector[i] = vector3[i];
                            }
                        }
                    } else {
                        for(i = 0; i != n; i++) {
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                            } else {
                                outputVector[i] = vector3[i];
                            }
                        }
                    }
                }
            } else if (thenColumn.noNulls){
                if (thenColumn.isRepeating && elseColumn.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            i = sel[j];
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                            } else {
                                outputVector[i] = vector3[0];
                                // A repeating else side gives its null flag from elseNull[0], the
                                // same index as the value, so a null repeated else makes every
                                // false row null.
                                outNull[i] = elseNull[0];
                            }
                        }
                    } else {
                        for(i = 0; i != n; i++) {
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                            } else {
                                outputVector[i] = vector3[0];
                                outNull[i] = elseNull[0];
                            }
                        }
                    }
                } else if (thenColumn.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            i = sel[j];
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                            } else {
                                outputVector[i] = vector3[i];
                                // The null flag is read at the same index as the value it belongs
                                // to, which keeps flag and value paired for each row.
                                outNull[i] = elseNull[i];
                            }
                        }
                    } else {
                        for(i = 0; i != n; i++) {
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                            } else {
                                outputVector[i] = vector3[i];
                                outNull[i] = elseNull[i];
                            }
                        }
                    }
                } else if (elseColumn.isRepeating) {
                    // Else repeats, so false rows get both the value and the null flag from index
                    // 0 of the else column.
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            i = sel[j];
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                            } else {
                                outputVector[i] = vector3[0];
                                outNull[i] = elseNull[0];
                            }
                        }
                    } else {
                        for(i = 0; i != n; i++) {
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                            } else {
                                outputVector[i] = vector3[0];
                                outNull[i] = elseNull[0];
                            }
                        }
                    }
                } else {
                    // Neither side repeats; false rows copy vector3[i] and elseNull[i] together.
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            i = sel[j];
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                            } else {
                                outputVector[i] = vector3[i];
                                outNull[i] = elseNull[i];
                            }
                        }
                    } else {
                        for(i = 0; i != n; i++) {
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                            } else {
                                outputVector[i] = vector3[i];
                                outNull[i] = elseNull[i];
                            }
                        }
                    }
                }
            } else if (elseColumn.noNulls){
                if (thenColumn.isRepeating && elseColumn.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            i = sel[j];
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                                // Example: thenNull[0] true and vector1[i] = 1 mark row i null,
                                // even though vector2[0] is still copied into it.
                                outNull[i] = thenNull[0];
                            } else {
                                outputVector[i] = vector3[0];
                            }
                        }
                    } else {
                        for(i = 0; i != n; i++) {
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                                outNull[i] = thenNull[0];
                            } else {
                                outputVector[i] = vector3[0];
                            }
                        }
                    }
                } else if (thenColumn.isRepeating) {
                    // Then repeats, so true rows take value and flag from index 0, while false
                    // rows take vector3[i] with no flag write.
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            i = sel[j];
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                                outNull[i] = thenNull[0];
                            } else {
                                outputVector[i] = vector3[i];
                            }
                        }
                    } else {
                        for(i = 0; i != n; i++) {
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                                outNull[i] = thenNull[0];
                            } else {
                                outputVector[i] = vector3[i];
                            }
                        }
                    }
                } else if (elseColumn.isRepeating) {
                    // Else repeats; true rows pair vector2[i] with thenNull[i], and false rows
                    // take vector3[0].
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            i = sel[j];
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                                outNull[i] = thenNull[i];
                            } else {
                                outputVector[i] = vector3[0];
                            }
                        }
                    } else {
                        for(i = 0; i != n; i++) {
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                                outNull[i] = thenNull[i];
                            } else {
                                outputVector[i] = vector3[0];
                            }
                        }
                    }
                } else {
                    // Neither side repeats; only the then path carries a null flag in this group.
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            i = sel[j];
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                                outNull[i] = thenNull[i];
                            } else {
                                outputVector[i] = vector3[i];
                            }
                        }
                    } else {
                        for(i = 0; i != n; i++) {
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                                outNull[i] = thenNull[i];
                            } else {
                                outputVector[i] = vector3[i];
                            }
                        }
                    }
                }
            } else {
                if (thenColumn.isRepeating && elseColumn.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            i = sel[j];
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                                // The value reference is copied even when thenNull[0] is true;
                                // outNull is what marks the row null.
                                outNull[i] = thenNull[0];
                            } else {
                                outputVector[i] = vector3[0];
                                outNull[i] = elseNull[0];
                            }
                        }
                    } else {
                        for(i = 0; i != n; i++) {
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                                outNull[i] = thenNull[0];
                            } else {
                                outputVector[i] = vector3[0];
                                outNull[i] = elseNull[0];
                            }
                        }
                    }
                } else if (thenColumn.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            i = sel[j];
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                                outNull[i] = thenNull[0];
                            } else {
                                outputVector[i] = vector3[i];
                                outNull[i] = elseNull[i];
                            }
                        }
                    } else {
                        for(i = 0; i != n; i++) {
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                                outNull[i] = thenNull[0];
                            } else {
                                outputVector[i] = vector3[i];
                                outNull[i] = elseNull[i];
                            }
                        }
                    }
                } else if (elseColumn.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            i = sel[j];
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                                outNull[i] = thenNull[i];
                            } else {
                                outputVector[i] = vector3[0];
                                outNull[i] = elseNull[0];
                            }
                        }
                    } else {
                        for(i = 0; i != n; i++) {
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                                outNull[i] = thenNull[i];
                            } else {
                                outputVector[i] = vector3[0];
                                outNull[i] = elseNull[0];
                            }
                        }
                    }
                } else {
                    // Neither side repeats and both may be null; each row copies value and flag
                    // from the same index of the side it chose.
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            i = sel[j];
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                                outNull[i] = thenNull[i];
                            } else {
                                outputVector[i] = vector3[i];
                                outNull[i] = elseNull[i];
                            }
                        }
                    } else {
                        for(i = 0; i != n; i++) {
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                                outNull[i] = thenNull[i];
                            } else {
                                outputVector[i] = vector3[i];
                                outNull[i] = elseNull[i];
                            }
                        }
                    }
                }
            }
        } else { /* there are NULLs in cond input */
            // The tests now put !condNull[i] ahead of the value check, so a null condition sends
            // the row to else whatever vector1[i] holds; apart from that, this half mirrors the
            // one above.
            if (thenColumn.noNulls && elseColumn.noNulls) {
                if (thenColumn.isRepeating && elseColumn.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            i = sel[j];
                            // Example: condNull[i] true with vector1[i] = 1 takes vector3, and
                            // condNull[i] false with vector1[i] = 1 takes vector2. The &&
                            // short-circuits, so vector1[i] is read only when the condition is not
                            // null.
                            if (!condNull[i] && vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                            } else {
                                outputVector[i] = vector3[0];
                            }
                        }
                    } else {
                        for(i = 0; i != n; i++) {
                            if (!condNull[i] && vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                            } else {
                                outputVector[i] = vector3[0];
                            }
                        }
                    }
                } else if (thenColumn.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            i = sel[j];
                            if (!condNull[i] && vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                            } else {
                                outputVector[i] = vector3[i];
                            }
                        }
                    } else {
                        for(i = 0; i != n; i++) {
                            if (!condNull[i] && vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                            } else {
                                outputVector[i] = vector3[i];
                            }
                        }
                    }
                } else if (elseColumn.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            i = sel[j];
                            if (!condNull[i] && vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                            } else {
                                outputVector[i] = vector3[0];
                            }
                        }
                    } else {
                        for(i = 0; i != n; i++) {
                            if (!condNull[i] && vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                            } else {
                                outputVector[i] = vector3[0];
                            }
                        }
                    }
                } else {
                    // Neither side repeats and neither has nulls, so outNull is not touched, even
                    // for rows whose condition is null; output noNulls is true from the top of the
                    // method.
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            i = sel[j];
                            if (!condNull[i] && vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                            } else {
                                outputVector[i] = vector3[i];
                            }
                        }
                    } else {
                        for(i = 0; i != n; i++) {
                            if (!condNull[i] && vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                            } else {
                                outputVector[i] = vector3[i];
                            }
                        }
                    }
                }
            } else if (thenColumn.noNulls){
                if (thenColumn.isRepeating && elseColumn.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            i = sel[j];
                            if (!condNull[i] && vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                            } else {
                                outputVector[i] = vector3[0];
                                // Example: condNull[i] true and elseNull[0] false give a non-null
                                // row holding vector3[0].
                                outNull[i] = elseNull[0];
                            }
                        }
                    } else {
                        for(i = 0; i != n; i++) {
                            if (!condNull[i] && vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                            } else {
                                outputVector[i] = vector3[0];
                                outNull[i] = elseNull[0];
                            }
                        }
                    }
                } else if (thenColumn.isRepeating) {
                    // Then repeats; else rows pair vector3[i] with elseNull[i].
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            i = sel[j];
                            if (!condNull[i] && vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                            } else {
                                outputVector[i] = vector3[i];
                                outNull[i] = elseNull[i];
                            }
                        }
                    } else {
                        for(i = 0; i != n; i++) {
                            if (!condNull[i] && vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                            } else {
                                outputVector[i] = vector3[i];
                                outNull[i] = elseNull[i];
                            }
                        }
                    }
                } else if (elseColumn.isRepeating) {
                    // Else repeats; its value and its flag both come from index 0.
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            i = sel[j];
                            if (!condNull[i] && vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                            } else {
                                outputVector[i] = vector3[0];
                                outNull[i] = elseNull[0];
                            }
                        }
                    } else {
                        for(i = 0; i != n; i++) {
                            if (!condNull[i] && vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                            } else {
                                outputVector[i] = vector3[0];
                                outNull[i] = elseNull[0];
                            }
                        }
                    }
                } else {
                    // Neither side repeats; the else path writes value and flag at index i.
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            i = sel[j];
                            if (!condNull[i] && vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                            } else {
                                outputVector[i] = vector3[i];
                                outNull[i] = elseNull[i];
                            }
                        }
                    } else {
                        for(i = 0; i != n; i++) {
                            if (!condNull[i] && vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                            } else {
                                outputVector[i] = vector3[i];
                                outNull[i] = elseNull[i];
                            }
                        }
                    }
                }
            } else if (elseColumn.noNulls){
                if (thenColumn.isRepeating && elseColumn.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            i = sel[j];
                            if (!condNull[i] && vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                                outNull[i] = thenNull[0];
                            } else {
                                outputVector[i] = vector3[0];
                            }
                        }
                    } else {
                        for(i = 0; i != n; i++) {
                            if (!condNull[i] && vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                                // The flag travels with the value: thenNull[0] goes with
                                // vector2[0].
                                outNull[i] = thenNull[0];
                            } else {
                                outputVector[i] = vector3[0];
                            }
                        }
                    }
                } else if (thenColumn.isRepeating) {
                    // Then repeats; only true rows, which need a non-null condition equal to 1,
                    // write outNull.
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            i = sel[j];
                            if (!condNull[i] && vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                                outNull[i] = thenNull[0];
                            } else {
                                outputVector[i] = vector3[i];
                            }
                        }
                    } else {
                        for(i = 0; i != n; i++) {
                            if (!condNull[i] && vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                                outNull[i] = thenNull[0];
                            } else {
                                outputVector[i] = vector3[i];
                            }
                        }
                    }
                } else if (elseColumn.isRepeating) {
                    // Else repeats; true rows copy vector2[i] and thenNull[i], and other rows take
                    // vector3[0].
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            i = sel[j];
                            if (!condNull[i] && vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                                outNull[i] = thenNull[i];
                            } else {
                                outputVector[i] = vector3[0];
                            }
                        }
                    } else {
                        for(i = 0; i != n; i++) {
                            if (!condNull[i] && vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                                outNull[i] = thenNull[i];
                            } else {
                                outputVector[i] = vector3[0];
                            }
                        }
                    }
                } else {
                    // Neither side repeats; outNull is written only on the then path.
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            i = sel[j];
                            if (!condNull[i] && vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                                outNull[i] = thenNull[i];
                            } else {
                                outputVector[i] = vector3[i];
                            }
                        }
                    } else {
                        for(i = 0; i != n; i++) {
                            if (!condNull[i] && vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                                outNull[i] = thenNull[i];
                            } else {
                                outputVector[i] = vector3[i];
                            }
                        }
                    }
                }
            } else {
                // All three inputs may hold nulls; each live row writes a value and a flag from
                // the side chosen by condNull and vector1 together.
                if (thenColumn.isRepeating && elseColumn.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            i = sel[j];
                            if (!condNull[i] && vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                                outNull[i] = thenNull[0];
                            } else {
                                outputVector[i] = vector3[0];
                                // Example: condNull[i] true and elseNull[0] true give a null row,
                                // while condNull[i] true and elseNull[0] false give a non-null row
                                // from vector3[0].
                                outNull[i] = elseNull[0];
                            }
                        }
                    } else {
                        for(i = 0; i != n; i++) {
                            if (!condNull[i] && vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                                outNull[i] = thenNull[0];
                            } else {
                                outputVector[i] = vector3[0];
                                outNull[i] = elseNull[0];
                            }
                        }
                    }
                } else if (thenColumn.isRepeating) {
                    // Then repeats; true rows use index 0 and the others use index i, for both
                    // value and flag.
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            i = sel[j];
                            if (!condNull[i] && vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                                outNull[i] = thenNull[0];
                            } else {
                                outputVector[i] = vector3[i];
                                outNull[i] = elseNull[i];
                            }
                        }
                    } else {
                        for(i = 0; i != n; i++) {
                            if (!condNull[i] && vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                                outNull[i] = thenNull[0];
                            } else {
                                outputVector[i] = vector3[i];
                                outNull[i] = elseNull[i];
                            }
                        }
                    }
                } else if (elseColumn.isRepeating) {
                    // Else repeats; false and null-condition rows use index 0 for both value and
                    // flag.
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            i = sel[j];
                            if (!condNull[i] && vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                                outNull[i] = thenNull[i];
                            } else {
                                outputVector[i] = vector3[0];
                                outNull[i] = elseNull[0];
                            }
                        }
                    } else {
                        for(i = 0; i != n; i++) {
                            if (!condNull[i] && vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                                outNull[i] = thenNull[i];
                            } else {
                                outputVector[i] = vector3[0];
                                outNull[i] = elseNull[0];
                            }
                        }
                    }
                } else {
                    // This is the most general loop: no side repeats and any input may be null, so
                    // every choice reads all its arrays at the row index.
                    if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            i = sel[j];
                            if (!condNull[i] && vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                                outNull[i] = thenNull[i];
                            } else {
                                outputVector[i] = vector3[i];
                                outNull[i] = elseNull[i];
                            }
                        }
                    } else {
                        for(i = 0; i != n; i++) {
                            if (!condNull[i] && vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                                outNull[i] = thenNull[i];
                            } else {
                                outputVector[i] = vector3[i];
                                outNull[i] = elseNull[i];
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports the output index, not the condition index stored in columnNo, so callers find the IF
     * result through this method.
     */
    @Override
    public int getColumnNo()
    {
        return outputColumnNo;
    }

    /**
    * For dump & debug; writes this expression's attributes to trace
    * @param trace the trace to dump to
    * @param detail whether to include runtime specifics
    */
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean detail)
    {
        // dataType comes from the superclass. The attributes are written in the order type,
        // condition index, then index, else index, output index, and none of them depends on a
        // batch.
        trace.attribute("dataType", dataType.toString());
        trace.attribute("columnNo", columnNo);
        trace.attribute(ATTRIBUTE_THENCOLUMNNO, thenColumnNo);
        trace.attribute(ATTRIBUTE_ELSECOLUMNNO, elseColumnNo);
        // Writing outputColumnNo lets a trace reader match this expression to the column that
        // getColumnNo reports.
        trace.attribute("outputColumnNo", outputColumnNo);
    }
    
}
