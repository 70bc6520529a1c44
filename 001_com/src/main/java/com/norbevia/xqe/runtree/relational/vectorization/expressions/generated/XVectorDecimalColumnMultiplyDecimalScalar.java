package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

import org.dom4j.Element;

/**
 * This class is generated using a tool that automates vector expression classes.
 */
public class XVectorDecimalColumnMultiplyDecimalScalar extends
		XVectorExpression
{

	private static final long serialVersionUID = 1L;

	private int columnNo;

	private BigDecimal value;

	private int outputColumnNo;

	/**
	 * Default constructor
	 */
	public XVectorDecimalColumnMultiplyDecimalScalar()
	{
		super();
	}

	/**
	 * Constructor
	 * @param inColumnNo
	 * @param inValue
	 * @param inOutputColumnNo
	 */
	public XVectorDecimalColumnMultiplyDecimalScalar(int inColumnNo,
			BigDecimal inValue, int inOutputColumnNo)
	{
		super();
		this.columnNo = inColumnNo;
		this.value = inValue;
		this.outputColumnNo = inOutputColumnNo;
	}

	/**
	 * Multiplies each input row by the fixed value into the decimal output column.
	 */
	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch)
	{
		super.evaluate(context, batch);

		// return immediately if batch is empty
		final int n = batch.size;
		if (n == 0)
		{
			return;
		}

		final DecimalColumnVector inputColumnVector = (DecimalColumnVector) batch.columns[columnNo];
		final DecimalColumnVector outputColumnVector = (DecimalColumnVector) batch.columns[outputColumnNo];

		// If the format id is not set yet then derive it from the input format id
		if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID)
		{
			outputColumnVector.setFormatID("Multiply",
					inputColumnVector.getFormatId(), FormatId.INVALID_FORMAT_FID);
		}

		final int[] sel = batch.selected;
		final boolean[] inputIsNull = inputColumnVector.isNull;
		final boolean[] outputIsNull = outputColumnVector.isNull;
		// Null and repeating flags are copied straight from the single input, since the scalar
		// never adds nulls.
		outputColumnVector.noNulls = inputColumnVector.noNulls;
		outputColumnVector.isRepeating = inputColumnVector.isRepeating;
		final BigDecimal[] vector = inputColumnVector.vector;

		// perform the operation for expression (column MULTIPLY value)
		if (inputColumnVector.isRepeating)
		{
			// Slot 0 stands for all rows; its null flag is copied first, and an overflow on a
			// non-null slot marks it null.
			outputIsNull[0] = inputIsNull[0];
			if (!inputIsNull[0])
			{
				DecimalUtil.multiplyChecked(0, vector[0], value, outputColumnVector);
			}
		}
		else if (inputColumnVector.noNulls)
		{
			if (batch.selectedInUse)
			{
				for (int j = 0; j != n; j++)
				{
					int i = sel[j];
					DecimalUtil.multiplyChecked(i, vector[i], value, outputColumnVector);
				}
			}
			else
			{
				for (int i = 0; i != n; i++)
				{
					DecimalUtil.multiplyChecked(i, vector[i], value, outputColumnVector);
				}
			}
		}
		else
		{
			if (batch.selectedInUse)
			{
				for (int j = 0; j != n; j++)
				{
					int i = sel[j];
					// setup the isNull flag; rows flagged null are not multiplied, and an
					// overflow on a non-null row marks it null.
					outputIsNull[i] = inputIsNull[i];
					if (!inputIsNull[i])
					{
						DecimalUtil.multiplyChecked(i, vector[i], value, outputColumnVector);
					}
				}
			}
			else
			{
				// Copies the first n null flags in one call, matching the rows 0 to n-1
				// processed next.
				System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
				for (int i = 0; i != n; i++)
				{
					if (!inputIsNull[i])
					{
						DecimalUtil.multiplyChecked(i, vector[i], value, outputColumnVector);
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
	public String getOutputType()
	{
		return "<ReturnType>";
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
	{
		trace.attribute("columnNo", columnNo);
		trace.attribute("value", String.valueOf(value));
		trace.attribute("outputColumnNo", outputColumnNo);
		trace.attribute("dataType", dataType.toString());
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode)
	{
		columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
		value = new BigDecimal(inputNode.attributeValue("value"));
		outputColumnNo = Integer.valueOf(inputNode
				.attributeValue("outputColumnNo"));
		// Throws NullPointerException if the "dataType" attribute is absent, because attribute
		// returns null.
		dataType = DataTypeFactory.getType(inputNode.attribute("dataType")
				.getValue());
		super.capture(env, inputNode);
	}
}
