/*
 * Computes the tangent of each double in one column of a row batch and writes it into another
 * double column of the same batch. evaluate takes one of five paths, chosen by the input's
 * repeating flag, its noNulls flag and the batch's selection. It copies the input's repeating and
 * null state to the output, and it derives a trigonometric output format from the input's when the
 * output has none. capture reads the same attribute names that dumpExtraInfo writes for the data
 * type and the two column numbers.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorFunctionTanDouble extends XVectorExpression 
{
  private static final long serialVersionUID = 1L;

  private int columnNo;
  private int outputColumnNo;

  public XVectorFunctionTanDouble(int inColumnNo, int inOutputColumnNo) 
  {
    this.columnNo = inColumnNo;
    this.outputColumnNo = inOutputColumnNo;
  }

  @Override
  public void evaluate(XDataContext context, XVectorRowBatch batch) 
  {
    super.evaluate(context, batch);
    int n = batch.size;
    if (n == 0) 
    {
      return;
    }
    int[] sel = batch.selected;
    DoubleColumnVector inCV = ((DoubleColumnVector) batch.columns[this.columnNo]);
    DoubleColumnVector outCV = ((DoubleColumnVector) batch.columns[this.outputColumnNo]);
    // Without a format of its own, the output gets a trigonometric format derived from the input's.
    if (outCV.getFormatId() == FormatId.INVALID_FORMAT_FID) 
    {
      outCV.setFormatID("Trigonometric", inCV.getFormatId());
    }
    boolean[] inMissing = inCV.isNull;
    boolean[] outMissing = outCV.isNull;
    // The output's noNulls mirrors the input's, and in the no-null paths the output isNull array
    // is left untouched.
    outCV.noNulls = inCV.noNulls;
    double[] in = inCV.vector;
    double[] result = outCV.vector;
    outCV.isRepeating = inCV.isRepeating;
    if (inCV.isRepeating)
    {
      // A repeating input needs only entry 0. tan is computed even when that entry is null, and
      // the copied flag then marks the result as missing.
      result[0] = StrictMath.tan(in[0]);
      outMissing[0] = inMissing[0];
    }
    else if (inCV.noNulls)
    {
      if (batch.selectedInUse) {
        for (int j = 0; j != n; j++)
        {
          int i = sel[j];
          // Only the rows listed in the first n entries of sel are written; unselected output
          // slots keep their old values.
          result[i] = StrictMath.tan(in[i]);
        }
      }
      else
      {
        for (int i = 0; i != n; i++)
        {
          result[i] = StrictMath.tan(in[i]);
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
          // The tangent is also computed for null rows from whatever the input slot holds. The
          // null flag copied beside it is what marks such a result as missing.
          result[i] = StrictMath.tan(in[i]);
          outMissing[i] = inMissing[i];
        }
      }
      else
      {
        for (int i = 0; i != n; i++)
        {
          result[i] = StrictMath.tan(in[i]);
        }
        // Without a selection, the first n null flags are copied in one call once the values are
        // done.
        System.arraycopy(inMissing, 0, outMissing, 0, n);
      }
    }
  }

  public int getColumnNo()
  {
    return this.outputColumnNo;
  }

  @Override
  public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
  {
      trace.attribute("columnNo", this.columnNo);
      trace.attribute("outputColumnNo", this.outputColumnNo);
      trace.attribute("dataType", this.dataType.toString());
  }
  
  @Override
  public void capture(PlanningEnvironment env, Element inputNode)
  {
      // If the dataType attribute is missing, attribute() returns null and getValue throws. A
      // missing or non-numeric column number makes Integer.valueOf throw NumberFormatException.
      dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
      columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
      outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
      super.capture(env, inputNode);
  }
}
