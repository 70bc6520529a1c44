/*
 * Computes the tangent of each long in one column of a row batch and writes it as a double into a
 * double column of the same batch. evaluate takes one of five paths, chosen by whether the input
 * repeats, whether it has nulls and whether the batch uses a selection. Each path mirrors the
 * input's repeating flag and null flags onto the output. The output format is derived from the
 * input's only when the output has none, and capture restores the fields under the attribute names
 * dumpExtraInfo emits.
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

public class XVectorFunctionTanLong extends XVectorExpression 
{
  private static final long serialVersionUID = 1L;

  private int columnNo;
  private int outputColumnNo;

  public XVectorFunctionTanLong(int inColumnNo, int inOutputColumnNo) 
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
    // Copying noNulls makes the output claim no nulls exactly when the input does, so the isNull
    // array of the output is only written on the paths that can have nulls.
    outCV.noNulls = inCV.noNulls;
    long[] in = inCV.vector;
    double[] result = outCV.vector;
    outCV.isRepeating = inCV.isRepeating;
    if (inCV.isRepeating)
    {
      // Each long is widened to double before StrictMath.tan, and values beyond 2^53 round first:
      // 9007199254740993 becomes 9007199254740992.0. A repeating input needs only entry 0, along
      // with its null flag.
      result[0] = StrictMath.tan(in[0]);
      outMissing[0] = inMissing[0];
    }
    else if (inCV.noNulls)
    {
      if (batch.selectedInUse) {
        for (int j = 0; j != n; j++)
        {
          int i = sel[j];
          // With a selection, only the indices in sel[0..n-1] are computed; all other slots of
          // result stay as they were.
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
          // The value is computed even for a null row. The null flag, copied alongside it, decides
          // whether readers treat the slot as missing.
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
        // For an unselected batch the rows are 0 to n-1, so one array copy carries all n null
        // flags.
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
      // A missing dataType attribute leaves attribute() returning null, so getValue throws. A
      // missing or non-numeric column number makes Integer.valueOf throw NumberFormatException.
      dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
      columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
      outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
      super.capture(env, inputNode);
  }
}
