package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.NullUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * Compares a double column (left) with a long column (right) row by row. It writes 1 where left <=
 * right and 0 otherwise into a long output column, with null flags taken from
 * NullUtil.propagateNulls.
 */
public class XVectorDoubleColumnLessThanOrEqualsLongColumn extends XVectorExpression
{
	
	private static final long serialVersionUID = 1L;
	private int colNum1;
	private int colNum2;
	private int outputColumnNo;
	
	public XVectorDoubleColumnLessThanOrEqualsLongColumn(int inColNum1,
			int inColNum2,
			int inOutputColumnNo)
	{
		colNum1 = inColNum1;
		colNum2 = inColNum2;
		outputColumnNo = inOutputColumnNo;
	}
	
	/**
	 * Default constructor used to create the object before capture is called
	 */
	public XVectorDoubleColumnLessThanOrEqualsLongColumn()
	{
		
	}
	
	@Override
	public void evaluate(XDataContext context,
			XVectorRowBatch batch) throws XQERuntimeException
	{
		super.evaluate(context, batch);
		
		int n = batch.size;
		if (n == 0)
		{
			/*
			 * Nothing to do for an empty batch
			 */
			return;
		}
		
		int[] selected = batch.selected;
		DoubleColumnVector inputColumnVector1 = (DoubleColumnVector) batch.columns[colNum1];
		LongColumnVector inputColumnVector2 = (LongColumnVector) batch.columns[colNum2];
		LongColumnVector outColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
		double[] vector1 = inputColumnVector1.vector;
		long[] vector2 = inputColumnVector2.vector;
		long[] outputVector = outColumnVector.vector;
	
		// Output repeats when both inputs repeat or a repeating input is null
		outColumnVector.isRepeating = inputColumnVector1.isRepeating && inputColumnVector2.isRepeating
				|| inputColumnVector1.isRepeating && !inputColumnVector1.noNulls && inputColumnVector1.isNull[0]
				|| inputColumnVector2.isRepeating && !inputColumnVector2.noNulls && inputColumnVector2.isNull[0];
		
		/*
		 * Output has nulls if and only if one or the other input is null.
		 */
		NullUtil.propagateNulls(inputColumnVector1, inputColumnVector2, outColumnVector, selected, n, batch.selectedInUse);
		
		/* Disregard nulls for processing. In other words,
		 * the comparison is performed even if one or
		 * more inputs are null. This is to improve speed by avoiding
		 * conditional checks in the inner loop.
		 */
		
		if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating)
		{
			// Both inputs repeat, so only entry 0 is compared and the output repeats too. The long
			// is widened to double before comparing.
			if (vector1[0] <= vector2[0]) {
				outputVector[0] = 1;
			} else {
				outputVector[0] = 0;
			}
		
			// Handle case with one input is repeating
		} else if (inputColumnVector1.isRepeating)
		{
			// Note: order of operation must be preserved
			if (batch.selectedInUse)
			{
				// The left column repeats: its entry 0 is compared with every live row of the
				// right column.
				for (int j = 0; j != n; j++)
				{
					int i = selected[j];
					if (vector1[0] <= vector2[i]) {
						outputVector[i] = 1;
					} else {
						outputVector[i] = 0;
					}
				}
			} else
			{
				// Without a selection, rows 0..n-1 are all live.
				for (int i = 0; i != n; i++)
				{
					if (vector1[0] <= vector2[i]) {
						outputVector[i] = 1;
					} else {
						outputVector[i] = 0;
					}
				}
			}
		} else if (inputColumnVector2.isRepeating)
		{
			// Note: order of operation must be preserved
			if (batch.selectedInUse)
			{
				int newSize = 0;
				for (int j = 0; j != n; j++)
				{
					int i = selected[j];
					// The right column repeats: each live left value is compared with the single
					// right value at index 0.
					if (vector1[i] <= vector2[0]) {
						outputVector[i] = 1;
					} else {
						outputVector[i] = 0;
					}
				}
			} else
			{
				for (int i = 0; i != n; i++)
				{
					if (vector1[i] <= vector2[0]) {
						outputVector[i] = 1;
					} else {
						outputVector[i] = 0;
					}
				}
			}
		} else // neither input repeating
		{
			if (batch.selectedInUse)
			{
				for (int j = 0; j != n; j++)
				{
					int i = selected[j];
					// Widening can lose precision. A right value of 9007199254740993 becomes
					// 9007199254740992.0, so a left value of 9007199254740992.0 yields 1.
					if (vector1[i] <= vector2[i]) {
						outputVector[i] = 1;
					} else {
						outputVector[i] = 0;
					}
				}
			} else
			{
				for (int i = 0; i != n; i++)
				{
					if (vector1[i] <= vector2[i]) {
						outputVector[i] = 1;
					} else {
						outputVector[i] = 0;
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
		trace.attribute("leftColumnNo", colNum1);
		trace.attribute("rightColumnNo", colNum2);
		trace.attribute("outputColumnNo", outputColumnNo);
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode)
	{
		// These attribute names match those written by dumpExtraInfo. A missing one throws
		// NumberFormatException.
		colNum1 = Integer.valueOf(inputNode.attributeValue("leftColumnNo"));
		colNum2 = Integer.valueOf(inputNode.attributeValue("rightColumnNo"));
		outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
		super.capture(env, inputNode);
	}

}
