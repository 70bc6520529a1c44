/*
 * Evaluates a vectorized IF whose both branches are decimal scalars: each row whose long condition
 * is a non-null 1 gets thenValue, every other row gets elseValue. After the base class evaluates
 * children, it writes into the output column named at construction. A repeating condition fills
 * the whole column from row 0's result; otherwise loops pick rows by selection array and by
 * whether the condition may hold nulls.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;
import java.util.Arrays;

public class XVectorIfExpressionDecimalScalarDecimalScalar extends XVectorExpression 
{
	private static final long serialVersionUID = 1L;

	private static final String ATTRIBUTE_THENVALUE = "thenValue";
	private static final String ATTRIBUTE_ELSEVALUE = "elseValue";

	/**
	 * Index of the long condition column that picks between the two scalars.
	 */
	private int columnNo;
	private BigDecimal thenValue;
	private BigDecimal elseValue;
	private int outputColumnNo;

	public XVectorIfExpressionDecimalScalarDecimalScalar(
		int inColumnNo, BigDecimal inThenValue, BigDecimal inElseValue, int theOutputColumn)
	{
		columnNo = inColumnNo;
		thenValue = inThenValue;
		elseValue = inElseValue;
		outputColumnNo = theOutputColumn;
	}

	/**
	 * Leaves column numbers at 0 and both scalars null; only the other constructor sets them.
	 */
	public XVectorIfExpressionDecimalScalarDecimalScalar()
	{
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch)
	{
		//Evaluate children of this expression.
		super.evaluate(context, batch);

		int n = batch.size;
		// An empty batch leaves the output column and its flags unchanged.
		if (n == 0) {
		  return;
		}

		LongColumnVector conditionColumnVector = (LongColumnVector) batch.columns[columnNo];

		DecimalColumnVector outputColVector = (DecimalColumnVector) batch.columns[outputColumnNo];
		int[] selected = batch.selected;
		boolean[] conditionIsNull = conditionColumnVector.isNull;
		boolean[] outputIsNull = outputColVector.isNull;

		long[] conditionVector = conditionColumnVector.vector;

		// noNulls is cleared outright, so readers consult outputIsNull per row; the null-condition
		// loops set those flags to false for the rows they write.
		outputColVector.noNulls = false;
		outputColVector.isRepeating = false;
		BigDecimal[] outputVector = outputColVector.vector;
		// A repeating condition decides all rows from slot 0, filling the output with one scalar
		// and skipping the loops.
		if (conditionColumnVector.isRepeating == true)
		{
			// Example: vector[0]=1 with isNull[0]=true fills with elseValue.
			if ((conditionColumnVector.noNulls || conditionIsNull[0] == false) && conditionVector[0] == 1)
			{
				outputColVector.fill(thenValue);
			}
			else
			{
				outputColVector.fill(elseValue);
			}
			return;
		}

		 // Without condition nulls, only exactly 1 selects thenValue; 0, 2 or -1 give elseValue.
		 if (conditionColumnVector.noNulls)
		{
			 if (batch.selectedInUse)
			 {
				for (int j = 0; j != n; j++)
				{
					int i = selected[j];
					if (conditionVector[i] == 1)
					{
						outputVector[i] = thenValue;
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
						outputVector[i] = thenValue;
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
			// A null condition routes the row to elseValue, and the row's output flag is cleared,
			// so a null condition never marks the output null.
			if (batch.selectedInUse)
			{
				for (int j = 0; j != n; j++)
				{
					int i = selected[j];
					if (conditionIsNull[i] == false && conditionVector[i] == 1)
				   {
					   outputVector[i] = thenValue;
				   }
				   else
				   {
					   outputVector[i] = elseValue;
				   }
				   outputIsNull[i] = false;
				}
			}
			else
			{
				for (int i = 0; i != n; i++)
				{
					if (conditionIsNull[i] == false && conditionVector[i] == 1)
				   {
					   outputVector[i] = thenValue;
				   }
				   else
				   {
					   outputVector[i] = elseValue;
				   }
					// Clears the output null flags for rows 0 to n-1 in one block.
					Arrays.fill(outputIsNull, 0, n, false);
				}
			}
		}
	}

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
		// The scalars go to the trace as BigDecimal objects, not through String.valueOf as in the
		// other two expressions.
		trace.attribute(ATTRIBUTE_THENVALUE, thenValue);
		trace.attribute(ATTRIBUTE_ELSEVALUE, elseValue);
		trace.attribute("outputColumnNo", outputColumnNo);
	}
}
