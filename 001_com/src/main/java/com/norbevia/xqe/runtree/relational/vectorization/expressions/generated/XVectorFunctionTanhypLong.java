/*
 * Computes the hyperbolic tangent of each long in one column of a row batch and writes it as a
 * double into a double column of the same batch. evaluate selects a path from the input's
 * repeating flag, its noNulls flag and the batch's selection, and on every path it copies the
 * repeating flag and null flags to the output. The output format is taken from the input's only
 * when the output has none. capture reads the data type and the column numbers under the same
 * attribute names dumpExtraInfo writes.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorFunctionTanhypLong extends XVectorExpression 
{
  private static final long serialVersionUID = 1L;

  private int columnNo;
  private int outputColumnNo;

  public XVectorFunctionTanhypLong(int inColumnNo, int inOutputColumnNo) 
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
    LongColumnVector inCV = ((LongColumnVector) batch.columns[this.columnNo]);
    DoubleColumnVector outCV = ((DoubleColumnVector) batch.columns[this.outputColumnNo]);
    // Without a format of its own, the output gets a trigonometric format derived from the input's.
    if (outCV.getFormatId() == FormatId.INVALID_FORMAT_FID) 
    {
      outCV.setFormatID("Trigonometric", inCV.getFormatId());
    }
    boolean[] inMissing = inCV.isNull;
    boolean[] outMissing = outCV.isNull;
    // The output claims no nulls exactly when the input does, so its isNull array is written only
    // on the nullable paths.
    outCV.noNulls = inCV.noNulls;
    long[] in = inCV.vector;
    double[] result = outCV.vector;
    outCV.isRepeating = inCV.isRepeating;
    if (inCV.isRepeating)
    {
      // Each long is widened to double before StrictMath.tanh, so any value of 20 or more already
      // yields 1.0, and any value of -20 or less yields -1.0. A repeating input needs only entry 0
      // and its null flag.
      result[0] = StrictMath.tanh(in[0]);
      outMissing[0] = inMissing[0];
    }
    else if (inCV.noNulls)
    {
      if (batch.selectedInUse) {
        for (int j = 0; j != n; j++)
        {
          int i = sel[j];
          // Only indices listed in sel[0..n-1] are written; the other slots of result keep their
          // values.
          result[i] = StrictMath.tanh(in[i]);
        }
      }
      else
      {
        for (int i = 0; i != n; i++)
        {
          result[i] = StrictMath.tanh(in[i]);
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
          // A null row still gets a value computed from its input slot, and the null flag copied
          // next to it marks that value as missing.
          result[i] = StrictMath.tanh(in[i]);
          outMissing[i] = inMissing[i];
        }
      }
      else
      {
        for (int i = 0; i != n; i++)
        {
          result[i] = StrictMath.tanh(in[i]);
        }
        // Without a selection, one bulk copy moves the null flags of rows 0 to n-1.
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
      // If the dataType attribute is absent, attribute() returns null and getValue throws. An
      // absent or non-numeric column number makes Integer.valueOf throw NumberFormatException.
      dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
      columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
      outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
      super.capture(env, inputNode);
  }
}
