/*
 * Filters a row batch in place, keeping rows whose double column is strictly less than a bound
 * held as a long. The bound is widened to double at each comparison. Empty batches are skipped,
 * and a repeating column decides the whole batch. Otherwise the survivors are packed to the front
 * of batch.selected. capture and dumpExtraInfo share the columnNo and value attribute names.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorFilterDoubleColumnLessThanLongScalar extends XVectorExpression
{

  private static final long serialVersionUID = 1L;

  private int columnNo;
  
  /**
   * This is an exclusive bound: with value 3, a row holding 2.999 passes and one holding 3.0
   * fails.
   */
  private long value;

  public XVectorFilterDoubleColumnLessThanLongScalar(int inColumnNo, Number inValue)
  {
    columnNo = inColumnNo;
    // longValue drops any fraction of a Double argument, so a bound of 3.9 becomes 3 and a row of
    // 3.5 then fails.
    value = inValue.longValue();
  }

  public XVectorFilterDoubleColumnLessThanLongScalar()
  {
  }

  @Override
  public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
  {
    super.evaluate(context, batch);

    if (batch.size == 0)
    {
      // Returning early on zero rows keeps the repeating branches from reading entry 0.
      return;
    }

    // Throws ClassCastException if the indexed column is not a DoubleColumnVector.
    DoubleColumnVector inputColVector = (DoubleColumnVector) batch.columns[columnNo];
    final int[] selected = batch.selected;
    final boolean[] isNull = inputColVector.isNull;
    final double[] vector = inputColVector.vector;
    final int n = batch.size;

    if (inputColVector.noNulls)
    {
      if (inputColVector.isRepeating)
      {
        //All must be selected otherwise size would be zero
        //Repeating property will not change.
        if (!(vector[0] < value))
        {
          //Entire batch is filtered out.
          batch.size = 0;
        }
      }
      else if (batch.selectedInUse)
      {
        // Each kept index is written at newSize, which is never ahead of j. For selected [2,4]
        // with vector[2]=1.0, vector[4]=8.0 and value 3, the loop keeps [2] and size becomes 1.
        int newSize = 0;
        for (int j = 0; j < n; j++)
        {
          int i = selected[j];
          if (vector[i] < value)
          {
            selected[newSize++] = i;
          }
        }
        if (newSize < n)
        {
          batch.size = newSize;
          batch.selectedInUse = true;
        }
      }
      else
      {
        int newSize = 0;
        for (int i = 0; i < n; i++)
        {
          if (vector[i] < value)
          {
            selected[newSize++] = i;
          }
        }
        // When nothing is dropped, size stays n and selectedInUse stays false, so the identity
        // list written above has no effect.
        if (newSize < n)
        {
          batch.size = newSize;
          batch.selectedInUse = true;
        }
      }
    }
    else
    {
      if (inputColVector.isRepeating)
      {
        //All must be selected otherwise size would be zero
        //Repeating property will not change.
        if (!isNull[0])
        {
          if (!(vector[0] < value))
          {
            //Entire batch is filtered out.
            batch.size = 0;
          }
        }
        else
        {
          // A null counts as failing, so a repeating null column empties the batch.
          batch.size = 0;
        }
      }
      else if (batch.selectedInUse)
      {
        int newSize = 0;
        for (int j = 0; j < n; j++)
        {
          int i = selected[j];
          if (!isNull[i] && vector[i] < value)
          {
            selected[newSize++] = i;
          }
        }
        if (newSize < n)
        {
          batch.size = newSize;
          batch.selectedInUse = true;
        }
      }
      else
      {
        int newSize = 0;
        for (int i = 0; i < n; i++)
        {
          // Checking the null flag first keeps stale values in null slots out of the comparison.
          if (!isNull[i] && vector[i] < value)
          {
            selected[newSize++] = i;
          }
        }
        if (newSize < n)
        {
          batch.size = newSize;
          batch.selectedInUse = true;
        }
      }
    }
  }
  
  @Override
  public int getColumnNo()
  {
    return this.columnNo;
  }

  @Override
  public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
  {
    trace.attribute("columnNo", columnNo);
    trace.attribute("value", String.valueOf(value));
  }
 
  @Override
  public void capture(PlanningEnvironment env, Element inputNode)
  {
    super.capture(env, inputNode);
    this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
    // Long.valueOf throws NumberFormatException for a missing attribute, or for a string with a
    // fraction or an exponent.
    this.value = Long.valueOf(inputNode.attributeValue("value"));   
  }

}
