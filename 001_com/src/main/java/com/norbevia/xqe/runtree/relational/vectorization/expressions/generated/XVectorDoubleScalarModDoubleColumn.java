/*
 * Computes a fixed double scalar modulo each cell of a double input column into a double output
 * column, one row batch at a time. When the output column has no valid format id, it is set
 * through setFormatID from the input column's format id before any values are written. Null flags
 * travel from input to output, and every row is computed, null or not. capture reads the three
 * fields and the optional data type before handing the element to super.capture.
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

public class XVectorDoubleScalarModDoubleColumn extends XVectorExpression {
    /**
      * Specialized vector expression for doing vectorized double scalar %
      * double column operations.
      */

    private static final long serialVersionUID = 1L;

    /**
     * Left-hand operand of %, the dividend for every row.
     */
    private double value;
    /**
     * Index into batch.columns of the double divisor column.
     */
    private int columnNo;
    private int outputColumnNo;

    public XVectorDoubleScalarModDoubleColumn() {
    }

    /**
     * Takes a primitive double, so no null check or conversion is involved.
     */
    public XVectorDoubleScalarModDoubleColumn(double inValue,
                                              int inColumnNo,
                                              int inOutputColumnNo) {
        value = inValue;
        columnNo = inColumnNo;
        outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch)
        throws XQERuntimeException {

        super.evaluate(context, batch);

        int n = batch.size;
        // An empty batch returns before the format id and output flags are touched.
        if (n == 0) {
            return;
        }

      DoubleColumnVector inputColumnVector = (DoubleColumnVector) batch.columns[columnNo];
      DoubleColumnVector outputColumnVector = (DoubleColumnVector) batch.columns[outputColumnNo];

      // Only an output still carrying INVALID_FORMAT_FID gets its format id set from the input.
      if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID) {
          outputColumnVector.setFormatID("Undefined", FormatId.INVALID_FORMAT_FID, inputColumnVector.getFormatId());
      }

      int[] selected = batch.selected;
      boolean[] inputIsNull = inputColumnVector.isNull;
      boolean[] outputIsNull = outputColumnVector.isNull;
      double[] vector = inputColumnVector.vector;
      double[] outputVector = outputColumnVector.vector;

      outputColumnVector.noNulls = inputColumnVector.noNulls;
      outputColumnVector.isRepeating = inputColumnVector.isRepeating;
      // A repeating input computes only slot 0, even when it is null, and copies slot 0's null
      // flag so the output matches.
      if (inputColumnVector.isRepeating) {
          // Java's double % keeps the dividend's sign and never throws: 7.5 % 2.0 = 1.5, -7.5 %
          // 2.0 = -1.5, and any value % 0.0 is NaN.
          outputVector[0] = value % vector[0];
          outputIsNull[0] = inputIsNull[0];
      } else if (inputColumnVector.noNulls) {
          if (batch.selectedInUse) {
              // Only slots listed in selected are written; the output's null flags are not touched
              // on this path.
              for (int j = 0; j != n; j++) {
                  int i = selected[j];
                  outputVector[i] = value % vector[i];
              }
          } else {
              for (int i = 0; i != n; i++) {
                  outputVector[i] = value % vector[i];
              }
          }
      } else {
          // With nulls present, every row is still computed, and the copied null flags mark which
          // results to ignore.
          if (batch.selectedInUse) {
              for (int j = 0; j != n; j++) {
                  int i = selected[j];
                  outputVector[i] = value % vector[i];
                  outputIsNull[i] = inputIsNull[i];
              }
          } else {
              for (int i = 0; i != n; i++) {
                  outputVector[i] = value % vector[i];
              }
              // The bulk copy after the loop carries the null flags of the first n slots.
              System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
          }
      }
      return;
    }


    @Override
    public int getColumnNo() {
        // Returns the output column index where results are written.
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute("columnNo", columnNo);
        // The dividend is traced as text that Double.valueOf in capture parses back.
        trace.attribute("value", String.valueOf(value));
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        // Fields are set before super.capture runs; a missing value throws NullPointerException
        // and a missing column attribute throws NumberFormatException.
        this.value = Double.valueOf(inputNode.attributeValue("value"));
        this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        this.outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        String dataType = inputNode.attributeValue("dataType");
        if (dataType != null) {
            // Data type is set through setDataType only when the attribute is present.
            this.setDataType(DataTypeFactory.getType(dataType));
        }
        super.capture(env, inputNode);
    }
}
