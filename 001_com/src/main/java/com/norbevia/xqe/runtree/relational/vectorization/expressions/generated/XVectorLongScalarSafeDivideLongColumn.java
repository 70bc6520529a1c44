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
 * Vectorized "scalar / column" for a long scalar and a long column, producing a double output
 * column; a zero divisor yields null.
 */
public class XVectorLongScalarSafeDivideLongColumn extends XVectorExpression
{

	private static final long serialVersionUID = 1L;

	// the value of the Long scalar
	private long value;
	  
	// the array column to perform the operation on
	private int columnNo;

	// the output column
	private int outputColumnNo;

	public XVectorLongScalarSafeDivideLongColumn()
	{
		super();
	}
	
	public XVectorLongScalarSafeDivideLongColumn(Number inValue, int inColumnNo,
			int inOutputColumnNo)
	{
		this.columnNo = inColumnNo;
		this.value = inValue.longValue();
		this.outputColumnNo = inOutputColumnNo;
	}
	
	/**
	 * Divides the scalar by each row of the input column; a zero divisor
	 * or a null input yields null.
	 */
	@Override
	public void evaluate(XDataContext context,
		  XVectorRowBatch batch) throws XQERuntimeException
	{
		super.evaluate(context, batch);

		int n = batch.size;

		if (n == 0)
		{
			return;
		}

		// Input #1 is scalar.
		// Input #2 is type column.

		LongColumnVector inputColumnVector = (LongColumnVector) batch.columns[columnNo];
		// The output is a double column although both operands are long, so the result type
		// differs from the input.
		DoubleColumnVector outputColumnVector = (DoubleColumnVector) batch.columns[outputColumnNo];

		if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID)
		{
			outputColumnVector.setFormatID("Divide", inputColumnVector.getFormatId(), FormatId.INVALID_FORMAT_FID);
		}

		int[] sel = batch.selected;

		boolean[] inputIsNull = inputColumnVector.isNull;
		boolean[] outputIsNull = outputColumnVector.isNull;

		long[] vector = inputColumnVector.vector;
		double[] outputVector = outputColumnVector.vector;

		// The output starts with the input's noNulls flag; any zero divisor below clears it.
		outputColumnVector.noNulls = inputColumnVector.noNulls;
		outputColumnVector.isRepeating = inputColumnVector.isRepeating;
		
		if (inputColumnVector.isRepeating)
		{
			if (vector[0] != 0 && !inputIsNull[0])
			{
				// The scalar is widened to double before dividing: 7 / 2 gives 3.5, and -7 / 2
				// gives -3.5.
				outputVector[0] = (double) value / vector[0];
			}
			else
			{
				outputColumnVector.noNulls = false;
				outputColumnVector.isNull[0] = true;
			}
		}
		else if (inputColumnVector.noNulls)
		{
			if (batch.selectedInUse)
			{
				for(int j=0; j != n; j++)
				{
					int i = sel[j];
					// Checking zero first gives null instead of the Infinity or NaN of a division by
					// zero.
					if (vector[i] == 0) // division by zero yields null
					{
						outputColumnVector.noNulls = false;
						outputColumnVector.isNull[i] = true;
					}
					else
					{
						outputVector[i] = (double) value / vector[i];
					}
				}
			}
			else
			{
				for(int i = 0; i != n; i++)
				{
					if (vector[i] == 0) // division by zero yields null
					{
						outputColumnVector.noNulls = false;
						outputColumnVector.isNull[i] = true;
					}
					else
					{
						outputVector[i] = (double) value / vector[i];
					}
				}
			}
		}
		else
		{
			if (batch.selectedInUse)
			{
				for(int j=0; j != n; j++)
				{
					int i = sel[j];
					// Null rows are skipped before dividing, so their undefined stored values are
					// never used as divisors.
					if (vector[i] == 0 || inputIsNull[i]) // division by zero or null input yields null
					{
						outputColumnVector.noNulls = false;
						outputIsNull[i] = true;
					}
					else
					{
						outputVector[i] = (double) value / vector[i];
					}
				}
			}
			else
			{
				// Bulk-copying the null flags lets the output carry input nulls; zero divisors are
				// then flagged on top.
				System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
				for(int i = 0; i != n; i++)
				{
					if (vector[i] == 0 || inputIsNull[i]) // division by zero or null input yields null
					{
						outputColumnVector.noNulls = false;
						outputIsNull[i] = true;
					}
					else
					{
						outputVector[i] = (double) value / vector[i];
					}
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
		trace.attribute("value", String.valueOf(this.value));
		trace.attribute("columnNo", this.columnNo);
		trace.attribute("outputColumnNo", this.outputColumnNo);
		trace.attribute("dataType", this.dataType.toString());
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode)
	{
    this.value = Long.valueOf(inputNode.attributeValue("value"));
    this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
    this.outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
    dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
		super.capture(env, inputNode);
	}
}
