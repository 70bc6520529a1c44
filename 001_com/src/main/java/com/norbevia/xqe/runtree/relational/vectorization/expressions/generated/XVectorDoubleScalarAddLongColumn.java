/*
 * Adds a fixed double to each row of a long input column and writes the double sums into an output
 * column of the same row batch. The expression is built either through the three-argument
 * constructor, or through the empty constructor followed by capture, which reads the scalar and
 * both column indexes from XML attributes. evaluate reads column columnNo, fills column
 * outputColumnNo and carries the input's null and repeat flags over to the output.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * Binary arithmetic expression between a scalar and a numbered column.
 */
public class XVectorDoubleScalarAddLongColumn extends XVectorExpression
{
	private static final long serialVersionUID = 1L;
	/**
	 * Left operand. Each long input is widened to double before the addition, so longs larger than
	 * 2^53 in magnitude can lose their low digits.
	 */
	private double value;

	public XVectorDoubleScalarAddLongColumn()
	{

	}

	public XVectorDoubleScalarAddLongColumn(double inValue, int inColumnNo, int inOutputColumnNo)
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

		// An empty batch returns before any column is cast, so the output column keeps its values
		// and flags unchanged.
		if (n == 0)
		{
			return;
		}

		LongColumnVector inputColumnVector = (LongColumnVector) batch.columns[columnNo];
		DoubleColumnVector outputColumnVector = (DoubleColumnVector) batch.columns[outputColumnNo];

		// The output column gets a format derived from the input's format only while its own
		// format is still invalid, so a format set earlier is kept.
		if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID)
		{
			outputColumnVector.setFormatID("Add", FormatId.INVALID_FORMAT_FID,
					inputColumnVector.getFormatId());
		}

		int[] selected = batch.selected;
		boolean[] inputIsNull = inputColumnVector.isNull;
		boolean[] outputIsNull = outputColumnVector.isNull;
		long[] vector = inputColumnVector.vector;
		double[] outputVector = outputColumnVector.vector;
		// Flags are copied before the value loops run. When noNulls is true, the loops below never
		// write outputIsNull.
		outputColumnVector.noNulls = inputColumnVector.noNulls;
		outputColumnVector.isRepeating = inputColumnVector.isRepeating;

		// A repeating input holds its single value in slot 0, so one addition covers the whole
		// batch: value 1.5 with vector[0] = 4 gives 5.5.
		if (inputColumnVector.isRepeating)
		{
			outputVector[0] = value + vector[0];

			// Even if there are no nulls, we always copy over entry 0.
			// Simplifies code.
			outputIsNull[0] = inputIsNull[0];
		}
		else if (inputColumnVector.noNulls)
		{
			if (batch.selectedInUse)
			{
				// Only the row indexes listed in selected are written; every other slot keeps its
				// earlier contents.
				for (int j = 0; j != n; j++)
				{
					int i = selected[j];
					outputVector[i] = value + vector[i];
				}
			}
			else
			{
				for (int i = 0; i != n; i++)
				{
					outputVector[i] = value + vector[i];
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
					outputVector[i] = value + vector[i];
					outputIsNull[i] = inputIsNull[i];
				}
			}
			else
			{
				for (int i = 0; i != n; i++)
				{
					outputVector[i] = value + vector[i];
				}
				// After the sums, the first n null flags are copied in one bulk call. Null rows
				// still receive a sum computed from whatever their slot holds.
				System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
			}
		}
	}

	private int columnNo;
	private int outputColumnNo;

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

		// If the value, columnNo or outputColumnNo attribute is missing, the parse throws. The
		// dataType attribute is optional and is applied before super.capture runs.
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
