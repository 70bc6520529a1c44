/*
 * Computes a per-row conditional that writes doubles. Where a long condition column holds exactly
 * 1 and is not null, the output gets the constant thenValue. Otherwise it gets the row's value
 * from a long else column, converted to double. evaluate picks one case from the condition's
 * repeating and null-free flags, the else column's null-free and repeating flags and the batch's
 * selection flag, and runs a loop that tests only what that case needs. Column indexes and
 * thenValue are set at construction and reported by getColumnNo and dumpExtraInfo.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

/**
 * XVectorIfExpressionDoubleScalarLongColumn Class has then scalar else column then is stored in column always
 */
public class XVectorIfExpressionDoubleScalarLongColumn extends XVectorExpression {

    private static final long serialVersionUID = 1L;

    private static final String ATTRIBUTE_THENVALUE    ="thenValue";
    private static final String ATTRIBUTE_ELSECOLUMNNO ="elseColumnNo";

    /**
     * Index of the long condition column; only a non-null 1 picks thenValue.
     */
    private int                 columnNo;
    private double              thenValue;
    /**
     * Index of a long column whose values are widened to double for rows that do not pick
     * thenValue; its null flags travel with them.
     */
    private int                 elseColumnNo;
    /**
     * Index of the double column written by evaluate and returned by getColumnNo.
     */
    private int                 outputColumnNo;

    /**
     * Indexes are stored unchecked; an out-of-range index or a vector of the wrong type fails only
     * when evaluate runs.
     */
    public XVectorIfExpressionDoubleScalarLongColumn(int inColumnNo, double inThenValue, int inElseColumnNo, int theOutputColumn) {
        super();      
        columnNo       = inColumnNo;
        thenValue      = inThenValue;
        elseColumnNo   = inElseColumnNo;

        outputColumnNo = theOutputColumn;
    }

    /**
     * Leaves all column indexes at 0 and thenValue at 0.0.
     */
    public XVectorIfExpressionDoubleScalarLongColumn() {
        super();
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) {

        super.evaluate(context, batch);
        
        int   n     = batch.size;
        
        // An empty batch returns early, leaving the output column and its flags untouched.
        if (n == 0) {
            return;
        }

        // The else column must be a LongColumnVector while the output is a DoubleColumnVector;
        // each row's else value is converted between them below.
        LongColumnVector    conditionColumnVector = (LongColumnVector)  batch.columns[columnNo];
        LongColumnVector       elseColumnVector = (LongColumnVector)  batch.columns[elseColumnNo];
        DoubleColumnVector                   outputColVector = (DoubleColumnVector)  batch.columns[outputColumnNo];

        long []             conditionVector       = conditionColumnVector.vector;
        long []                elseVector       = elseColumnVector.vector;
        double []                   outputVector  = outputColVector.vector;
        
        // sel is read only when batch.selectedInUse is true; each entry is a row index.
        int []                     sel    = batch.selected;
        boolean []                 conditionIsNull  = conditionColumnVector.isNull;
        boolean []                 elseValueIsNull  = elseColumnVector.isNull;
        boolean []                 outputIsNull  = outputColVector.isNull;
        
        /* All the null flags will be lost from the else Value when if it is done like this
         * So we must transfer all that data across
         */
        outputColVector.noNulls       = elseColumnVector.noNulls;
        // Output rows are written individually, so it starts out flagged as non-repeating;
        // thenValue is never null, so the null-free flag above can follow the else column alone.
        outputColVector.isRepeating   = false;

        // With a repeating condition, index 0 settles the branch for the whole batch: thenValue
        // fills the output, or the long else column is copied into the double output through
        // copySelected.
        if (conditionColumnVector.isRepeating) {
            if ((conditionColumnVector.noNulls || !conditionIsNull[0]) && conditionVector[0] == 1) {
                outputColVector.fill(thenValue);
            }
            else {
                // The long-to-double copy is left to copySelected, given the selection flag, sel,
                // n and the output column.
                elseColumnVector.copySelected(batch.selectedInUse, sel, n, outputColVector);
            }
        }
        // Not Repeating condition Column
        else if (conditionColumnVector.noNulls) {
            // Condition with no nulls: each row only compares its value with 1; the four cases
            // below split on the else column's nulls and repetition.
            if (elseColumnVector.noNulls) {
                // A repeating else column holds one value at index 0, converted once per else row.
                if (elseColumnVector.isRepeating) {
                    if (batch.selectedInUse) {
                        // i = sel[j] turns a loop position into a row; for sel {4, 9} and n 2 only
                        // rows 4 and 9 change.
                        for (int j = 0;  j != n; j++) {
                            int i = sel[j];
                            if (conditionVector[i] == 1) {
                               outputVector[i] = thenValue;
                            }
                            else {
                               // output is not repeating, so copy the
                               // repeated else value into each row
                               outputVector[i] = (double) (elseVector[0]);
                            }
                        }
                    }
                    else {
                        for (int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1) {
                               outputVector[i] = thenValue;
                            }
                            else {
                               outputVector[i] = (double) (elseVector[0]);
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
                               // The cast widens the long exactly while its magnitude is at most
                               // 2^53; beyond that it rounds, e.g. 9007199254740993 becomes
                               // 9007199254740992.0.
                               outputVector[i] = (double) (elseVector[i]);
                            }
                        }
                    }
                    else {
                        // Example: condition {0, 1, 3}, thenValue 0.5 and else {10, 20, 30} give
                        // output {10.0, 0.5, 30.0}.
                        for (int i = 0; i != n; i++) {
                            if (conditionVector[i] == 1) {
                               outputVector[i] = thenValue;
                            }
                            else {
                               outputVector[i] = (double) (elseVector[i]);
                            }
                        }
                    }
                }
             }
             else {
                 // The else column may hold nulls, so each else row copies its null flag too, from
                 // index 0 while the else column repeats.
                 if (elseColumnVector.isRepeating) {
                     if (batch.selectedInUse) {
                         for (int j = 0;  j != n; j++) {
                             int i = sel[j];
                             if (conditionVector[i] == 1) {
                                outputVector[i] = thenValue;
                             }
                             else {
                                outputVector[i] = (double) (elseVector[0]);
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
                                outputVector[i] = (double) (elseVector[0]);
                                outputIsNull[i] = elseValueIsNull[0];
                            }
                        }
                    }
                 }
                 else {
                     // Non-repeating else with nulls: value and null flag come from row i.
                     if (batch.selectedInUse) {
                         for (int j = 0;  j != n; j++) {
                             int i = sel[j];
                             if (conditionVector[i] == 1) {
                                outputVector[i] = thenValue;
                             }
                             else {
                                outputVector[i] = (double) elseVector[i];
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
                                outputVector[i] = (double) (elseVector[i]);
                                outputIsNull[i] = elseValueIsNull[i];
                            }
                        }
                    }
                 }
             }
        }
        else {
            // The condition may hold nulls from here on; a null condition row always falls to the
            // else side, even if 1 is stored beside it.
            if (elseColumnVector.noNulls) {
                 if (elseColumnVector.isRepeating) {
                     if (batch.selectedInUse) {
                         for (int j = 0;  j != n; j++) {
                             int i = sel[j];
                             // Example: values {1, 0} with isNull {true, false} send both rows to
                             // the else column.
                             if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenValue;
                             }
                             else {
                                outputVector[i] = (double) (elseVector[0]);
                             }
                         }
                     }
                     else {
                         for (int i = 0; i != n; i++) {
                             if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenValue;
                             }
                             else {
                                outputVector[i] = (double) (elseVector[0]);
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
                                outputVector[i] = (double) (elseVector[i]);
                             }
                         }
                     }
                     else {
                         for (int i = 0; i != n; i++) {
                             if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenValue;
                             }
                             else {
                                outputVector[i] = (double) (elseVector[i]);
                            }
                        }
                    }
                 }
             }
             else {
                 // Both columns may hold nulls: else rows take the else column's null flag
                 // together with its converted value.
                 if (elseColumnVector.isRepeating) {
                     if (batch.selectedInUse) {
                         for (int j = 0;  j != n; j++) {
                             int i = sel[j];
                             if (!conditionIsNull[i] && conditionVector[i] == 1) {
                                outputVector[i] = thenValue;
                             }
                             else {
                                outputVector[i] = (double) (elseVector[0]);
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
                                outputVector[i] = (double) (elseVector[0]);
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
                                outputVector[i] = (double) (elseVector[i]);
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
                                outputVector[i] = (double) (elseVector[i]);
                                outputIsNull[i] = elseValueIsNull[i]; 
                            }
                        }
                    }
                 }
             }
        }
    }

    /**
     * Returns the output column index rather than the condition index in columnNo.
     */
    @Override
    public int  getColumnNo() {
        return outputColumnNo;
    }

    /**
     * Emits the data type, the three column indexes and thenValue, the last as text via
     * String.valueOf.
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
