/*
 * Subtracts each value of a long input column from a long constant and writes value minus element
 * into a long output column for the active rows of a batch. Null rows stay null: the difference is
 * still computed for them, and the input's null flags, copied to the output, mark them invalid.
 * evaluate branches on the input's repeating flag, its null flag and whether the batch has a
 * selection list. capture restores the fields and an optional data type from a plan element, and
 * dumpExtraInfo writes the fields out.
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

public class XVectorLongScalarSubtractLongColumn extends XVectorExpression
{
  private static final long serialVersionUID = 1L;

  /**
   * Left-hand operand; subtraction wraps on overflow as Java long arithmetic does, so
   * Long.MIN_VALUE minus 1 gives Long.MAX_VALUE.
   */
  private long value;
  private int columnNo; 
  private int outputColumnNo;

  public XVectorLongScalarSubtractLongColumn()
  {
    super();
  }


  public XVectorLongScalarSubtractLongColumn(long    inValue,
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

    // An empty batch returns at once, leaving the output's flags and format untouched.
    if (n == 0)
    {
      return;
    }

    LongColumnVector inputColumnVector  = (LongColumnVector)batch.columns[columnNo];
    LongColumnVector outputColumnVector = (LongColumnVector)batch.columns[outputColumnNo];
    
    // Set only while the output has no format, so the first non-empty batch fixes it for all later
    // ones.
    if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID)
    {
      outputColumnVector.setFormatID("Subtract", FormatId.INVALID_FORMAT_FID, inputColumnVector.getFormatId());
    }


    int[]       selected       = batch.selected;
    boolean[]   inputIsNull    = inputColumnVector.isNull;
    boolean[]   outputIsNull   = outputColumnVector.isNull;
    long[]      vector         = inputColumnVector.vector;
    long[]      outputVector   = outputColumnVector.vector;

    // output inherits the null and repeating flags of the input column
    outputColumnVector.noNulls     = inputColumnVector.noNulls;
    outputColumnVector.isRepeating = inputColumnVector.isRepeating;

    // Only slot 0 is meaningful for a repeating input, so its value and null flag stand for every
    // row.
    if (inputColumnVector.isRepeating)
    {
      // Repeating property will not change.
      outputVector[0] = value - vector[0];
      outputIsNull[0] = inputIsNull[0];
    }
    else if (inputColumnVector.noNulls)
    {
      // No null flags are written on this path; noNulls, copied as true above, covers every row.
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
        // With a selection list, only selected positions receive a null flag, and unselected
        // positions keep their earlier contents.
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
        // Copies the first n null flags in one call after the values are computed; the loop does
        // not depend on them.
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
    // Long.valueOf throws NumberFormatException if the attribute is absent or not numeric.
    value = Long.valueOf(element.attributeValue("value")).longValue();
    columnNo = Integer.valueOf(element.attributeValue("columnNo")).intValue();
    outputColumnNo = Integer.valueOf(element.attributeValue("outputColumnNo")).intValue();
    // A missing dataType attribute keeps the current type; dumpExtraInfo does not write this
    // attribute.
    String dataType = element.attributeValue("dataType");
    if (dataType != null)
    {
      setDataType(DataTypeFactory.getType(dataType));
    }
    super.capture(penv, element);
  }


}
