/*
 * Evaluates a vectorized IF over one row batch: a row whose long condition is a non-null 1 gets a
 * fixed decimal scalar, and every other row takes its decimal from the else column. After the base
 * class evaluates the child expressions, evaluate reads the condition and else columns and writes
 * the output column, each found by a column number given to the constructor. Separate branches
 * handle a repeating condition, possible nulls in the condition or else column, a repeating else
 * column and use of a selection array, so each inner loop tests only what its case needs.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

public class XVectorIfExpressionDecimalScalarDecimalColumn extends XVectorExpression 
{
	private static final long serialVersionUID = 1L;

	/**
	 * Names under which dumpExtraInfo writes the then scalar and the else column number to the
	 * trace.
	 */
	private static final String ATTRIBUTE_THENVALUE = "thenValue";
	private static final String ATTRIBUTE_ELSECOLUMNNO = "elseColumnNo";

	/**
	 * Index of the long condition column; the cast in evaluate fails if that slot holds another
	 * vector type.
	 */
	private int columnNo;
	/**
	 * Scalar stored by reference in each row whose condition is a non-null 1.
	 */
	private BigDecimal thenValue;
	/**
	 * Index of the decimal column read for false and null-condition rows.
	 */
	private int elseColumnNo;
	private int outputColumnNo;

	public XVectorIfExpressionDecimalScalarDecimalColumn(
		int inColumnNo, BigDecimal inThenValue, int inElseColumnNo, int theOutputColumn)
	{
		columnNo = inColumnNo;
		thenValue = inThenValue;
		elseColumnNo = inElseColumnNo;
		outputColumnNo = theOutputColumn;
	}

	/**
	 * Leaves every column number at 0 and the then value null; only the other constructor sets
	 * them.
	 */
	public XVectorIfExpressionDecimalScalarDecimalColumn()
	{
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch)
	{
		//Evaluate children of this expression.
		super.evaluate(context, batch);

		int n = batch.size;
		// An empty batch returns before the output flags are changed.
		if (n == 0)
		{
			return;
		}

		LongColumnVector conditionColumnVector = (LongColumnVector) batch.columns[columnNo];
		DecimalColumnVector elseColumnVector = (DecimalColumnVector) batch.columns[elseColumnNo];
		DecimalColumnVector outputColVector = (DecimalColumnVector) batch.columns[outputColumnNo];
		// vector1 holds the condition values; only exactly 1 selects thenValue.
		long[] vector1 = conditionColumnVector.vector;
		BigDecimal[] elseVector = elseColumnVector.vector;
		BigDecimal[] outputVector = outputColVector.vector;
		int[] selected = batch.selected;
		boolean[] conditionIsNull = conditionColumnVector.isNull;
		boolean[] elseValueIsNull = elseColumnVector.isNull;
		boolean[] outputIsNull = outputColVector.isNull;

		// Null flags follow the else column, because only else rows copy isNull; true rows get the
		// scalar and never touch outputIsNull.
		outputColVector.noNulls = elseColumnVector.noNulls;
		outputColVector.isRepeating = false;

		// With a repeating condition, row 0 decides the whole batch: a non-null 1 fills the output
		// with thenValue, otherwise the selected else values are copied, and the loops are
		// skipped.
		if (conditionColumnVector.isRepeating == true)
		{
			// Example: a repeating condition of 0, or of 1 marked null, copies the else column for
			// the selected rows.
			if ((conditionColumnVector.noNulls || !conditionIsNull[0]) && vector1[0] == 1)
			{
				outputColVector.fill(thenValue);
			}
			else
			{
				elseColumnVector.copySelected(batch.selectedInUse, selected, n, outputColVector);
			}
			return;
		}

		// No condition nulls, so each row tests only its value.
		if (conditionColumnVector.noNulls)
		{
			if (elseColumnVector.noNulls)
			{
				// A repeating else column keeps its one value in slot 0, so false rows read
				// elseVector[0].
				if (elseColumnVector.isRepeating == true)
				{
					// With selectedInUse, only the row indexes in selected[0..n-1] are written;
					// other output slots keep their old contents.
					if (batch.selectedInUse)
					{
						for (int j = 0; j != n; j++)
						{
							int i = selected[j];							
							// Values such as 0, 2 or -1 all fall to the else branch.
							if (vector1[i] == 1)
							{
								outputVector[i] = thenValue;
							}
							else
							{
								outputVector[i] = elseVector[0];
							}
						}
					}
					else
					{
						for (int i = 0; i != n; i++)
						{
							if (vector1[i] == 1)
							{
								outputVector[i] = thenValue;
							}
							else
							{
								outputVector[i] = elseVector[0];
							}
						}
					}
				}
				else
				{
					if (batch.selectedInUse)
					{
						for (int j = 0; j != n; j++)
						{
							int i = selected[j];
							if (vector1[i] == 1)
							{
								outputVector[i] = thenValue;
							}
							else
							{
								outputVector[i] = elseVector[i];
							}
						}
					}
					else
					{
						for (int i = 0; i != n; i++)
						{
							if (vector1[i] == 1)
							{
								outputVector[i] = thenValue;
							}
							else
							{
								outputVector[i] = elseVector[i];
							}
						}
					}
				}
			}
			else
			{
				// The else column may have nulls, so false rows copy its value and null flag; true
				// rows leave outputIsNull as it was.
				if (elseColumnVector.isRepeating == true)
				{
					if (batch.selectedInUse)
					{
						for (int j = 0; j != n; j++)
						{
							int i = selected[j];							
							if (vector1[i] == 1)
							{
								outputVector[i] = thenValue;
							}
							else
							{
								outputVector[i] = elseVector[0];
								outputIsNull[i] = elseValueIsNull[0];
							}
						}
					}
					else
					{
						for (int i = 0; i != n; i++)
						{
							if (vector1[i] == 1)
							{
								outputVector[i] = thenValue;
							}
							else
							{
								outputVector[i] = elseVector[0];
								outputIsNull[i] = elseValueIsNull[0];
							}
						}
					}
				}
				else
				{
					if (batch.selectedInUse)
					{
						for (int j = 0; j != n; j++)
						{
							int i = selected[j];
							if (vector1[i] == 1)
							{
								outputVector[i] = thenValue;
							}
							else
							{
								outputVector[i] = elseVector[i];
								outputIsNull[i] = elseValueIsNull[i];
							}
						}
					}
					else
					{
						for (int i = 0; i != n; i++)
						{
							if (vector1[i] == 1)
							{
								outputVector[i] = thenValue;
							}
							else
							{
								outputVector[i] = elseVector[i];
								outputIsNull[i] = elseValueIsNull[i];
							}
						}
					}
				}
			}
		}
		else
		{
			// A null condition sends the row to the else column like a false one, so it takes the
			// else value and, where copied, its null flag.
			if (elseColumnVector.noNulls)
			{
				if (elseColumnVector.isRepeating == true)
				{
					if (batch.selectedInUse)
					{
						for (int j = 0; j != n; j++)
						{
							int i = selected[j];							
							// Example: isNull[i]=true with vector1[i]=1 fails the first test and
							// reads elseVector[0].
							if (conditionIsNull[i] == false && vector1[i] == 1)
							{
								outputVector[i] = thenValue;
							}
							else
							{
								outputVector[i] = elseVector[0];
							}
						}
					}
					else
					{
						for (int i = 0; i != n; i++)
						{
							if (conditionIsNull[i] == false && vector1[i] == 1)
							{
								outputVector[i] = thenValue;
							}
							else
							{
								outputVector[i] = elseVector[0];
							}
						}
					}
				}
				else
				{
					if (batch.selectedInUse)
					{
						for (int j = 0; j != n; j++)
						{
							int i = selected[j];
							if (conditionIsNull[i] == false && vector1[i] == 1)
							{
								outputVector[i] = thenValue;
							}
							else
							{
								outputVector[i] = elseVector[i];
							}
						}
					}
					else
					{
						for (int i = 0; i != n; i++)
						{
							if (conditionIsNull[i] == false && vector1[i] == 1)
							{
								outputVector[i] = thenValue;
							}
							else
							{
								outputVector[i] = elseVector[i];
							}
						}
					}
				}
			}
			else
			{
				// Both inputs may have nulls: false or null-condition rows copy value and flag
				// from the else column, true rows get thenValue.
				if (elseColumnVector.isRepeating == true)
				{
					if (batch.selectedInUse)
					{
						for (int j = 0; j != n; j++)
						{
							int i = selected[j];							
							if (conditionIsNull[i] == false && vector1[i] == 1)
							{
								outputVector[i] = thenValue;
							}
							else
							{
								outputVector[i] = elseVector[0];
								outputIsNull[i] = elseValueIsNull[0];
							}
						}
					}
					else
					{
						for (int i = 0; i != n; i++)
						{
							if (conditionIsNull[i] == false && vector1[i] == 1)
							{
								outputVector[i] = thenValue;
							}
							else
							{
								outputVector[i] = elseVector[0];
								outputIsNull[i] = elseValueIsNull[0];
							}
						}
					}
				}
				else
				{
					if (batch.selectedInUse)
					{
						for (int j = 0; j != n; j++)
						{
							int i = selected[j];
							if (conditionIsNull[i] == false && vector1[i] == 1)
							{
								outputVector[i] = thenValue;
							}
							else
							{
								outputVector[i] = elseVector[i];
								outputIsNull[i] = elseValueIsNull[i];
							}
						}
					}
					else
					{
						for (int i = 0; i != n; i++)
						{
							if (conditionIsNull[i] == false && vector1[i] == 1)
							{
								outputVector[i] = thenValue;
							}
							else
							{
								outputVector[i] = elseVector[i];
								outputIsNull[i] = elseValueIsNull[i];
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The output column is reported as this expression's result.
	 */
	@Override
	public int getColumnNo()
	{
		return this.outputColumnNo;
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
	{
		trace.attribute("dataType", dataType.toString());
		trace.attribute("columnNo", columnNo);
		// String.valueOf turns a null then scalar into the text null.
		trace.attribute(ATTRIBUTE_THENVALUE, String.valueOf(thenValue));
		trace.attribute(ATTRIBUTE_ELSECOLUMNNO, elseColumnNo);
		trace.attribute("outputColumnNo", outputColumnNo);
	}
}
