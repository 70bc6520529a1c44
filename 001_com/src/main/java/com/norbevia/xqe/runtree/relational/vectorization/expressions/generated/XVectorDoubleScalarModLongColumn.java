/*
 * Computes a fixed double scalar modulo each cell of a long input column into a double output
 * column, one row batch at a time. Each long cell is widened to double, so the result follows
 * double % rules rather than integer ones. If the output column has no valid format id, it gets
 * one through setFormatID from the input's format id. Null flags are carried from input to output
 * while every row is computed, and capture reads the fields before calling super.capture.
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

public class XVectorDoubleScalarModLongColumn extends XVectorExpression {
    /**
      * Specialized vector expression for doing vectorized double scalar %
      * long column operations.
      */

    private static final long serialVersionUID = 1L;

    /**
     * Left-hand dividend applied to every row.
     */
    private double value;
    /**
     * Index into batch.columns of the long divisor column.
     */
    private int columnNo;
    private int outputColumnNo;

    public XVectorDoubleScalarModLongColumn() {
    }

    /**
     * Primitive double, so no conversion or null handling is needed.
     */
    public XVectorDoubleScalarModLongColumn(double inValue,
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
        // An empty batch leaves the output column's format id and flags untouched.
        if (n == 0) {
            return;
        }

      LongColumnVector inputColumnVector = (LongColumnVector) batch.columns[columnNo];
      DoubleColumnVector outputColumnVector = (DoubleColumnVector) batch.columns[outputColumnNo];

      // Only an output with INVALID_FORMAT_FID is given a format id derived from the input
      // column's.
      if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID) {
          outputColumnVector.setFormatID("Undefined", FormatId.INVALID_FORMAT_FID, inputColumnVector.getFormatId());
      }

      int[] selected = batch.selected;
      boolean[] inputIsNull = inputColumnVector.isNull;
      boolean[] outputIsNull = outputColumnVector.isNull;
      long[] vector = inputColumnVector.vector;
      double[] outputVector = outputColumnVector.vector;

      outputColumnVector.noNulls = inputColumnVector.noNulls;
      outputColumnVector.isRepeating = inputColumnVector.isRepeating;
      // Slot 0 is computed even for a null repeating input; its null flag is copied so the result
      // is masked.
      if (inputColumnVector.isRepeating) {
          // The long is widened to double, so a zero divisor yields NaN instead of an
          // ArithmeticException; 7.5 % 2 gives 1.5, -7.5 % 2 gives -1.5.
          outputVector[0] = value % vector[0];
          outputIsNull[0] = inputIsNull[0];
      } else if (inputColumnVector.noNulls) {
          if (batch.selectedInUse) {
              // selected[j] gives the physical slot of each live row; unlisted slots keep their
              // old values.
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
          // Null rows are still computed from their stale cells, and the copied null flags mark
          // those results as null.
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
              // After the loop, the null flags of the first n slots are copied in one step.
              System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
          }
      }
      return;
    }


    @Override
    public int getColumnNo() {
        // Returns the output column that receives the double results.
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute("columnNo", columnNo);
        // String.valueOf gives a form that Double.valueOf in capture reads back.
        trace.attribute("value", String.valueOf(value));
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        // A missing value attribute throws NullPointerException and a missing column attribute
        // throws NumberFormatException, before super.capture is reached.
        this.value = Double.valueOf(inputNode.attributeValue("value"));
        this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        this.outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        String dataType = inputNode.attributeValue("dataType");
        if (dataType != null) {
            // The data type changes only when the dataType attribute is present.
            this.setDataType(DataTypeFactory.getType(dataType));
        }
        super.capture(env, inputNode);
    }
}
