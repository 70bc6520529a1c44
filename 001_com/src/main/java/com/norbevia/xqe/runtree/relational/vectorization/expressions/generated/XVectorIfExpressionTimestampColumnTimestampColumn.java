package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

/**
 * The class contains run-time logic for executing
 * the IF expression in vector context:
 *      <condition_expr> THEN <then_expr> <else_expr>
 */
public class XVectorIfExpressionTimestampColumnTimestampColumn
        extends XVectorExpression {
    /**
     * This is serializable class.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Name of the trace event attribute that specifies the zero-based number
     * of the THEN-column.
     */
    private static final String ATTRIBUTE_THENCOLUMNNO = "thenColumnNo";
    /**
     * Name of the trace event attribute that specifies the zero-based number
     * of the ELSE-column.
     */
    private static final String ATTRIBUTE_ELSECOLUMNNO = "elseColumnNo";
    /**
     * The column number of the column holding the result of the
     * evaluation of the IF condition.
     */
    private int columnNo;
    /**
     * The column number of the column holding the result of the result.
     * This value will be copied into the output column.
     */
    private int thenColumnNo;
    /**
     * The column number of the column holding the result of the alternative result.
     * This value will be copied into the output column.
     */
    private int elseColumnNo;
    /**
     * The column number of the output column that we store our result into.
     */
    private int outputColumnNo;

    /**
     * Class constructor. The inputs to this constructor are
     * the column number of the column holding the result of the
     * evaluation of the IF condition, the column number of the then column,
     * the column number of the else column, and the output column number.
     * @param argColumnVector The column number of the column holding the result of the
     * evaluation of the IF condition.
     * @param thenColumnVector The column number of the column holding the result of the result.
     * This value will be copied into the output column.
     * @param elseColumnVector The column number of the column holding the result of the alternative result.
     * This value will be copied into the output column.
     * @param outputColumnVector The column number of the output column that we store our result into.
     */
    public XVectorIfExpressionTimestampColumnTimestampColumn(
            final int argColumnVector,
            final int thenColumnVector,
            final int elseColumnVector,
            final int outputColumnVector) {
        // The constructor does not check the column numbers. Each one must be a valid index into
        // vrb.columns, with the right vector type, when evaluate runs.
        columnNo = argColumnVector;
        thenColumnNo = thenColumnVector;
        elseColumnNo = elseColumnVector;
        // The output column may be the same index as an input column. In that case each row is
        // read before it is written, within the same loop step.
        outputColumnNo = outputColumnVector;
    }

    /**
     * Default constructor.
     */
    public XVectorIfExpressionTimestampColumnTimestampColumn() {
    }

    @Override
    public void evaluate(
            final XDataContext context,
            final XVectorRowBatch vrb) {
        // This call runs before any column array is fetched, so whatever it does to the batch is
        // already visible when the columns are read below.
        super.evaluate(context, vrb);
        int n = vrb.size;
        // An empty batch leaves the output column exactly as it was, including its noNulls and
        // isRepeating flags, because the return comes before they are set.
        if (n == 0) {
            return;
        }
        // Get an alias to the condition column vector.
        LongColumnVector condColumnVector = (LongColumnVector) vrb.columns[this.columnNo];
        // Get an alias to the then column vector.
        TimestampColumnVector thenColumnVector = (TimestampColumnVector) vrb.columns[this.thenColumnNo];
        // Get an alias to the else column vector.
        TimestampColumnVector elseColumnVector = (TimestampColumnVector) vrb.columns[this.elseColumnNo];
        // Get an alias to the output column
        TimestampColumnVector outputColumnVector = (TimestampColumnVector)
                vrb.columns[this.outputColumnNo];
        // Local aliases for the data and null arrays are taken once, outside the loops, so each
        // branch below only indexes arrays.
        long[] vector1 = condColumnVector.vector;
        TimestampColumnVector.UnixTimestamp[] vector2 = thenColumnVector.vector;
        TimestampColumnVector.UnixTimestamp[] vector3 = elseColumnVector.vector;
        TimestampColumnVector.UnixTimestamp[] outputVector =
                outputColumnVector.vector;
        // When selectedInUse is true, only the first n entries of sel are live row indexes, and
        // only those output rows are written. Rows not listed keep their old values and null
        // flags.
        int[] sel = vrb.selected;
        // condColVectorIsNull is read only in the branches where the condition column may have
        // nulls. When condition noNulls is true, these flags are never consulted.
        boolean[] condColVectorIsNull = condColumnVector.isNull;
        boolean[] thenColVectorIsNull = thenColumnVector.isNull;
        boolean[] elseColVectorIsNull = elseColumnVector.isNull;
        // outIsNull is written only on rows whose chosen input may hold nulls. In branches where
        // that input has no nulls, the flag for the row is not written.
        boolean[] outIsNull = outputColumnVector.isNull;
        // The output has no nulls only when neither THEN nor ELSE has any. The condition column is
        // left out on purpose, because a null condition never yields null: it picks the ELSE
        // value. For example, with THEN and ELSE both null-free, the output is null-free even if
        // every condition row is null.
        outputColumnVector.noNulls =
                thenColumnVector.noNulls && elseColumnVector.noNulls;
        // If the output col is repeating, make it not so.
        outputColumnVector.isRepeating = false;
        // Short-circuit for a repeating condition-column: copy either the THEN or the ELSE column.
        if (condColumnVector.isRepeating) {
            // A row takes the THEN value only when the condition value is exactly 1. Any other
            // value, such as 0, 2 or -1, takes the ELSE value. This same test is used in every
            // loop below.
            if ((condColumnVector.noNulls || !condColVectorIsNull[0]) && vector1[0] == 1) {
                // copySelected writes only the rows the batch uses, either the first n or the n
                // indexes in sel. It returns before any per-row loop, so the repeating condition
                // never reaches the per-row null checks below.
                thenColumnVector.copySelected(vrb.selectedInUse, sel, n, outputColumnVector);
            } else {
                elseColumnVector.copySelected(vrb.selectedInUse, sel, n, outputColumnVector);
            }
            // This return is required: the per-row loops below read vector1[i] for every i, but a
            // repeating condition column holds a valid value only at index 0.
            return;
        }
        /*
         * Condition-column is never null.
         */
        if (condColumnVector.noNulls) {
            /*
             * No nulls, can optimize NULL propagation checks.
             */
            if (thenColumnVector.noNulls && elseColumnVector.noNulls) {
                /*
                 * No nulls anywhere in the data, the fastest.
                 */
                if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
                    /*
                     * Both the THEN and ELSE data are repeating, the fastest.
                     */
                    if (vrb.selectedInUse) {
                        // Example: n = 3, sel = {4, 7, 9} and the condition values at rows 4, 7
                        // and 9 are 1, 0 and 2. Row 4 gets the THEN value, and rows 7 and 9 get
                        // the ELSE value. Output rows 0 to 3, 5, 6 and 8 are not touched.
                        for (int j = 0; j != n; ++j) {
                            int i = sel[j];
                            if (vector1[i] == 1) {
                                // The array element is an object reference, so the output slot
                                // points at the same UnixTimestamp instance as the input. A later
                                // change to that object would show in both columns. This holds for
                                // every assignment from vector2 or vector3 in this method.
                                outputVector[i] = vector2[0];
                            } else {
                                outputVector[i] = vector3[0];
                            }
                        }
                    } else {
                        // Without a selection vector, rows 0 to n-1 are processed in order, so row
                        // i of every column lines up with output row i.
                        for (int i = 0; i != n; ++i) {
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                            } else {
                                outputVector[i] = vector3[0];
                            }
                        }
                    }
                /*
                 * THEN data is repeating (and ELSE data is not).
                 */
                } else if (thenColumnVector.isRepeating) {
                    if (vrb.selectedInUse) {
                        for (int j = 0; j != n; ++j) {
                            int i = sel[j];
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                            } else {
                                // The ELSE column does not repeat in this branch, so its value is
                                // read at the same row i as the output.
                                outputVector[i] = vector3[i];
                            }
                        }
                    } else {
                        for (int i = 0; i != n; ++i) {
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                            } else {
                                outputVector[i] = vector3[i];
                            }
                        }
                    }
                /*
                 * Else clause handles the case when THEN data is not
                 * repeating (and ELSE data is).
                 */
                } else if (elseColumnVector.isRepeating) {
                    if (vrb.selectedInUse) {
                        for (int j = 0; j != n; ++j) {
                            int i = sel[j];
                            if (vector1[i] == 1) {
                                // Here THEN is read per row and ELSE at index 0, the reverse of
                                // the branch above.
                                outputVector[i] = vector2[i];
                            } else {
                                outputVector[i] = vector3[0];
                            }
                        }
                    } else {
                        for (int i = 0; i != n; ++i) {
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                            } else {
                                outputVector[i] = vector3[0];
                            }
                        }
                    }
                /*
                 * Else both THEN and ELSE data are non-repeating.
                 */
                } else {
                    if (vrb.selectedInUse) {
                        for (int j = 0; j != n; ++j) {
                            int i = sel[j];
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                            } else {
                                outputVector[i] = vector3[i];
                            }
                        }
                    } else {
                        for (int i = 0; i != n; ++i) {
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                            } else {
                                outputVector[i] = vector3[i];
                            }
                        }
                    }
                }
            /*
             * Condition column is not null, but THEN or
             * ELSE column can be null.
             */
            } else if (thenColumnVector.noNulls) {
                /*
                 * The THEN column is without nulls.
                 */
                if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
                    /*
                     * THEN and ELSE data are repeating.
                     */
                    if (vrb.selectedInUse) {
                        for (int j = 0; j != n; ++j) {
                            int i = sel[j];
                            if (vector1[i] == 1) {
                                // THEN has no nulls in this branch, so rows taking THEN write only
                                // the value and leave outIsNull[i] as it was.
                                outputVector[i] = vector2[0];
                            } else {
                                /*
                                 * Output can be null if the ELSE column is null.
                                 */
                                outputVector[i] = vector3[0];
                                // The ELSE column repeats, so its one null flag at index 0 applies
                                // to every row that takes the ELSE value.
                                outIsNull[i] = elseColVectorIsNull[0];
                            }
                        }
                    } else {
                        for (int i = 0; i != n; ++i) {
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                            } else {
                                /*
                                 * Output can be null if the ELSE column is null.
                                 */
                                outputVector[i] = vector3[0];
                                outIsNull[i] = elseColVectorIsNull[0];
                            }
                        }
                    }
                } else if (thenColumnVector.isRepeating) {
                    if (vrb.selectedInUse) {
                        for (int j = 0; j != n; ++j) {
                            int i = sel[j];
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                            } else {
                                /*
                                 * Output can be null if the ELSE column is null.
                                 */
                                outputVector[i] = vector3[i];
                                // ELSE does not repeat here, so the null flag is read at the same
                                // row i as the value.
                                outIsNull[i] = elseColVectorIsNull[i];
                            }
                        }
                    } else {
                        for (int i = 0; i != n; ++i) {
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[0];
                            } else {
                                /*
                                 * Output can be null if the ELSE column is null.
                                 */
                                outputVector[i] = vector3[i];
                                outIsNull[i] = elseColVectorIsNull[i];
                            }
                        }
                    }
                } else if (elseColumnVector.isRepeating) {
                    if (vrb.selectedInUse) {
                        for (int j = 0; j != n; ++j) {
                            int i = sel[j];
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                            } else {
                                /*
                                 * Output can be null if the ELSE column is null.
                                 */
                                outputVector[i] = vector3[0];
                                outIsNull[i] = elseColVectorIsNull[0];
                            }
                        }
                    } else {
                        for (int i = 0; i != n; ++i) {
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                            } else {
                                /*
                                 * Output can be null if the ELSE column is null.
                                 */
                                outputVector[i] = vector3[0];
                                outIsNull[i] = elseColVectorIsNull[0];
                            }
                        }
                    }
                } else {
                    if (vrb.selectedInUse) {
                        for (int j = 0; j != n; ++j) {
                            int i = sel[j];
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                            } else {
                                /*
                                 * Output can be null if the ELSE column is null.
                                 */
                                outputVector[i] = vector3[i];
                                outIsNull[i] = elseColVectorIsNull[i];
                            }
                        }
                    } else {
                        for (int i = 0; i != n; ++i) {
                            if (vector1[i] == 1) {
                                outputVector[i] = vector2[i];
                            } else {
                                outputVector[i] = vector3[i];
                                outIsNull[i] = elseColVectorIsNull[i];
                            }
                        }
                    }
                }
            /*
             * Else the ELSE column is without nulls, and THEN column can have nulls.
             */
            } else if (elseColumnVector.noNulls) {
                if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
                    if (vrb.selectedInUse) {
                        for (int j = 0; j != n; ++j) {
                            int i = sel[j];
                            if (vector1[i] == 1) {
                                /*
                                 * Output can be null if the THEN column is null.
                                 */
                                outputVector[i] = vector2[0];
                                // Only THEN may hold nulls in this branch, so only rows taking
                                // THEN copy a null flag. Rows taking ELSE write just the value.
                                outIsNull[i] = thenColVectorIsNull[0];
                            } else {
                                // ELSE has no nulls here, so no null flag is written for this row.
                                outputVector[i] = vector3[0];
                            }
                        }
                    } else {
                        for (int i = 0; i != n; ++i) {
                            if (vector1[i] == 1) {
                                /*
                                 * Output can be null if the THEN column is null.
                                 */
                                outputVector[i] = vector2[0];
                                outIsNull[i] = thenColVectorIsNull[0];
                            } else {
                                outputVector[i] = vector3[0];
                            }
                        }
                    }
                } else if (thenColumnVector.isRepeating) {
                    if (vrb.selectedInUse) {
                        for (int j = 0; j != n; ++j) {
                            int i = sel[j];
                            if (vector1[i] == 1) {
                                /*
                                 * Output can be null if the THEN column is null.
                                 */
                                outputVector[i] = vector2[0];
                                outIsNull[i] = thenColVectorIsNull[0];
                            } else {
                                outputVector[i] = vector3[i];
                            }
                        }
                    } else {
                        for (int i = 0; i != n; ++i) {
                            if (vector1[i] == 1) {
                                /*
                                 * Output can be null if the THEN column is null.
                                 */
                                outputVector[i] = vector2[0];
                                outIsNull[i] = thenColVectorIsNull[0];
                            } else {
                                outputVector[i] = vector3[i];
                            }
                        }
                    }
                } else if (elseColumnVector.isRepeating) {
                    if (vrb.selectedInUse) {
                        for (int j = 0; j != n; ++j) {
                            int i = sel[j];
                            if (vector1[i] == 1) {
                                /*
                                 * Output can be null if the THEN column is null.
                                 */
                                outputVector[i] = vector2[i];
                                outIsNull[i] = thenColVectorIsNull[i];
                            } else {
                                outputVector[i] = vector3[0];
                            }
                        }
                    } else {
                        for (int i = 0; i != n; ++i) {
                            if (vector1[i] == 1) {
                                /*
                                 * Output can be null if the THEN column is null.
                                 */
                                outputVector[i] = vector2[i];
                                outIsNull[i] = thenColVectorIsNull[i];
                            } else {
                                outputVector[i] = vector3[0];
                            }
                        }
                    }
                } else {
                    if (vrb.selectedInUse) {
                        for (int j = 0; j != n; ++j) {
                            int i = sel[j];
                            if (vector1[i] == 1) {
                                /*
                                 * Output can be null if the THEN column is null.
                                 */
                                outputVector[i] = vector2[i];
                                outIsNull[i] = thenColVectorIsNull[i];
                            } else {
                                outputVector[i] = vector3[i];
                            }
                        }
                    } else {
                        for (int i = 0; i != n; ++i) {
                            if (vector1[i] == 1) {
                                /*
                                 * Output can be null if the THEN column is null.
                                 */
                                outputVector[i] = vector2[i];
                                outIsNull[i] = thenColVectorIsNull[i];
                            } else {
                                outputVector[i] = vector3[i];
                            }
                        }
                    }
                }
            /*
             * Neither the THEN nor the ELSE columns are without nulls.
             * Note that the condition column never has nulls.
             */
            } else if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
                if (vrb.selectedInUse) {
                    for (int j = 0; j != n; ++j) {
                        int i = sel[j];
                        if (vector1[i] == 1) {
                            /*
                             * Output can be null if the THEN column is null.
                             */
                            outputVector[i] = vector2[0];
                            // Both inputs may hold nulls, so each row copies the null flag of
                            // whichever input it took. The flag is read at index 0 because both
                            // inputs repeat.
                            outIsNull[i] = thenColVectorIsNull[0];
                        } else {
                            /*
                             * Output can be null if the ELSE column is null.
                             */
                            outputVector[i] = vector3[0];
                            outIsNull[i] = elseColVectorIsNull[0];
                        }
                    }
                } else {
                    for (int i = 0; i != n; ++i) {
                        if (vector1[i] == 1) {
                            /*
                             * Output can be null if the THEN column is null.
                             */
                            outputVector[i] = vector2[0];
                            outIsNull[i] = thenColVectorIsNull[0];
                        } else {
                            /*
                             * Output can be null if the ELSE column is null.
                             */
                            outputVector[i] = vector3[0];
                            outIsNull[i] = elseColVectorIsNull[0];
                        }
                    }
                }
            } else if (thenColumnVector.isRepeating) {
                if (vrb.selectedInUse) {
                    for (int j = 0; j != n; ++j) {
                        int i = sel[j];
                        if (vector1[i] == 1) {
                            /*
                             * Output can be null if the THEN column is null.
                             */
                            outputVector[i] = vector2[0];
                            // THEN repeats and ELSE does not, so the THEN flag comes from index 0
                            // and the ELSE flag from row i.
                            outIsNull[i] = thenColVectorIsNull[0];
                        } else {
                            /*
                             * Output can be null if the ELSE column is null.
                             */
                            outputVector[i] = vector3[i];
                            outIsNull[i] = elseColVectorIsNull[i];
                        }
                    }
                } else {
                    for (int i = 0; i != n; ++i) {
                        if (vector1[i] == 1) {
                            /*
                             * Output can be null if the THEN column is null.
                             */
                            outputVector[i] = vector2[0];
                            outIsNull[i] = thenColVectorIsNull[0];
                        } else {
                            /*
                             * Output can be null if the ELSE column is null.
                             */
                            outputVector[i] = vector3[i];
                            outIsNull[i] = elseColVectorIsNull[i];
                        }
                    }
                }
            } else if (elseColumnVector.isRepeating) {
                if (vrb.selectedInUse) {
                    for (int j = 0; j != n; ++j) {
                        int i = sel[j];
                        if (vector1[i] == 1) {
                            /*
                             * Output can be null if the THEN column is null.
                             */
                            outputVector[i] = vector2[i];
                            // ELSE repeats and THEN does not, so the THEN flag comes from row i
                            // and the ELSE flag from index 0.
                            outIsNull[i] = thenColVectorIsNull[i];
                        } else {
                            /*
                             * Output can be null if the ELSE column is null.
                             */
                            outputVector[i] = vector3[0];
                            outIsNull[i] = elseColVectorIsNull[0];
                        }
                    }
                } else {
                    for (int i = 0; i != n; ++i) {
                        if (vector1[i] == 1) {
                            /*
                             * Output can be null if the THEN column is null.
                             */
                            outputVector[i] = vector2[i];
                            outIsNull[i] = thenColVectorIsNull[i];
                        } else {
                            /*
                             * Output can be null if the ELSE column is null.
                             */
                            outputVector[i] = vector3[0];
                            outIsNull[i] = elseColVectorIsNull[0];
                        }
                    }
                }
            // Neither the THEN nor the ELSE columns are repeating.
            } else {
                if (vrb.selectedInUse) {
                    for (int j = 0; j != n; ++j) {
                        int i = sel[j];
                        if (vector1[i] == 1) {
                            /*
                             * Output can be null if the THEN column is null.
                             */
                            outputVector[i] = vector2[i];
                            // Neither input repeats, so the value and the null flag both come from
                            // row i of the chosen input.
                            outIsNull[i] = thenColVectorIsNull[i];
                        } else {
                            /*
                             * Output can be null if the ELSE column is null.
                             */
                            outputVector[i] = vector3[i];
                            outIsNull[i] = elseColVectorIsNull[i];
                        }
                    }
                } else {
                    for (int i = 0; i != n; ++i) {
                        if (vector1[i] == 1) {
                            /*
                             * Output can be null if the THEN column is null.
                             */
                            outputVector[i] = vector2[i];
                            outIsNull[i] = thenColVectorIsNull[i];
                        } else {
                            /*
                             * Output can be null if the ELSE column is null.
                             */
                            outputVector[i] = vector3[i];
                            outIsNull[i] = elseColVectorIsNull[i];
                        }
                    }
                }
            }
        /*
        Condition column can have nulls.
         */
        } else if (thenColumnVector.noNulls && elseColumnVector.noNulls) {
            /*
             * No nulls, can optimize NULL propagation checks.
             */
            if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
                /*
                A null condition selects the ELSE value.
                 */
                if (vrb.selectedInUse) {
                    for (int j = 0; j != n; ++j) {
                        int i = sel[j];
                        // The null check comes first, so a null condition row never takes THEN,
                        // whatever its stored long value is. Example: a row with isNull true and a
                        // stored value of 1 still gets the ELSE value.
                        if (!condColVectorIsNull[i] && vector1[i] == 1) {
                            outputVector[i] = vector2[0];
                        } else {
                            outputVector[i] = vector3[0];
                        }
                    }
                } else {
                    for (int i = 0; i != n; ++i) {
                        // Same rule without a selection vector: the null condition check is
                        // applied to each of rows 0 to n-1.
                        if (!condColVectorIsNull[i] && vector1[i] == 1) {
                            outputVector[i] = vector2[0];
                        } else {
                            outputVector[i] = vector3[0];
                        }
                    }
                }
            } else if (thenColumnVector.isRepeating) {
                /*
                A null condition selects the ELSE value.
                 */
                if (vrb.selectedInUse) {
                    for (int j = 0; j != n; ++j) {
                        int i = sel[j];
                        if (!condColVectorIsNull[i] && vector1[i] == 1) {
                            outputVector[i] = vector2[0];
                        } else {
                            outputVector[i] = vector3[i];
                        }
                    }
                } else {
                    for (int i = 0; i != n; ++i) {
                        if (!condColVectorIsNull[i] && vector1[i] == 1) {
                            outputVector[i] = vector2[0];
                        } else {
                            outputVector[i] = vector3[i];
                        }
                    }
                }
            } else if (elseColumnVector.isRepeating) {
                /*
                A null condition selects the ELSE value.
                 */
                if (vrb.selectedInUse) {
                    for (int j = 0; j != n; ++j) {
                        int i = sel[j];
                        if (!condColVectorIsNull[i] && vector1[i] == 1) {
                            outputVector[i] = vector2[i];
                        } else {
                            outputVector[i] = vector3[0];
                        }
                    }
                } else {
                    for (int i = 0; i != n; ++i) {
                        if (!condColVectorIsNull[i] && vector1[i] == 1) {
                            outputVector[i] = vector2[i];
                        } else {
                            outputVector[i] = vector3[0];
                        }
                    }
                }
            } else {
                /*
                A null condition selects the ELSE value.
                 */
                if (vrb.selectedInUse) {
                    for (int j = 0; j != n; ++j) {
                        int i = sel[j];
                        if (!condColVectorIsNull[i] && vector1[i] == 1) {
                            outputVector[i] = vector2[i];
                        } else {
                            outputVector[i] = vector3[i];
                        }
                    }
                } else {
                    for (int i = 0; i != n; ++i) {
                        if (!condColVectorIsNull[i] && vector1[i] == 1) {
                            outputVector[i] = vector2[i];
                        } else {
                            outputVector[i] = vector3[i];
                        }
                    }
                }
            }
        /*
        Else either the THEN column, or the ELSE column can have nulls.
        Moreover, the condition column can also have nulls.
         */
        } else if (thenColumnVector.noNulls) {
            /*
             * The THEN column is without nulls.
             */
            if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
                /*
                A null condition selects the ELSE value.
                 */
                if (vrb.selectedInUse) {
                    for (int j = 0; j != n; ++j) {
                        int i = sel[j];
                        // A null condition sends the row to ELSE, so that row also copies the ELSE
                        // null flag. Its output is null only if the ELSE value is null.
                        if (!condColVectorIsNull[i] && vector1[i] == 1) {
                            outputVector[i] = vector2[0];
                        } else {
                            /*
                             * Output can be null if the ELSE column is null.
                             */
                            outputVector[i] = vector3[0];
                            // For a row with a null condition and a null repeating ELSE, the
                            // output row becomes null.
                            outIsNull[i] = elseColVectorIsNull[0];
                        }
                    }
                } else {
                    for (int i = 0; i != n; ++i) {
                        if (!condColVectorIsNull[i] && vector1[i] == 1) {
                            outputVector[i] = vector2[0];
                        } else {
                            /*
                             * Output can be null if the ELSE column is null.
                             */
                            outputVector[i] = vector3[0];
                            outIsNull[i] = elseColVectorIsNull[0];
                        }
                    }
                }
            } else if (thenColumnVector.isRepeating) {
                /*
                A null condition selects the ELSE value.
                 */
                if (vrb.selectedInUse) {
                    for (int j = 0; j != n; ++j) {
                        int i = sel[j];
                        if (!condColVectorIsNull[i] && vector1[i] == 1) {
                            outputVector[i] = vector2[0];
                        } else {
                            /*
                             * Output can be null if the ELSE column is null.
                             */
                            outputVector[i] = vector3[i];
                            outIsNull[i] = elseColVectorIsNull[i];
                        }
                    }
                } else {
                    for (int i = 0; i != n; ++i) {
                        if (!condColVectorIsNull[i] && vector1[i] == 1) {
                            outputVector[i] = vector2[0];
                        } else {
                            /*
                             * Output can be null if the ELSE column is null.
                             */
                            outputVector[i] = vector3[i];
                            outIsNull[i] = elseColVectorIsNull[i];
                        }
                    }
                }
            } else if (elseColumnVector.isRepeating) {
                /*
                A null condition selects the ELSE value.
                 */
                if (vrb.selectedInUse) {
                    for (int j = 0; j != n; ++j) {
                        int i = sel[j];
                        if (!condColVectorIsNull[i] && vector1[i] == 1) {
                            outputVector[i] = vector2[i];
                        } else {
                            /*
                             * Output can be null if the ELSE column is null.
                             */
                            outputVector[i] = vector3[0];
                            outIsNull[i] = elseColVectorIsNull[0];
                        }
                    }
                } else {
                    for (int i = 0; i != n; ++i) {
                        if (!condColVectorIsNull[i] && vector1[i] == 1) {
                            outputVector[i] = vector2[i];
                        } else {
                            /*
                             * Output can be null if the ELSE column is null.
                             */
                            outputVector[i] = vector3[0];
                            outIsNull[i] = elseColVectorIsNull[0];
                        }
                    }
                }
            } else {
                /*
                A null condition selects the ELSE value.
                 */
                if (vrb.selectedInUse) {
                    for (int j = 0; j != n; ++j) {
                        int i = sel[j];
                        // THEN has no nulls here, so rows taking THEN leave outIsNull[i]
                        // unwritten.
                        if (!condColVectorIsNull[i] && vector1[i] == 1) {
                            outputVector[i] = vector2[i];
                        } else {
                            outputVector[i] = vector3[i];
                            outIsNull[i] = elseColVectorIsNull[i];
                        }
                    }
                } else {
                    for (int i = 0; i != n; ++i) {
                        if (!condColVectorIsNull[i] && vector1[i] == 1) {
                            outputVector[i] = vector2[i];
                        } else {
                            outputVector[i] = vector3[i];
                            outIsNull[i] = elseColVectorIsNull[i];
                        }
                    }
                }
            }
        /*
         * Else the ELSE column is without nulls, and the THEN column has nulls.
         * the condition column can also have nulls.
         */
        } else if (elseColumnVector.noNulls) {
            if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
                /*
                A null condition selects the ELSE value.
                 */
                if (vrb.selectedInUse) {
                    for (int j = 0; j != n; ++j) {
                        int i = sel[j];
                        // Only rows with a non-null condition equal to 1 copy the THEN null flag.
                        // A null condition row takes ELSE, which has no nulls here, so no flag is
                        // written for it.
                        if (!condColVectorIsNull[i] && vector1[i] == 1) {
                            /*
                             * Output can be null if the THEN column is null.
                             */
                            outputVector[i] = vector2[0];
                            outIsNull[i] = thenColVectorIsNull[0];
                        } else {
                            outputVector[i] = vector3[0];
                        }
                    }
                } else {
                    for (int i = 0; i != n; ++i) {
                        if (!condColVectorIsNull[i] && vector1[i] == 1) {
                            /*
                             * Output can be null if the THEN column is null.
                             */
                            outputVector[i] = vector2[0];
                            outIsNull[i] = thenColVectorIsNull[0];
                        } else {
                            outputVector[i] = vector3[0];
                        }
                    }
                }
            } else if (thenColumnVector.isRepeating) {
                /*
                A null condition selects the ELSE value.
                 */
                if (vrb.selectedInUse) {
                    for (int j = 0; j != n; ++j) {
                        int i = sel[j];
                        if (!condColVectorIsNull[i] && vector1[i] == 1) {
                            /*
                             * Output can be null if the THEN column is null.
                             */
                            outputVector[i] = vector2[0];
                            outIsNull[i] = thenColVectorIsNull[0];
                        } else {
                            outputVector[i] = vector3[i];
                        }
                    }
                } else {
                    for (int i = 0; i != n; ++i) {
                        if (!condColVectorIsNull[i] && vector1[i] == 1) {
                            /*
                             * Output can be null if the THEN column is null.
                             */
                            outputVector[i] = vector2[0];
                            outIsNull[i] = thenColVectorIsNull[0];
                        } else {
                            outputVector[i] = vector3[i];
                        }
                    }
                }
            } else if (elseColumnVector.isRepeating) {
                /*
                A null condition selects the ELSE value.
                 */
                if (vrb.selectedInUse) {
                    for (int j = 0; j != n; ++j) {
                        int i = sel[j];
                        if (!condColVectorIsNull[i] && vector1[i] == 1) {
                            /*
                             * Output can be null if the THEN column is null.
                             */
                            outputVector[i] = vector2[i];
                            outIsNull[i] = thenColVectorIsNull[i];
                        } else {
                            outputVector[i] = vector3[0];
                        }
                    }
                } else {
                    for (int i = 0; i != n; ++i) {
                        if (!condColVectorIsNull[i] && vector1[i] == 1) {
                            /*
                             * Output can be null if the THEN column is null.
                             */
                            outputVector[i] = vector2[i];
                            outIsNull[i] = thenColVectorIsNull[i];
                        } else {
                            outputVector[i] = vector3[0];
                        }
                    }
                }
            } else {
                /*
                A null condition selects the ELSE value.
                 */
                if (vrb.selectedInUse) {
                    for (int j = 0; j != n; ++j) {
                        int i = sel[j];
                        if (!condColVectorIsNull[i] && vector1[i] == 1) {
                            /*
                             * Output can be null if the THEN column is null.
                             */
                            outputVector[i] = vector2[i];
                            outIsNull[i] = thenColVectorIsNull[i];
                        } else {
                            outputVector[i] = vector3[i];
                        }
                    }
                } else {
                    for (int i = 0; i != n; ++i) {
                        if (!condColVectorIsNull[i] && vector1[i] == 1) {
                            /*
                             * Output can be null if the THEN column is null.
                             */
                            outputVector[i] = vector2[i];
                            outIsNull[i] = thenColVectorIsNull[i];
                        } else {
                            outputVector[i] = vector3[i];
                        }
                    }
                }
            }
        /*
         * Nulls can exist in the condition, THEN and ELSE columns.
         */
        } else if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
            /*
            A null condition selects the ELSE value.
             */
            if (vrb.selectedInUse) {
                for (int j = 0; j != n; ++j) {
                    int i = sel[j];
                    // This is the most general case: the condition, THEN and ELSE may all hold
                    // nulls. Every row copies the null flag of the input it chose.
                    if (!condColVectorIsNull[i] && vector1[i] == 1) {
                        /*
                         * Output can be null if the THEN column is null.
                         */
                        outputVector[i] = vector2[0];
                        // With a repeating THEN, a THEN null flag at index 0 makes every row that
                        // takes THEN null.
                        outIsNull[i] = thenColVectorIsNull[0];
                    } else {
                        /*
                         * Output can be null if the ELSE column is null.
                         */
                        outputVector[i] = vector3[0];
                        // A row whose condition is null or not equal to 1 ends up here and
                        // inherits the ELSE null flag at index 0.
                        outIsNull[i] = elseColVectorIsNull[0];
                    }
                }
            } else {
                for (int i = 0; i != n; ++i) {
                    if (!condColVectorIsNull[i] && vector1[i] == 1) {
                        /*
                         * Output can be null if the THEN column is null.
                         */
                        outputVector[i] = vector2[0];
                        outIsNull[i] = thenColVectorIsNull[0];
                    } else {
                        /*
                         * Output can be null if the ELSE column is null.
                         */
                        outputVector[i] = vector3[0];
                        outIsNull[i] = elseColVectorIsNull[0];
                    }
                }
            }
        } else if (thenColumnVector.isRepeating) {
            /*
            A null condition selects the ELSE value.
             */
            if (vrb.selectedInUse) {
                for (int j = 0; j != n; ++j) {
                    int i = sel[j];
                    // THEN repeats and ELSE does not: the THEN flag comes from index 0 and the
                    // ELSE flag from row i.
                    if (!condColVectorIsNull[i] && vector1[i] == 1) {
                        /*
                         * Output can be null if the THEN column is null.
                         */
                        outputVector[i] = vector2[0];
                        outIsNull[i] = thenColVectorIsNull[0];
                    } else {
                        /*
                         * Output can be null if the ELSE column is null.
                         */
                        outputVector[i] = vector3[i];
                        outIsNull[i] = elseColVectorIsNull[i];
                    }
                }
            } else {
                for (int i = 0; i != n; ++i) {
                    if (!condColVectorIsNull[i] && vector1[i] == 1) {
                        /*
                         * Output can be null if the THEN column is null.
                         */
                        outputVector[i] = vector2[0];
                        outIsNull[i] = thenColVectorIsNull[0];
                    } else {
                        /*
                         * Output can be null if the ELSE column is null.
                         */
                        outputVector[i] = vector3[i];
                        outIsNull[i] = elseColVectorIsNull[i];
                    }
                }
            }
        } else if (elseColumnVector.isRepeating) {
            /*
            A null condition selects the ELSE value.
             */
            if (vrb.selectedInUse) {
                for (int j = 0; j != n; ++j) {
                    int i = sel[j];
                    // ELSE repeats and THEN does not: the THEN flag comes from row i and the ELSE
                    // flag from index 0.
                    if (!condColVectorIsNull[i] && vector1[i] == 1) {
                        /*
                         * Output can be null if the THEN column is null.
                         */
                        outputVector[i] = vector2[i];
                        outIsNull[i] = thenColVectorIsNull[i];
                    } else {
                        /*
                         * Output can be null if the ELSE column is null.
                         */
                        outputVector[i] = vector3[0];
                        outIsNull[i] = elseColVectorIsNull[0];
                    }
                }
            } else {
                for (int i = 0; i != n; ++i) {
                    if (!condColVectorIsNull[i] && vector1[i] == 1) {
                        /*
                         * Output can be null if the THEN column is null.
                         */
                        outputVector[i] = vector2[i];
                        outIsNull[i] = thenColVectorIsNull[i];
                    } else {
                        /*
                         * Output can be null if the ELSE column is null.
                         */
                        outputVector[i] = vector3[0];
                        outIsNull[i] = elseColVectorIsNull[0];
                    }
                }
            }
        } else {
            /*
            A null condition selects the ELSE value.
             */
            if (vrb.selectedInUse) {
                for (int j = 0; j != n; ++j) {
                    int i = sel[j];
                    // Neither input repeats: the value and the null flag come from row i of the
                    // input the condition chose.
                    if (!condColVectorIsNull[i] && vector1[i] == 1) {
                        /*
                         * Output can be null if the THEN column is null.
                         */
                        outputVector[i] = vector2[i];
                        outIsNull[i] = thenColVectorIsNull[i];
                    } else {
                        /*
                         * Output can be null if the ELSE column is null.
                         */
                        outputVector[i] = vector3[i];
                        outIsNull[i] = elseColVectorIsNull[i];
                    }
                }
            } else {
                for (int i = 0; i != n; ++i) {
                    if (!condColVectorIsNull[i] && vector1[i] == 1) {
                        /*
                         * Output can be null if the THEN column is null.
                         */
                        outputVector[i] = vector2[i];
                        outIsNull[i] = thenColVectorIsNull[i];
                    } else {
                        /*
                         * Output can be null if the ELSE column is null.
                         */
                        outputVector[i] = vector3[i];
                        outIsNull[i] = elseColVectorIsNull[i];
                    }
                }
            }
        }
    }

    @Override
    public int getColumnNo() {
        // Returns the output column, so anything that reads this expression's result reads
        // outputColumnNo, not the condition column.
        return this.outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(
            final XQETrace trace,
            final boolean includeRuntimeSpecifics) {
        // dataType is used here without a null check, so it must be set before tracing.
        trace.attribute("dataType", this.dataType.toString());
        // The condition column number is written under the literal name "columnNo", while the THEN
        // and ELSE numbers use the constants above.
        trace.attribute("columnNo", this.columnNo);
        trace.attribute(ATTRIBUTE_THENCOLUMNNO, this.thenColumnNo);
        trace.attribute(ATTRIBUTE_ELSECOLUMNNO, this.elseColumnNo);
        // These attributes are recorded no matter what includeRuntimeSpecifics is set to.
        trace.attribute("outputColumnNo", this.outputColumnNo);
    }
}
