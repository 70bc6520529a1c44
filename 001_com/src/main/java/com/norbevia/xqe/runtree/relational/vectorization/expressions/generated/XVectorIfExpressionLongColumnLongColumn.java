/*
 * Evaluates a vectorized IF over one row batch: each active row gets the then-column value when
 * its long condition is not null and equals exactly 1, and the else-column value otherwise,
 * written into an output long column. The constructor fixes four column indexes into the batch.
 * evaluate resolves them to LongColumnVector instances and their raw arrays, and getColumnNo
 * reports where the result lands. A repeating condition is handled by copying one whole input
 * column. Otherwise evaluate picks one of 32 specialised branch bodies, chosen by condition nulls,
 * then/else nulls and which inputs repeat, each holding a loop for a selection array and a loop
 * for dense rows.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

/**
 * IF x THEN y ELSE z for case when x is a long condition column (1 meaning true) and y and z are longs.
 */
public class XVectorIfExpressionLongColumnLongColumn extends XVectorExpression {
    /**
     * Fixed serialization version for this expression class, so serialized instances keep matching
     * this class while the value stays 1L.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Trace attribute names used by dumpExtraInfo for the then and else column indexes; the
     * condition and output indexes are written there under literal names instead.
     */
    private static final String ATTRIBUTE_THENCOLUMNNO = "thenColumnNo";
    private static final String ATTRIBUTE_ELSECOLUMNNO = "elseColumnNo";

    /**
     * Index in batch.columns of the condition column; evaluate casts that column to
     * LongColumnVector, and a row counts as true only when its value is exactly 1L.
     */
    private int columnNo;
    /**
     * Index in batch.columns of the column whose value is taken on true rows.
     */
    private int thenColumnNo;
    /**
     * Index in batch.columns of the column whose value is taken on false or null-condition rows.
     */
    private int elseColumnNo;
    /**
     * Index in batch.columns that evaluate writes into, and the value getColumnNo returns to
     * callers looking for the result.
     */
    private int outputColumnNo;

    /**
     * Arguments map in order to condition, then, else and output column. No range check happens
     * here; a bad index only fails inside evaluate, as an ArrayIndexOutOfBoundsException when
     * batch.columns is indexed.
     */
    public XVectorIfExpressionLongColumnLongColumn(int arg1ColumnNo, int arg2ColumnNo, int arg3ColumnNo,
                                                   int inOutputColumnNo) {
        columnNo = arg1ColumnNo;
        thenColumnNo = arg2ColumnNo;
        elseColumnNo = arg3ColumnNo;
        outputColumnNo = inOutputColumnNo;
    }

    /**
     * Leaves all four column indexes at the int default 0; nothing in this class assigns them
     * afterwards, so evaluate would read and write column 0 for every role.
     */
    public XVectorIfExpressionLongColumnLongColumn() {
    }

    /**
     * Do the work
     * @param context the context
     * @param batch the batch to evaluate
     */
    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) {
        // The base class's evaluate runs before any column of this expression is read, so whatever
        // it does to the batch is visible to the reads below.
        super.evaluate(context, batch);
        // When batch.selectedInUse is true, n is the count of entries in selected; otherwise rows
        // 0 to n-1 are processed directly.
        int n = batch.size;
        // An empty batch returns before any output flag is touched, so the output column's noNulls
        // and isRepeating keep whatever values they already had.
        if (n == 0) {
            return;
        }
        // Each cast throws ClassCastException if the column at that index is not a
        // LongColumnVector, and an out-of-range index throws before any output is written.
        LongColumnVector conditionColumnVector = (LongColumnVector) batch.columns[columnNo];
        LongColumnVector thenColumnVector = (LongColumnVector) batch.columns[thenColumnNo];
        LongColumnVector elseColumnVector = (LongColumnVector) batch.columns[elseColumnNo];
        LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
        long[] conditionVector = conditionColumnVector.vector;
        long[] thenVector = thenColumnVector.vector;
        long[] elseVector = elseColumnVector.vector;
        long[] outputVector = outputColumnVector.vector;
        // Only read when batch.selectedInUse is true; each loop below then maps j to row index i =
        // selected[j].
        int[] selected = batch.selected;
        boolean[] conditionIsNull = conditionColumnVector.isNull;
        boolean[] thenValueIsNull = thenColumnVector.isNull;
        boolean[] elseValueIsNull = elseColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;

        /*
         * The output can only contain nulls if the then or the else column can contain nulls. A repeating
         * condition copies the whole then or else column; otherwise each row is picked from the then or the
         * else column according to the condition.
         */
        outputColumnVector.noNulls = thenColumnVector.noNulls && elseColumnVector.noNulls;
        // The result is built row by row, so it is marked non-repeating even when both inputs
        // repeat. It is set before the repeating-condition branch as well, so the flag is already
        // written when copySelected is called.
        outputColumnVector.isRepeating = false;
        // With a repeating condition, only slot 0 of the condition is read. A null in slot 0
        // counts as false and takes the else column.
        if (conditionColumnVector.isRepeating) {
            // When conditionColumnVector.noNulls is true, the null flag in slot 0 is not consulted
            // at all. A value of 2 or -1 in slot 0 fails the 1L test just like 0 and takes the
            // else column; for example slot 0 = 1 with isNull[0] false copies the then column.
            if ((conditionColumnVector.noNulls || !conditionIsNull[0]) && conditionVector[0] == 1L) {
                // The whole chosen column is handed to copySelected together with the batch's
                // selection state and n, so the per-row loops below are skipped entirely for this
                // case.
                thenColumnVector.copySelected(batch.selectedInUse, selected, n, outputColumnVector);
            } else {
                elseColumnVector.copySelected(batch.selectedInUse, selected, n, outputColumnVector);
            }
            // Returning here keeps the per-row code from reading condition slots beyond 0, which a
            // repeating column does not fill.
            return;
        }
    
        // The condition has no nulls, so conditionIsNull is never read in this half and each row's
        // choice rests on conditionVector[i] == 1L alone. The next four branches split on which of
        // then and else may hold nulls.
        if (conditionColumnVector.noNulls) {
            // Neither input may hold nulls, so no loop in this branch writes outputIsNull; output
            // noNulls was already set true above for this case.
            if (thenColumnVector.noNulls && elseColumnVector.noNulls) {
                // With both inputs repeating, every row receives one of two constants. For example
                // then slot 0 = 7, else slot 0 = 9 and condition [1, 0, 3] give output [7, 9, 9].
                if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
                    if (batch.selectedInUse) {
                        // Only rows listed in selected are written. With selected = {0, 3} and n =
                        // 2, rows 0 and 3 get a value and rows 1 and 2 of the output keep their
                        // previous contents.
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[0];
                            } else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    } else {
                        // Without a selection, rows 0 to n-1 are written in order and every row in
                        // that range is overwritten.
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[0];
                            } else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    }
                } // then and else repeating
                else if (thenColumnVector.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[0];
                            } else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[0];
                            } else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    }
                } // then repeating, not else
                else if (elseColumnVector.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[i];
                            } else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[i];
                            } else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    }
                } // else repeating, not then
                else {  // neither is repeating
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[i];
                            } else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[i];
                            } else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    }
                } // neither repeating
            } // no nulls in then and else
            else if (thenColumnVector.noNulls) {
                if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[0];
                            } else {
                                outputVector[i] = elseVector[0];
                                // The repeating else null flag is copied along with its value. If
                                // elseValueIsNull[0] is true, every false row in this loop is
                                // flagged null, while elseVector[0] is still written into its
                                // value slot.
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[0];
                            } else {
                                outputVector[i] = elseVector[0];
                                // Same copy as the selected loop above, applied to rows 0 to n-1;
                                // the value is written even for a null else slot, so the null
                                // flag, not the value, decides how the row reads.
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    }
                } // then and else repeating
                else if (thenColumnVector.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[0];
                            } else {
                                outputVector[i] = elseVector[i];
                                // The else null flag is read at row i here, matching the
                                // non-repeating else value on the line above.
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[0];
                            } else {
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    }
                } // then repeat, else not repeat
                else if (elseColumnVector.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[i];
                            } else {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[i];
                            } else {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    }
                } // then not repeat, else repeat
                else { // no repeating columns
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[i];
                            } else {
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[i];
                            } else {
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    }
                } // no repeating columns
            } // no nulls in then, nulls in else
            else if (elseColumnVector.noNulls) {
                if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[0];
                                // With then slot 0 flagged null, every true row in this loop is
                                // flagged null, while false rows copy elseVector[0] and write no
                                // flag.
                                outputIsNull[i] = thenValueIsNull[0];
                            } else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[0];
                                outputIsNull[i] = thenValueIsNull[0];
                            } else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    }
                } // then and else repeating
                else if (thenColumnVector.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[0];
                                outputIsNull[i] = thenValueIsNull[0];
                            } else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[0];
                                outputIsNull[i] = thenValueIsNull[0];
                            } else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    }
                } // then repeat, else not repeat
                else if (elseColumnVector.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            } else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            } else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    }
                } // then not repeat, else repeat
                else { // none repeating
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            } else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            } else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    }
                } // none repeating
            } // no nulls in else, nulls in then
            else {  // nulls in both then and else
                if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[0];
                                // Example: then slot 0 is null and else slot 0 holds 5 with a
                                // false flag; condition [1, 0] gives row 0 flagged null and row 1
                                // = 5 flagged not null.
                                outputIsNull[i] = thenValueIsNull[0];
                            } else {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[0];
                                outputIsNull[i] = thenValueIsNull[0];
                            } else {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    }
                } // then and else repeating
                else if (thenColumnVector.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[0];
                                outputIsNull[i] = thenValueIsNull[0];
                            } else {
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[0];
                                outputIsNull[i] = thenValueIsNull[0];
                            } else {
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    }
                } // then repeating
                else if (elseColumnVector.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            } else {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            } else {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    }
                } // else repeating
                else { // none repeating
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            } else {
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            } else {
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    }
                }  // none repeating
            } // nulls in both then and else
        } // conditionColumnVector has no nulls
        else {  // conditionColumnVector has nulls
            // The condition may hold nulls, so every test below checks conditionIsNull[i] before
            // the value. A null slot never chooses then, whatever number it stores. The same 16
            // layouts as above follow, split first by then/else nulls and then by which inputs
            // repeat.
            if (thenColumnVector.noNulls && elseColumnVector.noNulls) {
                if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            // a NULL condition is treated as false and selects the else value
                            if ((! conditionIsNull[i]) && conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[0];
                            } else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            // Example: condition values [1, 0, 2, 1] with isNull [false, false,
                            // false, true] choose then, else, else, else. The last row stores 1
                            // but is null, so it takes the else value.
                            if ((! conditionIsNull[i]) && conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[0];
                            } else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    }
                } // then and else repeating
                else if (thenColumnVector.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if ((! conditionIsNull[i]) && conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[0];
                            } else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if ((! conditionIsNull[i]) && conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[0];
                            } else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    }
                } // then repeating
                else if (elseColumnVector.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if ((! conditionIsNull[i]) && conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[i];
                            } else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if ((! conditionIsNull[i]) && conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[i];
                            } else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    }
                } // else repeating
                else {
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if ((! conditionIsNull[i]) && conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[i];
                            } else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if ((! conditionIsNull[i]) && conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[i];
                            } else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    }
                } // none repeating
            } // then and else no nulls
            else if (thenColumnVector.noNulls) {
                if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if ((! conditionIsNull[i]) && conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[0];
                            } else {
                                outputVector[i] = elseVector[0];
                                // A row whose condition is null therefore becomes null in the
                                // output whenever elseValueIsNull[0] is true, and keeps
                                // elseVector[0] otherwise.
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if ((! conditionIsNull[i]) && conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[0];
                            } else {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    }
                } // then and else repeating 
                else if (thenColumnVector.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if ((! conditionIsNull[i]) && conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[0];
                            } else {
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if ((! conditionIsNull[i]) && conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[0];
                            } else {
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    }
                } // then repeating, (but not else)
                else if (elseColumnVector.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if ((! conditionIsNull[i]) && conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[i];
                            } else {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if ((! conditionIsNull[i]) && conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[i];
                            } else {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    }
                } // else is repeating, but not then
                else {  // none repeating in non-null then
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if ((! conditionIsNull[i]) && conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[i];
                            } else {
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if ((! conditionIsNull[i]) && conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[i];
                            } else {
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    }
                } // none repeating
            } // no nulls in then, nulls in else
            else if (elseColumnVector.noNulls) {
                if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if ((! conditionIsNull[i]) && conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[0];
                                // The then null flag at slot 0 is copied for every true row; rows
                                // sent to the else side, including null-condition rows, write only
                                // elseVector[0].
                                outputIsNull[i] = thenValueIsNull[0];
                            } else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if ((! conditionIsNull[i]) && conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[0];
                                outputIsNull[i] = thenValueIsNull[0];
                            } else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    }
                } // then and else repeating
                else if (thenColumnVector.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if ((! conditionIsNull[i]) && conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[0];
                                outputIsNull[i] = thenValueIsNull[0];
                            } else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if ((! conditionIsNull[i]) && conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[0];
                                outputIsNull[i] = thenValueIsNull[0];
                            } else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    }
                } // then repeating
                else if (elseColumnVector.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if ((! conditionIsNull[i]) && conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            } else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if ((! conditionIsNull[i]) && conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            } else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    }
                } // then not repeating, else repeating
                else {
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if ((! conditionIsNull[i]) && conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            } else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if ((! conditionIsNull[i]) && conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            } else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    }
                } // none repeating, but no nulls in else
            } // no nulls in else, nulls in then
            else {  // nulls in both then and else
                if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if ((! conditionIsNull[i]) && conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[0];
                                // Example: condition null at row 0 with else slot 0 flagged null
                                // gives a null output row even though then slot 0 may hold a
                                // value.
                                outputIsNull[i] = thenValueIsNull[0];
                            } else {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if ((! conditionIsNull[i]) && conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[0];
                                outputIsNull[i] = thenValueIsNull[0];
                            } else {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    }
                } // then and else repeating
                else if (thenColumnVector.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if ((! conditionIsNull[i]) && conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[0];
                                outputIsNull[i] = thenValueIsNull[0];
                            } else {
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if ((! conditionIsNull[i]) && conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[0];
                                outputIsNull[i] = thenValueIsNull[0];
                            } else {
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    }
                } // then repeating
                else if (elseColumnVector.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if ((! conditionIsNull[i]) && conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            } else {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if ((! conditionIsNull[i]) && conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            } else {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    }
                } // else repeating
                else {
                    // The fully general case: per-row condition nulls and per-row then/else values
                    // and flags, using the selected index mapping when a selection is in use.
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if ((! conditionIsNull[i]) && conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            } else {
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    } else {
                        // Dense counterpart of the loop above, covering rows 0 to n-1; it ends the
                        // last of the 32 layouts.
                        for(int i = 0; i != n; i++) {
                            if ((! conditionIsNull[i]) && conditionVector[i] == 1L) {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            } else {
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    }
                } // none repeating
            } // nulls in both then and else
        } // conditionColumnVector has nulls
    }

    /**
     * Reports the output column index, so a consumer of this expression reads its result from
     * batch.columns at that position rather than from any input column.
     */
    @Override
    public int getColumnNo() {
        return outputColumnNo;
    }

    /**
     * Writes the inherited data type and all four column indexes as trace attributes; the then and
     * else indexes use the shared attribute-name constants, while the condition and output indexes
     * use literal names.
     */
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        // dataType comes from the base class; its text form is recorded first, before the column
        // indexes.
        trace.attribute("dataType", dataType.toString());
        trace.attribute("columnNo", columnNo);
        trace.attribute(ATTRIBUTE_THENCOLUMNNO, thenColumnNo);
        trace.attribute(ATTRIBUTE_ELSECOLUMNNO, elseColumnNo);
        trace.attribute("outputColumnNo", outputColumnNo);
    }
}
