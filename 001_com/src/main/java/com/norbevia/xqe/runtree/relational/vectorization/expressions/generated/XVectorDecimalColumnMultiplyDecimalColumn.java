/*
 * Multiplies two decimal columns of a row batch row by row into a third decimal column. evaluate
 * first derives the output format id from the two input format ids when it is still unset, decides
 * whether the output repeats, and lets NullUtil fill the output null flags. It then passes each
 * processed row index, its two operands and the output vector to DecimalUtil.multiplyChecked. The
 * loop used depends on which inputs repeat and whether the selection vector is in use. capture
 * reads the column indexes and a data type, which dumpExtraInfo writes back under the same
 * attribute names.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalUtil;
import com.norbevia.xqe.runtree.relational.vectorization.NullUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

import org.dom4j.Element;

/**
 * This class is generated using a tool that automates vector expression classes.
 */
public class XVectorDecimalColumnMultiplyDecimalColumn extends XVectorExpression
{

	private static final long serialVersionUID = 1L;

	private int colNum1;

	private int colNum2;

	private int outputColumnNo;

	/**
	 * Default constructor
	 */
	public XVectorDecimalColumnMultiplyDecimalColumn()
	{
		super();
	}

	/**
	 * Constructor
	 * @param inColNum1
	 * @param inColNum2
	 * @param inOutputColumnNo
	 */
	public XVectorDecimalColumnMultiplyDecimalColumn(int inColNum1,
			int inColNum2, int inOutputColumnNo)
	{
		super();
		this.colNum1 = inColNum1;
		this.colNum2 = inColNum2;
		this.outputColumnNo = inOutputColumnNo;
	}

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

		final DecimalColumnVector inputColumnVector1 = (DecimalColumnVector) batch.columns[colNum1];
		final DecimalColumnVector inputColumnVector2 = (DecimalColumnVector) batch.columns[colNum2];
		// All three columns must be DecimalColumnVector instances, or these casts fail.
		final DecimalColumnVector outputColumnVector = (DecimalColumnVector) batch.columns[outputColumnNo];

		// If the format id is not set yet then derive it from the input format ids
		if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID)
		{
			// This runs only while the output id equals INVALID_FORMAT_FID, so once setFormatID
			// stores a valid id later batches skip it.
			outputColumnVector.setFormatID("Multiply",
					inputColumnVector1.getFormatId(), inputColumnVector2.getFormatId());
		}

		final int[] sel = batch.selected;
		final BigDecimal[] vector1 = inputColumnVector1.vector;
		final BigDecimal[] vector2 = inputColumnVector2.vector;
		// && binds tighter than ||, giving three cases: both inputs repeat, or either input
		// repeats with a null in slot 0, since that one null then applies to every row. Example:
		// left repeating and null with right varying gives true.
		outputColumnVector.isRepeating = inputColumnVector1.isRepeating && inputColumnVector2.isRepeating
										|| inputColumnVector1.isRepeating && !inputColumnVector1.noNulls && inputColumnVector1.isNull[0]
										|| inputColumnVector2.isRepeating && !inputColumnVector2.noNulls && inputColumnVector2.isNull[0]; 

		// propagate null values for both input column vectors
		NullUtil.propagateNulls(inputColumnVector1, inputColumnVector2,
					outputColumnVector, sel, n, batch.selectedInUse);

		// perform the operation for expression (column MULTIPLY_TO column)
		if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating)
		{
			// Both inputs repeat, so only row 0 is computed.
			DecimalUtil.multiplyChecked(0, vector1[0], vector2[0], outputColumnVector);
		}
		else if (inputColumnVector1.isRepeating)
		{
			if (batch.selectedInUse)
			{
				for (int j = 0; j != n; j++)
				{
					int i = sel[j];
					// Left repeats: vector1[0] is multiplied with each selected row of vector2 and
					// the result goes to that row's index i.
					DecimalUtil.multiplyChecked(i, vector1[0], vector2[i], outputColumnVector);
				}
			}
			else
			{
				for (int i = 0; i != n; i++)
				{
					DecimalUtil.multiplyChecked(i, vector1[0], vector2[i], outputColumnVector);
				}
			}
		}
		else if (inputColumnVector2.isRepeating)
		{
			if (batch.selectedInUse)
			{
				for (int j = 0; j != n; j++)
				{
					int i = sel[j];
					// Right repeats: each row of vector1 is multiplied by vector2[0].
					DecimalUtil.multiplyChecked(i, vector1[i], vector2[0], outputColumnVector);
				}
			}
			else
			{
				for (int i = 0; i != n; i++)
				{
					DecimalUtil.multiplyChecked(i, vector1[i], vector2[0], outputColumnVector);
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
					// Neither input repeats: operands are paired at the same index.
					DecimalUtil.multiplyChecked(i, vector1[i], vector2[i], outputColumnVector);
				}
			}
			else
			{
				for (int i = 0; i != n; i++)
				{
					DecimalUtil.multiplyChecked(i, vector1[i], vector2[i], outputColumnVector);
				}
			}
		}
	}

	@Override
	public int getColumnNo()
	{
		// Callers find this expression's result in the column at this index.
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
		trace.attribute("leftColumnNo", colNum1);
		trace.attribute("rightColumnNo", colNum2);
		trace.attribute("outputColumnNo", outputColumnNo);
		// dataType must be non-null here; within this class only capture sets it.
		trace.attribute("dataType", dataType.toString());
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode)
	{
		colNum1 = Integer.valueOf(inputNode.attributeValue("leftColumnNo"));
		colNum2 = Integer.valueOf(inputNode.attributeValue("rightColumnNo"));
		outputColumnNo = Integer.valueOf(inputNode
				.attributeValue("outputColumnNo"));
		// The dataType attribute must be present: dom4j's attribute returns null for a missing
		// one, and getValue would then throw NullPointerException.
		setDataType(DataTypeFactory.getType(inputNode.attribute("dataType")
				.getValue()));
		super.capture(env, inputNode);
	}
}
