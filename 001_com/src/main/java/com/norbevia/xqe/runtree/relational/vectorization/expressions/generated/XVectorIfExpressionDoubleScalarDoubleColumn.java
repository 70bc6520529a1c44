/*
 * Computes a per-row conditional over a row batch. A row whose long condition column holds exactly
 * 1, and is not null, gets the fixed double thenValue in the double output column. Every other row
 * gets that row's value from a double else column. evaluate settles one case up front from the
 * condition's repeating and null-free flags, the else column's null-free and repeating flags, and
 * whether the batch uses a selection array, then runs a loop that tests only what that case needs.
 * Column indexes and thenValue are fixed at construction and reported by getColumnNo and
 * dumpExtraInfo.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

/**
 * XVectorIfExpressionDoubleScalarDoubleColumn Class has then scalar else column then is stored in column always
 */
public class XVectorIfExpressionDoubleScalarDoubleColumn extends XVectorExpression {

    private static final long serialVersionUID = 1L;

    private static final String ATTRIBUTE_THENVALUE    ="thenValue";
    private static final String ATTRIBUTE_ELSECOLUMNNO ="elseColumnNo";

    /**
     * Index in batch.columns of the long condition column; a row takes thenValue only where its
     * value is exactly 1 and it is not null, so 0, 2 or -1 all select the else side.
     */
    private int                 columnNo;
    /**
     * Constant written to every row whose condition selects the then side; since it is never null,
     * the output's noNulls flag can follow the else column alone.
     */
    private double              thenValue;
    /**
     * Index of the double column that supplies value and null flag for rows that do not select
     * thenValue.
     */
    private int                 elseColumnNo;
    /**
     * Index of the double column evaluate writes into; getColumnNo returns this rather than the
     * condition index.
     */
    private int                 outputColumnNo;

    /**
     * Stores the indexes without checking them, so an index past batch.columns or a column of
     * another vector type surfaces only later, as an exception thrown in evaluate.
     */
    public XVectorIfExpressionDoubleScalarDoubleColumn(int inColumnNo, double inThenValue, int inElseColumnNo, int theOutputColumn) {
        super();      
        columnNo       = inColumnNo;
        thenValue      = inThenValue;
        elseColumnNo   = inElseColumnNo;

        outputColumnNo = theOutputColumn;
    }

    /**
     * Leaves every field at its Java default, so all three column indexes are 0 and thenValue is
     * 0.0; nothing in this class assigns them afterwards.
     */
    public XVectorIfExpressionDoubleScalarDoubleColumn() {
        super();
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) {

        super.evaluate(context, batch);
        
        // With a selection in use, n is how many entries of sel to read; otherwise rows 0 to n-1
        // are processed.
        int   n     = batch.size;
        
        // An empty batch returns before any cast or flag change, so the output column keeps
        // whatever state it already had.
        if (n == 0) {
            return;
        }

        // These casts require a LongColumnVector for the condition and DoubleColumnVectors for the
        // else and output columns; any other type throws ClassCastException here.
        LongColumnVector    conditionColumnVector = (LongColumnVector)  batch.columns[columnNo];
        DoubleColumnVector       elseColumnVector = (DoubleColumnVector)  batch.columns[elseColumnNo];
        DoubleColumnVector                   outputColVector = (DoubleColumnVector)  batch.columns[outputColumnNo];

        long []             conditionVector       = conditionColumnVector.vector;
        double []                elseVector       = elseColumnVector.vector;
        double []                   outputVector  = outputColVector.vector;
        
        int []                     sel    = batch.selected;
        boolean []                 conditionIsNull  = conditionColumnVector.isNull;
        boolean []                 elseValueIsNull  = elseColumnVector.isNull;
        boolean []                 outputIsNull  = outputColVector.isNull;
        
        /* All the null flags will be lost from the else Value when if it is done like this
         * So we must transfer all that data across
         */
        outputColVector.noNulls       = elseColumnVector.noNulls;
        // Rows are written one at a time below, so the output is first flagged as not repeating.
        outputColVector.isRepeating   = false;

        // A repeating condition stores one value at index 0 that stands for every row, so the
        // whole batch takes one branch: a repeating 1 fills all rows with thenValue, while a
        // repeating 0 or a null at index 0 sends every row to the else column.
        if (conditionColumnVector.isRepeating) {
            // isNull[0] is consulted only when the condition may contain nulls, so a null stored
            // beside the value 1 still counts as not true.
            if ((conditionColumnVector.noNulls || !conditionIsNull[0]) && conditionVector[0] == 1) {
                outputColVector.fill(thenValue);
            }
            else {
                // The else case is handed to the else column's copySelected along with the
                // selection flag, sel, n and the output column.
                elseColumnVector.copySelected(batch.selectedInUse, sel, n, outputColVector);
            }
        }
        // Not Repeating condition Column
        else if (conditionColumnVector.noNulls) {
            // From here the condition has no nulls, so each row tests only conditionVector[i] ==
            // 1; the cases below split on whether the else column may hold nulls and whether it
            // repeats.
            if (elseColumnVector.noNulls) {
                // A repeating else column keeps its single value at index 0, which is read for
                // every else row.
                if (elseColumnVector.isRepeating) {
                    // With a selection, i = sel[j] is the real row: for sel {3, 7} and n 2 only
                    // rows 3 and 7 are written, and other output rows are left untouched.
                    if (batch.selectedInUse) {
                        for (int j = 0;  j != n; j++) {
                            int i = sel[j];
                            if (conditionVector[i] == 1) {
                               outputVector[i] = thenValue;
                            }
                            else {
                               // output is not repeating, so copy the
                               // repeated else value into each row
                               outputVector[i] = elseVector[0];
                            }
                        }
                    }
                    else {
                        for (int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1) {
                               outputVector[i] = thenValue;
                            }
                            else {
                               outputVector[i] = elseVector[0];
                            }
                       }
                   }
                }
                else {
                    // Each else row reads the else column at its own index. Example: condition {1,
                    // 0, 5}, thenValue 2.5 and else {1.0, 2.0, 3.0} give output {2.5, 2.0, 3.0},
                    // because 5 is not 1.
                    if (batch.selectedInUse) {
                        for (int j = 0;  j != n; j++) {
                            int i = sel[j];
                            if (conditionVector[i] == 1) {
                               outputVector[i] = thenValue;
                            }
                            else {
                               outputVector[i] = elseVector[i];
                            }
                        }
                    }
                    else {
                        for (int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1) {
                               outputVector[i] = thenValue;
                            }
                            else {
                               outputVector[i] = elseVector[i];
                            }
                        }
                    }
                }
             }
             else {
                 // The else column may hold nulls here, so each else row copies the null flag
                 // along with the value, both taken from index 0 while the else column repeats.
                 if (elseColumnVector.isRepeating) {
                     if (batch.selectedInUse) {
                         for (int j = 0;  j != n; j++) {
                             int i = sel[j];
                             if (conditionVector[i] == 1) {
                                outputVector[i] = thenValue;
                             }
                             else {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                             }
                         }
                     }
                     else {
                         for (int i = 0; i != n; i++) {
                             if (conditionVector[i] == 1) {
                                outputVector[i] = thenValue;
                             }
                             else {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    }
                 }
                 else {
                     if (batch.selectedInUse) {
                         for (int j = 0;  j != n; j++) {
                             int i = sel[j];
                             if (conditionVector[i] == 1) {
                                outputVector[i] = thenValue;
                             }
                             else {
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i];
                             }
                         }
                     }
                     else {
                         for (int i = 0; i != n; i++) {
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
        }
        else {
            // Here the condition may hold nulls, so every test also checks conditionIsNull[i]; a
            // null row takes the else branch whatever value is stored beside it.
            if (elseColumnVector.noNulls) {
                 if (elseColumnVector.isRepeating) {
                     if (batch.selectedInUse) {
                         for (int j = 0;  j != n; j++) {
                             int i = sel[j];
                             // Example: condition values {1, 1} with isNull {false, true} give
                             // thenValue for row 0 and the else column's value for row 1.
                             if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenValue;
                             }
                             else {
                                outputVector[i] = elseVector[0];
                             }
                         }
                     }
                     else {
                         for (int i = 0; i != n; i++) {
                             if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenValue;
                             }
                             else {
                                outputVector[i] = elseVector[0];
                            }
                        }
                    }
                 }
                 else {
                     if (batch.selectedInUse) {
                         for (int j = 0;  j != n; j++) {
                             int i = sel[j];
                             if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenValue;
                             }
                             else {
                                outputVector[i] = elseVector[i];
                             }
                         }
                     }
                     else {
                         for (int i = 0; i != n; i++) {
                             if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenValue;
                             }
                             else {
                                outputVector[i] = elseVector[i];
                            }
                        }
                    }
                 }
             }
             else {
                 // Both columns may hold nulls: else rows take the else column's null flag
                 // together with its value, from index 0 when it repeats.
                 if (elseColumnVector.isRepeating) {
                     if (batch.selectedInUse) {
                         for (int j = 0;  j != n; j++) {
                             int i = sel[j];
                             if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenValue;
                             }
                             else {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0]; 
                             }
                         }
                     }
                     else {
                         for (int i = 0; i != n; i++) {
                             if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenValue;
                             }
                             else {
                                outputVector[i] = elseVector[0];
                                outputIsNull[i] = elseValueIsNull[0]; 
                            }
                        }
                    }
                 }
                 else {
                     if (batch.selectedInUse) {
                         for (int j = 0;  j != n; j++) {
                             int i = sel[j];
                             if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenValue;
                             }
                             else {
                                outputVector[i] = elseVector[i];
                                outputIsNull[i] = elseValueIsNull[i]; 
                             }
                         }
                     }
                     else {
                         for (int i = 0; i != n; i++) {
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

    /**
     * Returns outputColumnNo, the column evaluate writes, not the condition index held in
     * columnNo.
     */
    @Override
    public int  getColumnNo() {
        return outputColumnNo;
    }

    /**
     * Emits the data type, the three column indexes and thenValue as trace attributes; thenValue
     * is turned into text with String.valueOf first.
     */
    @Override
    public void dumpExtraInfo(XQETrace trace,boolean includeRuntimeSpecifics) {
        trace.attribute("dataType", dataType.toString());
        trace.attribute("columnNo", columnNo);
        trace.attribute(ATTRIBUTE_THENVALUE, String.valueOf(thenValue));
        trace.attribute(ATTRIBUTE_ELSECOLUMNNO, elseColumnNo);
        trace.attribute("outputColumnNo", outputColumnNo);
    }
}
