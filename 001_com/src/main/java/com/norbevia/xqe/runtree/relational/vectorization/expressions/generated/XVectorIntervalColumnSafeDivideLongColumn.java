/*
 * Divides each interval in one batch column by the long in a second column and writes interval
 * results to a third column. A row is null when either input is null or its divisor is 0. Column
 * indexes come from the constructor or from capture. evaluate first sets the output repeating flag
 * and calls NullUtil.propagateNulls. It then splits into four paths: a repeating zero or null
 * divisor, a repeating null dividend, two repeating inputs, or row-by-row loops. Division is
 * delegated to the shared TimestampUtil helper, and rowIsNull filters null rows.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.NullUtil;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/*
 * Generated class: divides an interval column by a long column.
 * A zero divisor yields null instead of a result.
 */ 
public class XVectorIntervalColumnSafeDivideLongColumn extends XVectorExpression  {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Indexes into batch.columns for the interval dividend, the long divisor and the interval
	 * output; capture replaces them from the plan element.
	 */
	private int colNum1;
	private int colNum2;
	private int outputColNum;
	
	/**
	 * Per-instance helper that does the interval division for each row.
	 */
	private TimestampUtil tsUtil = new TimestampUtil();
	
	public XVectorIntervalColumnSafeDivideLongColumn(int inColNum1, int inColNum2, int inOutputColNum) {
		colNum1 = inColNum1;
		colNum2 = inColNum2;
		outputColNum = inOutputColNum;	
	}
	
	@Override
 	public void evaluate(XDataContext context, XVectorRowBatch batch) {
		
 		super.evaluate(context, batch);
 		
 		// n is the number of selected entries when selectedInUse is set, otherwise the count of
 		// leading rows to process.
 		final int n = batch.size;
 		
	  	// With no rows, nothing is read or written.
	  	if (n == 0) { return; }
		
	  	final IntervalColumnVector inputColumnVector1 = (IntervalColumnVector) batch.columns[colNum1];
	    final LongColumnVector inputColumnVector2 = (LongColumnVector) batch.columns[colNum2];
	    final IntervalColumnVector outputColumnVector = (IntervalColumnVector) batch.columns[outputColNum];
	    
	    final int[] selected = batch.selected;
	    
	    final IntervalColumnVector.IntervalStruct[] vector1 = inputColumnVector1.vector;
	    final long[] vector2 = inputColumnVector2.vector;
	    final IntervalColumnVector.IntervalStruct[] outputVector = outputColumnVector.vector;
	  
	    final boolean[] input1IsNull = inputColumnVector1.isNull;
	    final boolean[] input2IsNull = inputColumnVector2.isNull;
	    final boolean[] outputIsNull = outputColumnVector.isNull;
	    
	    // Set the output isRepeating flag to true if both inputs are isRepeating,
	    // or if either input is a repeating null.
	    outputColumnVector.isRepeating =
	      (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) ||					 
	      (inputColumnVector1.isRepeating && !inputColumnVector1.noNulls && inputColumnVector1.isNull[0]) ||
	      (inputColumnVector2.isRepeating && !inputColumnVector2.noNulls && inputColumnVector2.isNull[0]);
	    
	    // Handle nulls first
	    NullUtil.propagateNulls(inputColumnVector1, inputColumnVector2, outputColumnVector, selected, n, batch.selectedInUse);

	    // Tested before the other branches, so a repeating divisor of 0 or a repeating null
	    // divisor always yields one repeating null row. This is also why the scalar loops never
	    // check the divisor for zero.
	    if (inputColumnVector2.isRepeating && (vector2[0] == 0 || inputColumnVector2.isNull[0])) {      
	      // Repeating zero or null divisor: the whole output is null
	      outputColumnVector.noNulls = false;
	      // Needed because the formula above leaves isRepeating false when only the divisor
	      // repeats with a non-null 0.
	      outputColumnVector.isRepeating = true;
	      outputColumnVector.isNull[0] = true;
	    } else if (inputColumnVector1.isRepeating && inputColumnVector1.isNull[0]) {
	      // Repeating null dividend: the whole output is null
	      outputColumnVector.noNulls = false;
	      outputColumnVector.isRepeating = true;
	      outputColumnVector.isNull[0] = true;
	    } else if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) {
	      // All a repeating
	      tsUtil.divide(0, vector1[0], vector2[0], outputColumnVector);
	    } else {
	      // Only reached when not both repeat; rows that are null in either input are skipped.
	      if (inputColumnVector2.isRepeating) {
	        //special case divide by scalar
	        if (batch.selectedInUse) {
	          // Reaching here means the divisor repeats with a non-zero, non-null value and the
	          // dividend does not repeat, so indexing vector1 by i and vector2 at 0 is valid.
	          for(int j = 0; j != n; j++) {
	            int i = selected[j];
	            // A row null in either input is skipped, and no quotient is written for it.
	            if (!rowIsNull(inputColumnVector1, inputColumnVector2, i)) {
	              tsUtil.divide(i, vector1[i], vector2[0], outputColumnVector);
	            }
	          }
	        } else {
	          // The same scalar division over rows 0 to n-1 when no selection vector applies.
	          for(int i = 0; i != n; i++) {
	            if (!rowIsNull(inputColumnVector1, inputColumnVector2, i)) {
	              tsUtil.divide(i, vector1[i], vector2[0], outputColumnVector);
	            }
	          }
	        }
	      } else if (batch.selectedInUse) {
	    	  // From here the divisor differs per row and the dividend may repeat, so the dividend
	    	  // is read at index 0 when it repeats.
	    	  long denominator = 0;
	        for(int j = 0; j != n; j++) {
	          int i = selected[j];
	           
	          if (rowIsNull(inputColumnVector1, inputColumnVector2, i)) { continue; }
	          // a zero divisor gives a null row
	          denominator = vector2[i];	           
	          // Example: divisors [3, 0, -4] with non-null dividends give quotients in rows 0 and
	          // 2 and a null in row 1.
	          if (denominator == 0) {
	            // Clearing noNulls keeps the new null flag visible, since rowIsNull ignores isNull
	            // whenever noNulls is true.
	            outputColumnVector.noNulls = false;
	            outputColumnVector.isNull[i] = true;	            
	          } else {
	        	  tsUtil.divide(i, vector1[inputColumnVector1.isRepeating ? 0 : i], denominator, outputColumnVector);
	          }       
	        }
	      } else {
	        // Unselected counterpart of the loop above, visiting rows 0 to n-1.
	        for(int i = 0; i != n; i++) {
	          if (rowIsNull(inputColumnVector1, inputColumnVector2, i)) { continue; }
	          long denominator = vector2[i];
	          if (denominator == 0) {
		            outputColumnVector.noNulls = false;
		            outputColumnVector.isNull[i] = true;	            
		          } else {
		        	  tsUtil.divide(i, vector1[inputColumnVector1.isRepeating ? 0 : i], denominator, outputColumnVector);
	          } 
	        }
	      }
	    }
	}
	
	/**
	 * True when either input has nulls and its flag for row i is set; repeating inputs are read at
	 * index 0. Example: a dividend with noNulls false and isNull [false, true] makes row 1 null
	 * and row 0 not null.
	 */
	private static boolean rowIsNull(IntervalColumnVector in1, LongColumnVector in2, int i) {
		return (!in1.noNulls && in1.isNull[in1.isRepeating ? 0 : i])
			|| (!in2.noNulls && in2.isNull[in2.isRepeating ? 0 : i]);
	}

	@Override
	public int getColumnNo() { return outputColNum; }

	@Override
	public void dumpExtraInfo(
			XQETrace trace,
			boolean includeRuntimeSpecifics) {		
		// Uses the same attribute names that capture parses, so the dump mirrors the plan's column
		// numbers.
		trace.attribute("dataType", dataType.toString());		
		trace.attribute("leftColumnNo", colNum1);
		trace.attribute("rightColumnNo", colNum2);
		trace.attribute("outputColumnNo", outputColNum);				
	}
	
	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		// A missing dataType attribute causes a NullPointerException in getValue; a missing column
		// attribute reaches Integer.valueOf as null and throws NumberFormatException.
		dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
		
		colNum1 = Integer.valueOf((inputNode.attributeValue("leftColumnNo")));
		colNum2 = Integer.valueOf((inputNode.attributeValue("rightColumnNo")));
		outputColNum = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
		 
		super.capture(env, inputNode);		
	}

}
