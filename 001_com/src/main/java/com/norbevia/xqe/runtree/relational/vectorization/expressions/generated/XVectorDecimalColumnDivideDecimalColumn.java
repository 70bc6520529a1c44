/*
 * Divides one decimal column of a row batch by another row by row and writes the quotients into a
 * third decimal column of the same batch. The object is built either with the three column indexes
 * or empty and then filled by capture, which reads the attribute names that dumpExtraInfo writes.
 * Each evaluate call sets the output format from the two input formats if it is still invalid,
 * derives the output's repeating flag and passes null handling to NullUtil before any division
 * runs. DecimalUtil.divideChecked then fills the output in one of four loops, chosen by which
 * operands repeat and split by whether the selected array is in use.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalUtil;
import com.norbevia.xqe.runtree.relational.vectorization.NullUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

import org.dom4j.Element;

/**
 * Vectorized division of one decimal column by another.
 */
public class XVectorDecimalColumnDivideDecimalColumn
    extends XVectorExpression
{
  private static final long serialVersionUID = 1L;

  private int colNum1;
  private int colNum2;
  /**
   * Batch column index that receives the quotients.
   */
  private int outputColumnNo;

  /**
   * Leaves the column indexes at zero, so capture has to fill them before evaluate reads the
   * batch.
   */
  public XVectorDecimalColumnDivideDecimalColumn()
  {
    super();
  }

  public XVectorDecimalColumnDivideDecimalColumn(int inColNum1, int inColNum2, int inOutputColumnNo)
  {
    colNum1 = inColNum1;
    colNum2 = inColNum2;
    outputColumnNo = inOutputColumnNo;
  }

  @Override
  public void evaluate(XDataContext context, XVectorRowBatch batch)
  {
    super.evaluate(context, batch);

    int n = batch.size;
    // An empty batch returns before the columns are cast, leaving the output format and flags
    // untouched.
    if (n == 0)
      return;

    DecimalColumnVector inputColumnVector1 = (DecimalColumnVector) batch.columns[colNum1];
    DecimalColumnVector inputColumnVector2 = (DecimalColumnVector) batch.columns[colNum2];
    DecimalColumnVector outputColumnVector = (DecimalColumnVector) batch.columns[outputColumnNo];
    // Only an output that has no format yet gets one, so the first non-empty batch fixes it for
    // later batches.
    if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID)
    {
      outputColumnVector.setFormatID("Divide", inputColumnVector1.getFormatId(), inputColumnVector2.getFormatId());
    }
    int[] selected = batch.selected;
    BigDecimal[] vector1 = inputColumnVector1.vector;
    BigDecimal[] vector2 = inputColumnVector2.vector;

    /*
     * Propagate null values for a two-input operator and set isRepeating and noNulls appropriately.
     */
    outputColumnVector.isRepeating =
        (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating)
            || (inputColumnVector1.isRepeating && !inputColumnVector1.noNulls && inputColumnVector1.isNull[0])
            || (inputColumnVector2.isRepeating && !inputColumnVector2.noNulls && inputColumnVector2.isNull[0]);

    // The repeating flag above is true when both operands repeat, or when one repeats with a null
    // at entry 0; for example, a repeating divisor that is null at entry 0 over a non-repeating
    // dividend gives true.
    NullUtil.propagateNulls(inputColumnVector1, inputColumnVector2, outputColumnVector, selected, n, batch.selectedInUse);

    // Both operands repeat, so a single quotient at entry 0 stands for the whole batch.
    if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating)
    {
      DecimalUtil.divideChecked(0, vector1[0], vector2[0], outputColumnVector);
    } else if (inputColumnVector1.isRepeating)
    {
      // The dividend repeats: vector1[0] is divided by each row of the divisor.
      if (batch.selectedInUse)
      {
        // j runs from 0 to n-1 and i is the row it names; for example, selected {1, 4} with n 2
        // writes rows 1 and 4 only.
        for (int j = 0; j != n; j++)
        {
          int i = selected[j];
          DecimalUtil.divideChecked(i, vector1[0], vector2[i], outputColumnVector);
        }
      } else
      {
        for (int i = 0; i != n; i++)
        {
          DecimalUtil.divideChecked(i, vector1[0], vector2[i], outputColumnVector);
        }
      }
    } else if (inputColumnVector2.isRepeating)
    {
      // The divisor repeats: each dividend row is divided by vector2[0].
      if (batch.selectedInUse)
      {
        for (int j = 0; j != n; j++)
        {
          int i = selected[j];
          DecimalUtil.divideChecked(i, vector1[i], vector2[0], outputColumnVector);
        }
      } else
      {
        for (int i = 0; i != n; i++)
        {
          DecimalUtil.divideChecked(i, vector1[i], vector2[0], outputColumnVector);
        }
      }
    } else
    {
      // Neither operand repeats, so the rows are divided pairwise at the same index.
      if (batch.selectedInUse)
      {
        for (int j = 0; j != n; j++)
        {
          int i = selected[j];
          DecimalUtil.divideChecked(i, vector1[i], vector2[i], outputColumnVector);
        }
      } else
      {
        for (int i = 0; i != n; i++)
        {
          DecimalUtil.divideChecked(i, vector1[i], vector2[i], outputColumnVector);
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
    // These names match the ones capture reads, so a traced node can be read back.
    trace.attribute("leftColumnNo", colNum1);
    trace.attribute("rightColumnNo", colNum2);
    trace.attribute("outputColumnNo", outputColumnNo);
    trace.attribute("dataType", dataType.toString());
  }

  @Override
  public void capture(PlanningEnvironment env, Element inputNode)
  {
    // Integer.valueOf throws NumberFormatException if an attribute is missing or not a number, and
    // a missing dataType attribute makes attribute() return null.
    colNum1 = Integer.valueOf(inputNode.attributeValue("leftColumnNo"));
    colNum2 = Integer.valueOf(inputNode.attributeValue("rightColumnNo"));
    outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
    setDataType(DataTypeFactory.getType(inputNode.attribute("dataType").getValue()));
    super.capture(env, inputNode);
  }
}
