/*
 * Compares each double in one batch column with a fixed double and writes 1 where the value is
 * less than or equal to it, otherwise 0, into a long output column of the same batch. Construction
 * takes the indices and scalar directly, while capture parses them from the attributes that
 * dumpExtraInfo emits. evaluate chooses its loop from the input's repeating and noNulls flags and
 * from whether the batch's selected list is in use.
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

public class XVectorDoubleColumnLessThanOrEqualsDoubleScalar extends XVectorExpression
{
	
	private static final long serialVersionUID = 1L;
	/**
	 * Position in batch.columns of the DoubleColumnVector being tested.
	 */
	private int columnNo;
	private double value;
	/**
	 * Position in batch.columns of the LongColumnVector that holds the 1/0 results.
	 */
	private int outputColumnNo;
	
	/**
	 * Default constructor used to create the object before capture is called
	 */
	public XVectorDoubleColumnLessThanOrEqualsDoubleScalar()
	{
		
	}

	public XVectorDoubleColumnLessThanOrEqualsDoubleScalar(int inColumnNo,
			Number inValue,
			int inOutputColumnNo)
	{
		columnNo = inColumnNo;
		// doubleValue keeps any fraction, so a scalar of 3.5 stays 3.5.
		value = inValue.doubleValue();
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

		// Copying both flags lets the branches skip work: a repeating output needs only slot 0,
		// and a noNulls output needs no isNull writes.
		outputColumnVector.isRepeating = inputColumnVector.isRepeating;
		outputColumnVector.noNulls = inputColumnVector.noNulls;
		if (inputColumnVector.isRepeating) {
			outputIsNull[0] = inputIsNull[0];
			// Equality counts as true, so 3.0 <= 3.0 gives 1. NaN on either side makes the test
			// false and gives 0.
			if (vector[0] <= value) {
				outputVector[0] = 1;
			} else {
				outputVector[0] = 0;
			}
		} else if (inputColumnVector.noNulls) {

			// Loop in a straightforward fashion.
			if (batch.selectedInUse) {
				for(int j=0; j < n; j++) {
					// selected maps each of the n live positions to a physical row; rows outside
					// it are not touched.
					int i = selected[j];
					if (vector[i] <= value) {
						outputVector[i] = 1;
					} else {
						outputVector[i] = 0;
					}
				}
			} else {
				for(int i = 0; i < n; i++) {
					if (vector[i] <= value) {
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
						// Each selected row's null flag is set explicitly in both outcomes,
						// because unselected rows are never written.
						outputIsNull[i] = false;
						if (vector[i] <= value) {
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
				// Rows flagged null keep whatever outputVector held; the isNull copy above marks
				// them so readers ignore the slot.
				for(int i = 0; i < n; i++) {
					if (!inputIsNull[i]){
						if (vector[i] <= value) {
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
		// Callers locate the result through this index, not the input column.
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
		// A missing or malformed attribute makes these parse calls throw; value may be any decimal
		// string that Double.valueOf accepts.
		columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
		value = Double.valueOf(inputNode.attributeValue("value"));
		outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
		String dataType = inputNode.attributeValue("dataType");
		// Without a dataType attribute, the dataType set earlier is kept.
		if (dataType != null)
		{
			this.dataType = DataTypeFactory.getType(dataType);
		}
	}

}
