/*
 * Evaluates a per-row IF over one batch: a long condition column picks, row by row, a value from a
 * long THEN column or a double ELSE column and writes it with its null flag into a double output
 * column. The four column indexes are fixed at construction and looked up in the batch on every
 * evaluate call; nothing else is kept between calls. A repeating condition is handled at once by
 * copying the whole chosen column. Otherwise a tree of branches on the condition's nulls, the THEN
 * and ELSE columns' nulls and repeating flags, and the batch's selection picks one of sixty-four
 * nearly identical loops. getColumnNo reports the output index, and dumpExtraInfo writes the
 * indexes to a trace.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Implements a vectorized expression for IF (col1, col2, col3)
 * with a long condition column, a long THEN column and a double ELSE column.
 */
public class XVectorIfExpressionLongColumnDoubleColumn extends XVectorExpression {

    private static final long serialVersionUID = (long)1;

    /**
     * Trace attribute names for the THEN and ELSE column indexes, used by dumpExtraInfo; the other
     * attribute names there are written inline as literals.
     */
    private static final String ATTRIBUTE_THENCOLUMNNO   = "thenColumnNo";
    private static final String ATTRIBUTE_ELSECOLUMNNO   = "elseColumnNo";
    
    /**
     * Index in the batch's columns array of the long condition column; a row takes THEN only when
     * its value there is exactly 1 and not null.
     */
    private int columnNo;
    /**
     * Index of the long THEN column; its values are widened to double when they are written into
     * the output.
     */
    private int thenColumnNo;
    /**
     * Index of the double ELSE column, used for every row whose condition is null or holds any
     * value other than 1.
     */
    private int elseColumnNo;
    /**
     * Index of the double column that receives the results; evaluate overwrites its active rows
     * and resets its noNulls and isRepeating flags on each non-empty batch.
     */
    private int outputColumnNo;

    /**
     * Stores the four batch column indexes without checking them, so a bad index or a column of
     * the wrong vector type only shows up as an exception when evaluate reads or casts it.
     */
    public XVectorIfExpressionLongColumnDoubleColumn( int inColumnNo, int inThenColumnNo, int inElseColumnNo, int inOutputColumnNo ) {
        columnNo = inColumnNo;
        thenColumnNo = inThenColumnNo;
        elseColumnNo = inElseColumnNo;
        outputColumnNo = inOutputColumnNo;
    }

    /**
     * As written, this leaves all four column indexes at their default of 0.
     */
    public XVectorIfExpressionLongColumnDoubleColumn() {
    }

    /**
     * Fills the output column for the batch's active rows: sel[0..size-1] when batch.selectedInUse
     * is set, otherwise rows 0..size-1, and only those output rows are written. Each row takes the
     * THEN value when its condition is not null and equals exactly 1, and the ELSE value
     * otherwise. Example: cond [1, 0, 2, null], THEN [10, 20, 30, 40] and ELSE [1.5, 2.5, 3.5,
     * 4.5] with no selection give output [10.0, 2.5, 3.5, 4.5], since 2 is not 1 and a null
     * condition falls to ELSE.
     */
    @Override
    public void evaluate( XDataContext context, XVectorRowBatch batch ) {
        // The base class's evaluation step runs first, before the empty-batch check, so it happens
        // even when this expression writes nothing.
        super.evaluate( context, batch );

        // size counts the active rows; with a selection it is the number of valid entries in sel,
        // not the highest row index.
        int size = batch.size;

        // An empty batch returns at once, leaving the output vector's values and its noNulls and
        // isRepeating flags exactly as they were.
        if ( size == 0 ) {
            return;
        }

        // These casts throw ClassCastException if a configured index points at a column of another
        // vector type: the condition and THEN must be long vectors, and the ELSE and output must
        // be double vectors.
        LongColumnVector condColVector = (LongColumnVector) batch.columns[ columnNo ];
        LongColumnVector thenColVector = (LongColumnVector) batch.columns[ thenColumnNo ];
        DoubleColumnVector elseColVector = (DoubleColumnVector) batch.columns[ elseColumnNo ];
        DoubleColumnVector outputColVector = (DoubleColumnVector) batch.columns[ outputColumnNo ];
        // Local array references keep the hot loops below to plain array reads and writes;
        // outputVector and outputIsNull refer to the output column's own arrays, so writing to
        // them fills that column directly.
        long[] cond = condColVector.vector;
        long[] vector1 = thenColVector.vector;
        double[] vector2 = elseColVector.vector;
        double[] outputVector = outputColVector.vector;
        // sel is only read when batch.selectedInUse is true; otherwise row indexes run from 0 to
        // size - 1 directly.
        int[] sel = batch.selected;
        // Null flags are per row, except in a repeating vector, where entry 0 stands for every
        // row; each loop below reads index 0 or index i to match.
        boolean[] condIsnull = condColVector.isNull;
        boolean[] vector1IsNull = thenColVector.isNull;
        boolean[] vector2IsNull = elseColVector.isNull;
        boolean[] outputIsNull = outputColVector.isNull;

        // We do not need to do a column reset since we are carefully changing the output.
        outputColVector.noNulls = thenColVector.noNulls && elseColVector.noNulls;
        // The noNulls line above makes the output null-free only when both THEN and ELSE declare
        // no nulls; a null condition alone never makes an output row null, because it selects
        // ELSE. The repeating flag is cleared because the loops below fill each active row
        // separately.
        outputColVector.isRepeating = false;

        // When the condition repeats, entry 0 decides for every row, so the whole active set is
        // copied from one column in a single call instead of a loop.
        if ( condColVector.isRepeating ) {
        
            // Entry 0 counts as true only if it is not null and equals exactly 1; when noNulls is
            // set, the isNull array is not consulted at all. Example: cond[0] = 1 copies THEN for
            // all active rows, while cond[0] = 0, cond[0] = 5 or a null entry copies ELSE.
            if ( ( condColVector.noNulls || !condIsnull[ 0 ] ) && cond[0] == 1L ) {
                // The copy is handed to the chosen input vector's copySelected, passing the
                // batch's selection flag, sel, size and the output column; here the source is the
                // long THEN vector and the target is the double output.
                thenColVector.copySelected( batch.selectedInUse, sel, size, outputColVector);
            } else {
                elseColVector.copySelected( batch.selectedInUse, sel, size, outputColVector);
            }
            // Returning here keeps the per-row loops below from running over the values just
            // copied.
            return;
        }

        // Separate loops per null and repeating combination of the condition, THEN and ELSE columns.
        if ( condColVector.noNulls ) {
            // The condition has no nulls, so each test below is just cond[i] == 1L. With neither
            // input holding nulls, no isNull entry is written, which matches the output's noNulls
            // being set to true above.
            if ( thenColVector.noNulls && elseColVector.noNulls ) {
                // Both inputs repeat, so each row only chooses between two fixed values. Example:
                // cond [1, 0, 1], THEN entry 0 = 7 and ELSE entry 0 = 0.5 give output [7.0, 0.5,
                // 7.0].
                if ( thenColVector.isRepeating && elseColVector.isRepeating ) {
                    if ( batch.selectedInUse ) {
                        // Selected path: j walks the first size entries of sel and i is the real
                        // row index; rows not listed in sel keep their old output values.
                        for ( int j = 0; j != size; j++ ) {
                            int i = sel[ j ];
                            if ( cond[ i ] == 1L ) {
                                // The long THEN value is widened to double by Java's assignment
                                // rules, so a long whose magnitude exceeds 2^53 may round to the
                                // nearest representable double.
                                outputVector[ i ] = vector1[ 0 ];
                            } else {
                                outputVector[ i ] = vector2[ 0 ];
                            }
                        }
                    } else {
                        // Unselected path: rows 0 to size - 1 are all active, so i is used
                        // directly as the row index.
                        for ( int i = 0 ; i != size; i++ ) {
                            if ( cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ 0 ];
                            } else {
                                outputVector[ i ] = vector2[ 0 ];
                            }
                        }
                    }
                } else if ( thenColVector.isRepeating ) {
                    if ( batch.selectedInUse ) {
                        for ( int j = 0; j != size; j++ ) {
                            int i = sel[ j ];
                            if ( cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ 0 ];
                            } else {
                                outputVector[ i ] = vector2[ i ];
                            }
                        }
                    } else {
                        // Example: cond [0, 1], THEN entry 0 = 4 and ELSE [2.0, 9.0] give [2.0,
                        // 4.0].
                        for ( int i = 0 ; i != size; i++ ) {
                            if ( cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ 0 ];
                            } else {
                                outputVector[ i ] = vector2[ i ];
                            }
                        }
                    }
                } else if ( elseColVector.isRepeating ) {
                    if ( batch.selectedInUse ) {
                        for ( int j = 0; j != size; j++ ) {
                            int i = sel[ j ];
                            if ( cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ i ];
                            } else {
                                outputVector[ i ] = vector2[ 0 ];
                            }
                        }
                    } else {
                        // Example: cond [1, 3], THEN [6, 8] and ELSE entry 0 = 1.25 give [6.0,
                        // 1.25]; 3 is not 1, so ELSE is chosen.
                        for ( int i = 0; i != size; i++ ) {
                            if ( cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ i ];
                            } else {
                                outputVector[ i ] = vector2[ 0 ];
                            }
                        }
                    }
                } else {
                    if ( batch.selectedInUse ) {
                        for ( int j = 0; j != size; j++ ) {
                            int i = sel[ j ];
                            if ( cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ i ];
                            } else {
                                outputVector[ i ] = vector2[ i ];
                            }
                        }
                    } else {
                        for ( int i = 0; i != size; i++ ) {
                            if ( cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ i ];
                            } else {
                                outputVector[ i ] = vector2[ i ];
                            }
                        }
                    }
                }
            } else if ( thenColVector.noNulls ) {
                if ( thenColVector.isRepeating && elseColVector.isRepeating ) {
                    if ( batch.selectedInUse ) {
                        for ( int j = 0; j != size; j++ ) {
                            int i = sel[ j ];
                            if ( cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ 0 ];
                            } else {
                                outputVector[ i ] = vector2[ 0 ];
                                // A repeating ELSE that is null at entry 0 marks every row that
                                // chooses ELSE as null.
                                outputIsNull[ i ] = vector2IsNull[ 0 ];
                            }
                        }
                    } else {
                        for ( int i = 0 ; i != size; i++ ) {
                            if ( cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ 0 ];
                            } else {
                                outputVector[ i ] = vector2[ 0 ];
                                outputIsNull[ i ] = vector2IsNull[ 0 ];
                            }
                        }
                    }
                } else if ( thenColVector.isRepeating ) {
                    // THEN repeats without nulls, so rows taking it write only the value; rows
                    // taking ELSE read both value and flag at index i.
                    if ( batch.selectedInUse ) {
                        for ( int j = 0; j != size; j++ ) {
                            int i = sel[ j ];
                            if ( cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ 0 ];
                            } else {
                                outputVector[ i ] = vector2[ i ];
                                // ELSE's null flag is taken at the same row index as its value, so
                                // each output value and its flag come from the same ELSE row.
                                outputIsNull[ i ] = vector2IsNull[ i ];
                            }
                        }
                    } else {
                        for (int i = 0 ; i != size; i++ ) {
                            if ( cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ 0 ];
                            } else {
                                outputVector[ i ] = vector2[ i ];
                                outputIsNull[ i ] = vector2IsNull[ i ];
                            }
                        }
                    }
                } else if ( elseColVector.isRepeating ) {
                    // ELSE repeats and may be null, so its entry 0 flag applies to every row that
                    // takes ELSE.
                    if ( batch.selectedInUse ) {
                        for ( int j = 0; j != size; j++ ) {
                            int i = sel[ j ];
                            if ( cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ i ];
                            } else {
                                outputVector[ i ] = vector2[ 0 ];
                                outputIsNull[ i ] = vector2IsNull[ 0 ];
                            }
                        }
                    } else {
                        for ( int i = 0; i != size; i++ ) {
                            if ( cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ i ];
                            } else {
                                outputVector[ i ] = vector2[ 0 ];
                                outputIsNull[ i ] = vector2IsNull[ 0 ];
                            }
                        }
                    }
                } else {
                    // Neither input repeats; ELSE's flag at i is copied only on the ELSE side of
                    // each row.
                    if ( batch.selectedInUse ) {
                        for ( int j = 0; j != size; j++ ) {
                            int i = sel[ j ];
                            if ( cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ i ];
                            } else {
                                outputVector[ i ] = vector2[ i ];
                                outputIsNull[ i ] = vector2IsNull[ i ];
                            }
                        }
                    } else {
                        for ( int i = 0; i != size; i++ ) {
                            if ( cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ i ];
                            } else {
                                outputVector[ i ] = vector2[ i ];
                                outputIsNull[ i ] = vector2IsNull[ i ];
                            }
                        }
                    }
                }
            } else if ( elseColVector.noNulls ) {
                if ( thenColVector.isRepeating && elseColVector.isRepeating ) {
                    if ( batch.selectedInUse ) {
                        for ( int j = 0; j != size; j++ ) {
                            int i = sel[ j ];
                            if ( cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ 0 ];
                                // Example: THEN repeats with entry 0 null; every row with cond 1
                                // gets outputIsNull true, and its value slot still receives the
                                // widened THEN entry 0.
                                outputIsNull[ i ] = vector1IsNull[ 0 ];
                            } else {
                                outputVector[ i ] = vector2[ 0 ];
                            }
                        }
                    } else {
                        for (int i = 0 ; i != size; i++ ) {
                            if ( cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ 0 ];
                                outputIsNull[ i ] = vector1IsNull[ 0 ];
                            } else {
                                outputVector[ i ] = vector2[ 0 ];
                            }
                        }
                    }
                } else if ( thenColVector.isRepeating ) {
                    // THEN repeats and may be null, while ELSE is read per row and never sets a
                    // flag.
                    if ( batch.selectedInUse ) {
                        for ( int j = 0; j != size; j++ ) {
                            int i = sel[ j ];
                            if ( cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ 0 ];
                                outputIsNull[ i ] = vector1IsNull[ 0 ];
                            } else {
                                outputVector[ i ] = vector2[ i ];
                            }
                        }
                    } else {
                        for ( int i = 0; i != size; i++ ) {
                            if ( cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ 0 ];
                                outputIsNull[ i ] = vector1IsNull[ 0 ];
                            } else {
                                outputVector[ i ] = vector2[ i ];
                            }
                        }
                    }
                } else if ( elseColVector.isRepeating ) {
                    if ( batch.selectedInUse ) {
                        for ( int j = 0; j != size; j++ ) {
                            int i = sel[ j ];
                            if ( cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ i ];
                                // Per-row THEN flags: a row with cond 1 is null in the output
                                // exactly when THEN is null at that row.
                                outputIsNull[ i ] = vector1IsNull[ i ];
                            } else {
                                outputVector[ i ] = vector2[ 0 ];
                            }
                        }
                    } else {
                        for ( int i = 0; i != size; i++ ) {
                            if ( cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ i ];
                                outputIsNull[ i ] = vector1IsNull[ i ];
                            } else {
                                outputVector[ i ] = vector2[ 0 ];
                            }
                        }
                    }
                } else {
                    // Both inputs are read per row; only THEN carries null flags into the output.
                    if ( batch.selectedInUse ) {
                        for ( int j = 0; j != size; j++ ) {
                            int i = sel[ j ];
                            if ( cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ i ];
                                outputIsNull[ i ] = vector1IsNull[ i ];
                            } else {
                                outputVector[ i ] = vector2[ i ];
                            }
                        }
                    } else {
                        for ( int i = 0; i != size; i++ ) {
                            if ( cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ i ];
                                outputIsNull[ i ] = vector1IsNull[ i ];
                            } else {
                                outputVector[ i ] = vector2[ i ];
                            }
                        }
                    }
                }
            } else {
                if ( thenColVector.isRepeating && elseColVector.isRepeating ) {
                    if ( batch.selectedInUse ) {
                        for ( int j = 0; j != size; j++ ) {
                            int i = sel[ j ];
                            if ( cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ 0 ];
                                // Example: cond [1, 0], THEN entry 0 null and ELSE entry 0 not
                                // null give output flags [true, false].
                                outputIsNull[ i ] = vector1IsNull[ 0 ];
                            } else {
                                outputVector[ i ] = vector2[ 0 ];
                                outputIsNull[ i ] = vector2IsNull[ 0 ];
                            }
                        }
                    } else {
                        for (int i = 0 ; i != size; i++ ) {
                            if ( cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ 0 ];
                                outputIsNull[ i ] = vector1IsNull[ 0 ];
                            } else {
                                outputVector[ i ] = vector2[ 0 ];
                                outputIsNull[ i ] = vector2IsNull[ 0 ];
                            }
                        }
                    }
                } else if ( thenColVector.isRepeating ) {
                    // THEN flags come from entry 0 and ELSE flags from the row. Example: cond [1,
                    // 0], THEN entry 0 not null and ELSE null at row 1 give flags [false, true].
                    if ( batch.selectedInUse ) {
                        for ( int j = 0; j != size; j++ ) {
                            int i = sel[ j ];
                            if ( cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ 0 ];
                                outputIsNull[ i ] = vector1IsNull[ 0 ];
                            } else {
                                outputVector[ i ] = vector2[ i ];
                                outputIsNull[ i ] = vector2IsNull[ i ];
                            }
                        }
                    } else {
                        for ( int i = 0; i != size; i++ ) {
                            if ( cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ 0 ];
                                outputIsNull[ i ] = vector1IsNull[ 0 ];
                            } else {
                                outputVector[ i ] = vector2[ i ];
                                outputIsNull[ i ] = vector2IsNull[ i ];
                            }
                        }
                    }
                } else if ( elseColVector.isRepeating ) {
                    // Here THEN is read per row and ELSE from entry 0, each together with its
                    // flag.
                    if ( batch.selectedInUse ) {
                        for ( int j = 0; j != size; j++ ) {
                            int i = sel[ j ];
                            if ( cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ i ];
                                outputIsNull[ i ] = vector1IsNull[ i ];
                            } else {
                                outputVector[ i ] = vector2[ 0 ];
                                outputIsNull[ i ] = vector2IsNull[ 0 ];
                            }
                        }
                    } else {
                        for ( int i = 0; i != size; i++ ) {
                            if ( cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ i ];
                                outputIsNull[ i ] = vector1IsNull[ i ];
                            } else {
                                outputVector[ i ] = vector2[ 0 ];
                                outputIsNull[ i ] = vector2IsNull[ 0 ];
                            }
                        }
                    }
                } else {
                    // The most general loop for a null-free condition: both inputs are read per
                    // row for value and flag.
                    if ( batch.selectedInUse ) {
                        for ( int j = 0; j != size; j++ ) {
                            int i = sel[ j ];
                            if ( cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ i ];
                                outputIsNull[ i ] = vector1IsNull[ i ];
                            } else {
                                outputVector[ i ] = vector2[ i ];
                                outputIsNull[ i ] = vector2IsNull[ i ];
                            }
                        }
                    } else {
                        for ( int i = 0; i != size; i++ ) {
                            if ( cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ i ];
                                outputIsNull[ i ] = vector1IsNull[ i ];
                            } else {
                                outputVector[ i ] = vector2[ i ];
                                outputIsNull[ i ] = vector2IsNull[ i ];
                            }
                        }
                    }
                }
            }
        } else {
            // The condition may hold nulls, so each test checks !condIsnull[i] first and a null
            // condition row takes ELSE whatever is stored in cond[i]. Otherwise the loops in this
            // half match those above, group for group.
            if ( thenColVector.noNulls && elseColVector.noNulls ) {
                if ( thenColVector.isRepeating && elseColVector.isRepeating ) {
                    if ( batch.selectedInUse ) {
                        for ( int j = 0; j != size; j++ ) {
                            int i = sel[ j ];
                            // Example: a null cond[i] with a stored value of 1 still takes ELSE,
                            // because the null check comes first and short-circuits the
                            // comparison.
                            if ( !condIsnull[ i ] && cond[i] == 1L ) {
                                outputVector[ i ] = vector1[ 0 ];
                            } else {
                                outputVector[ i ] = vector2[ 0 ];
                            }
                        }
                    } else {
                        for ( int i = 0 ; i != size; i++ ) {
                            if ( !condIsnull[ i ] && cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ 0 ];
                            } else {
                                outputVector[ i ] = vector2[ 0 ];
                            }
                        }
                    }
                } else if ( thenColVector.isRepeating ) {
                    // With a repeating THEN, rows whose condition is non-null and equal to 1 get
                    // THEN entry 0; all others get the row's own ELSE value.
                    if ( batch.selectedInUse ) {
                        for ( int j = 0; j != size; j++ ) {
                            int i = sel[ j ];
                            if ( !condIsnull[ i ] && cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ 0 ];
                            } else {
                                outputVector[ i ] = vector2[ i ];
                            }
                        }
                    } else {
                        for ( int i = 0 ; i != size; i++ ) {
                            if ( !condIsnull[ i ] && cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ 0 ];
                            } else {
                                outputVector[ i ] = vector2[ i ];
                            }
                        }
                    }
                } else if ( elseColVector.isRepeating ){
                    // Null condition rows and rows holding any value other than 1 both fall to
                    // ELSE entry 0.
                    if ( batch.selectedInUse ) {
                        for ( int j = 0; j != size; j++ ) {
                            int i = sel[ j ];
                            if ( !condIsnull[ i ] && cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ i ];
                            } else {
                                outputVector[ i ] = vector2[ 0 ];
                            }
                        }
                    } else {
                        for ( int i = 0 ; i != size; i++ ) {
                            if ( !condIsnull[ i ] && cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ i ];
                            } else {
                                outputVector[ i ] = vector2[ 0 ];
                            }
                        }
                    }
                } else {
                    // No input repeats and neither THEN nor ELSE holds nulls; only the condition's
                    // null flags are read.
                    if ( batch.selectedInUse ) {
                        for ( int j = 0; j != size; j++ ) {
                            int i = sel[ j ];
                            if ( !condIsnull[ i ] && cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ i ];
                            } else {
                                outputVector[ i ] = vector2[ i ];
                            }
                        }
                    } else {
                        for ( int i = 0; i != size; i++ ) {
                            if ( !condIsnull[ i ] && cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ i ];
                            } else {
                                outputVector[ i ] = vector2[ i ];
                            }
                        }
                    }
                }
            } else if ( thenColVector.noNulls ) {
                // As in the matching group for a null-free condition, except that null condition
                // rows also go to ELSE and so also copy ELSE's null flag.
                if ( thenColVector.isRepeating && elseColVector.isRepeating ) {
                    if ( batch.selectedInUse ) {
                        for ( int j = 0; j != size; j++ ) {
                            int i = sel[ j ];
                            if ( !condIsnull[ i ] && cond[i] == 1L ) {
                                outputVector[ i ] = vector1[ 0 ];
                            } else {
                                outputVector[ i ] = vector2[ 0 ];
                                outputIsNull[ i ] = vector2IsNull[ 0 ];
                            }
                        }
                    } else {
                        for ( int i = 0 ; i != size; i++ ) {
                            if ( !condIsnull[ i ] && cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ 0 ];
                            } else {
                                outputVector[ i ] = vector2[ 0 ];
                                outputIsNull[ i ] = vector2IsNull[ 0 ];
                            }
                        }
                    }
                } else if ( thenColVector.isRepeating ) {
                    if ( batch.selectedInUse ) {
                        for ( int j = 0; j != size; j++ ) {
                            int i = sel[ j ];
                            if ( !condIsnull[ i ] && cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ 0 ];
                            } else {
                                outputVector[ i ] = vector2[ i ];
                                // A row with a null condition is therefore null in the output only
                                // if ELSE is null at that row.
                                outputIsNull[ i ] = vector2IsNull[ i ];
                            }
                        }
                    } else {
                        for ( int i = 0 ; i != size; i++ ) {
                            if ( !condIsnull[ i ] && cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ 0 ];
                            } else {
                                outputVector[ i ] = vector2[ i ];
                                outputIsNull[ i ] = vector2IsNull[ i ];
                            }
                        }
                    }
                } else if ( elseColVector.isRepeating ) {
                    // Repeating ELSE: every row that falls to ELSE, whether by a null condition or
                    // a value other than 1, shares entry 0's value and flag.
                    if ( batch.selectedInUse ) {
                        for ( int j = 0; j != size; j++ ) {
                            int i = sel[ j ];
                            if ( !condIsnull[ i ] && cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ i ];
                            } else {
                                outputVector[ i ] = vector2[ 0 ];
                                outputIsNull[ i ] = vector2IsNull[ 0 ];
                            }
                        }
                    } else {
                        for ( int i = 0; i != size; i++ ) {
                            if ( !condIsnull[ i ] && cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ i ];
                            } else {
                                outputVector[ i ] = vector2[ 0 ];
                                outputIsNull[ i ] = vector2IsNull[ 0 ];
                            }
                        }
                    }
                } else {
                    if ( batch.selectedInUse ) {
                        for ( int j = 0; j != size; j++ ) {
                            int i = sel[ j ];
                            if ( !condIsnull[ i ] && cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ i ];
                            } else {
                                outputVector[ i ] = vector2[ i ];
                                outputIsNull[ i ] = vector2IsNull[ i ];
                            }
                        }
                    } else {
                        for ( int i = 0; i != size; i++ ) {
                            if ( !condIsnull[ i ] && cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ i ];
                            } else {
                                outputVector[ i ] = vector2[ i ];
                                outputIsNull[ i ] = vector2IsNull[ i ];
                            }
                        }
                    }
                }
            } else if ( elseColVector.noNulls ) {
                // ELSE has no nulls: null condition rows take ELSE and get no flag written; only
                // rows taking THEN copy THEN's flag.
                if ( thenColVector.isRepeating && elseColVector.isRepeating ) {
                    if ( batch.selectedInUse ) {
                        for ( int j = 0; j != size; j++ ) {
                            int i = sel[ j ];
                            if ( !condIsnull[ i ] && cond[i] == 1L ) {
                                outputVector[ i ] = vector1[ 0 ];
                                outputIsNull[ i ] = vector1IsNull[ 0 ];
                            } else {
                                outputVector[ i ] = vector2[ 0 ];
                            }
                        }
                    } else {
                        for ( int i = 0 ; i != size; i++ ) {
                            if ( !condIsnull[ i ] && cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ 0 ];
                                outputIsNull[ i ] = vector1IsNull[ 0 ];
                            } else {
                                outputVector[ i ] = vector2[ 0 ];
                            }
                        }
                    }
                } else if ( thenColVector.isRepeating ) {
                    // THEN entry 0 and its flag serve every row whose condition is non-null and
                    // equal to 1.
                    if ( batch.selectedInUse ) {
                        for ( int j = 0; j != size; j++ ) {
                            int i = sel[ j ];
                            if ( !condIsnull[ i ] && cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ 0 ];
                                outputIsNull[ i ] = vector1IsNull[ 0 ];
                            } else {
                                outputVector[ i ] = vector2[ i ];
                            }
                        }
                    } else {
                        for ( int i = 0 ; i != size; i++ ) {
                            if ( !condIsnull[ i ] && cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ 0 ];
                                outputIsNull[ i ] = vector1IsNull[ 0 ];
                            } else {
                                outputVector[ i ] = vector2[ i ];
                            }
                        }
                    }
                } else if ( elseColVector.isRepeating ) {
                    if ( batch.selectedInUse ) {
                        for ( int j = 0; j != size; j++ ) {
                            int i = sel[ j ];
                            if ( !condIsnull[ i ] && cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ i ];
                                outputIsNull[ i ] = vector1IsNull[ i ];
                            } else {
                                outputVector[ i ] = vector2[ 0 ];
                            }
                        }
                    } else {
                        for ( int i = 0; i != size; i++ ) {
                            if ( !condIsnull[ i ] && cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ i ];
                                outputIsNull[ i ] = vector1IsNull[ i ];
                            } else {
                                outputVector[ i ] = vector2[ 0 ];
                            }
                        }
                    }
                } else {
                    // Both inputs are read per row; the condition's null flag only decides the
                    // branch, and THEN alone supplies output null flags.
                    if ( batch.selectedInUse ) {
                        for ( int j = 0; j != size; j++ ) {
                            int i = sel[ j ];
                            if ( !condIsnull[ i ]  && cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ i ];
                                outputIsNull[ i ] = vector1IsNull[ i ];
                            } else {
                                outputVector[ i ] = vector2[ i ];
                            }
                        }
                    } else {
                        for ( int i = 0; i != size; i++ ) {
                            if ( !condIsnull[ i ] && cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ i ];
                                outputIsNull[ i ] = vector1IsNull[ i ];
                            } else {
                                outputVector[ i ] = vector2[ i ];
                            }
                        }
                    }
                }
            } else {
                // The most general case: condition, THEN and ELSE may all hold nulls, and every
                // active row writes both a value and a null flag from its chosen input.
                if ( thenColVector.isRepeating && elseColVector.isRepeating ) {
                    if ( batch.selectedInUse ) {
                        for ( int j = 0; j != size; j++ ) {
                            int i = sel[ j ];
                            if ( !condIsnull[ i ] && cond[i] == 1L ) {
                                outputVector[ i ] = vector1[ 0 ];
                                outputIsNull[ i ] = vector1IsNull[ 0 ];
                            } else {
                                outputVector[ i ] = vector2[ 0 ];
                                // Example: cond [null, 1], ELSE entry 0 null and THEN entry 0 = 3
                                // not null give output flags [true, false] and value 3.0 in row 1.
                                outputIsNull[ i ] = vector2IsNull[ 0 ];
                            }
                        }
                    } else {
                        for ( int i = 0 ; i != size; i++ ) {
                            if ( !condIsnull[ i ] && cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ 0 ];
                                outputIsNull[ i ] = vector1IsNull[ 0 ];
                            } else {
                                outputVector[ i ] = vector2[ 0 ];
                                outputIsNull[ i ] = vector2IsNull[ 0 ];
                            }
                        }
                    }
                } else if ( thenColVector.isRepeating ) {
                    // Example: cond [1, null], THEN entry 0 = 2 not null and ELSE [0.0, 5.5] with
                    // row 1 not null give [2.0, 5.5], with both flags false.
                    if ( batch.selectedInUse ) {
                        for ( int j = 0; j != size; j++ ) {
                            int i = sel[ j ];
                            if ( !condIsnull[ i ] && cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ 0 ];
                                outputIsNull[ i ] = vector1IsNull[ 0 ];
                            } else {
                                outputVector[ i ] = vector2[ i ];
                                outputIsNull[ i ] = vector2IsNull[ i ];
                            }
                        }
                    } else {
                        for ( int i = 0 ; i != size; i++ ) {
                            if ( !condIsnull[ i ] && cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ 0 ];
                                outputIsNull[ i ] = vector1IsNull[ 0 ];
                            } else {
                                outputVector[ i ] = vector2[ i ];
                                outputIsNull[ i ] = vector2IsNull[ i ];
                            }
                        }
                    }
                } else if ( elseColVector.isRepeating ) {
                    // THEN is read per row with its flag, and ELSE entry 0 with its flag covers
                    // null condition rows as well as rows not equal to 1.
                    if ( batch.selectedInUse ) {
                        for ( int j = 0; j != size; j++ ) {
                            int i = sel[ j ];
                            if ( !condIsnull[ i ] && cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ i ];
                                outputIsNull[ i ] = vector1IsNull[ i ];
                            } else {
                                outputVector[ i ] = vector2[ 0 ];
                                outputIsNull[ i ] = vector2IsNull[ 0 ];
                            }
                        }
                    } else {
                        for ( int i = 0; i != size; i++ ) {
                            if ( !condIsnull[ i ] && cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ i ];
                                outputIsNull[ i ] = vector1IsNull[ i ];
                            } else {
                                outputVector[ i ] = vector2[ 0 ];
                                outputIsNull[ i ] = vector2IsNull[ 0 ];
                            }
                        }
                    }
                } else {
                    // Final fallback with nothing repeating: the condition, both inputs and their
                    // flags are all read at the row index.
                    if ( batch.selectedInUse ) {
                        for ( int j = 0; j != size; j++ ) {
                            int i = sel[ j ];
                            if ( !condIsnull[ i ] && cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ i ];
                                outputIsNull[ i ] = vector1IsNull[ i ];
                            } else {
                                outputVector[ i ] = vector2[ i ];
                                outputIsNull[ i ] = vector2IsNull[ i ];
                            }
                        }
                    } else {
                        // Unselected variant of the same fallback, covering rows 0 to size - 1.
                        for ( int i = 0; i != size; i++ ) {
                            if ( !condIsnull[ i ] && cond[ i ] == 1L ) {
                                outputVector[ i ] = vector1[ i ];
                                outputIsNull[ i ] = vector1IsNull[ i ];
                            } else {
                                outputVector[ i ] = vector2[ i ];
                                outputIsNull[ i ] = vector2IsNull[ i ];
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports the output column index, not the condition index stored in columnNo, so callers find
     * the result where evaluate wrote it.
     */
    @Override
    public int getColumnNo() {
        return outputColumnNo;
    }

    /**
     * Writes this expression's settings to the trace: the inherited dataType and the four column
     * indexes; the verbose flag is not read here.
     */
    @Override
    public void dumpExtraInfo( XQETrace trace, boolean verbose ) {
        // dataType comes from the base class and must be non-null here, since toString is called
        // on it directly.
        trace.attribute( "dataType", dataType.toString() );
        trace.attribute( "columnNo", columnNo );
        // The THEN and ELSE indexes use the shared attribute name constants, while the condition
        // and output indexes use inline names.
        trace.attribute( ATTRIBUTE_THENCOLUMNNO, thenColumnNo );
        trace.attribute( ATTRIBUTE_ELSECOLUMNNO, elseColumnNo );
        trace.attribute( "outputColumnNo", outputColumnNo );
    }

}
