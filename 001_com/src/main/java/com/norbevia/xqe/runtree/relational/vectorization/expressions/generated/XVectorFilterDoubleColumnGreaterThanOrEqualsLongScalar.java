/*
 * Filters a row batch in place, keeping rows whose double column is at or above a whole-number
 * bound held as a long. Each test promotes the long to double, so the branches match the
 * double-bound filter above; only how the bound is built and parsed differs. Survivors end up in
 * the first batch.size entries of batch.selected, and selectedInUse is set once any row is
 * dropped.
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

public class XVectorFilterDoubleColumnGreaterThanOrEqualsLongScalar extends XVectorExpression
{

  private static final long serialVersionUID = 1L;

  private int columnNo;
  
  /**
   * Converted to double at each comparison. Longs beyond 2^53 lose precision there, so
   * 9007199254740993 compares as 9007199254740992.0.
   */
  private long value;

  public XVectorFilterDoubleColumnGreaterThanOrEqualsLongScalar(int inColumnNo, Number inValue)
  {
    columnNo = inColumnNo;
    // For a Double argument, longValue truncates toward zero, so 2.7 becomes a bound of 2 and a
    // row holding 2.5 passes.
    value = inValue.longValue();
  }

  public XVectorFilterDoubleColumnGreaterThanOrEqualsLongScalar()
  {
  }

  @Override
  public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
  {
    super.evaluate(context, batch);

    // An empty batch returns here, before the repeating branches read vector[0].
    if (batch.size == 0)
    {
      return;
    }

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
        if (!(vector[0] >= value))
        {
          //Entire batch is filtered out.
          batch.size = 0;
        }
      }
      else if (batch.selectedInUse)
      {
        // newSize is at most j, so each write lands on an index already read. With selected [1,3],
        // vector [0.0,2.0,0.0,5.0] and value 3, only index 3 remains and size becomes 1.
        int newSize = 0;
        for (int j = 0; j < n; j++)
        {
          int i = selected[j];
          if (vector[i] >= value)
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
          if (vector[i] >= value)
          {
            selected[newSize++] = i;
          }
        }
        // If all n rows pass, the batch is left untouched. The identity list just written to
        // selected goes unused because selectedInUse stays false.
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
          if (!(vector[0] >= value))
          {
            //Entire batch is filtered out.
            batch.size = 0;
          }
        }
        else
        {
          // A null repeating entry means no row can pass.
          batch.size = 0;
        }
      }
      else if (batch.selectedInUse)
      {
        int newSize = 0;
        for (int j = 0; j < n; j++)
        {
          int i = selected[j];
          if (!isNull[i] && vector[i] >= value)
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
          // Null slots are rejected before their stored double is read.
          if (!isNull[i] && vector[i] >= value)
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
    // Long.valueOf throws NumberFormatException for a fractional string such as 2.5 and for a
    // missing attribute. The value must therefore be a whole number, as dumpExtraInfo writes it.
    this.value = Long.valueOf(inputNode.attributeValue("value"));   
  }

}
