/*
 * Divides a double scalar by each active row of a double column and writes the quotients to a
 * double output column. Wherever the divisor is zero or the input row is null, it produces a null
 * row instead of a value. Parameters come from the constructor, which takes any Number as the
 * dividend, or from capture reading a plan XML element that must carry a dataType attribute.
 * evaluate copies the input's noNulls and isRepeating flags to the output, then writes slot 0 for
 * a repeating input or loops over selected or contiguous rows. Whenever it writes a null it clears
 * the output's noNulls, so readers look at the null flags.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorDoubleScalarSafeDivideDoubleColumn extends
    XVectorExpression
{
  private static final long serialVersionUID = 1L;
  /**
   * Dividend; for example 10.0 divided by an input row of 4.0 gives 2.5, while an input row of 0.0
   * or -0.0 gives a null row, since -0.0 == 0 holds in Java.
   */
  private double value;
  private int columnNo;
  private int outputColumnNo;

  public XVectorDoubleScalarSafeDivideDoubleColumn()
  {
  }

  public XVectorDoubleScalarSafeDivideDoubleColumn(Number inValue,
      int inColumnNo,
      int inOutputColumnNo)
  {
    this.columnNo = inColumnNo;
    this.value = inValue.doubleValue();
    this.outputColumnNo = inOutputColumnNo;
  }

  public void evaluate(XDataContext context, XVectorRowBatch batch)
            throws XQERuntimeException
  {
    super.evaluate(context, batch);

    int n = batch.size;
    if (n == 0)
      return;

    final DoubleColumnVector inputColumnVector = (DoubleColumnVector) batch.columns[columnNo];
    final DoubleColumnVector outputColumnVector = (DoubleColumnVector) batch.columns[outputColumnNo];

    // A format is assigned only when the output has none, passing the input's format id as the
    // first operand argument and INVALID_FORMAT_FID as the second.
    if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID)
      outputColumnVector.setFormatID("Divide",
        inputColumnVector.getFormatId(), FormatId.INVALID_FORMAT_FID);

    final int[] selected = batch.selected;
    final boolean[] inputIsNull = inputColumnVector.isNull;
    final boolean[] outputIsNull = outputColumnVector.isNull;
    final double[] vector = inputColumnVector.vector;
    final double[] outputVector = outputColumnVector.vector;

    outputColumnVector.noNulls = inputColumnVector.noNulls;
    outputColumnVector.isRepeating = inputColumnVector.isRepeating;
    if (inputColumnVector.isRepeating)
    {

      // A repeating input is a single divisor for the whole batch, so one zero-or-null check
      // decides every row.
      if (vector[0] == 0 || inputIsNull[0])
      {
        // ValueDivByZero;  return NULL;
        outputColumnVector.noNulls = false;
        outputColumnVector.isNull[0] = true;
      }
      else
      {
        outputVector[0] = value / vector[0];
      }
    }
    else if (inputColumnVector.noNulls)
    {
      if (batch.selectedInUse)
      {

        for (int j = 0; j != n; j++)
        {
          int i = selected[j];
          // Even though the input has no nulls, a zero divisor makes this output row null, which
          // is why noNulls is cleared inside the loop after being copied from the input.
          if (vector[i] == 0)
          {
            // ValueDivByZero;  return NULL;
            outputColumnVector.noNulls = false;
            outputColumnVector.isNull[i] = true;
          }
          else
          {
            outputVector[i] = value / vector[i];
          }
        }
      }
      else
      {

        // Rows 0 to n-1 are divided in order when no selection is in use.
        for (int i = 0; i != n; i++)
        {
          if (vector[i] == 0)
          {
            // ValueDivByZero;  return NULL;
            outputColumnVector.noNulls = false;
            outputColumnVector.isNull[i] = true;
          }
          else
          {
            outputVector[i] = value / vector[i];
          }
        }
      }
    }
    else /* there are nulls in the inputColumnVector */
    {

      // Carefully handle NULLs...
      if (batch.selectedInUse)
      {
        for (int j = 0; j != n; j++)
        {
          int i = selected[j];
          // Zero is tested before the null flag; either one marks the output row null and skips
          // the division.
          if (vector[i] == 0 || inputIsNull[i])
          {
            // ValueDivByZero;  return NULL;
            outputColumnVector.noNulls = false;
            outputIsNull[i] = true;
          }
          else
          {
            outputVector[i] = value / vector[i];
          }
        }
      }
      else
      {
        // Input null flags for rows 0..n-1 are copied first; the loop then adds nulls for zero
        // divisors and writes quotients for the other non-null rows.
        System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
        for (int i = 0; i != n; i++)
        {
          if (vector[i] == 0 || inputIsNull[i])
          {
            // ValueDivByZero;  return NULL;
            outputColumnVector.noNulls = false;
            outputIsNull[i] = true;
          }
          else
          {
            outputVector[i] = value / vector[i];
          }
        }
      }
    }
  }

  public int getColumnNo()
  {

    // Returns the output column index, where quotients and nulls are written.
    return this.outputColumnNo;
  }

  public void dumpExtraInfo(final XQETrace trace, boolean includeRuntimeSpecifics)
  {
    trace.attribute("value", String.valueOf(this.value));
    trace.attribute("columnNo", this.columnNo);
    trace.attribute("outputColumnNo", this.outputColumnNo);
    // Unlike the other expressions, this trace also records the data type through the inherited
    // dataType field.
    trace.attribute("dataType", this.dataType.toString());
  }

  public void capture(final PlanningEnvironment env, final Element inputNode)
  {
    this.value = Double.valueOf(inputNode.attributeValue("value"));
    this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
    this.outputColumnNo =
      Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
    // dataType is read through inputNode.attribute with getValue called directly on the result, so
    // the attribute must be present. The base class capture runs after all four fields are set.
    this.dataType =
      DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
    super.capture(env, inputNode);
  }

}
