/*
 * Evaluates a vectorized IF over one row batch: a row whose long condition is a non-null 1 takes
 * the decimal from the then column, and every other row takes a fixed decimal scalar. evaluate
 * first lets the base class evaluate the child expressions. It then reads the condition and then
 * columns from the batch and writes into the output column, all found by column numbers given to
 * the constructor. The work splits on whether the condition repeats, whether condition or then
 * column may hold nulls, whether the then column repeats, and whether a selection array is in use,
 * so each inner loop tests only what its case needs.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

public class XVectorIfExpressionDecimalColumnDecimalScalar extends XVectorExpression 
{
	private static final long serialVersionUID = 1L;

	/**
	 * Names under which dumpExtraInfo writes the then column number and the else scalar to the
	 * trace.
	 */
	private static final String ATTRIBUTE_THENCOLUMNNO = "thenColumnNo";
	private static final String ATTRIBUTE_ELSEVALUE = "elseValue";

	/**
	 * Index into batch.columns of the long condition column; the cast in evaluate fails with a
	 * ClassCastException if that slot holds another vector type.
	 */
	private int columnNo;
	/**
	 * Index of the decimal column read for rows whose condition is true.
	 */
	private int thenColumnNo;
	/**
	 * Scalar written for every row whose condition is not 1 or is null; the loops store this same
	 * reference in each such output slot.
	 */
	private BigDecimal elseValue;
	/**
	 * Index of the decimal column that receives the result, reported by getColumnNo.
	 */
	private int outputColumnNo;

	public XVectorIfExpressionDecimalColumnDecimalScalar(
		int inColumnNo, int inThenColumnNo, BigDecimal inElseValue, int theOutputColumn)
	{
		columnNo = inColumnNo;
		thenColumnNo = inThenColumnNo;
		elseValue = inElseValue;
		outputColumnNo = theOutputColumn;
	}

	/**
	 * Leaves every column number at 0 and the else value null; only the other constructor sets
	 * them.
	 */
	public XVectorIfExpressionDecimalColumnDecimalScalar()
	{
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch)
	{
		//Evaluate children of this expression.
		super.evaluate(context, batch);

		int n = batch.size;
		// An empty batch returns before any column is touched, so the output keeps its previous
		// noNulls and isRepeating flags.
		if (n == 0)
		{
			return;
		}

		LongColumnVector conditionColumnVector = (LongColumnVector) batch.columns[columnNo];
		DecimalColumnVector thenColumnVector = (DecimalColumnVector) batch.columns[thenColumnNo];
		DecimalColumnVector outputColVector = (DecimalColumnVector) batch.columns[outputColumnNo];
		long[] conditionVector = conditionColumnVector.vector;
		BigDecimal[] thenVector = thenColumnVector.vector;
		BigDecimal[] outputVector = outputColVector.vector;
		int[] selected = batch.selected;
		boolean[] conditionIsNull = conditionColumnVector.isNull;
		boolean[] thenValueIsNull = thenColumnVector.isNull;
		boolean[] outputIsNull = outputColVector.isNull;

		// Null flags follow the then column, because else rows never mark a row null; outputIsNull
		// is written only on the paths where the then column may have nulls.
		outputColVector.noNulls = thenColumnVector.noNulls;
		outputColVector.isRepeating = false;

		// With a repeating condition, row 0 decides every row: a non-null 1 copies the selected
		// then values, anything else fills the output with the else value, and the per-row loops
		// are skipped.
		if (conditionColumnVector.isRepeating == true)
		{
			// isNull[0] is read only when noNulls is false. Example: vector[0]=1 with
			// isNull[0]=true takes the else fill.
			if ((conditionColumnVector.noNulls || conditionIsNull[0] == false) && conditionVector[0] == 1)
			{
				thenColumnVector.copySelected(batch.selectedInUse, selected, n, outputColVector);
			}
			else
			{
				outputColVector.fill(elseValue);
			}
			return;
		}

		// Without condition nulls only the value is tested; the outer else branch adds a per-row
		// isNull test.
		if (conditionColumnVector.noNulls)
		{
			if (thenColumnVector.noNulls)
			{
				// A repeating then column keeps its one value in slot 0, so true rows read
				// thenVector[0] instead of thenVector[i].
				if (thenColumnVector.isRepeating == true)
				{
					// With selectedInUse, selected[0..n-1] lists the live row indexes and only
					// those slots are written; other slots keep what they held.
					if (batch.selectedInUse)
					{
						for (int j = 0; j != n; j++)
						{
							int i = selected[j];							
							// Only exactly 1 counts as true: condition values 0, 2 or -1 all take
							// elseValue.
							if (conditionVector[i] == 1)
							{
								outputVector[i] = thenVector[0];
							}
							else
							{
								outputVector[i] = elseValue;
							}
						}
					}
					else
					{
						for (int i = 0; i != n; i++)
						{
							if (conditionVector[i] == 1)
							{
								outputVector[i] = thenVector[0];
							}
							else
							{
								outputVector[i] = elseValue;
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
							if (conditionVector[i] == 1)
							{
								outputVector[i] = thenVector[i];
							}
							else
							{
								outputVector[i] = elseValue;
							}
						}
					}
					else
					{
						for (int i = 0; i != n; i++)
						{
							if (conditionVector[i] == 1)
							{
								outputVector[i] = thenVector[i];
							}
							else
							{
								outputVector[i] = elseValue;
							}
						}
					}
				}
			}
			else
			{
				// The then column may have nulls here, so true rows also copy its null flag; else
				// rows leave outputIsNull as it was.
				if (thenColumnVector.isRepeating == true)
				{
					if (batch.selectedInUse)
					{
						for (int j = 0; j != n; j++)
						{
							int i = selected[j];							
							if (conditionVector[i] == 1)
							{
								outputVector[i] = thenVector[0];
								outputIsNull[i] = thenValueIsNull[0];
							}
							else
							{
								outputVector[i] = elseValue;
							}
						}
					}
					else
					{
						for (int i = 0; i != n; i++)
						{
							if (conditionVector[i] == 1)
							{
								outputVector[i] = thenVector[0];
								outputIsNull[i] = thenValueIsNull[0];
							}
							else
							{
								outputVector[i] = elseValue;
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
							if (conditionVector[i] == 1)
							{
								outputVector[i] = thenVector[i];
								outputIsNull[i] = thenValueIsNull[i];
							}
							else
							{
								outputVector[i] = elseValue;
							}
						}
					}
					else
					{
						for (int i = 0; i != n; i++)
						{
							if (conditionVector[i] == 1)
							{
								outputVector[i] = thenVector[i];
								outputIsNull[i] = thenValueIsNull[i];
							}
							else
							{
								outputVector[i] = elseValue;
							}
						}
					}
				}
			}
		}
		else
		{
			// A row whose condition is null takes the else value like a false row, so a null
			// condition yields the scalar, not a null result.
			if (thenColumnVector.noNulls)
			{
				if (thenColumnVector.isRepeating == true)
				{
					if (batch.selectedInUse)
					{
						for (int j = 0; j != n; j++)
						{
							int i = selected[j];							
							// Example: isNull[i]=true with vector[i]=1 fails the first test and
							// writes elseValue.
							if (conditionIsNull[i] == false && conditionVector[i] == 1)
							{
								outputVector[i] = thenVector[0];
							}
							else
							{
								outputVector[i] = elseValue;
							}
						}
					}
					else
					{
						for (int i = 0; i != n; i++)
						{
							if (conditionIsNull[i] == false && conditionVector[i] == 1)
							{
								outputVector[i] = thenVector[0];
							}
							else
							{
								outputVector[i] = elseValue;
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
							if (conditionIsNull[i] == false && conditionVector[i] == 1)
							{
								outputVector[i] = thenVector[i];
							}
							else
							{
								outputVector[i] = elseValue;
							}
						}
					}
					else
					{
						for (int i = 0; i != n; i++)
						{
							if (conditionIsNull[i] == false && conditionVector[i] == 1)
							{
								outputVector[i] = thenVector[i];
							}
							else
							{
								outputVector[i] = elseValue;
							}
						}
					}
				}
			}
			else
			{
				// Both inputs may have nulls: a true, non-null condition copies the then value and
				// its flag, all other rows get elseValue.
				if (thenColumnVector.isRepeating == true)
				{
					if (batch.selectedInUse)
					{
						for (int j = 0; j != n; j++)
						{
							int i = selected[j];							
							if (conditionIsNull[i] == false && conditionVector[i] == 1)
							{
								outputVector[i] = thenVector[0];
								outputIsNull[i] = thenValueIsNull[0];
							}
							else
							{
								outputVector[i] = elseValue;
							}
						}
					}
					else
					{
						for (int i = 0; i != n; i++)
						{
							if (conditionIsNull[i] == false && conditionVector[i] == 1)
							{
								outputVector[i] = thenVector[0];
								outputIsNull[i] = thenValueIsNull[0];
							}
							else
							{
								outputVector[i] = elseValue;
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
							if (conditionIsNull[i] == false && conditionVector[i] == 1)
							{
								outputVector[i] = thenVector[i];
								outputIsNull[i] = thenValueIsNull[i];
							}
							else
							{
								outputVector[i] = elseValue;
							}
						}
					}
					else
					{
						for (int i = 0; i != n; i++)
						{
							if (conditionIsNull[i] == false && conditionVector[i] == 1)
							{
								outputVector[i] = thenVector[i];
								outputIsNull[i] = thenValueIsNull[i];
							}
							else
							{
								outputVector[i] = elseValue;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The output column, not the condition column, is reported as this expression's result.
	 */
	@Override
	public int getColumnNo()
	{
		return this.outputColumnNo;
	}

	/**
	 * The else value goes through String.valueOf, so a null scalar is traced as the text null.
	 */
	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
	{
		trace.attribute("dataType", dataType.toString());
		trace.attribute("columnNo", columnNo);
		trace.attribute(ATTRIBUTE_THENCOLUMNNO, thenColumnNo);
		trace.attribute(ATTRIBUTE_ELSEVALUE, String.valueOf(elseValue));
		trace.attribute("outputColumnNo", outputColumnNo);
	}
}
