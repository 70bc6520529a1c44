/*
 * Divides a double column by a long column, row by row, and writes the quotients into a double
 * output column. A row becomes null where either operand is null or the long divisor is zero. Each
 * long divisor is widened to double before the division, so fractions are kept. The planner can
 * build the expression from column indices or fill it through capture, whose attribute names match
 * those written by dumpExtraInfo. Each evaluate call sets the output's format id, repeating flag
 * and inherited nulls, then chooses a loop by the inputs' repeating and null flags and by whether
 * a selection vector is in use.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.NullUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * Does vector double col1 / long col2, producing null where the divisor
 * is zero or either input is null.
 */
public class XVectorDoubleColumnSafeDivideLongColumn extends XVectorExpression {
    private static final long serialVersionUID = 1L;

    /**
     * Index in the batch of the double numerator column.
     */
    private int colNum1;
    /**
     * Index in the batch of the long denominator column.
     */
    private int colNum2;
    /**
     * Index of the double column that receives the quotients; getColumnNo reports it.
     */
    private int outputColumnNo;
    
    /**
     * Leaves all three indices at zero until capture sets them from a plan element.
     */
    public XVectorDoubleColumnSafeDivideLongColumn() {
    }

    public XVectorDoubleColumnSafeDivideLongColumn(int inColNum1, int inColNum2, int inOutputColumnNo) {
        this.colNum1 = inColNum1;
        this.colNum2 = inColNum2;
        this.outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch vectorRowBatch) throws XQERuntimeException {
    	super.evaluate(context, vectorRowBatch);

      	int n = vectorRowBatch.size;

        // An empty batch returns at once, which leaves the output column and its format id
        // untouched.
        if (n == 0) {
            return;
        }

        DoubleColumnVector inputColumnVector1 = (DoubleColumnVector) vectorRowBatch.columns[colNum1];
        LongColumnVector inputColumnVector2 = (LongColumnVector) vectorRowBatch.columns[colNum2];
        DoubleColumnVector outputColumnVector = (DoubleColumnVector) vectorRowBatch.columns[outputColumnNo];
        // The format id is derived from both inputs only while the output has none yet, so later
        // batches keep the first one.
        if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID)
        	outputColumnVector.setFormatID("Divide", inputColumnVector1.getFormatId(), inputColumnVector2.getFormatId());
        // With selectedInUse, only the first n entries of sel name rows, and unselected rows keep
        // their old values.
        int[] sel = vectorRowBatch.selected;
        double[] vector1 = inputColumnVector1.vector;
        long[] vector2 = inputColumnVector2.vector;
        double[] outputVector = outputColumnVector.vector;

        /* Set output column vector isRepeating to true if both inputs are isRepeating, 
         * or if either input is a repeating null. 
         * Otherwise set it to false.
         */
        outputColumnVector.isRepeating = (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating)
            || (inputColumnVector1.isRepeating && !inputColumnVector1.noNulls && inputColumnVector1.isNull[0])
            || (inputColumnVector2.isRepeating && !inputColumnVector2.noNulls && inputColumnVector2.isNull[0]);

        /* Nulls from either input are propagated first; a zero denominator yields null
         * instead of an infinity or NaN.
         */
        NullUtil.propagateNulls(inputColumnVector1, inputColumnVector2, outputColumnVector, sel, n, vectorRowBatch.selectedInUse);
        // A repeating long denominator that is zero or flagged null makes the whole batch null,
        // marked once in slot 0. This branch comes first, so later branches can treat a repeating
        // denominator as non-zero and not null.
        if (inputColumnVector2.isRepeating && (vector2[0] == 0 || inputColumnVector2.isNull[0])) {
          
          // Denominator is zero or null, convert the batch to nulls.
          outputColumnVector.noNulls = false;
          outputColumnVector.isRepeating = true;
          outputColumnVector.isNull[0] = true;
          
        } else if (inputColumnVector1.isRepeating && inputColumnVector1.isNull[0]) {
          
          // Numerator is null.
          outputColumnVector.noNulls = false;
          outputColumnVector.isRepeating = true;
          outputColumnVector.isNull[0] = true;
          
        } else if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) {
          // Neither slot 0 is null here and the divisor is non-zero, so one division covers the
          // batch; for example, 7.5 / 2 gives 3.75, since the long is widened to double.
          outputVector[0] = vector1[0] / vector2[0];
        } else if (inputColumnVector1.noNulls &&
            inputColumnVector2.noNulls) {
            // The repeating denominator is known to be non-zero here, so these loops skip the zero
            // test, and the numerator does not repeat because that case was handled above.
            if (inputColumnVector2.isRepeating) {

                // Handle case with no nulls and scalar repeat denominator.
      
                if (vectorRowBatch.selectedInUse) {
                    for (int j = 0; j != n; j++) {
                        int i = sel[j];
                        outputVector[i] = vector1[i] / vector2[0];
                    }
                } else {
                    for (int i = 0; i != n; i++) {
                        outputVector[i] = vector1[i] / vector2[0];
                    }
                }
            } else {
      
                // Handle case with no nulls and denominator is a vector.
      
                if (vectorRowBatch.selectedInUse) {
                    // The numerator may repeat, so it is read from slot 0 in that case; for
                    // example, a repeating 9.0 over 3 and 0 gives 3.0 and null.
                    for (int j = 0; j != n; j++) {
                        int i = sel[j];
                        long denominator = vector2[i];
                        // The test is on the long value, so only an exact 0 becomes null.
                        if (denominator == 0) {
                          
                          // Denominator is zero, set this row to null.
                          outputColumnVector.noNulls = false;
                          outputColumnVector.isNull[i] = true;
                          
                        } else {
                          outputVector[i] = vector1[inputColumnVector1.isRepeating ? 0 : i] / denominator;
                        }
                    }
                } else {
                    for (int i = 0; i != n; i++) {
                        long denominator = vector2[i];
                        if (denominator == 0) {
                          
                          // Denominator is zero, set this row to null.
                          outputColumnVector.noNulls = false;
                          outputColumnVector.isNull[i] = true;
                          
                        } else {
                          outputVector[i] = vector1[inputColumnVector1.isRepeating ? 0 : i] / denominator;
                        }
                    }
                }
            }
        } else {
            // Carefully handle NULLs...
            if (vectorRowBatch.selectedInUse) {
              // Nulls may appear in either input, and at most one input repeats; a repeating input
              // is read from slot 0. For example, numerators 5.0, null and 4.0 over a repeating 2
              // give 2.5, null and 2.0.
              for (int j = 0; j != n; j++) {
                  int i = sel[j];
                  long denominator = vector2[inputColumnVector2.isRepeating ? 0 : i];
                  // The null flags are checked again on top of propagateNulls, and zero divisors
                  // add further null rows.
                  if (inputColumnVector1.isNull[inputColumnVector1.isRepeating ? 0 : i] || inputColumnVector2.isNull[inputColumnVector2.isRepeating ? 0 : i] || denominator == 0) {
                    
                    // An input is null or the denominator is zero, set this row to null.
                    outputColumnVector.noNulls = false;
                    outputColumnVector.isNull[i] = true;
                    
                  } else {
                    outputVector[i] = vector1[inputColumnVector1.isRepeating ? 0 : i] / denominator;
                  }
              }
            } else {
              for (int i = 0; i != n; i++) {
                  long denominator = vector2[inputColumnVector2.isRepeating ? 0 : i];
                  if (inputColumnVector1.isNull[inputColumnVector1.isRepeating ? 0 : i] || inputColumnVector2.isNull[inputColumnVector2.isRepeating ? 0 : i] || denominator == 0) {
                    
                    // An input is null or the denominator is zero, set this row to null.
                    outputColumnVector.noNulls = false;
                    outputColumnVector.isNull[i] = true;
                    
                  } else {
                    outputVector[i] = vector1[inputColumnVector1.isRepeating ? 0 : i] / denominator;
                  }
              } 
            }
        }
    }

    /**
     * Reports the output column so later expressions can find the quotients in the batch.
     */
    @Override
    public int getColumnNo() {
      return outputColumnNo;
  }
    
    /**
     * Writes the indices and data type under the names that capture reads back.
     */
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
      trace.attribute("leftColumnNo", colNum1);
      trace.attribute("rightColumnNo", colNum2);
      trace.attribute("outputColumnNo", outputColumnNo);
      trace.attribute("dataType", dataType.toString());
    }

    /**
     * Restores the indices and data type from the plan element; a missing or non-numeric attribute
     * makes the parsing throw. The base class capture runs after the fields are set.
     */
    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
      colNum1 = Integer.valueOf(inputNode.attributeValue("leftColumnNo"));
      colNum2 = Integer.valueOf(inputNode.attributeValue("rightColumnNo"));
      outputColumnNo= Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
      setDataType(DataTypeFactory.getType(inputNode.attribute("dataType").getValue()));

      super.capture(env, inputNode);
    }
    
}
