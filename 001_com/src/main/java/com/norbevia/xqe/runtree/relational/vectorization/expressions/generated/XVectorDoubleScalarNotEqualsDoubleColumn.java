/*
 * Compares a double scalar with each active row of a double column and writes 1 where they differ
 * and 0 where they are equal into a long output column. The scalar and column indices come from
 * the constructor, which accepts any Number and keeps its double value, or from capture reading a
 * plan XML element. evaluate mirrors the input's noNulls and isRepeating flags onto the output. It
 * then splits first on whether the input may hold nulls and next on repeating, selected or
 * contiguous rows. In the null-aware paths a null input row yields a null output row and its value
 * slot is left unwritten.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorDoubleScalarNotEqualsDoubleColumn extends XVectorExpression
{
  private static final long serialVersionUID = 1L;
  private int columnNo;
  /**
   * Compared with Java's != on doubles, so NaN differs from everything including NaN and yields 1,
   * while 0.0 equals -0.0 and yields 0.
   */
  private double value;
  private int outputColumnNo;

  public XVectorDoubleScalarNotEqualsDoubleColumn()
  {
  }

  public XVectorDoubleScalarNotEqualsDoubleColumn(Number inValue, int inColumnNo, int inOutputColumnNo)
  {
    this.columnNo = inColumnNo;
    // doubleValue converts the argument, so an Integer 3 becomes 3.0; a null argument throws.
    this.value = inValue.doubleValue();
    this.outputColumnNo = inOutputColumnNo;
  }

  public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
  {
    super.evaluate(context, batch);

    int n = batch.size;
    if (n == 0)
      return;

    final int[] selected = batch.selected;
    final DoubleColumnVector inputColumnVector =
      (DoubleColumnVector) batch.columns[this.columnNo];
    final boolean[] isNull = inputColumnVector.isNull;
    final double[] vector = inputColumnVector.vector;
    final LongColumnVector outputColumnVector =
      (LongColumnVector) batch.columns[this.outputColumnNo];
    final boolean[] outputIsNull = outputColumnVector.isNull;
    final long[] outputVector = outputColumnVector.vector;

    // noNulls on the output follows the input, so the null flags written below are honoured.
    outputColumnVector.noNulls = inputColumnVector.noNulls;
    outputColumnVector.isRepeating = inputColumnVector.isRepeating;

    // We do not need to do a column reset since we are carefully changing the output.
    if (inputColumnVector.noNulls)
    {
      if (inputColumnVector.isRepeating)
      {

        // All must be selected otherwise size would be zero
        // Repeating property will not change.
        if (this.value != vector[0])
        {
          // For example value 3.0 and vector[0] 2.0 give 1, while vector[0] 3.0 gives 0; the
          // single slot stands for every row.
          outputVector[0] = 1;
        }
        else
        {
          outputVector[0] = 0;
        }
      }
      else if (batch.selectedInUse)
      {

        // Each selected index i is compared in place, so output positions line up with input
        // positions.
        for (int j = 0; j < n; j++)
        {

          int i = selected[j];
          if (this.value != vector[i])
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

        // With no selection, rows 0 to n-1 are compared in order.
        for (int i = 0; i < n; i++)
        {
          if (this.value != vector[i])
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

      // Need to handle null entries.
      if (inputColumnVector.isRepeating)
      {

        // All must be selected otherwise size would be zero
        // Repeating property will not change.
        if (!isNull[0])
        {
          if (this.value != vector[0])
          {
            outputVector[0] = 1;
          }
          else
          {
            outputVector[0] = 0;
          }
          outputIsNull[0] = false;
        }
        else
        {
          // A null repeating input makes the single output slot null, and its value is not
          // written.
          outputIsNull[0] = true;
        }
      }
      else if (batch.selectedInUse)
      {

        for (int j = 0; j < n; j++)
        {
          int i = selected[j];
          // Non-null rows get a 0/1 value and an explicit false null flag; null rows only get a
          // true flag, leaving their value slot as it was.
          if (!isNull[i])
          {
            if (this.value != vector[i])
            {
              outputVector[i] = 1;
            }
            else
            {
              outputVector[i] = 0;
            }
            outputIsNull[i] = false;
          }
          else
          {
            outputIsNull[i] = true;
          }
        }
      }

      else
      {

        // Null flags for rows 0..n-1 are copied up front, so the loop only needs to fill values
        // for non-null rows.
        System.arraycopy(isNull, 0, outputIsNull, 0, n);
        for (int i = 0; i < n; i++)
        {

          if (!isNull[i])
          {

            if (this.value != vector[i])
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

  public int getColumnNo()
  {

    // Returns the index of the column the 0/1 results are written to.
    return this.outputColumnNo;
  }

  public void dumpExtraInfo(final XQETrace trace, boolean includeRuntimeSpecifics)
  {
    trace.attribute("columnNo", this.columnNo);
    trace.attribute("value", String.valueOf(this.value));
    trace.attribute("outputColumnNo", this.outputColumnNo);
  }

  public void capture(final PlanningEnvironment env, final Element inputNode)
  {
    // Here the base class capture runs first. Then dataType, if present, is assigned directly to
    // the inherited field, and the three numeric attributes are parsed; a missing columnNo, value
    // or outputColumnNo throws.
    super.capture(env, inputNode);
    String dataType = inputNode.attributeValue("dataType");
    if (dataType != null)
    {
      this.dataType = DataTypeFactory.getType(dataType);
    }
    this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
    this.value = Double.valueOf(inputNode.attributeValue("value"));
    this.outputColumnNo =
      Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
  }

}
