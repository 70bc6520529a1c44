/*
 * Tests whether a fixed decimal scalar is greater than each row of a decimal column, storing 1 or
 * 0 per row in a long column of the same batch. The scalar sits on the left, so against a scalar
 * of 5 a row holding 3 yields 1 and a row holding 7 yields 0. capture sets the scalar and the
 * column indexes from a plan element, and dumpExtraInfo echoes them. evaluate takes one of six
 * paths, chosen by the input's no-null, repeating and selection flags.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

import org.dom4j.Element;

public class XVectorDecimalScalarGreaterThanDecimalColumn extends XVectorExpression
{

  private static final long serialVersionUID = 1L;

  /**
   * compareTo orders by numeric value regardless of scale, so a scalar of 5.0 against a row
   * holding 5 compares as 0 and stores 0.
   */
  private BigDecimal value;

  private int columnNo;

  private int outputColumnNo;

  public XVectorDecimalScalarGreaterThanDecimalColumn(BigDecimal inValue, int inColNum,
      int inOutputColumnNo)
  {
    value = inValue;
    columnNo = inColNum;
    outputColumnNo = inOutputColumnNo;
  }

  @Override
  public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
  {
    super.evaluate(context, batch);

    int n = batch.size;

    if (n == 0)
    {
      return;
    }

    int[] selected = batch.selected;
    DecimalColumnVector inputColVector = ((DecimalColumnVector) batch.columns[columnNo]);
    BigDecimal[] vector = inputColVector.vector;
    boolean[] isNull = inputColVector.isNull;
    // The output must be a LongColumnVector, because results are stored as 1 for true and 0 for
    // false.
    LongColumnVector outputColumnVector = ((LongColumnVector) batch.columns[outputColumnNo]);
    long[] outputVector = outputColumnVector.vector;
    boolean[] outputIsNull = outputColumnVector.isNull;

    outputColumnVector.isRepeating = inputColVector.isRepeating;
    // Both the repeating and the no-null flags come from the input, so the output's null status
    // follows the input's own.
    outputColumnVector.noNulls = inputColVector.noNulls;

    if (inputColVector.noNulls)
    {
      if (inputColVector.isRepeating)
      {
        // only output the first element (since repeating)
        if (value.compareTo(vector[0]) > 0)
        {
          outputVector[0] = 1;
        }
        else
        {
          outputVector[0] = 0;
        }
      }
      else if (batch.selectedInUse)
      {
        for (int j = 0; j < n; j++)
        {
          int i = selected[j];
          if (value.compareTo(vector[i]) > 0)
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
        for (int i = 0; i < n; i++)
        {
          if (value.compareTo(vector[i]) > 0)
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
      // Carefully handle NULLs.
      if (inputColVector.isRepeating)
      {
        // Only entry 0 is consulted; if it is null, the output's entry 0 is flagged null and no
        // comparison is made.
        if (!isNull[0])
        {
          if (value.compareTo(vector[0]) > 0)

          {
            outputVector[0] = 1;
          }
          else
          {
            outputVector[0] = 0;
          }
        }
        else
        {
          outputIsNull[0] = true;
        }
      }
      else if (batch.selectedInUse)
      {
        for (int j = 0; j < n; j++)
        {
          int i = selected[j];
          // A non-null row stores 1 or 0, while a null row sets the output null flag and leaves
          // its value slot untouched.
          if (!isNull[i])
          {
            if (value.compareTo(vector[i]) > 0)
            {
              outputVector[i] = 1;
            }
            else
            {
              outputVector[i] = 0;
            }
          }
          else
          {
            outputIsNull[i] = true;
          }
        }
      }
      else
      {
          for (int i = 0; i < n; i++) 
          {
              if (!isNull[i])
              {
                if (value.compareTo(vector[i]) > 0)
                {
                  outputVector[i] = 1;
                }
                else
                {
                  outputVector[i] = 0;
                }
              }
              else
              {
                outputIsNull[i] = true;
              }
          }
      }
    }
  }

  @Override
  public int getColumnNo()
  {
    // Downstream expressions find the 1 and 0 results in this output column.
    return outputColumnNo;
  }

  @Override
  public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
  {
    trace.attribute("columnNo", columnNo);
    trace.attribute("value", String.valueOf(value));
    trace.attribute("outputColumnNo", outputColumnNo);
  }

  @Override
  public void capture(PlanningEnvironment env, Element inputNode)
  {
    // The base capture runs first; a missing or non-numeric attribute makes Integer.valueOf or the
    // BigDecimal constructor throw.
    super.capture(env, inputNode);
    columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
    value = new BigDecimal(inputNode.attributeValue("value"));
    outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
  }
}
