/*
 * Adds one fixed interval to every timestamp in a column of a row batch and stores the sums in a
 * timestamp output column. evaluate copies the input's noNulls and isRepeating flags to the
 * output. It then either handles slot 0 alone for a repeating input, or walks the live rows,
 * skipping the addition for null rows while copying their null flags. The arithmetic is handed to
 * one TimestampUtil instance, created in the constructor and reused for every row of every batch.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public class XVectorTimestampColumnAddIntervalScalar extends XVectorExpression 
{

  private static final long serialVersionUID = 1L;

  private int                                   columnNo;
  private IntervalColumnVector.IntervalStruct   value;
  private int                                   outputColumnNo;
  /**
   * Built once per expression and shared by all evaluate calls. Each add call is given the target
   * row position and the output vector rather than returning a value here.
   */
  private TimestampUtil                         tsUtil;

  public XVectorTimestampColumnAddIntervalScalar(int inColumnNo, IntervalColumnVector.IntervalStruct inValue, int inOutputColumnNo) 
  {
    tsUtil = new TimestampUtil();
    this.columnNo = inColumnNo;
    this.value = inValue;
    this.outputColumnNo = inOutputColumnNo;
  }

  // Adds the scalar interval to each timestamp of the input column.
  @Override
  public void evaluate(XDataContext context, XVectorRowBatch batch) 
  {
    // An empty batch writes nothing, so the output keeps the flags it had before.
    super.evaluate(context, batch);

    int n = batch.size;
    if (n == 0) 
    {
      return;
    }
    TimestampColumnVector inputColumnVector = ((TimestampColumnVector) batch.columns[this.columnNo]);
    TimestampColumnVector outputColumnVector = (TimestampColumnVector) batch.columns[outputColumnNo];
    int[] sel = batch.selected;
    TimestampColumnVector.UnixTimestamp[] vector = inputColumnVector.vector;
    // Output null state follows the input exactly: the same noNulls and isRepeating, and the
    // per-row isNull copied in the branches below.
    outputColumnVector.noNulls = inputColumnVector.noNulls;
    outputColumnVector.isRepeating = inputColumnVector.isRepeating;
    boolean[] inpIsNull = inputColumnVector.isNull;
    boolean[] outIsNull = outputColumnVector.isNull;

    if (inputColumnVector.isRepeating) 
    {
      // Repeating input: slot 0 is computed and its null flag copied, and that one entry stands
      // for the whole batch. Here add runs on slot 0 without a null test.
      tsUtil.add(0, vector[0], value, outputColumnVector);
      outIsNull[0] = inpIsNull[0];
    } 
    else if (inputColumnVector.noNulls) 
    {

      // No nulls in the input: every live row goes through add, and outIsNull is not written
      // because the output's noNulls was copied as true.
      if (batch.selectedInUse) 
      {
        for (int j = 0; j != n; j++) 
        {
          int i = sel[j];
          tsUtil.add(i, vector[i], value, outputColumnVector);
        }
      } 
      else 
      {
        for (int i = 0; i != n; i++) 
        {
          tsUtil.add(i, vector[i], value, outputColumnVector);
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
          // Null rows skip add, so their output slot keeps whatever timestamp it held before; the
          // copied isNull flag marks the row as null.
          if (!inpIsNull[i]) 
          {
            tsUtil.add(i, vector[i], value, outputColumnVector);
          }
          outIsNull[i] = inpIsNull[i];
        }
      } 
      else 
      {
        for (int i = 0; i != n; i++) 
        {
          if (!inpIsNull[i]) 
          {
            tsUtil.add(i, vector[i], value, outputColumnVector);
          }
          outIsNull[i] = inpIsNull[i];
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
  public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) 
  {
    trace.attribute("columnNo", columnNo);
    // String.valueOf turns a null interval into the text "null" rather than throwing.
    trace.attribute("value", String.valueOf(value));
    trace.attribute("outputColumnNo", outputColumnNo);
    trace.attribute("dataType", dataType.toString());
  }
}
