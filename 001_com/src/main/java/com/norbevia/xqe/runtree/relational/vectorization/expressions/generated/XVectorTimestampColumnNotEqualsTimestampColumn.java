/*
 * Computes a row-by-row not-equal test between two timestamp columns of a row batch and writes 1
 * (different) or 0 (equal) into a long output column. The three column indexes come from the
 * constructor or from capture, which reads the same attribute names that dumpExtraInfo writes.
 * evaluate chooses a branch first by which inputs are free of nulls, then by which inputs repeat,
 * then by whether a selection list is in use. Each resulting loop therefore handles exactly one
 * combination. A null on either side gives 0 rather than a null result, and the output's null
 * flags and noNulls are never written.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorTimestampColumnNotEqualsTimestampColumn extends XVectorExpression {


	private static final long serialVersionUID = 1L;
	/**
	 * Index into batch.columns of the left operand, which evaluate casts to TimestampColumnVector;
	 * colNum2 is the right operand, cast the same way.
	 */
	private int colNum1;
    private int colNum2;
    /**
     * Index of the LongColumnVector that receives the 1/0 results; getColumnNo also returns it.
     */
    private int outputColumnNo;
    
    public XVectorTimestampColumnNotEqualsTimestampColumn(int inColNum1, int inColNum2, int inOutputColumnNo) {
    colNum1 = inColNum1;
    colNum2 = inColNum2;
    outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
        super.evaluate(context, batch);

        int n = batch.size;
        // An empty batch returns before any cast or write, so the output column keeps its flags
        // and values from before.
        if (n == 0) {
            return;
        }
        // When batch.selectedInUse is true, the first n entries of selected are the row positions
        // to process, and output slots at other positions are left as they were.
        int[] selected = batch.selected;
        
        // These casts throw ClassCastException if a configured index points at a column of another
        // vector type.
        TimestampColumnVector inputColumnVector1 = (TimestampColumnVector) batch.columns[colNum1];
        TimestampColumnVector inputColumnVector2 = (TimestampColumnVector) batch.columns[colNum2];
        LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
        
        // The null arrays are read only in branches where the matching noNulls flag is false.
        boolean[] nullPos1 = inputColumnVector1.isNull;
        boolean[] nullPos2 = inputColumnVector2.isNull;
        
        TimestampColumnVector.UnixTimestamp[] vector1 = inputColumnVector1.vector;
        TimestampColumnVector.UnixTimestamp[] vector2 = inputColumnVector2.vector;
        
        long[] outputVector = outputColumnVector.vector;

        // Cleared first so that every non-repeating path ends with it false; only the
        // both-repeating cases and the early returns for a repeated null set it back to true.
        outputColumnVector.isRepeating = false;

        // handle the case where no values are null
        if (inputColumnVector1.noNulls && inputColumnVector2.noNulls ) { 

            // When both inputs repeat, only slot 0 is compared, and that single result stands for
            // every row.
            if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) {

                if(vector1[0].compareTo(vector2[0]) != 0)
                	outputVector[0] = 1;
                else
                	outputVector[0] = 0;                    
                outputColumnVector.isRepeating = true;

            } else if (inputColumnVector1.isRepeating) {
            // The left input repeats, so its slot 0 is compared with each row of the right column.
            if(batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    if(vector1[0].compareTo(vector2[i]) != 0)
                    	outputVector[i] = 1;
                    else
                    	outputVector[i] = 0;
                }
            } else {
                for (int i = 0; i != n; i++) {
                	if(vector1[0].compareTo(vector2[i]) != 0)
                    	outputVector[i] = 1;
                    else
                    	outputVector[i] = 0;
                }
            }
        
            } else if (inputColumnVector2.isRepeating) {
            // The right input repeats, so each left row is compared with slot 0 of the right
            // column.
            if(batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    if(vector1[i].compareTo(vector2[0]) != 0)
                    	outputVector[i] = 1;
                    else
                    	outputVector[i] = 0;                
                }
            } else {
                for (int i = 0; i != n; i++) {
                	if(vector1[i].compareTo(vector2[0]) != 0)
                    	outputVector[i] = 1;
                    else
                    	outputVector[i] = 0; 
                }
            }
        
            } else {

            	// Neither input repeats, so rows are compared position by position; for example
            	// left [T, U] and right [T, T] give [0, 1].
            	if(batch.selectedInUse) {
	                for (int j = 0; j != n; j++) {
	                    int i = selected[j];
	                    if(vector1[i].compareTo(vector2[i]) != 0)
	                    	outputVector[i] = 1;
	                    else
	                    	outputVector[i] = 0; 
	                }
	            } else {
	                for (int i = 0; i != n; i++) {
	                	if(vector1[i].compareTo(vector2[i]) != 0)
	                    	outputVector[i] = 1;
	                    else
	                    	outputVector[i] = 0; 
	                }
	            }

            }
        } else if (inputColumnVector1.noNulls) {
        // In this branch only the right input may hold nulls, so only nullPos2 is consulted, and a
        // null right row writes 0 just as an equal pair does.
        if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) {

                outputColumnVector.isRepeating = true;

                // A null right value yields 0.
                if (!nullPos2[0] && vector1[0].compareTo(vector2[0]) != 0) {
                	outputVector[0] = 1;
                } else
                	outputVector[0] = 0; 
        } else if (inputColumnVector1.isRepeating) {
        // The left value repeats and has no nulls, so only the null flag of the right row decides
        // between comparing and writing 0.
        if(batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    if(!nullPos2[i]) {
                    	if(vector1[0].compareTo(vector2[i]) != 0)
                    		outputVector[i] = 1;
                    	else
                    		outputVector[i] = 0;
                    } else
                    	outputVector[i] = 0; 
                }
        } else {
            for (int i = 0; i != n; i++) {
                if(!nullPos2[i]) {
                	if(vector1[0].compareTo(vector2[i]) != 0)
                		outputVector[i] = 1;
                	else
                		outputVector[i] = 0; 
                } else
                	outputVector[i] = 0; 
                }
        }
        
        } else if (inputColumnVector2.isRepeating) {
            // A repeated null on the right makes every row 0, so slot 0 is set, the output is
            // marked repeating, and the method returns without looping.
            if (nullPos2[0]) {
                outputColumnVector.isRepeating = true;
                outputVector[0]= 0;
                return;
                }
            // Slot 0 of the right column is known to be non-null here, so rows are compared
            // without checking nullPos2.
            if(batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    if(vector1[i].compareTo(vector2[0]) != 0)
                    	outputVector[i] = 1;
                    else
                    	outputVector[i] = 0;
                }   
            } else {
                for (int i = 0; i != n; i++) {
                	if(vector1[i].compareTo(vector2[0]) != 0)
                    	outputVector[i] = 1;
                    else
                    	outputVector[i] = 0;
                }
            }
        } else {

    	// Neither input repeats; for example left [T, T, T] and right [T, U, null] give [0, 1, 0].
    	if(batch.selectedInUse) {
            for (int j = 0; j != n; j++) {
                int i = selected[j];
                if(!nullPos2[i]) {
            	if(vector1[i].compareTo(vector2[i]) != 0)
            		outputVector[i] = 1;
            	else
            		outputVector[i] = 0; 
                } else
            	outputVector[i] = 0; 
            }
        } else {
            for (int i = 0; i != n; i++) {
            	if(!nullPos2[i]) {
            	if(vector1[i].compareTo(vector2[i]) != 0)
            		outputVector[i] = 1;
            	else
            		outputVector[i] = 0; 
            	} else
            	outputVector[i] = 0; 
            }
        }
            
        }

    
    } else if (inputColumnVector2.noNulls) {
        // This is the mirror case, where only the left input may hold nulls. A null or equal
        // repeated left value gives a repeating 0, and anything else gives a repeating 1.
        if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) {              
            if (nullPos1[0] || vector1[0].compareTo(vector2[0]) == 0) {
                    outputVector[0] = 0;
                    outputColumnVector.isRepeating = true;
                    return;
                }
            outputVector[0] = 1;
            outputColumnVector.isRepeating = true;
        } else if (inputColumnVector1.isRepeating) {
            // A repeated null on the left forces every row to 0, which is returned as a repeating
            // result before any loop runs.
            if (nullPos1[0]) {
                outputVector[0] = 0;
                outputColumnVector.isRepeating = true;
                return;
                }
        
            // Left slot 0 is non-null here and the right column has no nulls, so the loops need no
            // null checks.
            if(batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    if(vector1[0].compareTo(vector2[i]) != 0)
                    	outputVector[i] = 1;
                    else
                    	outputVector[i] = 0;
                }
            } else {
                for (int i = 0; i != n; i++) {
                	if(vector1[0].compareTo(vector2[i]) != 0)
                    	outputVector[i] = 1;
                    else
                    	outputVector[i] = 0;
                }
            }
        } else if (inputColumnVector2.isRepeating) {
             // The right input repeats and has no nulls; each left row is compared with it, except
             // that a null left row writes 0.
             if (batch.selectedInUse) {
                 for (int j = 0; j != n; j++) {
                     int i = selected[j];
                     if(!nullPos1[i]) {
                     	if(vector1[i].compareTo(vector2[0]) != 0)
                     		outputVector[i] = 1;
                     	else
                     		outputVector[i] = 0;
                     } else
                     	outputVector[i] = 0; 
                }        
            } else {
                for (int i = 0; i != n; i++) {
                    if(!nullPos1[i]) {
                    	if(vector1[i].compareTo(vector2[0]) != 0)
                    		outputVector[i] = 1;
                    	else
                    		outputVector[i] = 0; 
                    } else
                    	outputVector[i] = 0;
                }
              }
     
        } else {
            // Neither input repeats, so only the left null flag can turn a row into 0.
            if(batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    if(!nullPos1[i]) {
                    	if(vector1[i].compareTo(vector2[i]) != 0)
                    		outputVector[i] = 1;
                    	else
                    		outputVector[i] = 0; 
                    } else
                    	outputVector[i] = 0;
                }
            } else {
                for (int i = 0; i != n; i++) {
                    if(!nullPos1[i]) {
                    	if(vector1[i].compareTo(vector2[i]) != 0)
                    		outputVector[i] = 1;
                    	else
                    		outputVector[i] = 0; 
                    } else
                    	outputVector[i] = 0;
                }
            }

          }   
      } else {                      // both inputs may have nulls
        // Both inputs may hold nulls. For two repeating inputs, a null on either side or equal
        // values give a repeating 0, and anything else gives a repeating 1.
        if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) {              
 
            if (nullPos1[0] || nullPos2[0] || vector1[0].compareTo(vector2[0]) == 0) {
                    outputVector[0] = 0;
                    outputColumnVector.isRepeating = true;
                } else {
                    outputVector[0] = 1;
                    outputColumnVector.isRepeating = true;
                }

        } else if (inputColumnVector1.isRepeating) {
            // A repeated null on the left ends evaluation with a repeating 0; otherwise only the
            // null flag of each right row is checked.
            if (nullPos1[0]) {
                outputVector[0] = 0;
                outputColumnVector.isRepeating = true;
                return;
                }
            if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    if(!nullPos2[i]) {
                    	if(vector1[0].compareTo(vector2[i]) != 0)
                    		outputVector[i] = 1;
                    	else
                    		outputVector[i] = 0;
                    } else
                    	outputVector[i] = 0;
                }
            } else {
                for (int i = 0; i != n; i++) {
                    if(!nullPos2[i]) {
                    	if(vector1[0].compareTo(vector2[i]) != 0)
                    		outputVector[i] = 1;
                    	else
                    		outputVector[i] = 0;
                    } else
                    	outputVector[i] = 0;
                }
            }       
        
        } else if (inputColumnVector2.isRepeating) {
            // A repeated null on the right likewise ends evaluation with a repeating 0; otherwise
            // only the left null flags matter.
            if (nullPos2[0]) {
                outputVector[0] = 0;
                outputColumnVector.isRepeating = true;
                return;
                }
            if(batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    if(!nullPos1[i]) {
                    	if(vector1[i].compareTo(vector2[0]) != 0)
                    		outputVector[i] = 1;
                    	else
                    		outputVector[i] = 0;
                    } else
                    	outputVector[i] = 0;
                }
            } else {
                for (int i = 0; i != n; i++) {
                    if(!nullPos1[i]) {
                    	if(vector1[i].compareTo(vector2[0]) != 0)
                    		outputVector[i] = 1;
                    	else
                    		outputVector[i] = 0;
                    } else
                    	outputVector[i] = 0;
                }
            }
        } else {
            // A row is compared only when both sides are non-null; for example left [T, null, T]
            // and right [U, T, T] give [1, 0, 0].
            if(batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    if(!nullPos1[i] && !nullPos2[i]) {
                    	if(vector1[i].compareTo(vector2[i]) != 0)
                    		outputVector[i] = 1;
                    	else
                    		outputVector[i] = 0;
                    } else
                    	outputVector[i] = 0;
                }
            } else {
                for (int i = 0; i != n; i++) {
                    if(!nullPos1[i] && !nullPos2[i]) {
                    	if(vector1[i].compareTo(vector2[i]) != 0)
                    		outputVector[i] = 1;
                    	else
                    		outputVector[i] = 0; 
                    } else
                    	outputVector[i] = 0;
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
        // These attribute names are the same ones that capture reads back.
        trace.attribute("leftColumnNo", colNum1);
        trace.attribute("rightColumnNo", colNum2);
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {

        // Each attribute must be present and numeric, because Integer.valueOf throws
        // NumberFormatException on a null or non-numeric string.
        colNum1 = Integer.valueOf(inputNode.attributeValue("leftColumnNo"));
        colNum2 = Integer.valueOf(inputNode.attributeValue("rightColumnNo"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        
        // The column fields are already set by the time base-class capture runs.
        super.capture(env, inputNode);

    }
}
