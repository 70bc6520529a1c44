/*
 * Subtracts each value of a double input column from a long constant and writes value minus
 * element into a double output column for the active rows of a batch. Null rows stay null: the
 * difference is still computed for them, and the null flags copied from the input mark them
 * invalid. evaluate branches on the input's repeating flag, its null flag and the batch's
 * selection list. capture restores the three fields, plus an optional data type, from a plan
 * element.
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

public class XVectorLongScalarSubtractDoubleColumn extends XVectorExpression
{
  private static final long serialVersionUID = 1L;

  /**
   * Left-hand operand; it is widened to double before each subtraction, so a long above 2^53 in
   * magnitude may be rounded.
   */
  private long value;
  private int columnNo; 
  private int outputColumnNo;

  public XVectorLongScalarSubtractDoubleColumn()
  {
    super();
  }


  public XVectorLongScalarSubtractDoubleColumn(long    inValue,
                                     int       inColumnNo, 
                                     int       inOutputColumnNo)
  {
    value          = inValue;
    columnNo       = inColumnNo;
    outputColumnNo = inOutputColumnNo;
  }


  @Override
  public void evaluate (XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
  {
    super.evaluate(context, batch);   // evaluate any input expressions

    int n = batch.size;

    // An empty batch returns at once and leaves the output's flags and format unchanged.
    if (n == 0)
    {
      return;
    }

    DoubleColumnVector inputColumnVector  = (DoubleColumnVector)batch.columns[columnNo];
    DoubleColumnVector outputColumnVector = (DoubleColumnVector)batch.columns[outputColumnNo];
    
    // The format is filled in only while the output has none, so later batches keep the one set on
    // the first non-empty batch.
    if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID)
    {
      outputColumnVector.setFormatID("Subtract", FormatId.INVALID_FORMAT_FID, inputColumnVector.getFormatId());
    }


    int[]       selected       = batch.selected;
    boolean[]   inputIsNull    = inputColumnVector.isNull;
    boolean[]   outputIsNull   = outputColumnVector.isNull;
    double[]    vector         = inputColumnVector.vector;
    double[]    outputVector   = outputColumnVector.vector;

    // output inherits the null and repeating flags of the input column
    outputColumnVector.noNulls     = inputColumnVector.noNulls;
    outputColumnVector.isRepeating = inputColumnVector.isRepeating;

    // Slot 0 alone represents every row, so both its value and its null flag are carried over.
    if (inputColumnVector.isRepeating)
    {
      // Repeating property will not change.
      outputVector[0] = value - vector[0];
      outputIsNull[0] = inputIsNull[0];
    }
    else if (inputColumnVector.noNulls)
    {
      // Here the output isNull array is left alone; only noNulls, copied as true above, describes
      // nullness.
      if (batch.selectedInUse)
      {
        for (int j = 0; j != n; j++)
        {
          int i = selected[j];
          {
            outputVector[i] = value - vector[i];
          }
        }
      }
      else
      {
        for (int i = 0; i != n; i++)
        {
          {
            outputVector[i] = value - vector[i];
          }
        }
      }
    }
    else     // nulls present in input column
    {
      if (batch.selectedInUse)
      {
        // With a selection list, only the selected positions get their null flag copied, and other
        // positions keep whatever the output already held.
        for (int j = 0; j != n; j++)
        {
          int i = selected[j];
          {
            outputVector[i] = value - vector[i];
            outputIsNull[i] = inputIsNull[i];
          }
        }
      }
      else
      {
        for (int i = 0; i != n; i++)
        {
          {
            outputVector[i] = value - vector[i];
          }
        }
        // Copies the first n flags in one call; the loop above never reads them, so the copy can
        // follow it.
        System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);    // copy isNull array into output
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
    fmt.attribute("columnNo", columnNo);
    fmt.attribute("value", String.valueOf(value));
    fmt.attribute("outputColumnNo", outputColumnNo);
  }
  

  @Override
  public void capture(PlanningEnvironment penv, Element element)
  {
    value = Long.valueOf(element.attributeValue("value")).longValue();
    columnNo = Integer.valueOf(element.attributeValue("columnNo")).intValue();
    outputColumnNo = Integer.valueOf(element.attributeValue("outputColumnNo")).intValue();
    // dataType is optional here and dumpExtraInfo does not write it, so a missing attribute leaves
    // the current type unchanged.
    String dataType = element.attributeValue("dataType");
    if (dataType != null)
    {
      setDataType(DataTypeFactory.getType(dataType));
    }
    super.capture(penv, element);
  }


}
