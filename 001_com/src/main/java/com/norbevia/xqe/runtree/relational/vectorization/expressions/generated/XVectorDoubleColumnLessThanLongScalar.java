/*
 * Compares each double in one batch column with a fixed long and writes 1 where the value is
 * strictly less, otherwise 0, into a long output column of the same batch. The column indices and
 * the scalar come either from the constructor or from capture. capture reads the attribute names
 * that dumpExtraInfo writes. evaluate uses one of five paths: a single slot when the input
 * repeats, or a selected or dense loop, each with or without null checks.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorDoubleColumnLessThanLongScalar extends XVectorExpression
{
	
	private static final long serialVersionUID = 1L;
	/**
	 * Index of the DoubleColumnVector that is read from batch.columns.
	 */
	private int columnNo;
	private long value;
	/**
	 * Index of the LongColumnVector that receives the 1/0 results, and the value getColumnNo
	 * reports.
	 */
	private int outputColumnNo;
	
	/**
	 * Default constructor used to create the object before capture is called
	 */
	public XVectorDoubleColumnLessThanLongScalar()
	{
		
	}

	public XVectorDoubleColumnLessThanLongScalar(int inColumnNo,
			Number inValue,
			int inOutputColumnNo)
	{
		columnNo = inColumnNo;
		// longValue truncates a fractional argument toward zero, so 3.7 becomes 3, and a column
		// value of 3.5 then yields 0.
		value = inValue.longValue();
		outputColumnNo = inOutputColumnNo;
	}

	@Override
	public void evaluate(XDataContext context,
			XVectorRowBatch batch) throws XQERuntimeException
	{
		super.evaluate(context, batch);
		
		int n = batch.size;
		if (n == 0) {

			/* Nothing to do for an empty batch */

			return;
		}
		int[] selected = batch.selected;
		DoubleColumnVector inputColumnVector = (DoubleColumnVector) batch.columns[columnNo]; 
		LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
		boolean[] inputIsNull = inputColumnVector.isNull;
		double[] vector = inputColumnVector.vector;
		boolean[] outputIsNull = outputColumnVector.isNull;
		long[] outputVector = outputColumnVector.vector;

		// The output takes the input's repeating and noNulls flags, so only the slots those flags
		// make meaningful are filled: slot 0 alone when repeating, and no isNull entries when
		// noNulls is true.
		outputColumnVector.isRepeating = inputColumnVector.isRepeating;
		outputColumnVector.noNulls = inputColumnVector.noNulls;
		if (inputColumnVector.isRepeating) {
			outputIsNull[0] = inputIsNull[0];
			// The long is widened to double before comparing, so 2.5 < 3 is evaluated as 2.5 < 3.0
			// and gives 1. A NaN input compares false and gives 0.
			if (vector[0] < value) {
				outputVector[0] = 1;
			} else {
				outputVector[0] = 0;
			}
		} else if (inputColumnVector.noNulls) {

			// Loop in a straightforward fashion.
			if (batch.selectedInUse) {
				for(int j=0; j < n; j++) {
					// Only the first n entries of selected are live, and each is a physical row
					// position; output rows not listed keep their old contents.
					int i = selected[j];
					if (vector[i] < value) {
						outputVector[i] = 1;
					} else {
						outputVector[i] = 0;
					}
				}
			} else {
				for(int i = 0; i < n; i++) {
					if (vector[i] < value) {
						outputVector[i] = 1;
					} else {
						outputVector[i] = 0;
					}
				}
			}
		} else {	
			// Loop in a null-aware fashion.
			if (batch.selectedInUse) {
				for(int j=0; j < n; j++) {
					int i = selected[j];
					if (!inputIsNull[i]){
						// Null flags are written only for selected rows, so unselected positions
						// of outputIsNull are left as they were.
						outputIsNull[i] = false;
						if (vector[i] < value) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					} else {
						outputIsNull[i] = true;
					}
				}
			} else {

				// We have to copy the whole isNull array because the input may have nulls
				System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
				// Null rows get no value written; readers skip them through the isNull flags
				// copied just above.
				for(int i = 0; i < n; i++) {
					if (!inputIsNull[i]){
						if (vector[i] < value) {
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
	public int getColumnNo()
	{
		return outputColumnNo;
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
	{
		trace.attribute("columnNo", columnNo);
		trace.attribute("value", String.valueOf(value));
		trace.attribute("outputColumnNo", outputColumnNo);
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode)
	{
		super.capture(env, inputNode);
		// Integer.valueOf and Long.valueOf throw NumberFormatException on a missing or malformed
		// attribute, and Long.valueOf rejects a decimal such as "3.5".
		columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
		value = Long.valueOf(inputNode.attributeValue("value"));
		outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
		String dataType = inputNode.attributeValue("dataType");
		// The inherited dataType is replaced only when the attribute is present.
		if (dataType != null)
		{
			this.dataType = DataTypeFactory.getType(dataType);
		}
	}

}
