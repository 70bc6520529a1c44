/*
 * Filters a row batch in place, keeping rows whose double column is less than or equal to a fixed
 * double bound. A batch with no rows is left alone, and a repeating column is judged once by entry
 * 0. Otherwise each live row is tested and its index kept in batch.selected. size and
 * selectedInUse change only when some row is dropped.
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

public class XVectorFilterDoubleColumnLessThanOrEqualsDoubleScalar extends XVectorExpression
{

  private static final long serialVersionUID = 1L;

  private int columnNo;
  
  /**
   * This is an inclusive bound: a row equal to it passes. NaN on either side makes the test false.
   */
  private double value;

  public XVectorFilterDoubleColumnLessThanOrEqualsDoubleScalar(int inColumnNo, Number inValue)
  {
    columnNo = inColumnNo;
    value = inValue.doubleValue();
  }

  /**
   * Fields default to zero; capture supplies the real values.
   */
  public XVectorFilterDoubleColumnLessThanOrEqualsDoubleScalar()
  {
  }

  @Override
  public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
  {
    super.evaluate(context, batch);

    // Zero rows means nothing to filter and no entry 0 to read.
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
        if (!(vector[0] <= value))
        {
          //Entire batch is filtered out.
          batch.size = 0;
        }
      }
      else if (batch.selectedInUse)
      {
        // Packing in place works because newSize never exceeds j. Selected [0,3] with
        // vector[0]=4.0, vector[3]=2.0 and value 2.0 keeps [3] and size 1, since 2.0 <= 2.0.
        int newSize = 0;
        for (int j = 0; j < n; j++)
        {
          int i = selected[j];
          if (vector[i] <= value)
          {
            selected[newSize++] = i;
          }
        }
        // If all rows pass, the batch is returned with its size and selection state unchanged.
        if (newSize < n)
        {
          batch.size = newSize;
          batch.selectedInUse = true;
        }
      }
      else
      {
        // Without a selection list, the indices come straight from 0 to n-1. For vector
        // [1.0,2.0,3.0] with value 2.0, this gives [0,1] and size 2.
        int newSize = 0;
        for (int i = 0; i < n; i++)
        {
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
          // A repeating null means every row is null, so none can pass.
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
          // Null rows fail before the comparison, so their slot values never matter.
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
    // Reads back what dumpExtraInfo wrote. A missing columnNo gives NumberFormatException, and a
    // missing value gives NullPointerException from Double.valueOf.
    this.value = Double.valueOf(inputNode.attributeValue("value"));   
  }

}
