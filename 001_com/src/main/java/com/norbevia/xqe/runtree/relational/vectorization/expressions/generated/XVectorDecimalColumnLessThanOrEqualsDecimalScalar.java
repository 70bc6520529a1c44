/*
 * Compares each row of one decimal column with a fixed BigDecimal and writes 1 into a long output
 * column where the row is less than or equal to it, else 0. evaluate handles null flags itself
 * rather than through a helper. A repeating input is decided from slot 0 alone, an input with no
 * nulls gets only values written, and otherwise each row's null state is copied into the output
 * before comparing. capture restores the column index, the constant and the output index from the
 * attribute names dumpExtraInfo writes.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

import org.dom4j.Element;

/**
 * This class is generated using a tool that automates vector expression classes.
 */
public class XVectorDecimalColumnLessThanOrEqualsDecimalScalar extends
		XVectorExpression
{

	private static final long serialVersionUID = 1L;

	private int columnNo;

	/**
	 * Constant right operand of every comparison; it must be non-null, as BigDecimal.compareTo
	 * throws NullPointerException on null.
	 */
	private BigDecimal value;

	private int outputColumnNo;

	/**
	 * Default constructor
	 */
	public XVectorDecimalColumnLessThanOrEqualsDecimalScalar()
	{
		super();
	}

	/**
	 * Constructor
	 * @param inColNum
	 * @param inValue
	 * @param inOutputColumnNo
	 */
	public XVectorDecimalColumnLessThanOrEqualsDecimalScalar(int inColNum,
			BigDecimal inValue, int inOutputColumnNo)
	{
		super();
		this.columnNo = inColNum;
		this.value = inValue;
		this.outputColumnNo = inOutputColumnNo;
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch)
			throws XQERuntimeException
	{

		super.evaluate(context, batch);

		// return immediately if batch is empty
		final int n = batch.size;

		if (n == 0)
		{
			return;
		}

		final int[] sel = batch.selected;
		final DecimalColumnVector inputColumnVector = (DecimalColumnVector) batch.columns[columnNo];
		final LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
		final BigDecimal[] vector = inputColumnVector.vector;
		final boolean[] inputIsNull = inputColumnVector.isNull;
		final long[] outputVector = outputColumnVector.vector;
		final boolean[] outputIsNull = outputColumnVector.isNull;
		// The output repeats exactly when the input does, so in the repeating case only slot 0 is
		// written.
		outputColumnVector.isRepeating = inputColumnVector.isRepeating;

		// perform the operation for expression (column LE_TO value)
		if (inputColumnVector.isRepeating)
		{
			// A null slot 0 gives a null output and is not compared.
			if (!inputColumnVector.noNulls && inputIsNull[0])
			{
				outputIsNull[0] = true;
				outputColumnVector.noNulls = false;
			}
			else if (vector[0].compareTo(value) <= 0)
			{
				outputVector[0] = 1;
			}
			else
			{
				outputVector[0] = 0;
			}
		}
		else if (inputColumnVector.noNulls)
		{
			// With noNulls set on the input, every processed row is compared and the output null
			// flags and noNulls are not changed by this branch.
			if (batch.selectedInUse)
			{
				for (int j = 0; j < n; j++)
				{
					// i is the row index taken from the selection; j only counts positions in sel.
					int i = sel[j];
					if (vector[i].compareTo(value) <= 0)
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
					// Example: with value 10, a row of 9.99 gives 1, a row of 10.00 gives 1 and a
					// row of 10.01 gives 0.
					if (vector[i].compareTo(value) <= 0)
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
			if (batch.selectedInUse)
			{
				for (int j = 0; j < n; j++)
				{
					int i = sel[j];
					if (!inputIsNull[i])
					{
						// Clearing the flag overwrites any true left in this output slot from an
						// earlier batch.
						outputIsNull[i] = false;
						if (vector[i].compareTo(value) <= 0)
						{
							outputVector[i] = 1;
						}
						else
						{
							outputVector[i] = 0;
						}
					}
					else
					{
						// Null rows are flagged here and the output is marked as having nulls.
						outputIsNull[i] = true;
						outputColumnVector.noNulls = false;
					}
				}
			}
			else
			{
				for (int i = 0; i < n; i++)
				{
					if (!inputIsNull[i])
					{
						outputIsNull[i] = false;
						if (vector[i].compareTo(value) <= 0)
						{
							outputVector[i] = 1;
						}
						else
						{
							outputVector[i] = 0;
						}
					}
					else
					{
						// A single null row marks the whole output as having nulls; nothing in
						// this method sets noNulls back to true.
						outputIsNull[i] = true;
						outputColumnVector.noNulls = false;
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
		// String.valueOf writes the text null for a null constant instead of throwing.
		trace.attribute("value", String.valueOf(value));
		trace.attribute("outputColumnNo", outputColumnNo);
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode)
	{
		super.capture(env, inputNode);
		columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
		// new BigDecimal throws NumberFormatException if the attribute is not a decimal string,
		// and NullPointerException if it is missing.
		value = new BigDecimal(inputNode.attributeValue("value"));
		outputColumnNo = Integer.valueOf(inputNode
				.attributeValue("outputColumnNo"));
	}
}
