/*
 * Evaluates a conditional whose two branches are both fixed timestamps: each active row takes
 * thenValue when its long condition is not null and exactly 1, and takes elseValue otherwise.
 * evaluate reads the condition column from the batch and writes the output column in place. A
 * repeating condition has a shortcut; otherwise there are separate loops for conditions with and
 * without nulls, each split by whether the selection array is in use.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Arrays;

public class XVectorIfExpressionTimestampScalarTimestampScalar extends XVectorExpression {
	
	private static final long serialVersionUID = 1L;
	private static final String ATTRIBUTE_THENVALUE = "thenValue";
	private static final String ATTRIBUTE_ELSEVALUE = "elseValue";
	/**
	 * Batch index of the condition column, which evaluate casts to LongColumnVector.
	 */
	private int columnNo;
	private TimestampColumnVector.UnixTimestamp thenValue;
	private TimestampColumnVector.UnixTimestamp elseValue;
	private int outputColumnNo;

	public XVectorIfExpressionTimestampScalarTimestampScalar(int inColumnNo, TimestampColumnVector.UnixTimestamp inThenValue, 
			TimestampColumnVector.UnixTimestamp inElseValue, int theOutputColumn) {
		columnNo = inColumnNo;
		thenValue = inThenValue;
		elseValue = inElseValue;
		outputColumnNo = theOutputColumn;
		
	}
	
	public XVectorIfExpressionTimestampScalarTimestampScalar(){}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) {
		
		super.evaluate(context, batch);
		int n = batch.size;
		if (n == 0) {
			return;
		}
		
		LongColumnVector conditionColumnVector = (LongColumnVector) batch.columns[columnNo];
		TimestampColumnVector outputColVector = (TimestampColumnVector) batch.columns[outputColumnNo];

		int[] selected = batch.selected;
		boolean[] conditionIsNull = conditionColumnVector.isNull;
		boolean[] outputIsNull = outputColVector.isNull;
		long[] conditionVector = conditionColumnVector.vector;
		
		// We do not need to do a column reset since we are carefully changing the output.
		outputColVector.noNulls = false;
		outputColVector.isRepeating = false;
		
		TimestampColumnVector.UnixTimestamp[] outputVector = outputColVector.vector;
		// A repeating condition is judged on slot 0 alone, with a null there choosing elseValue.
		// The whole output is then handed to fill with a single scalar.
		if(conditionColumnVector.isRepeating){
			if((conditionColumnVector.noNulls || !conditionIsNull[0]) && conditionVector[0] == 1){
				outputColVector.fill(thenValue);
			}else{
				outputColVector.fill(elseValue);
			}
			return;
		}
		
		// CONDITIONCOLUMNVECTOR IS ENSURED NOT TO BE REPEATING HERE.
		if (conditionColumnVector.noNulls){
			if(batch.selectedInUse){
				for(int j=0; j!= n; j++){
					int i = selected[j];
					// Only exactly 1 selects thenValue, so a condition of 5 yields elseValue.
					// Output slots share the two scalar objects rather than holding copies.
					if(conditionVector[i] == 1) {
						outputVector[i] = thenValue;
					} else {
						outputVector[i] = elseValue;
					}
				}
			}else{
				for(int i=0; i!= n; i++){
					if(conditionVector[i] == 1){
						outputVector[i] = thenValue;
					}else{
						outputVector[i] = elseValue;
					}
				}
			}
		}else{
			// CONDITIONCOLUMNVECTOR.NOTNULLS IS ENSURED NOT TO BE TRUE HERE.
			if(batch.selectedInUse){
				for(int j=0; j!= n; j++){
					int i = selected[j];
					// A null condition row takes elseValue, and its output flag is cleared because
					// the else scalar is itself a value.
					if(!conditionIsNull[i] && conditionVector[i] == 1) {
						outputVector[i] = thenValue;
					} else {
						outputVector[i] = elseValue;
					}
					outputIsNull[i] = false;
				}
			}else{
				for(int i=0; i!= n; i++){
					if(!conditionIsNull[i] && conditionVector[i] == 1){
						outputVector[i] = thenValue;
					}else{
						outputVector[i] = elseValue;
					}
					Arrays.fill(outputIsNull, 0, n, false);
				}
			}
		}
		return;
	}
	
	@Override
	public int getColumnNo(){
		// Reports the output column index rather than the condition column.
		return outputColumnNo;
	}
	
	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute("dataType", dataType.toString());
		trace.attribute("columnNo", columnNo);
		trace.attribute(ATTRIBUTE_THENVALUE, thenValue);
		trace.attribute(ATTRIBUTE_ELSEVALUE, elseValue);
		trace.attribute("outputColumnNo", outputColumnNo);
	}
}
