/*
 * Computes, row by row, whether a string in one column of a vectorized row batch sorts after the
 * string in the same row of a second column under the context's collator, and writes 1 or 0 into a
 * long output column. The constructor or capture sets the three column indexes. Evaluate reads the
 * two input vectors and fills the output. DumpExtraInfo writes the same indexes under the
 * attribute names that capture reads back. Evaluate first splits on which inputs may hold nulls,
 * then on which inputs are repeating, and a null on either side always gives 0.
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

public class XVectorStringColumnGreaterThanStringColumn extends XVectorExpression {

    private static final long serialVersionUID = 1L;

    /**
     * Batch index of the left operand column; it must hold a StringColumnVector or the cast in
     * evaluate fails.
     */
    private int colNum1;
    /**
     * Batch index of the right operand column, also cast to StringColumnVector in evaluate.
     */
    private int colNum2;
    
    /**
     * Batch index of the LongColumnVector that receives 1 where the left value sorts after the
     * right and 0 otherwise; getColumnNo returns it.
     */
    private int outputColumnNo;

    
    
    /**
     * Stores the indexes as given; nothing checks them until evaluate uses them to index
     * batch.columns.
     */
    public XVectorStringColumnGreaterThanStringColumn(int inColNum1, int inColNum2, int inOutputColumnNo) {
        colNum1 = inColNum1;
        colNum2 = inColNum2;
        outputColumnNo = inOutputColumnNo;
    }
    
    /** Returns the result column number. */
    @Override
    public int getColumnNo() {
        return outputColumnNo;
    }
    
    /**
     * Runs the base class evaluate first, then fills outputVector for the active rows. With
     * selectedInUse, only the indexes in selected[0..n-1] are written: for example, n = 2 and
     * selected = {2, 5} writes rows 2 and 5 and leaves every other slot as it was. Otherwise rows
     * 0 to n-1 are written. A row gets 1 only when StringUtil.compare with the collator returns a
     * positive value, so equal strings give 0.
     */
    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
        super.evaluate(context, batch);
        
        int n = batch.size;
        // An empty batch returns before any output state is touched, so the output's isRepeating
        // flag keeps its previous value.
        if (n == 0) {
            return;
        }

        
        // The collator is fetched from the context on every call, so comparisons follow whatever
        // collator the context holds for this batch.
        Collator collator = context.getLocalCollator();
        int[] selected = batch.selected;
        StringColumnVector inputColVector1 = (StringColumnVector) batch.columns[colNum1];
        StringColumnVector inputColVector2 = (StringColumnVector) batch.columns[colNum2];
        
        LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
        
        // These null flags are read only where the matching vector's noNulls is false; when
        // noNulls is true they are never consulted.
        boolean[] nullPos1 = inputColVector1.isNull; 
        boolean[] nullPos2 = inputColVector2.isNull;
        
        String[] vector1 = inputColVector1.vector;
        String[] vector2 = inputColVector2.vector;

        long[] outputVector = outputColumnVector.vector;
        // The output starts as non-repeating; only the branches that produce one value for all
        // rows switch it to true.
        outputColumnVector.isRepeating = false;

        // Neither input has nulls, so every row is compared directly; the four inner cases only
        // decide whether slot 0 of a side stands for every row.
        if (inputColVector1.noNulls && inputColVector2.noNulls) {

            // When both sides repeat, slot 0 alone decides the result: a positive comparison of
            // vector1[0] with vector2[0] means every row is 1. The output is then marked repeating
            // so that readers use only slot 0.
            if (inputColVector1.isRepeating && inputColVector2.isRepeating) { 

                if (StringUtil.compare(collator, vector1[0], vector2[0]) > 0) {
                    outputVector[0] = 1;
                }
                else {
                    outputVector[0] = 0;
                }

                outputColumnVector.isRepeating = true;

            } else if (inputColVector1.isRepeating) {

                // The left side repeats, so vector1[0] is compared against each active row of the
                // right column.
                if (batch.selectedInUse) {
                    for(int j=0; j != n; j++) {
                        int i = selected[j];
                        if (StringUtil.compare(collator, vector1[0], vector2[i]) > 0) {
                            outputVector[i] = 1;
                        }
                        else {
                            outputVector[i] = 0;
                        }
                    }
                } else {
                    for(int i = 0; i != n; i++)  {
                        if (StringUtil.compare(collator, vector1[0], vector2[i]) > 0) {
                            outputVector[i] = 1;
                        }
                        else {
                            outputVector[i] = 0;
                        }
                    }
                }

            } else if (inputColVector2.isRepeating) {

                // The right side repeats, so each active left row is compared against vector2[0].
                if (batch.selectedInUse) {
                    for(int j=0; j != n; j++) {
                        int i = selected[j];
                        if (StringUtil.compare(collator, vector1[i], vector2[0]) > 0) {
                            outputVector[i] = 1;
                        }
                        else {
                            outputVector[i] = 0;
                        }
                    }
                } else {
                    for(int i = 0; i != n; i++)  {
                        if (StringUtil.compare(collator, vector1[i], vector2[0]) > 0) {
                            outputVector[i] = 1;
                        }
                        else {
                            outputVector[i] = 0;
                        }
                    }
                }
            } else {

                // Neither side repeats, so rows are compared at the same index on both sides.
                if (batch.selectedInUse) {
                    for(int j=0; j != n; j++) {
                        int i = selected[j];
                        if (StringUtil.compare(collator, vector1[i], vector2[i]) > 0) {
                            outputVector[i] = 1;
                        }
                        else {
                            outputVector[i] = 0;
                        }
                    }
                } else {
                    for(int i = 0; i != n; i++)  {
                        if (StringUtil.compare(collator, vector1[i], vector2[i]) > 0) {
                            outputVector[i] = 1;
                        }
                        else {
                            outputVector[i] = 0;
                        }
                    }
                }
            }
        } else if (inputColVector1.noNulls) {

            // Only the right column may hold nulls in this branch; a null right value writes 0
            // instead of being compared.
            if (inputColVector1.isRepeating && inputColVector2.isRepeating) { 

                outputColumnVector.isRepeating = true;
                // Both sides repeat, so the single flag nullPos2[0] decides whether slot 0 is
                // compared or set to 0.
                if (!nullPos2[0]) {
                    if (StringUtil.compare(collator, vector1[0], vector2[0]) > 0) {
                        outputVector[0] = 1;
                    }
                    else {
                        outputVector[0] = 0;
                    }
                } else {
                    outputVector[0] = 0;
                }
            } else if (inputColVector1.isRepeating) {

                // The left side repeats, so each right row is null-checked before it is compared
                // with vector1[0].
                if (batch.selectedInUse) {
                    for(int j=0; j != n; j++) {
                        int i = selected[j];
                        if (!nullPos2[i]) {
                            if (StringUtil.compare(collator, vector1[0], vector2[i]) > 0) {
                                outputVector[i] = 1;
                            }
                            else {
                                outputVector[i] = 0;
                            }
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                } else {
                    for(int i = 0; i != n; i++)  {
                        if (!nullPos2[i]) {
                            if (StringUtil.compare(collator, vector1[0], vector2[i]) > 0) {
                                outputVector[i] = 1;
                            }
                            else {
                                outputVector[i] = 0;
                            }
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                } 

            } else if (inputColVector2.isRepeating) {

                // The right side repeats and its one value is null, so every row is 0. The output
                // is made repeating with slot 0 set, and the method returns without looping.
                if (nullPos2[0]) {
                    outputVector[0] = 0;
                    outputColumnVector.isRepeating = true;
                    return;
                }

                // The repeating right value is known to be non-null here and the left has no
                // nulls, so no per-row null check is needed.
                if (batch.selectedInUse) {
                    for(int j=0; j != n; j++) {
                        int i = selected[j];
                        if (StringUtil.compare(collator, vector1[i], vector2[0]) > 0) {
                            outputVector[i] = 1;
                        }
                        else {
                            outputVector[i] = 0;
                        }
                    }
                } else {
                    for(int i = 0; i != n; i++)  {
                        if (StringUtil.compare(collator, vector1[i], vector2[0]) > 0) {
                            outputVector[i] = 1;
                        }
                        else {
                            outputVector[i] = 0;
                        }
                    }
                }
            } else {

                // Neither side repeats, so each right row is checked for null before comparing.
                if (batch.selectedInUse) {
                    for(int j=0; j != n; j++) {
                        int i = selected[j];
                        if (!nullPos2[i]) {
                            if (StringUtil.compare(collator, vector1[i], vector2[i]) > 0) {
                                outputVector[i] = 1;
                            }
                            else {
                                outputVector[i] = 0;
                            }
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                } else {
                    for(int i = 0; i !=n; i++) {
                        if (!nullPos2[i]) {
                            if (StringUtil.compare(collator, vector1[i], vector2[i]) > 0) {
                                outputVector[i] = 1;
                            }
                            else {
                                outputVector[i] = 0;
                            }
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            }
        } else if (inputColVector2.noNulls) {

            // Only the left column may hold nulls in this branch; the structure mirrors the
            // previous branch with the roles swapped.
            if (inputColVector1.isRepeating && inputColVector2.isRepeating) { 

                // A null repeating left value makes every row 0, so the output becomes repeating
                // and the method returns early.
                if (nullPos1[0]) {
                    outputVector[0] = 0;
                    outputColumnVector.isRepeating = true;
                    return;
                }

                if (StringUtil.compare(collator, vector1[0], vector2[0]) > 0) {
                    outputVector[0] = 1;
                }
                else {
                    outputVector[0] = 0;
                }
                outputColumnVector.isRepeating = true;
            } else if (inputColVector1.isRepeating) {

                // The left side repeats but its value is null, so the method takes the same early
                // exit, with every row 0 through slot 0.
                if (nullPos1[0]) {
                    outputVector[0] = 0;
                    outputColumnVector.isRepeating = true;
                    return;
                }

                // The left value is non-null and the right has no nulls, so rows are compared
                // without null checks.
                if (batch.selectedInUse) {
                    for(int j=0; j != n; j++) {
                        int i = selected[j];
                        if (StringUtil.compare(collator, vector1[0], vector2[i]) > 0) {
                            outputVector[i] = 1;
                        }
                        else {
                            outputVector[i] = 0;
                        }
                        
                    }
                } else {
                    for(int i = 0; i != n; i++) {
                        if (StringUtil.compare(collator, vector1[0], vector2[i]) > 0) {
                            outputVector[i] = 1;
                        }
                        else {
                            outputVector[i] = 0;
                        }
                    }
                } 
            } else if (inputColVector2.isRepeating) {

                // The right side repeats and has no nulls, so only each left row's null flag is
                // checked.
                if (batch.selectedInUse) {
                    for(int j=0; j != n; j++) {
                        int i = selected[j];
                        if (!nullPos1[i]) {
                            if (StringUtil.compare(collator, vector1[i], vector2[0]) > 0) {
                                outputVector[i] = 1;
                            }
                            else {
                                outputVector[i] = 0;
                            }
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                } else {
                    for(int i = 0; i != n; i++) {
                        if (!nullPos1[i]) {
                            if (StringUtil.compare(collator, vector1[i], vector2[0]) > 0) {
                                outputVector[i] = 1;
                            }
                            else {
                                outputVector[i] = 0;
                            }
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            } else {

                // Neither side repeats, so the left null flags decide, row by row, whether to
                // compare.
                if (batch.selectedInUse) {
                    for(int j=0; j != n; j++) {
                        int i = selected[j];
                        if (!nullPos1[i]) {
                            if (StringUtil.compare(collator, vector1[i], vector2[i]) > 0) {
                                outputVector[i] = 1;
                            }
                            else {
                                outputVector[i] = 0;
                            }
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                } else {
                    for(int i = 0; i != n; i++) {
                        if (!nullPos1[i]) {
                            if (StringUtil.compare(collator, vector1[i], vector2[i]) > 0) {
                                outputVector[i] = 1;
                            }
                            else {
                                outputVector[i] = 0;
                            }
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                } 
            }
        } else {
            
            // Both columns may hold nulls, and a row is compared only when both sides are non-null
            // there.
            if (inputColVector1.isRepeating && inputColVector2.isRepeating) { 
                // With both sides repeating, a null in either slot 0 makes the single output value
                // 0.
                if (nullPos1[0] || nullPos2[0]) {
                    outputVector[0] = 0;
                } else if (StringUtil.compare(collator, vector1[0], vector2[0]) > 0) {
                    outputVector[0] = 1;
                } else {
                    outputVector[0] = 0;
                }
                outputColumnVector.isRepeating = true;
            } else if (inputColVector1.isRepeating) {
                
                // A null repeating left value means no row can be 1, so slot 0 is set to 0, the
                // output becomes repeating, and the loop is skipped.
                if (nullPos1[0]) {
                    outputVector[0] = 0;
                    outputColumnVector.isRepeating = true;
                    return;
                }

                // The left value is known to be non-null, so only the right null flag is checked
                // per row.
                if (batch.selectedInUse) {
                    int newSize = 0;
                    for(int j=0; j != n; j++) {
                        int i = selected[j];
                        if (!nullPos2[i]) {
                            if (StringUtil.compare(collator, vector1[0], vector2[i]) > 0) {
                                outputVector[i] = 1;
                            }
                            else {
                                outputVector[i] = 0;
                            }
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                } else {
                    for(int i = 0; i != n; i++) {
                        if (!nullPos2[i]) {
                            if (StringUtil.compare(collator, vector1[0], vector2[i]) > 0) {
                                outputVector[i] = 1;
                            }
                            else {
                                outputVector[i] = 0;
                            }
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            } else if (inputColVector2.isRepeating) {

                // The method takes the same early exit as above when the repeating right value is
                // null.
                if (nullPos2[0]) {
                    outputVector[0] = 0;
                    outputColumnVector.isRepeating = true;
                    return;
                }
                
                // The right value is known to be non-null, so only the left null flag is checked
                // per row.
                if (batch.selectedInUse) {
                    for(int j=0; j != n; j++) {
                        int i = selected[j];
                        if (!nullPos1[i]) {
                            if (StringUtil.compare(collator, vector1[i], vector2[0]) > 0) {
                                outputVector[i] = 1;
                            }
                            else {
                                outputVector[i] = 0;
                            }
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                } else {
                    for(int i = 0; i != n; i++) {
                        if (!nullPos1[i]) {
                            if (StringUtil.compare(collator, vector1[i], vector2[0]) > 0) {
                                outputVector[i] = 1;
                            }
                            else {
                                outputVector[i] = 0;
                            }
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            } else {

                // Neither side repeats, so both null flags are checked per row; for example, left
                // "b" with a null right gives 0 whatever "b" would compare to.
                if (batch.selectedInUse) {
                    for(int j=0; j != n; j++) {
                        int i = selected[j];
                        if (!nullPos1[i] && !nullPos2[i]) {
                            if (StringUtil.compare(collator, vector1[i], vector2[i]) > 0) {
                                outputVector[i] = 1;
                            }
                            else {
                                outputVector[i] = 0;
                            }
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                } else {
                    for(int i = 0; i != n; i++) {
                        if (!nullPos1[i] && !nullPos2[i]) {
                            if (StringUtil.compare(collator, vector1[i], vector2[i]) > 0) {
                                outputVector[i] = 1;
                            }
                            else {
                                outputVector[i] = 0;
                            }
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Records the three column indexes as trace attributes whose names match the ones capture
     * parses.
     */
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute("leftColumnNo", colNum1);
        trace.attribute("rightColumnNo", colNum2);
        trace.attribute("outputColumnNo", outputColumnNo);
    }
    
    /**
     * Rebuilds the column indexes from the node's attributes before handing the node to the base
     * class. Integer.valueOf throws NumberFormatException if an attribute is missing or is not an
     * integer.
     */
    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        colNum1 = Integer.valueOf(inputNode.attributeValue("leftColumnNo"));
        colNum2 =  Integer.valueOf(inputNode.attributeValue("rightColumnNo"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        
        super.capture(env, inputNode);
    }

}
