/*
 * Divides a fixed double by each row of a double input column and writes the quotients into an
 * output column of the same row batch. The expression is built either directly, or through the
 * empty constructor plus capture, which reads the scalar and the column indexes from XML
 * attributes. evaluate reads column columnNo, writes column outputColumnNo and passes the input's
 * null and repeat flags on to the output.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * Binary arithmetic expression between a scalar and a numbered column.
 */
public class XVectorDoubleScalarDivideDoubleColumn extends XVectorExpression
{
	private static final long serialVersionUID = 1L;
	/**
	 * The dividend; each row of the input column supplies a divisor.
	 */
	private double value;

	public XVectorDoubleScalarDivideDoubleColumn()
	{

	}

	public XVectorDoubleScalarDivideDoubleColumn(double inValue, int inColumnNo, int inOutputColumnNo)
	{
		value = inValue;
		columnNo = inColumnNo;
		outputColumnNo = inOutputColumnNo;
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch)
			throws XQERuntimeException
	{
		super.evaluate(context, batch);

		int n = batch.size;

		// An empty batch leaves the output column untouched and performs no casts.
		if (n == 0)
		{
			return;
		}

		DoubleColumnVector inputColumnVector = (DoubleColumnVector) batch.columns[columnNo];
		DoubleColumnVector outputColumnVector = (DoubleColumnVector) batch.columns[outputColumnNo];

		// The output column takes a format built from the input's format only while its own is
		// still invalid.
		if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID)
		{
			outputColumnVector.setFormatID("Divide", FormatId.INVALID_FORMAT_FID,
					inputColumnVector.getFormatId());
		}

		int[] selected = batch.selected;
		boolean[] inputIsNull = inputColumnVector.isNull;
		boolean[] outputIsNull = outputColumnVector.isNull;
		double[] vector = inputColumnVector.vector;
		double[] outputVector = outputColumnVector.vector;
		outputColumnVector.noNulls = inputColumnVector.noNulls;
		outputColumnVector.isRepeating = inputColumnVector.isRepeating;

		// One quotient in slot 0 stands for the whole repeating batch. Floating-point division
		// never throws: 3.0 / 0.0 gives Infinity and 0.0 / 0.0 gives NaN.
		if (inputColumnVector.isRepeating)
		{
			outputVector[0] = value / vector[0];

			// Even if there are no nulls, we always copy over entry 0.
			// Simplifies code.
			outputIsNull[0] = inputIsNull[0];
		}
		else if (inputColumnVector.noNulls)
		{
			if (batch.selectedInUse)
			{
				// Only the rows listed in selected are written; the other slots keep their earlier
				// contents.
				for (int j = 0; j != n; j++)
				{
					int i = selected[j];
					outputVector[i] = value / vector[i];
				}
			}
			else
			{
				for (int i = 0; i != n; i++)
				{
					outputVector[i] = value / vector[i];
				}
			}
		}
		else
		// there are nulls
		{
			if (batch.selectedInUse)
			{
				for (int j = 0; j != n; j++)
				{
					int i = selected[j];
					outputVector[i] = value / vector[i];
					outputIsNull[i] = inputIsNull[i];
				}
			}
			else
			{
				for (int i = 0; i != n; i++)
				{
					outputVector[i] = value / vector[i];
				}
				// The first n null flags are bulk-copied after the quotients. Null rows still
				// receive a quotient computed from their slot's leftover value.
				System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
			}
		}
	}

	private int columnNo;
	private int outputColumnNo;

	/**
	 * Returns the output index, because that column is where this expression's result is found.
	 */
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

		// The value, columnNo and outputColumnNo attributes must be present, or parsing throws. A
		// dataType attribute is optional and is applied before super.capture.
		value = Double.valueOf(inputNode.attributeValue("value"));
		columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
		outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
		String dataType = inputNode.attributeValue("dataType");
		if (dataType != null)
		{
			setDataType(DataTypeFactory.getType(dataType));
		}
		super.capture(env, inputNode);
	}
}
