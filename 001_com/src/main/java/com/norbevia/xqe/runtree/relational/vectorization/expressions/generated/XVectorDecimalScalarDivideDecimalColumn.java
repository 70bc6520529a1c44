/*
 * Divides a fixed decimal scalar by each row of a decimal column within a vectorized row batch,
 * writing the quotients into another decimal column of the same batch. capture fills the scalar
 * and both column indexes from a plan element, and dumpExtraInfo writes them back under the same
 * attribute names. For each batch, evaluate picks a loop from the input's repeating, null and
 * selection flags. The division and the storing of each result are handed to
 * DecimalUtil.divideChecked, which receives the row index and the output vector.
 */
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

public class XVectorDecimalScalarDivideDecimalColumn extends XVectorExpression
{

  private static final long serialVersionUID = 1L;

  /**
   * Dividend of every division, while each column value is the divisor; a scalar of 10 against a
   * row holding 4 passes (10, 4) to the helper.
   */
  private BigDecimal value;

  private int columnNo;

  private int outputColumnNo;

  public XVectorDecimalScalarDivideDecimalColumn(BigDecimal inValue, int inColumnNo,
      int inOutputColumnNo)
  {
    value = inValue;
    columnNo = inColumnNo;
    outputColumnNo = inOutputColumnNo;
  }

  /**
   * Leaves the scalar null and both indexes at zero, so capture has to run before evaluate.
   */
  public XVectorDecimalScalarDivideDecimalColumn()
  {
  }

  @Override
  public void evaluate(XDataContext context, XVectorRowBatch batch)
  {
    super.evaluate(context, batch);

    int n = batch.size;

    // An empty batch returns before the output's flags or format are touched.
    if (n == 0)
    {
      return;
    }

    DecimalColumnVector inputColumnVector = ((DecimalColumnVector) batch.columns[columnNo]);
    DecimalColumnVector outputColumnVector = ((DecimalColumnVector) batch.columns[outputColumnNo]);

    // The output format is derived only while it is still unset, so the first batch fixes it from
    // the input column's format and later batches skip this step.
    if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID)
    {
      outputColumnVector.setFormatID("Divide", inputColumnVector.getFormatId(),
          FormatId.INVALID_FORMAT_FID);
    }

    int[] selected = batch.selected;
    boolean[] inputIsNull = inputColumnVector.isNull;
    boolean[] outputIsNull = outputColumnVector.isNull;

    // arg1 is scalar, arg2 is column
    outputColumnVector.noNulls = inputColumnVector.noNulls;
    outputColumnVector.isRepeating = inputColumnVector.isRepeating;

    BigDecimal[] vector = inputColumnVector.vector;

    // A repeating input holds its single divisor in vector[0], so every processed row divides by
    // that entry; selected maps positions 0 to n-1 to physical row indexes, and only those rows
    // are written.
    if (inputColumnVector.isRepeating)
    {
      if (batch.selectedInUse)
      {
        for (int j = 0; j != n; j++)
        {
          int i = selected[j];
          DecimalUtil.divideChecked(i, value, vector[0], outputColumnVector);
        }
      }
      else
      {
        for (int i = 0; i != n; i++)
        {
          DecimalUtil.divideChecked(i, value, vector[0], outputColumnVector);
        }
      }
      // Entry 0 is the one a repeating output is read from, whatever the selection holds.
      outputIsNull[0] = inputIsNull[0];
      if (!inputIsNull[0])
      {
        DecimalUtil.divideChecked(0, value, vector[0], outputColumnVector);
      }
    }
    else if (inputColumnVector.noNulls)
    {
      if (batch.selectedInUse)
      {
        for (int j = 0; j != n; j++)
        {
          int i = selected[j];
          DecimalUtil.divideChecked(i, value, vector[i], outputColumnVector);
        }
      }
      else
      {
        for (int i = 0; i != n; i++)
        {
          DecimalUtil.divideChecked(i, value, vector[i], outputColumnVector);
        }
      }
    }
    else
    {
      // With some input nulls, each processed row copies its null flag first, and only non-null
      // rows reach the helper, so a null divisor yields a null output row with no division
      // attempted.
      if (batch.selectedInUse)
      {
        for (int j = 0; j != n; j++)
        {
          int i = selected[j];
          outputIsNull[i] = inputIsNull[i];
          if (!inputIsNull[i])
          {
            DecimalUtil.divideChecked(i, value, vector[i], outputColumnVector);
          }
        }
      }
      else
      {
        for (int i = 0; i != n; i++)
        {
          outputIsNull[i] = inputIsNull[i];
          if (!inputIsNull[i])
          {
            DecimalUtil.divideChecked(i, value, vector[i], outputColumnVector);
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
    // Integer.valueOf and the BigDecimal constructor throw if an attribute is missing or not
    // numeric; the scalar keeps its written scale, so "2.50" parses with scale 2.
    columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
    value = new BigDecimal(inputNode.attributeValue("value"));
    outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
    // The data type is resolved from its attribute text, and the base capture runs only after
    // every field here is set.
    dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
    super.capture(env, inputNode);
  }
}
