package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

import org.dom4j.Element;

/**
 * Vectorized division of a decimal column by a decimal scalar.
 */
public class XVectorDecimalColumnDivideDecimalScalar
    extends XVectorExpression
{
  private static final long serialVersionUID = 1L;

  private int columnNo;
  private BigDecimal value;
  private int outputColumnNo;

  public XVectorDecimalColumnDivideDecimalScalar()
  {
    super();
  }

  public XVectorDecimalColumnDivideDecimalScalar(int inColumnNo, BigDecimal inValue, int inOutputColumnNo)
  {
    columnNo = inColumnNo;
    value = inValue;
    outputColumnNo = inOutputColumnNo;
  }

  @Override
  public void evaluate(XDataContext context, XVectorRowBatch batch)
  {
    super.evaluate(context, batch);

    int n = batch.size;
    if (n == 0)
      return;

    DecimalColumnVector inputColumnVector = (DecimalColumnVector) batch.columns[columnNo];
    DecimalColumnVector outputColumnVector = (DecimalColumnVector) batch.columns[outputColumnNo];
    if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID)
    {
      // Only the column's format is passed; the scalar divisor supplies none.
      outputColumnVector.setFormatID("Divide", inputColumnVector.getFormatId(), FormatId.INVALID_FORMAT_FID);
    }
    int[] selected = batch.selected;
    boolean[] inputIsNull = inputColumnVector.isNull;
    boolean[] outputIsNull = outputColumnVector.isNull;
    // Output flags follow the input column since the scalar divisor is never null here.
    outputColumnVector.noNulls = inputColumnVector.noNulls;
    outputColumnVector.isRepeating = inputColumnVector.isRepeating;
    BigDecimal[] vector = inputColumnVector.vector;

    if (inputColumnVector.isRepeating) {
      // A repeating column needs a single division into slot 0.
      DecimalUtil.divideChecked(0, vector[0], value, outputColumnVector);

      // Even if there are no nulls, we always copy over entry 0. Simplifies code.
      outputIsNull[0] = inputIsNull[0];
    } else if (inputColumnVector.noNulls) {
      if (batch.selectedInUse) {

        // CONSIDER: For large n, fill n or all of isNull array and use the tighter ELSE loop.

        for (int j = 0; j != n; j++)
        {
          int i = selected[j];
          DecimalUtil.divideChecked(i, vector[i], value, outputColumnVector);
        }
      } else {
        for (int i = 0; i != n; i++)
        {
          DecimalUtil.divideChecked(i, vector[i], value, outputColumnVector);
        }
      }
    } else /* there are nulls in the inputColumnVector */
    {

      // Carefully handle NULLs...

      if (batch.selectedInUse) {
        for (int j = 0; j != n; j++) {
          int i = selected[j];
          // The null flag is copied first; null rows skip the division, and an overflow on a
          // non-null row marks it null.
          outputIsNull[i] = inputIsNull[i];
          if (!inputIsNull[i]) {
            DecimalUtil.divideChecked(i, vector[i], value, outputColumnVector);
          }
        }
      } else {
        // The first n null flags are copied in one call before the unselected loop.
        System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
        for (int i = 0; i != n; i++) {
          if (!inputIsNull[i]) {
            DecimalUtil.divideChecked(i, vector[i], value, outputColumnVector);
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
  public String getOutputType()
  {
    return "<ReturnType>";
  }

  @Override
  public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
  {
    trace.attribute("columnNo", columnNo);
    trace.attribute("value", String.valueOf(value));
    trace.attribute("outputColumnNo", outputColumnNo);
    trace.attribute("dataType", dataType.toString());
  }

  @Override
  public void capture(PlanningEnvironment env, Element inputNode)
  {
    columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
    // The divisor is parsed from its string form when the plan is captured; a malformed value
    // throws NumberFormatException.
    value = new BigDecimal(inputNode.attributeValue("value"));
    outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
    dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
    super.capture(env, inputNode);
  }
}
