/*
 * Computes, for every active row of a batch, a long constant modulo the value in a long input
 * column, and writes the result into a separate long output column. Rows whose divisor is zero or
 * null come out null instead of raising an arithmetic error. evaluate picks one of five paths from
 * the input's repeating flag, its null flag and whether the batch uses a selection list. An
 * instance is built directly or restored from a plan element through capture, and dumpExtraInfo
 * writes the same fields out.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorLongScalarSafeModLongColumn extends XVectorExpression
{
  private static final long serialVersionUID = 1L;

  /**
   * Left-hand operand, the dividend used for every row, so the result takes its sign; for example
   * 7 % -3 is 1 and -7 % 3 is -1.
   */
  private long value;
  private int columnNo; 
  private int outputColumnNo;

  public XVectorLongScalarSafeModLongColumn()
  {
    super();
  }


  public XVectorLongScalarSafeModLongColumn(Number    inValue,
                                     int       inColumnNo, 
                                     int       inOutputColumnNo)
  {
    columnNo       = inColumnNo;
    // longValue drops any fractional part of the Number, so 7.9 becomes 7; inValue must not be
    // null.
    value          = inValue.longValue();
    outputColumnNo = inOutputColumnNo;
  }


  @Override
  public void evaluate (XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
  {
    super.evaluate(context, batch);   // evaluate any input expressions

    int n = batch.size;

    // An empty batch returns at once and leaves the output column's flags and format as they were.
    if (n == 0)
    {
      return;
    }

    LongColumnVector inputColumnVector  = (LongColumnVector)batch.columns[columnNo];
    LongColumnVector outputColumnVector = (LongColumnVector)batch.columns[outputColumnNo];
    // The format is set only while the output has none, so the first non-empty batch fixes it and
    // later batches keep it.
    if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID)
    {
      outputColumnVector.setFormatID("Divide", inputColumnVector.getFormatId(), FormatId.INVALID_FORMAT_FID);
    }
    
    int[]       selected       = batch.selected;
    boolean[]   inputIsNull    = inputColumnVector.isNull;
    boolean[]   outputIsNull   = outputColumnVector.isNull;
    long[]      vector         = inputColumnVector.vector;
    long[]      outputVector   = outputColumnVector.vector;

    // output inherits the null and repeating flags of the input column
    outputColumnVector.noNulls     = inputColumnVector.noNulls;
    outputColumnVector.isRepeating = inputColumnVector.isRepeating;

    // With a repeating input only slot 0 is read and written, and that one value stands for every
    // row.
    if (inputColumnVector.isRepeating)
    {
      // Repeating property will not change.
      // A zero divisor yields NULL instead of an arithmetic error.
      if ((vector[0] == 0) || inputIsNull[0])
      {
        outputColumnVector.noNulls     = false;
        outputColumnVector.isNull[0]   = true;
      }
      else
      {
        // Once zero is excluded Java's remainder cannot throw, and Long.MIN_VALUE % -1 gives 0.
        outputVector[0] = value % vector[0];
      }
    }
    else if (inputColumnVector.noNulls)
    {
      if (batch.selectedInUse)
      {
        // selected holds the indices of the n live rows, so only those positions are touched; with
        // selected {2, 5} and n 2, only rows 2 and 5 are computed.
        for (int j = 0; j != n; j++)
        {
          int i = selected[j];
          if (vector[i] == 0)
          {
            // noNulls was copied as true from the input above and is cleared here by the first
            // zero divisor.
            outputColumnVector.noNulls   =  false;
            outputColumnVector.isNull[i] =  true;            
          }
          else
            outputVector[i] = value % vector[i];
        }
      }
      else
      {
        for (int i = 0; i != n; i++)
        {
          if (vector[i] == 0)
          {
            outputColumnVector.noNulls   =  false;
            outputColumnVector.isNull[i] =  true;            
          }
          else
            outputVector[i] = value % vector[i];
        }
      }
    }
    else     // nulls present in input column
    {
      if (batch.selectedInUse)
      {
        for (int j = 0; j != n; j++)
        {
          int i = selected[j];
          { 
            if ((vector[i] == 0) || inputIsNull[i])
            {
              outputColumnVector.noNulls  =  false;
              outputIsNull[i] = true;            
            }
            else
              outputVector[i] = value % vector[i];
          }
        }
      }
      else
      {
        // The copy has to come before the loop, because a copy made after it would overwrite the
        // null marks the loop sets for zero divisors.
        System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);    // copy isNull array into output
        for (int i = 0; i != n; i++)
        {
          {
            if ((vector[i] == 0) || inputIsNull[i])
            {
              outputColumnVector.noNulls =  false;
              outputIsNull[i] = true;            
            }
            else
              outputVector[i] = value % vector[i];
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
  public void dumpExtraInfo(XQETrace fmt, boolean includeRuntimeSpecifics)
  {
    // These attribute names are the same ones capture reads back.
    fmt.attribute("value", String.valueOf(value));
    fmt.attribute("columnNo", columnNo);
    fmt.attribute("outputColumnNo", outputColumnNo);
    fmt.attribute("dataType", dataType.toString());
  }
  

  @Override
  public void capture(PlanningEnvironment penv, Element element)
  {
    // Long.valueOf throws NumberFormatException when the attribute is missing or not a number, and
    // the dataType attribute must also be present.
    value = Long.valueOf(element.attributeValue("value")).longValue();
    columnNo = Integer.valueOf(element.attributeValue("columnNo")).intValue();
    outputColumnNo = Integer.valueOf(element.attributeValue("outputColumnNo")).intValue();
    dataType = DataTypeFactory.getType(element.attribute("dataType").getValue());
    super.capture(penv, element);
  }


}
