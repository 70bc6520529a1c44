/*
 * Computes the hyperbolic tangent of each double in one column of a row batch and writes it into
 * another double column of the same batch. evaluate branches on the input's repeating flag, its
 * noNulls flag and the batch's selection, and it carries the repeating and null state over to the
 * output. When the output has no format yet, it gets a trigonometric format derived from the
 * input's. capture reads back the data type and the two column numbers under the names that
 * dumpExtraInfo writes.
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

public class XVectorFunctionTanhypDouble extends XVectorExpression 
{
  private static final long serialVersionUID = 1L;

  private int columnNo;
  private int outputColumnNo;

  public XVectorFunctionTanhypDouble(int inColumnNo, int inOutputColumnNo) 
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
    // The output's noNulls follows the input's, and the no-null paths never write the output's
    // isNull array.
    outCV.noNulls = inCV.noNulls;
    double[] in = inCV.vector;
    double[] result = outCV.vector;
    outCV.isRepeating = inCV.isRepeating;
    if (inCV.isRepeating)
    {
      // Results lie in [-1, 1]: tanh(0) is 0, and tanh(20) is already 1.0 in double precision. A
      // repeating input computes only entry 0, even when that entry is null.
      result[0] = StrictMath.tanh(in[0]);
      outMissing[0] = inMissing[0];
    }
    else if (inCV.noNulls)
    {
      if (batch.selectedInUse) {
        for (int j = 0; j != n; j++)
        {
          int i = sel[j];
          // Only rows named by sel[0..n-1] are computed, and unselected output slots are left
          // unchanged.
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
          // Null rows still get a computed value from whatever the input slot holds; the copied
          // flag marks them as missing.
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
        // The n null flags are copied in bulk after the loop, since without a selection the rows
        // are exactly 0 to n-1.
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
      // A missing dataType attribute makes attribute() return null and getValue throw. A missing
      // or non-numeric column number throws NumberFormatException.
      dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
      columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
      outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
      super.capture(env, inputNode);
  }
}
