/*
 * Multiplies each active row of a long column by a double scalar, widening each long to double,
 * and stores the double products in a separate output column of the batch. Parameters come from
 * the constructor or from capture reading a plan XML element, and evaluate processes one batch per
 * call. The input's noNulls and isRepeating flags are copied to the output first. A repeating
 * input then writes only slot 0, while other inputs loop over either the selected indices or the
 * first size rows, carrying null flags across only when the input reports possible nulls.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorDoubleScalarMultiplyLongColumn extends XVectorExpression
{
  private static final long serialVersionUID = 1L;
  private double value;
  private int columnNo;
  private int outputColumnNo;

  public XVectorDoubleScalarMultiplyLongColumn()
  {
  }

  public XVectorDoubleScalarMultiplyLongColumn(double inValue, int inColumnNo, int inOutputColumnNo)
  {
    this.value = inValue;
    this.columnNo = inColumnNo;
    this.outputColumnNo = inOutputColumnNo;
  }

  public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
  {
    super.evaluate(context, batch);

    int n = batch.size;
    if (n == 0)
      return;

    // The input is read as a long column and the output as a double column; a batch holding other
    // vector types at these indices fails the cast.
    final LongColumnVector inputColumnVector = (LongColumnVector) batch.columns[columnNo];
    final DoubleColumnVector outputColumnVector = (DoubleColumnVector) batch.columns[outputColumnNo];

    // A format id is assigned only while the output has none yet, based on the input column's
    // format.
    if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID)
      outputColumnVector.setFormatID("Multiply", FormatId.INVALID_FORMAT_FID, inputColumnVector.getFormatId());
            
    final int[] selected = batch.selected;
    final boolean[] inputIsNull = inputColumnVector.isNull;
    final boolean[] outputIsNull = outputColumnVector.isNull;
    final long[] vector = inputColumnVector.vector;
    final double[] outputVector = outputColumnVector.vector;

    outputColumnVector.noNulls = inputColumnVector.noNulls;
    outputColumnVector.isRepeating = inputColumnVector.isRepeating;
    if (inputColumnVector.isRepeating)
    {

      // The long operand is widened to double before multiplying; for example value 0.5 and input
      // 7 give 3.5. Longs larger than 2^53 in magnitude can lose precision in that widening.
      outputVector[0] = value * vector[0];
      outputIsNull[0] = inputIsNull[0];
    }
    else if (inputColumnVector.noNulls)
    {
      if (batch.selectedInUse)
      {

        // Only positions named in selected are written; rows outside the selection keep their old
        // output values.
        for (int j = 0; j != n; j++)
        {
          int i = selected[j];
          outputVector[i] = value * vector[i];
        }
      }
      else
      {

        for (int i = 0; i != n; i++)
        {
          outputVector[i] = value * vector[i];
        }
      }
    }
    else /* there are nulls in the inputColumnVector */
    {

      // Carefully handle NULLs...
      if (batch.selectedInUse)
      {
        for (int j = 0; j != n; j++)
        {
          int i = selected[j];
          // Null rows are multiplied as well; the copied null flag makes their product irrelevant.
          outputVector[i] = value * vector[i];
          outputIsNull[i] = inputIsNull[i];
        }
      }
      else
      {
        for (int i = 0; i != n; i++)
        {
          outputVector[i] = value * vector[i];
        }
        // The unselected null path copies the first n null flags in one block once the products
        // are written.
        System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
      }
    }
  }

  public int getColumnNo()
  {

    // Returns the output index, not the input index.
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
    // value, columnNo and outputColumnNo must be present and numeric or parsing throws; dataType
    // is applied only when the attribute exists, and the base class capture runs last.
    this.value = Double.valueOf(inputNode.attributeValue("value"));
    this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
    this.outputColumnNo =
      Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
    String dataType = inputNode.attributeValue("dataType");
    if (dataType != null)
    {
      this.setDataType(DataTypeFactory.getType(dataType));
    }
    super.capture(env, inputNode);
  }

}
