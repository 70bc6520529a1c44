/*
 * Computes, for each active row of a vectorized batch, whether two string columns hold equal
 * values, and writes 1 or 0 into a long output column. evaluate chooses a branch from each input's
 * noNulls and isRepeating flags and from whether the batch uses a selection vector, so each loop
 * skips per-row tests it cannot need. A null on either side gives 0 rather than a null result.
 * dumpExtraInfo and capture write and read the same three column numbers as trace attributes, so a
 * plan can be written out and rebuilt.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.icu.text.Collator;

import org.dom4j.Element;

/**
 * resultColumn1[i] = columnA[i] == columnB[i], where type of columnA is String and type of columnB is String
 */
public class XVectorStringColumnEqualsStringColumn extends XVectorExpression {
    private static final long serialVersionUID = 1L;

    /**
     * Index into batch.columns of the left operand; evaluate casts that slot to
     * StringColumnVector, so any other vector type there throws ClassCastException.
     */
    private int colNum1;
    private int colNum2;
    /**
     * Index of the LongColumnVector that receives 1 for equal rows and 0 otherwise; getColumnNo
     * also reports it.
     */
    private int outputColumnNo;
    
    /**
     * Stores the three column positions without checking them; capture can instead set the same
     * values later from a plan node.
     */
    public XVectorStringColumnEqualsStringColumn(int inColNum1, int inColNum2, int inOutputColumnNo) {
        colNum1 = inColNum1;
        colNum2 = inColNum2;
        outputColumnNo = inOutputColumnNo;
    }
    
    /**
     * Fills the output for the n active rows of the batch, choosing a branch by which inputs lack
     * nulls, which repeat and whether a selection vector is in use. Two values count as equal when
     * StringUtil.compare returns 0 under the context's local collator. Only the output slots of
     * active rows are written; other slots keep whatever they held.
     */
    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
        super.evaluate(context, batch);
        // An empty batch returns before the collator or any column is read, leaving the output
        // vector as it was.
        int n = batch.size;
        if (n == 0) {
            return;
        }
        
        Collator collator = context.getLocalCollator();
        // When selectedInUse is set, the first n entries of selected list the row indices to
        // process; otherwise rows 0 to n-1 are processed.
        int[] selected = batch.selected;
        StringColumnVector inputColVector1 = (StringColumnVector) batch.columns[colNum1];
        StringColumnVector inputColVector2 = (StringColumnVector) batch.columns[colNum2];
        LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
        boolean[] nullPos1 = inputColVector1.isNull;
        boolean[] nullPos2 = inputColVector2.isNull;
        String[] vector1 = inputColVector1.vector;
        String[] vector2 = inputColVector2.vector;
        long[] outputVector = outputColumnVector.vector;
        // Cleared up front so that a branch mixing one repeating input with a per-row input yields
        // a per-row result; only the branches whose result is a single value set it back to true.
        outputColumnVector.isRepeating = false;
        
        // Both inputs are free of nulls, so no isNull array is read in this group.
        if (inputColVector1.noNulls && inputColVector2.noNulls) {
            // When both inputs repeat, only slot 0 of each is meaningful, so one comparison gives
            // the value for every row, stored in outputVector[0].
            if (inputColVector1.isRepeating && inputColVector2.isRepeating) {
                if (StringUtil.compare(collator, vector1[0], vector2[0]) == 0) {
                    outputVector[0] = 1;
                } else {
                    outputVector[0] = 0;
                }
                outputColumnVector.isRepeating = true;
            } else if (inputColVector1.isRepeating) {
                // Example: with n = 2 and selected = {2, 5}, vector1[0] is compared with
                // vector2[2] and vector2[5], and only outputVector[2] and outputVector[5] are
                // written.
                if (batch.selectedInUse) {
                    for (int j = 0; j != n; j++) {
                        int i = selected[j];
                        if (StringUtil.compare(collator, vector1[0], vector2[i]) == 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                } else {
                    for (int i = 0; i != n; i++) {
                        if (StringUtil.compare(collator, vector1[0], vector2[i]) == 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            } else if (inputColVector2.isRepeating) {
                // Mirror of the previous case: the right input's slot 0 is compared against each
                // active row of the left input.
                if (batch.selectedInUse) {
                    for (int j = 0; j != n; j++) {
                        int i = selected[j];
                        if (StringUtil.compare(collator, vector1[i], vector2[0]) == 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                } else {
                    for (int i = 0; i != n; i++) {
                        if (StringUtil.compare(collator, vector1[i], vector2[0]) == 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            } else {
                // Neither input repeats, so rows are compared position by position.
                if (batch.selectedInUse) {
                    for (int j = 0; j != n; j++) {
                        int i = selected[j];
                        if (StringUtil.compare(collator, vector1[i], vector2[i]) == 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                } else {
                    for (int i = 0; i != n; i++) {
                        if (StringUtil.compare(collator, vector1[i], vector2[i]) == 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            }
        } else if (inputColVector1.noNulls) {
            // From here the left input has no nulls but the right one may, so right rows are
            // checked for null first, and a null gives 0 without calling compare.
            if (inputColVector1.isRepeating && inputColVector2.isRepeating) {
                outputColumnVector.isRepeating = true;
                // With both inputs repeating, a null in the right slot 0 means every row is null
                // on that side, so the whole result is the single value 0.
                if (nullPos2[0] || StringUtil.compare(collator, vector1[0], vector2[0]) != 0) {
                    outputVector[0] = 0;
                } else {
                    outputVector[0] = 1;
                }
            } else if (inputColVector1.isRepeating) {
                if (batch.selectedInUse) {
                    for (int j = 0; j != n; j++) {
                        int i = selected[j];
                        if (nullPos2[i]) {
                            outputVector[i] = 0;
                        } else if (StringUtil.compare(collator, vector1[0], vector2[i]) == 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                } else {
                    for (int i = 0; i != n; i++) {
                        if (nullPos2[i]) {
                            outputVector[i] = 0;
                        } else if (StringUtil.compare(collator, vector1[0], vector2[i]) == 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            } else if (inputColVector2.isRepeating) {
                // A repeating right input that is null makes every comparison false, so the result
                // becomes one repeating 0 and the method returns before any loop.
                if (nullPos2[0]) {
                    outputVector[0] = 0;
                    outputColumnVector.isRepeating = true;
                    return;
                }
                if (batch.selectedInUse) {
                    for (int j = 0; j != n; j++) {
                        int i = selected[j];
                        if (StringUtil.compare(collator, vector1[i], vector2[0]) == 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                } else {
                    for (int i = 0; i != n; i++) {
                        if (StringUtil.compare(collator, vector1[i], vector2[0]) == 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            } else {
                // Per-row case: only nullPos2 needs testing, since the left input is known to hold
                // no nulls.
                if (batch.selectedInUse) {
                    for (int j = 0; j != n; j++) {
                        int i = selected[j];
                        if (nullPos2[i]) {
                            outputVector[i] = 0;
                        } else if (StringUtil.compare(collator, vector1[i], vector2[i]) == 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                } else {
                    for (int i = 0; i != n; i++) {
                        if (nullPos2[i]) {
                            outputVector[i] = 0;
                        } else if (StringUtil.compare(collator, vector1[i], vector2[i]) == 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            }
        } else if (inputColVector2.noNulls) {
            // Here the right input has no nulls and the left may, the reverse of the previous
            // group, so the null tests read nullPos1 instead.
            if (inputColVector1.isRepeating && inputColVector2.isRepeating) {
                if (nullPos1[0] || StringUtil.compare(collator, vector1[0], vector2[0]) != 0) {
                    outputVector[0] = 0;
                    outputColumnVector.isRepeating = true;
                    return;
                }
                outputVector[0] = 1;
                outputColumnVector.isRepeating = true;
            } else if (inputColVector1.isRepeating) {
                // A null in the repeating left slot 0 decides every row, so a repeating 0 is
                // written and the loops are skipped.
                if (nullPos1[0]) {
                    outputVector[0] = 0;
                    outputColumnVector.isRepeating = true;
                    return;
                }
                if (batch.selectedInUse) {
                    for (int j = 0; j != n; j++) {
                        int i = selected[j];
                        if (StringUtil.compare(collator, vector1[0], vector2[i]) == 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                } else {
                    for (int i = 0; i != n; i++) {
                        if (StringUtil.compare(collator, vector1[0], vector2[i]) == 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            } else if (inputColVector2.isRepeating) {
                // The right input repeats and has no nulls, so only each left row's null flag can
                // force a 0.
                if (batch.selectedInUse) {
                    for (int j = 0; j != n; j++) {
                        int i = selected[j];
                        if (nullPos1[i]) {
                            outputVector[i] = 0;
                        } else if (StringUtil.compare(collator, vector1[i], vector2[0]) == 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                } else {
                    for (int i = 0; i != n; i++) {
                        if (nullPos1[i]) {
                            outputVector[i] = 0;
                        } else if (StringUtil.compare(collator, vector1[i], vector2[0]) == 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            } else {
                if (batch.selectedInUse) {
                    for (int j = 0; j != n; j++) {
                        int i = selected[j];
                        if (nullPos1[i]) {
                            outputVector[i] = 0;
                        } else if (StringUtil.compare(collator, vector1[i], vector2[i]) == 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                } else {
                    for (int i = 0; i != n; i++) {
                        if (nullPos1[i]) {
                            outputVector[i] = 0;
                        } else if (StringUtil.compare(collator, vector1[i], vector2[i]) == 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            }
        } else if (inputColVector1.isRepeating && inputColVector2.isRepeating) {
            // Both inputs may hold nulls; when both repeat, a null in either slot 0 or a mismatch
            // gives one repeating 0, and otherwise one repeating 1.
            if (nullPos1[0] || nullPos2[0] || StringUtil.compare(collator, vector1[0], vector2[0]) != 0) {
                outputVector[0] = 0;
                outputColumnVector.isRepeating = true;
            } else {
                outputVector[0] = 1;
                outputColumnVector.isRepeating = true;
            }
        } else if (inputColVector1.isRepeating) {
            // The left input repeats with possible nulls: a null slot 0 settles the whole batch as
            // 0 before any right row is read.
            if (nullPos1[0]) {
                // all nulls
                outputVector[0] = 0;
                outputColumnVector.isRepeating = true;
                return;
            }
            // Only the right input's per-row null flags remain to check, since the left value is a
            // known non-null constant for the batch.
            if (batch.selectedInUse) {
                int newSize = 0;
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    if (nullPos2[i]) {
                        outputVector[i] = 0;
                    } else if (StringUtil.compare(collator, vector1[0], vector2[i]) == 0) {
                        outputVector[i] = 1;
                    } else {
                        outputVector[i] = 0;
                    }
                }
            } else {
                for (int i = 0; i != n; i++) {
                    if (nullPos2[i]) {
                        outputVector[i] = 0;
                    } else if (StringUtil.compare(collator, vector1[0], vector2[i]) == 0) {
                        outputVector[i] = 1;
                    } else {
                        outputVector[i] = 0;
                    }
                }
            }
        } else if (inputColVector2.isRepeating) {
            // Mirror case: a null repeating right value ends the method with a repeating 0;
            // otherwise only left rows need null checks.
            if (nullPos2[0]) {
                outputVector[0] = 0;
                outputColumnVector.isRepeating = true;
                return;
            }
            if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    if (nullPos1[i]) {
                        outputVector[i] = 0;
                    } else if (StringUtil.compare(collator, vector1[i], vector2[0]) == 0) {
                        outputVector[i] = 1;
                    } else {
                        outputVector[i] = 0;
                    }
                }
            } else {
                for (int i = 0; i != n; i++) {
                    if (nullPos1[i]) {
                        outputVector[i] = 0;
                    } else if (StringUtil.compare(collator, vector1[i], vector2[0]) == 0) {
                        outputVector[i] = 1;
                    } else {
                        outputVector[i] = 0;
                    }
                }
            }
        } else {
            // Neither input repeats or is known to be null-free, so a row gets 0 when either side
            // is null at that index, and compare is called only for rows where both values are
            // present.
            if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    if (nullPos1[i] || nullPos2[i]) {
                        outputVector[i] = 0;
                    } else if (StringUtil.compare(collator, vector1[i], vector2[i]) == 0) {
                        outputVector[i] = 1;
                    } else {
                        outputVector[i] = 0;
                    }
                }
            } else {
                for (int i = 0; i != n; i++) {
                    if (nullPos1[i] || nullPos2[i]) {
                        outputVector[i] = 0;
                    } else if (StringUtil.compare(collator, vector1[i], vector2[i]) == 0) {
                        outputVector[i] = 1;
                    } else {
                        outputVector[i] = 0;
                    }
                }
            }
        }
    }
    
    /**
     * Reports the output column, so callers know where this expression's 0/1 results are placed in
     * the batch.
     */
    @Override
    public int getColumnNo() {
        return outputColumnNo;
    }

    
    /**
     * Writes the three column numbers under the attribute names that capture reads back.
     */
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute("leftColumnNo", colNum1);
        trace.attribute("rightColumnNo", colNum2);
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    
    /**
     * Rebuilds the column numbers from a plan node's attributes; a missing or non-numeric
     * attribute makes Integer.valueOf throw NumberFormatException. The base class's capture runs
     * after the fields are set.
     */
    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        colNum1 = Integer.valueOf(inputNode.attributeValue("leftColumnNo"));
        colNum2 = Integer.valueOf(inputNode.attributeValue("rightColumnNo"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        super.capture(env, inputNode);
    }
}
