/*
 * Compares two decimal columns of a row batch row by row and writes 1 into a long output column
 * where the left value is less than or equal to the right, else 0. evaluate uses the three column
 * indexes set by the constructor or by capture and lets NullUtil fill the output null flags from
 * both inputs. It then picks one of four paths by which inputs repeat, each split by whether the
 * selection vector is in use. dumpExtraInfo writes the same three attribute names that capture
 * reads back.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.NullUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

import org.dom4j.Element;

/**
 * This class is generated using a tool that automates vector expression classes.
 */
public class XVectorDecimalColumnLessThanOrEqualsDecimalColumn extends XVectorExpression
{

	private static final long serialVersionUID = 1L;

	/**
	 * Index into batch.columns of the left operand; that slot must hold a DecimalColumnVector or
	 * the cast in evaluate fails.
	 */
	private int colNum1;

	private int colNum2;

	/**
	 * Index of the LongColumnVector that receives the 0/1 results, also returned by getColumnNo.
	 */
	private int outputColumnNo;

	/**
	 * Default constructor
	 */
	public XVectorDecimalColumnLessThanOrEqualsDecimalColumn()
	{
		super();
	}

	/**
	 * Constructor
	 * @param inColNum1
	 * @param inColNum2
	 * @param inOutputColumnNo
	 */
	public XVectorDecimalColumnLessThanOrEqualsDecimalColumn(int inColNum1,
			int inColNum2, int inOutputColumnNo)
	{
		super();
		this.colNum1 = inColNum1;
		this.colNum2 = inColNum2;
		this.outputColumnNo = inOutputColumnNo;
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch)
			throws XQERuntimeException
	{
		super.evaluate(context, batch);

		// return immediately if batch is empty
		final int n = batch.size;
		// An empty batch returns before any output value or flag is touched.
		if (n == 0)
		{
			return;
		}

		final int[] sel = batch.selected;
		final DecimalColumnVector inputColVector1 = (DecimalColumnVector) batch.columns[colNum1];
		final DecimalColumnVector inputColVector2 = (DecimalColumnVector) batch.columns[colNum2];
		final LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
		final BigDecimal[] vector1 = inputColVector1.vector;
		final BigDecimal[] vector2 = inputColVector2.vector;
		final long[] outputVector = outputColumnVector.vector;
		// These null flags are read only after propagateNulls below, so rows it marks null are
		// skipped and keep whatever value their output slot already held.
		final boolean[] isNull = outputColumnVector.isNull;

		// propagate null values for both input column vectors
		NullUtil.propagateNulls(inputColVector1, inputColVector2,
					outputColumnVector, sel, n, batch.selectedInUse);

		// perform the operation for expression (column LE_TO column)
		if (n != 0 && inputColVector1.isRepeating
				&& inputColVector2.isRepeating)
		{
			// With both inputs repeating, only slot 0 is computed and it stands for every row.
			outputColumnVector.isRepeating = true;
			// both first value is not null
			if (!isNull[0])
			{
				// compareTo ignores scale, so 2.50 against 2.5 gives 0 and the row yields 1.
				if (vector1[0].compareTo(vector2[0]) <= 0)
				{
					outputVector[0] = 1;
				}
				else
				{
					outputVector[0] = 0;
				}
			}
		}
		else if (inputColVector1.isRepeating)
		{
			// Left repeats: vector1[0] is compared with each row of vector2.
			if (batch.selectedInUse)
			{
				for (int j = 0; j != n; j++)
				{
					// Only row indexes listed in the selection are written; with sel = {3, 7} and
					// n = 2, rows 3 and 7 are set and all others stay as they were.
					int i = sel[j];
					if (!isNull[i])
					{
						if (vector1[0].compareTo(vector2[i]) <= 0)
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
				for (int i = 0; i != n; i++)
				{
					if (!isNull[i])
					{
						if (vector1[0].compareTo(vector2[i]) <= 0)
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
		else if (inputColVector2.isRepeating)
		{
			// Right repeats: each row of vector1 is compared with vector2[0].
			if (batch.selectedInUse)
			{
				for (int j = 0; j != n; j++)
				{
					int i = sel[j];
					if (!isNull[i])
					{
						if (vector1[i].compareTo(vector2[0]) <= 0)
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
				for (int i = 0; i != n; i++)
				{
					if (!isNull[i])
					{
						if (vector1[i].compareTo(vector2[0]) <= 0)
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
		else
		{
			// Neither input repeats: values are compared pairwise at the same index.
			if (batch.selectedInUse)
			{
				for (int j = 0; j != n; j++)
				{
					int i = sel[j];
					if (!isNull[i])
					{
						if (vector1[i].compareTo(vector2[i]) <= 0)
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
				for (int i = 0; i != n; i++)
				{
					if (!isNull[i])
					{
						if (vector1[i].compareTo(vector2[i]) <= 0)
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
		// Each attribute must parse as an int; Integer.valueOf throws NumberFormatException
		// otherwise, including when the attribute is missing.
		colNum1 = Integer.valueOf(inputNode.attributeValue("leftColumnNo"));
		colNum2 = Integer.valueOf(inputNode.attributeValue("rightColumnNo"));
		outputColumnNo = Integer.valueOf(inputNode
				.attributeValue("outputColumnNo"));
		super.capture(env, inputNode);
	}
}
