/*
 * Filters a row batch in place, keeping rows whose double column is at most a bound held as a
 * long. The bound is widened to double in each comparison, while construction and capture keep it
 * integral. evaluate takes one of six branches, chosen by null presence, repetition and an
 * existing selection list. It reports the survivors through batch.selected, batch.size and
 * selectedInUse.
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

public class XVectorFilterDoubleColumnLessThanOrEqualsLongScalar extends XVectorExpression
{

  private static final long serialVersionUID = 1L;

  private int columnNo;
  
  /**
   * Promoted to double when compared, so above 2^53 the nearest double is used. For example,
   * 9007199254740993 compares as 9007199254740992.0.
   */
  private long value;

  public XVectorFilterDoubleColumnLessThanOrEqualsLongScalar(int inColumnNo, Number inValue)
  {
    columnNo = inColumnNo;
    // longValue truncates a Double toward zero, so -2.5 becomes -2 and a row holding -2.2 still
    // passes.
    value = inValue.longValue();
  }

  public XVectorFilterDoubleColumnLessThanOrEqualsLongScalar()
  {
  }

  @Override
  public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
  {
    super.evaluate(context, batch);

    // An empty batch is returned at once, before entry 0 could be read.
    if (batch.size == 0)
    {
      return;
    }

    // The column must be a DoubleColumnVector or the cast throws.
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
        if (!(vector[0] <= value))
        {
          //Entire batch is filtered out.
          batch.size = 0;
        }
      }
      else if (batch.selectedInUse)
      {
        // newSize is always at most j, so rewriting selected during the scan never loses an unread
        // index. Selected [1,2] with vector[1]=5.0, vector[2]=3.0 and value 3 keeps [2] and size
        // 1.
        int newSize = 0;
        for (int j = 0; j < n; j++)
        {
          int i = selected[j];
          if (vector[i] <= value)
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
          if (vector[i] <= value)
          {
            selected[newSize++] = i;
          }
        }
        // An unchanged size means no row was dropped. selectedInUse then stays false and the
        // identity list written above goes unused.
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
          if (!(vector[0] <= value))
          {
            //Entire batch is filtered out.
            batch.size = 0;
          }
        }
        else
        {
          // The repeated entry is null, so the filter rejects every row.
          batch.size = 0;
        }
      }
      else if (batch.selectedInUse)
      {
        int newSize = 0;
        for (int j = 0; j < n; j++)
        {
          int i = selected[j];
          if (!isNull[i] && vector[i] <= value)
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
          // Testing isNull first means whatever double is stored under a null never decides the
          // row.
          if (!isNull[i] && vector[i] <= value)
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
    // Long.valueOf needs an integral string, such as the one dumpExtraInfo writes with
    // String.valueOf. It throws NumberFormatException for any other string or if the attribute is
    // absent.
    this.value = Long.valueOf(inputNode.attributeValue("value"));   
  }

}
