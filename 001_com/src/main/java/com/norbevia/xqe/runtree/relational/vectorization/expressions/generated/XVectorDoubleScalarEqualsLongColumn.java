/*
 * Tests each row of a long input column for equality with a fixed double and writes 1 or 0 as
 * longs into an output column of the same batch. The scalar and the column indexes come either
 * from the constructor or from capture's XML attributes. evaluate branches on nulls, then on
 * repeating, then on the selection vector, and copies the input's repeat and noNulls flags to the
 * output. Null input rows become null output rows, and their value slot is left untouched.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * Comparison expression between a scalar and a column.
 */
public class XVectorDoubleScalarEqualsLongColumn extends XVectorExpression
{
	private static final long serialVersionUID = 1L;

	public XVectorDoubleScalarEqualsLongColumn()
	{

	}

	/**
	 * Any Number is converted with doubleValue, so Long 5 becomes 5.0. A null inValue throws.
	 */
	public XVectorDoubleScalarEqualsLongColumn(Number inValue, int inColumnNo,
			int inOutputColumnNo)
	{
		columnNo = inColumnNo;
		value = inValue.doubleValue();
		outputColumnNo = inOutputColumnNo;
	}

	private int columnNo;
	/**
	 * Each long is widened to double before comparison: 9007199254740993 (2^53 + 1) widens to
	 * 9007199254740992.0, so a value of 2^53 matches both 2^53 and 2^53 + 1.
	 */
	private double value;
	private int outputColumnNo;

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch)
			throws XQERuntimeException
	{
		super.evaluate(context, batch);

		int n = batch.size;

		// An empty batch returns before any cast, so the output column is not touched.
		if (n == 0)
		{
			return;
		}

		int[] selected = batch.selected;

		LongColumnVector inputColumnVector = (LongColumnVector) batch.columns[columnNo];

		boolean[] isNull = inputColumnVector.isNull;
		long[] vector = inputColumnVector.vector;

		LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];

		boolean[] outputIsNull = outputColumnVector.isNull;
		long[] outputVector = outputColumnVector.vector;
		// The repeating and noNulls flags are carried over from the input to the output.
		outputColumnVector.isRepeating = inputColumnVector.isRepeating;
		outputColumnVector.noNulls = inputColumnVector.noNulls;

		if (inputColumnVector.noNulls)
		{
			if (inputColumnVector.isRepeating)
			{
				// A single comparison in slot 0 answers for the whole repeating batch, and the
				// output is flagged as repeating too.
				if (value == vector[0])
				{
					outputVector[0] = 1;
				}
				else
				{
					outputVector[0] = 0;
				}
			}
			else if (batch.selectedInUse)
			{
				// Only the selected row indexes are written; other slots keep their earlier
				// contents.
				for (int j = 0; j < n; j++)
				{
					int i = selected[j];
					if (value == vector[i])
					{
						outputVector[i] = 1;
					}
					else
					{
						outputVector[i] = 0;
					}
				}
			}
			else
			{
				for (int i = 0; i < n; i++)
				{
					if (value == vector[i])
					{
						outputVector[i] = 1;
					}
					else
					{
						outputVector[i] = 0;
					}
				}
			}
		}
		else
		{
			// When nulls are present, every row that is written also gets its output null flag set
			// to match the input.
			if (inputColumnVector.isRepeating)
			{
				if (!isNull[0])
				{
					if (value == vector[0])
					{
						outputVector[0] = 1;
					}
					else
					{
						outputVector[0] = 0;
					}
					outputIsNull[0] = false;
				}
				else
				{
					outputIsNull[0] = true;
				}
			}
			else if (batch.selectedInUse)
			{
				for (int j = 0; j < n; j++)
				{
					int i = selected[j];
					if (!isNull[i])
					{
						if (value == vector[i])
						{
							outputVector[i] = 1;
						}
						else
						{
							outputVector[i] = 0;
						}
						outputIsNull[i] = false;
					}
					else
					{
						outputIsNull[i] = true;
					}
				}
			}
			else
			{
				// The flags for the first n rows are bulk-copied before the loop; the loop then
				// writes 1 or 0 only for non-null rows.
				System.arraycopy(isNull, 0, outputIsNull, 0, n);
				for (int i = 0; i < n; i++)
				{
					if (!isNull[i])
					{
						if (value == vector[i])
						{
							outputVector[i] = 1;
						}
						else
						{
							outputVector[i] = 0;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the output index, the column that holds the 1/0 results.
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
		// The base capture runs before the attributes here are read. A dataType attribute is then
		// assigned directly to the field, so it takes precedence over the base. A missing
		// columnNo, value or outputColumnNo attribute makes parsing throw.
		super.capture(env, inputNode);

		// Sets the data type directly.
		String dataType = inputNode.attributeValue("dataType");
		if (dataType != null)
		{
			this.dataType = DataTypeFactory.getType(dataType);
		}

		columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
		value = Double.valueOf(inputNode.attributeValue("value"));
		outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
	}
}
