/*
 * Computes a row-wise IF over one batch of rows. For each active row it writes the decimal from
 * the THEN column when the row's long condition value equals exactly 1, and otherwise the decimal
 * from the ELSE column, into an output column of the same batch; a null condition counts as false.
 * All four columns are looked up by index in batch.columns on every call, and the class keeps only
 * those indices between calls. A repeating condition is settled once and the whole copy is handed
 * to copySelected of the chosen column. Otherwise evaluate picks one of 32 branches, each with a
 * selected and an unselected loop, by whether the condition has nulls, which of THEN and ELSE may
 * hold nulls, and which of them repeat. getColumnNo reports the output index, and dumpExtraInfo
 * writes all four indices to a trace.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

/**
 * Holds only four column indices and reads all column data from the batch passed to evaluate.
 * evaluate never changes these fields, so one instance gives the same column wiring for every
 * batch it is run on.
 */
public class XVectorIfExpressionDecimalColumnDecimalColumn
        extends XVectorExpression {
    /**
     * Java serialization reads this constant as the class's stream version when the class is
     * serializable, so changing it makes previously written streams unreadable.
     */
    private static final long serialVersionUID = 1;
    /**
     * Trace attribute names for the THEN and ELSE indices. The other three attribute names in
     * dumpExtraInfo are written inline as literals.
     */
    private static final String ATTRIBUTE_THENCOLUMNNO = "thenColumnNo";
    private static final String ATTRIBUTE_ELSECOLUMNNO = "elseColumnNo";

    /**
     * Index in batch.columns of the condition column, which evaluate casts to LongColumnVector.
     * Only the stored value 1 counts as true; every other value and a null both take ELSE.
     */
    private int columnNo;
    /**
     * Index of the column whose decimal is written for true rows. It must resolve to a
     * DecimalColumnVector or the cast in evaluate throws ClassCastException.
     */
    private int thenColumnNo;
    /**
     * Index of the column whose decimal is written for false or null-condition rows. It is also
     * cast to DecimalColumnVector.
     */
    private int elseColumnNo;
    /**
     * Index of the column that receives the results. It is also the value getColumnNo returns to
     * callers.
     */
    private int outputColumnNo;

    /**
     * Arguments map in order to condition, THEN, ELSE and output. No range or type check happens
     * here: a bad index only fails later, in evaluate, as ArrayIndexOutOfBoundsException at the
     * lookup or ClassCastException at the cast.
     */
    public XVectorIfExpressionDecimalColumnDecimalColumn(int arg1ColumnNo,
            int arg2ColumnNo, int arg3ColumnNo, int inOutputColumnNo) {
        this.columnNo = arg1ColumnNo;
        this.thenColumnNo = arg2ColumnNo;
        this.elseColumnNo = arg3ColumnNo;
        this.outputColumnNo = inOutputColumnNo;
    }

    /**
     * Leaves all four indices at Java's default of 0.
     */
    public XVectorIfExpressionDecimalColumnDecimalColumn() {
    }

    /**
     * Output values are BigDecimal references stored straight from the THEN or ELSE array, so the
     * output slot and the source slot then point to the same object. When the output index equals
     * an input index, that input's values are overwritten row by row in place as the loop runs.
     */
    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) {
        // Runs before any column is read, so anything the parent's evaluate writes into the batch
        // is visible to the lookups and reads below.
        super.evaluate(context, batch);

        // n counts active rows. With selectedInUse it is the number of leading entries of selected
        // that hold row indices; without it the active rows are 0 through n-1.
        int n = batch.size;
        // An empty batch returns before any flag is set, so the output column's noNulls,
        // isRepeating, values and null flags all stay as the previous writer left them.
        if (n == 0) {
            return;
        }

        // The lookup throws ArrayIndexOutOfBoundsException for an index past the end of
        // batch.columns, and the cast throws ClassCastException if the column holds another vector
        // type.
        LongColumnVector conditionColumnVector = (LongColumnVector) batch.columns[columnNo];
        DecimalColumnVector thenColumnVector = (DecimalColumnVector) batch.columns[thenColumnNo];
        DecimalColumnVector elseColumnVector = (DecimalColumnVector) batch.columns[elseColumnNo];
        DecimalColumnVector outputColumnVector = (DecimalColumnVector) batch.columns[outputColumnNo];
        // These locals are the same arrays the vectors hold, so every write through outputVector
        // and outputIsNull lands directly in the output column.
        long[] conditionVector = conditionColumnVector.vector;
        BigDecimal[] thenVector = thenColumnVector.vector;
        BigDecimal[] elseVector = elseColumnVector.vector;
        BigDecimal[] outputVector = outputColumnVector.vector;

        // selected is read only inside branches where batch.selectedInUse is true; the unselected
        // loops index rows directly.
        int[] selected = batch.selected;
        // The null-flag arrays are indexed by row, like the value arrays. A repeating column keeps
        // its single flag in slot 0, which the repeating branches below read for every row.
        boolean[] conditionIsNull = conditionColumnVector.isNull;
        boolean[] thenValueIsNull = thenColumnVector.isNull;
        boolean[] elseValueIsNull = elseColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;

        // The output can only be null where a THEN or ELSE value is null, because a null condition
        // is sent to ELSE instead of producing null. So condition nulls do not affect this flag.
        // Example: THEN noNulls true and ELSE noNulls false gives false.
        outputColumnVector.noNulls = thenColumnVector.noNulls &&
                elseColumnVector.noNulls;
        // The output is always marked non-repeating before the loops, even when the chosen input
        // repeats, because each active row gets its own slot written below.
        outputColumnVector.isRepeating = false;

        // A repeating condition selects one whole column; a null condition means ELSE.
        if (conditionColumnVector.isRepeating) {
            // noNulls short-circuits the test, so isNull[0] is consulted only when the vector
            // admits nulls. The value must be exactly 1. Example: a repeating value of 2, or a
            // null flag with a stored 1, both take the ELSE copy.
            if ((conditionColumnVector.noNulls || !conditionIsNull[0]) && conditionVector[0] == 1) {
                // The selection flag, the selected array and n are passed through unchanged, so
                // copySelected receives the same set of active rows that the loops below would
                // visit.
                thenColumnVector.copySelected(
                        batch.selectedInUse,selected, n, outputColumnVector);
            } else {
                elseColumnVector.copySelected(
                        batch.selectedInUse,selected, n, outputColumnVector);
            }
            // Returning here keeps the row loops from running over a repeating condition, whose
            // value sits only in slot 0; the loops below index conditionVector by row.
            return;
        }

        // Case 1: Condition vector has no conditional nulls.
        if (conditionColumnVector.noNulls) {
            if (thenColumnVector.noNulls && elseColumnVector.noNulls) {
                // Both inputs repeat, so only slot 0 of each is ever read. Example: then[0]=2.50,
                // else[0]=0.00, condition [1,0,1] gives output [2.50,0.00,2.50].
                if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
                    if (batch.selectedInUse) {
                        // j walks the positions in selected and i is the real row, so only listed
                        // rows are written. Example: selected=[3,7], n=2 writes rows 3 and 7 and
                        // leaves rows 0 to 2 and 4 to 6 untouched.
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                            } else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    } else {
                        // Without a selection, rows 0 through n-1 are written in order.
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                            } else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    }
                } else if (thenColumnVector.isRepeating) {
                    // Only THEN repeats, so true rows take thenVector[0] and false rows take
                    // elseVector at their own row.
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                            } else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                            } else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    }
                } else if (elseColumnVector.isRepeating) {
                    // Only ELSE repeats: true rows read thenVector[i], and false rows all get the
                    // single elseVector[0].
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                            } else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                            } else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    }
                } else {
                    // Neither input repeats, so both are read at row i. Example: condition [0,1],
                    // then [5,6], else [7,8] gives [7,6].
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                            } else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                            } else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    }
                }
            } else if (thenColumnVector.noNulls) {
                // The THEN column has no nulls, but the ELSE column may.
                if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
                    // In this section only rows that take ELSE copy a null flag. When ELSE
                    // repeats, that flag comes from slot 0, the same slot the value comes from.
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                            } else {
                                outputVector[i] = elseVector[0];
                                // The null flag travels with the value, because a slot whose flag
                                // is set may hold any reference; the flag, not the value, marks
                                // the row as null.
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                            } else {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    }
                } else if (thenColumnVector.isRepeating) {
                    // THEN repeats and ELSE is read per row, so each ELSE row copies both its
                    // value and its flag from row i.
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                            } else {
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                            } else {
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    }
                } else if (elseColumnVector.isRepeating) {
                    // ELSE repeats, so every false row gets the same value and the same null flag,
                    // both taken from slot 0.
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                            } else {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                            } else {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    }
                } else {
                    // Neither repeats: true rows copy only the value, and false rows copy both
                    // value and flag from row i.
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                            } else {
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                            } else {
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    }
                }
            } else if (elseColumnVector.noNulls) {
                // Mirror of the section above: here only THEN may hold nulls, so only true rows
                // copy a null flag and ELSE rows write just the value.
                if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                                // Both flag and value come from slot 0 because THEN repeats; every
                                // true row gets the same null state.
                                outputIsNull[i] = thenValueIsNull[0];
                            } else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                                outputIsNull[i] = thenValueIsNull[0];
                            } else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    }
                } else if (thenColumnVector.isRepeating) {
                    // THEN repeats while ELSE is read per row; only the true rows carry a flag,
                    // taken from slot 0.
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                                outputIsNull[i] = thenValueIsNull[0];
                            } else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                                outputIsNull[i] = thenValueIsNull[0];
                            } else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    }
                } else if (elseColumnVector.isRepeating) {
                    // ELSE repeats, so false rows all get elseVector[0]; true rows copy value and
                    // flag from their own row.
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            } else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            } else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    }
                } else {
                    // Neither repeats: true rows copy both value and flag at row i, and false rows
                    // copy only the value.
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            } else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            } else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    }
                }
            } else {
                // Both inputs may hold nulls, so every written row copies a flag together with its
                // value, from slot 0 for a repeating input and from row i otherwise.
                if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                                outputIsNull[i] = thenValueIsNull[0];
                            } else {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                                outputIsNull[i] = thenValueIsNull[0];
                            } else {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    }
                } else if (thenColumnVector.isRepeating) {
                    // THEN repeats: true rows take flag and value from slot 0, and false rows take
                    // them from row i of ELSE.
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                                outputIsNull[i] = thenValueIsNull[0];
                            } else {
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                                outputIsNull[i] = thenValueIsNull[0];
                            } else {
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    }
                } else if (elseColumnVector.isRepeating) {
                    // ELSE repeats: false rows take flag and value from slot 0, and true rows take
                    // them from row i of THEN.
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            } else {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            } else {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    }
                } else {
                    // Neither repeats, so every written row copies value and null flag from the
                    // same row of whichever input the condition picks.
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            } else {
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            } else {
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    }
                }
            }
        } else /* there are nulls in the conditional expression */ {
            // From here on, each row test checks the condition's null flag before its value.
            // Example: conditionIsNull[4]=true with conditionVector[4]=1 still takes ELSE, because
            // the stored long of a null row is not used.
            if (thenColumnVector.noNulls && elseColumnVector.noNulls) {
                if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            // The && evaluates the null check first, so a null row never reaches
                            // the value test. Any value other than 1, including 0 and negatives,
                            // also falls to ELSE.
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                            } else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                            } else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    }
                } else if (thenColumnVector.isRepeating) {
                    // THEN repeats and neither input has nulls, so only values are written;
                    // null-condition rows get elseVector[i].
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                            } else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                            } else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    }
                } else if (elseColumnVector.isRepeating) {
                    // ELSE repeats: false and null-condition rows all get elseVector[0], and true
                    // rows get thenVector[i].
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                            } else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                            } else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    }
                } else {
                    // Neither repeats. Example: condition [1, null, 0] with then [a,b,c] and else
                    // [x,y,z] gives [a,y,z].
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                            } else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                            } else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    }
                }
            } else if (thenColumnVector.noNulls) {
                // The conditional expression has nulls, but the THEN column
                // does not.  The output for a condition result of null is
                // from the ELSE column.
                if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
                    // Null-condition rows take the ELSE path, so they copy ELSE's null flag along
                    // with its value; here both come from slot 0.
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                            } else {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                            } else {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    }
                } else if (thenColumnVector.isRepeating) {
                    // THEN repeats and ELSE is read per row, so a null-condition row at i copies
                    // elseValueIsNull[i].
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                            } else {
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                            } else {
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    }
                } else if (elseColumnVector.isRepeating) {
                    // ELSE repeats: false and null-condition rows copy value and flag from slot 0.
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                            } else {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                            } else {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    }
                } else {
                    // Neither repeats: only the ELSE path copies a flag, because THEN has no nulls
                    // in this section.
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                            } else {
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                            } else {
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    }
                }
            } else if (elseColumnVector.noNulls) {
                // The conditional expression has nulls, but the ELSE column
                // does not.  The output for a condition result of null is
                // from the ELSE column.
                if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
                    // Only THEN may hold nulls, so only true non-null-condition rows copy a flag,
                    // here from slot 0; ELSE rows write only values.
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                                outputIsNull[i] = thenValueIsNull[0];
                            } else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                                outputIsNull[i] = thenValueIsNull[0];
                            } else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    }
                } else if (thenColumnVector.isRepeating) {
                    // THEN repeats: true rows copy value and flag from slot 0, while
                    // null-condition and false rows take elseVector[i].
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                                outputIsNull[i] = thenValueIsNull[0];
                            } else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                                outputIsNull[i] = thenValueIsNull[0];
                            } else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    }
                } else if (elseColumnVector.isRepeating) {
                    // ELSE repeats: true rows copy THEN's flag at row i, and all other rows share
                    // elseVector[0].
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            } else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            } else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    }
                } else {
                    // Neither repeats: a THEN row's flag comes from its own row; ELSE rows,
                    // including those with a null condition, get only a value.
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            } else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            } else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    }
                }
            } else {
                // The conditional expression and the THEN/ELSE columns have nulls.
                // NULL in the conditional means use the ELSE column.
                if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
                    // Every written row copies both a flag and a value. Rows with a null condition
                    // take ELSE's flag, so they end up null only if ELSE is null there.
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                                outputIsNull[i] = thenValueIsNull[0];
                            } else {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                                outputIsNull[i] = thenValueIsNull[0];
                            } else {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    }
                } else if (thenColumnVector.isRepeating) {
                    // THEN repeats: true rows share slot 0 of THEN, and every other row reads ELSE
                    // at row i.
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                                outputIsNull[i] = thenValueIsNull[0];
                            } else {
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[0];
                                outputIsNull[i] = thenValueIsNull[0];
                            } else {
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    }
                } else if (elseColumnVector.isRepeating) {
                    // ELSE repeats: false and null-condition rows share slot 0 of ELSE, and true
                    // rows read THEN at row i.
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            } else {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            } else {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    }
                } else {
                    // The most general loop: no repeating input, nulls possible everywhere, so
                    // flag and value are both copied from row i of the chosen input.
                    if (batch.selectedInUse) {
                        for(int j=0; j != n; j++) {
                            int i = selected[j];
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            } else {
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    } else {
                        for(int i = 0; i != n; i++) {
                            if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenVector[i];
                                outputIsNull[i] = thenValueIsNull[i];
                            } else {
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
     * Returns the output index, not the condition index, even though the condition's field is the
     * one named columnNo.
     */
    @Override
    public int getColumnNo() {
        return outputColumnNo;
    }

    /**
     * Writes five attributes and ignores includeRuntimeSpecifics. dataType is not declared in this
     * class, and its toString result is what gets traced.
     */
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute("dataType", dataType.toString());
        // Under the name columnNo this records the condition column's index, while the output
        // index goes under outputColumnNo.
        trace.attribute("columnNo", columnNo);
        trace.attribute(ATTRIBUTE_THENCOLUMNNO, thenColumnNo);
        trace.attribute(ATTRIBUTE_ELSECOLUMNNO, elseColumnNo);
        trace.attribute("outputColumnNo", outputColumnNo);
    }
}
