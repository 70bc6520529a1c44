/*
 * Adds one fixed decimal value to each row of a decimal column in a row batch and writes the sums
 * into an output column of the same batch. The scalar, the column indexes and the data type come
 * from the constructor or from capture, which reads the attribute names that dumpExtraInfo writes.
 * Each evaluate call sets the output format if none is set yet and copies the input's noNulls and
 * isRepeating flags to the output. It then takes one of three paths: a single entry for a
 * repeating input, plain loops when there are no nulls, or loops that copy null flags and skip
 * null rows.
 */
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
 * Vectorized addition of a decimal column and a decimal scalar.
 */
public class XVectorDecimalColumnAddDecimalScalar
    extends XVectorExpression
{
  private static final long serialVersionUID = 1L;

  private int columnNo;
  /**
   * The scalar addend, used as the right operand of every addition.
   */
  private BigDecimal value;
  private int outputColumnNo;

  /**
   * Leaves value null and the indexes at zero until capture fills them in.
   */
  public XVectorDecimalColumnAddDecimalScalar()
  {
    super();
  }

  public XVectorDecimalColumnAddDecimalScalar(int inColumnNo, BigDecimal inValue, int inOutputColumnNo)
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
    // A scalar has no format of its own, so INVALID_FORMAT_FID is passed as the right-hand format
    // when the output format is first derived.
    if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID)
    {
      outputColumnVector.setFormatID("Add", inputColumnVector.getFormatId(), FormatId.INVALID_FORMAT_FID);
    }
    int[] selected = batch.selected;
    boolean[] inputIsNull = inputColumnVector.isNull;
    boolean[] outputIsNull = outputColumnVector.isNull;
    // The output takes the input's flags because adding a scalar does not change which rows are
    // null or whether the column repeats.
    outputColumnVector.noNulls = inputColumnVector.noNulls;
    outputColumnVector.isRepeating = inputColumnVector.isRepeating;
    BigDecimal[] vector = inputColumnVector.vector;

    // For a repeating input only entry 0 is computed, and its null flag is copied whatever noNulls
    // says.
    if (inputColumnVector.isRepeating) {
      DecimalUtil.addChecked(0, vector[0], value, outputColumnVector);

      // Even if there are no nulls, we always copy over entry 0. Simplifies code.
      outputIsNull[0] = inputIsNull[0];
    } else if (inputColumnVector.noNulls) {
      // With no nulls the output's isNull entries are not written, which the copied noNulls value
      // of true allows.
      if (batch.selectedInUse) {

        // CONSIDER: For large n, fill n or all of isNull array and use the tighter ELSE loop.

        for (int j = 0; j != n; j++)
        {
          int i = selected[j];
          DecimalUtil.addChecked(i, vector[i], value, outputColumnVector);
        }
      } else {
        for (int i = 0; i != n; i++)
        {
          DecimalUtil.addChecked(i, vector[i], value, outputColumnVector);
        }
      }
    } else /* there are nulls in the inputColumnVector */
    {

      // Carefully handle NULLs...

      if (batch.selectedInUse) {
        for (int j = 0; j != n; j++) {
          int i = selected[j];
          // The null flag is copied first; null rows skip the addition, and an overflow on a
          // non-null row marks it null.
          outputIsNull[i] = inputIsNull[i];
          if (!inputIsNull[i]) {
            DecimalUtil.addChecked(i, vector[i], value, outputColumnVector);
          }
        }
      } else {
        // Without a selection the rows are 0 to n-1, so one arraycopy of n flags replaces the
        // per-row copies; for example, n 4 copies isNull[0] to isNull[3].
        System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
        for (int i = 0; i != n; i++) {
          if (!inputIsNull[i]) {
            DecimalUtil.addChecked(i, vector[i], value, outputColumnVector);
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
    // new BigDecimal parses the text that String.valueOf wrote in dumpExtraInfo, exponent form
    // included, and throws NumberFormatException on malformed text.
    value = new BigDecimal(inputNode.attributeValue("value"));
    outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
    dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
    super.capture(env, inputNode);
  }
}
