/*
 * Null-aware "is distinct from" between a double column (left) and a long column (right), writing
 * 1 or 0 per row into a long output column. Each long is widened to double before the != test, so
 * equality means equal as doubles. evaluate branches on which inputs may hold nulls, on which
 * repeat, and on whether a selection vector is in use; a pair of repeating inputs yields a single
 * repeating output value. dumpExtraInfo records the two input column numbers as trace attributes,
 * and capture reads the same two attributes back.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorIsDistinctFromDoubleColumnLongColumn extends XVectorExpression {
  
  private static final long serialVersionUID = 1L;

  /**
   * Left operand index (double column), right operand index (long column), and the result column
   * index, all positions in batch.columns.
   */
  private int colNum1;
	private int colNum2;
	private int outputColumnNo;

	public XVectorIsDistinctFromDoubleColumnLongColumn(int inColNum1, int inColNum2, int inOutputColumnNo) {
		this.colNum1 = inColNum1;
		this.colNum2 = inColNum2;
		this.outputColumnNo = inOutputColumnNo;
	}

	
	/**
	 * Per row the result is 1 when exactly one side is null or both are non-null with unequal
	 * values, otherwise 0; two nulls give 0.
	 */
	@Override
	public void evaluate(XDataContext inDynContext, XVectorRowBatch batch) throws XQERuntimeException {
	  
		super.evaluate(inDynContext, batch);		
		
		// Number of live rows; with a selection these are the first n entries of batch.selected,
		// otherwise rows 0 to n-1.
		int n = batch.size;

		if (n == 0) {
		  
			//
			// No work to do.
			return;
		}


		int[] selected = batch.selected;
		DoubleColumnVector inputColumnVector1 = (DoubleColumnVector) batch.columns[this.colNum1];
		// The right input must really be a LongColumnVector and the left a DoubleColumnVector, or
		// these casts throw ClassCastException.
		LongColumnVector inputColumnVector2 = (LongColumnVector) batch.columns[this.colNum2];
		LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[this.outputColumnNo];
		boolean[] nullPos1 = inputColumnVector1.isNull;
		boolean[] nullPos2 = inputColumnVector2.isNull;
		double[] vector1 = inputColumnVector1.vector;
		long[] vector2 = inputColumnVector2.vector;
		long[] outputVector = outputColumnVector.vector;

		
		// Reset before branching so every loop path leaves a full per-row result; the three
		// both-repeating branches set it true again and return.
		outputColumnVector.isRepeating = false;
		if (inputColumnVector1.noNulls && inputColumnVector2.noNulls) {
			if (
				inputColumnVector1.isRepeating && 
				inputColumnVector2.isRepeating) {
				// Binary numeric promotion turns vector2[0] into a double. Longs above 2^53 can
				// round: 9007199254740993L becomes 9007199254740992.0, so it compares equal to
				// that double and gives 0.
				if (
					vector1[0] != vector2[0]) {
					outputVector[0] = 1;
				} else {
					outputVector[0] = 0;
				}
				outputColumnVector.isRepeating = true;
				return;
			} else if (
					inputColumnVector1.isRepeating) {
				if (batch.selectedInUse) {
					int j = 0;
					for(int i = 0; i != n; i++) {
						// Rows are visited through the selection, so only those positions of
						// outputVector change; j advances with i and so reads selected[i].
						int currRow = selected[j];
						if (vector1[0] != vector2[currRow]) {
							outputVector[currRow] = 1;
						} else {
							outputVector[currRow] = 0;
						}
						j++;
					}
				} else {
					// Dense path: every slot from 0 to n-1 is written.
					for(int i = 0; i != n; i++) {
						if (vector1[0] != vector2[i]) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			} else if (
					inputColumnVector2.isRepeating) {
				if (batch.selectedInUse) {
					int j = 0;
					for(int i = 0; i != n; i++) {
						int currRow = selected[j];
						if (vector1[currRow] != vector2[0]) {
							outputVector[currRow] = 1;
						} else {
							outputVector[currRow] = 0;
						}
						j++;
					}
				} else {
					for(int i = 0; i != n; i++) {
						if (vector1[i] != vector2[0]) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			} else {
				if (batch.selectedInUse) {
					int j = 0;
					for(int i = 0; i != n; i++) {
						int currRow = selected[j];
						if (vector1[currRow] != vector2[currRow]) {
							outputVector[currRow] = 1;
						} else {
							outputVector[currRow] = 0;
						}
						j++;		
					}
				} else {
					for(int i = 0; i != n; i++) {
						if (vector1[i] != vector2[i]) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			}
		} else if (inputColumnVector1.noNulls) {
			// Only the long side can hold nulls here and the double side never does, so a null on
			// the right is enough for 1. For example, 7.0 against null gives 1, and 7.0 against 7
			// gives 0.
			if (
				inputColumnVector1.isRepeating && 
				inputColumnVector2.isRepeating) {
				if (nullPos2[0] || 
					vector1[0] != vector2[0]) {
					outputVector[0] = 1;
				} else {
					outputVector[0] = 0;
				}
				outputColumnVector.isRepeating = true;
				return;
			} else if (
					inputColumnVector1.isRepeating) {
				if (batch.selectedInUse) {
					int j = 0;
					for(int i = 0; i != n; i++) {
						int currRow = selected[j];
						if (nullPos2[currRow] || 
							vector1[0] != vector2[currRow]) {
							outputVector[currRow] = 1;
						} else {
							outputVector[currRow] = 0;
						}
						j++;
					}
				} else {
					for(int i = 0; i != n; i++) {
						if (nullPos2[i] || 
							vector1[0] != vector2[i]) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			} else if (
					inputColumnVector2.isRepeating) {
				if (batch.selectedInUse) {
					int j = 0;
					for(int i = 0; i != n; i++) {
						int currRow = selected[j];
						if (nullPos2[0] || 
							vector1[currRow] != vector2[0]) {
							outputVector[currRow] = 1;
						} else {
							outputVector[currRow] = 0;
						}
						j++;
					}
				} else {
					for(int i = 0; i != n; i++) {
						if (nullPos2[0] || 
							vector1[i] != vector2[0]) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			} else {
				if (batch.selectedInUse) {
					int j = 0;
					for(int i = 0; i != n; i++) {
						int currRow = selected[j];
						if (nullPos2[currRow] || 
							vector1[currRow] != vector2[currRow]) {
							outputVector[currRow] = 1;
						} else {
							outputVector[currRow] = 0;
						}
						j++;    
					}
				} else {
					for(int i = 0; i != n; i++) {
						if (nullPos2[i] || 
							vector1[i] != vector2[i]) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			}
		} else if (inputColumnVector2.noNulls) {
			// Mirror case: nulls can appear only on the double side, so nullPos1 alone marks a row
			// distinct before any value is compared.
			if (
				inputColumnVector1.isRepeating && 
				inputColumnVector2.isRepeating) {
				if (nullPos1[0] || 
					vector1[0] != vector2[0]) {
					outputVector[0] = 1;
				} else {
					outputVector[0] = 0;
				}
				outputColumnVector.isRepeating = true;
				return;
			} else if (
					inputColumnVector1.isRepeating) {
				if (batch.selectedInUse) {
					int j = 0;
					for(int i = 0; i != n; i++) {
						int currRow = selected[j];
						if (nullPos1[0] || 
							vector1[0] != vector2[currRow]) {
							outputVector[currRow] = 1;
						} else {
							outputVector[currRow] = 0;
						}
						j++;
					}
				} else {
					for(int i = 0; i != n; i++) {
						if (nullPos1[0] || 
							vector1[0] != vector2[i]) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			} else if (
					inputColumnVector2.isRepeating) {
				if (batch.selectedInUse) {
					int j = 0;
					for(int i = 0; i != n; i++) {
						int currRow = selected[j];
						if (nullPos1[currRow] || 
							vector1[currRow] != vector2[0]) {
							outputVector[currRow] = 1;
						} else {
							outputVector[currRow] = 0;
						}
						j++;
					}
				} else {
					for(int i = 0; i != n; i++) {
						if (nullPos1[i] || 
							vector1[i] != vector2[0]) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			} else {
				if (batch.selectedInUse) {
					int j = 0;
					for(int i = 0; i != n; i++) {
						int currRow = selected[j];
						if (nullPos1[currRow] || 
							vector1[currRow] != vector2[currRow]) {
							outputVector[currRow] = 1;
						} else {
							outputVector[currRow] = 0;
						}
						j++;    
					}
				} else {
					for(int i = 0; i != n; i++) {
						if (nullPos1[i] || 
							vector1[i] != vector2[i]) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			}
		} else {
			
			//	
			// Handle case with nulls. Don't do function call since we're handling both nulls and non-nulls within the loop.
			//
			if (
				inputColumnVector1.isRepeating && 
				inputColumnVector2.isRepeating) {
				// Two null slots count as equal; values are compared only when neither side is
				// null.
				if (nullPos1[0] != nullPos2[0] || 
					(!nullPos1[0] && vector1[0] != vector2[0])) {
					outputVector[0] = 1;
				} else {
					outputVector[0] = 0;
				}
				outputColumnVector.isRepeating = true;
				return;
			} else if (
					inputColumnVector1.isRepeating) {
				// Left repeats: its null flag and value in slot 0 are compared against each
				// selected right row. A null left against a null right gives 0; against 4 it gives
				// 1.
				if (batch.selectedInUse) {
					int j = 0;
					for(int i = 0; i != n; i++) {
						int currRow = selected[j];
						if (nullPos1[0] != nullPos2[currRow] || 
							(!nullPos1[0] && vector1[0] != vector2[currRow])) {
							outputVector[currRow] = 1;
						} else {
							outputVector[currRow] = 0;
						}
						j++;
					}
				} else {
					for(int i = 0; i != n; i++) {
						if (nullPos1[0] != nullPos2[i] || 
							(!nullPos1[0] && vector1[0] != vector2[i])) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			} else if (
					inputColumnVector2.isRepeating) {
				if (batch.selectedInUse) {
					int j = 0;
					for(int i = 0; i != n; i++) {
						int currRow = selected[j];
						// Testing !nullPos2[0] here is equivalent to testing the left flag,
						// because this part runs only when both null flags already match.
						if (nullPos1[currRow] != nullPos2[0] || 
							(!nullPos2[0] && vector1[currRow] != vector2[0])) {
							outputVector[currRow] = 1;
						} else {
							outputVector[currRow] = 0;
						}
						j++;
					}
				} else {
					for(int i = 0; i != n; i++) {
						if (nullPos1[i] != nullPos2[0] || 
							(!nullPos2[0] && vector1[i] != vector2[0])) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			} else {
				if (batch.selectedInUse) {
					int j = 0;
					for(int i = 0; i != n; i++) {
						int currRow = selected[j];
						// Unequal null flags settle the row as distinct; when the flags match,
						// values are compared only if the left, and so both, are non-null.
						if (nullPos1[currRow] != nullPos2[currRow] || 
							(!nullPos1[currRow] && vector1[currRow] != vector2[currRow])) {
							outputVector[currRow] = 1;
						} else {
							outputVector[currRow] = 0;
						}
						j++;    
					}
				} else {
					for(int i = 0; i != n; i++) {
						if (nullPos1[i] != nullPos2[i] || 
							(!nullPos1[i] && vector1[i] != vector2[i])) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			}
		}
	}

  @Override
	public int getColumnNo() {
		// Callers use this index to find where the 1/0 results were written.
		return outputColumnNo;
	}

  
  /**
   * isRuntimeCompilation is ignored here; the output column number is not among the recorded
   * attributes.
   */
  @Override
  public void dumpExtraInfo(XQETrace xqeTrace, boolean isRuntimeCompilation) {
    
    //
    // Dump leftColumnNo, rightColumnNo for this operation by creating attributes in the XML.
    //
    xqeTrace.attribute("leftColumnNo", colNum1);
    xqeTrace.attribute("rightColumnNo", colNum2);
  }

  /**
   * An absent attribute makes attributeValue return null and Integer.valueOf throw
   * NumberFormatException. outputColumnNo is untouched and keeps its constructor value.
   */
  @Override
  public void capture(PlanningEnvironment inEnvironment, Element currentNode) {
    
    //
    // Read from the currentNode the leftColumnNo and rightColumnNo that was dumped for the expression.
    //
    this.colNum1 = Integer.valueOf( currentNode.attributeValue("leftColumnNo"));
    this.colNum2 = Integer.valueOf( currentNode.attributeValue("rightColumnNo"));
    // Called only after both input column numbers are restored from the node.
    super.capture(inEnvironment, currentNode);
  }
}
