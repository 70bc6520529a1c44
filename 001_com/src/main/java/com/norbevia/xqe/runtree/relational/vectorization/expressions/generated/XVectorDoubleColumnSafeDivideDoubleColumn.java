/*
 * Divides one double column of a row batch by another, row by row, and writes the quotients into a
 * third double column. A row becomes null where either operand is null or the divisor is zero,
 * instead of holding an infinity or NaN. The planner can build the expression from column indices
 * or fill it from an XML element through capture, and dumpExtraInfo writes the same attribute
 * names that capture reads. Each evaluate call first settles the output's format id, repeating
 * flag and inherited nulls. It then picks a loop by the inputs' repeating and null flags and by
 * whether a selection vector is in use.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.NullUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * Does vector double col1 / double col2, producing null where the divisor
 * is zero or either input is null.
 */
public class XVectorDoubleColumnSafeDivideDoubleColumn extends XVectorExpression {
    private static final long serialVersionUID = 1L;

    /**
     * Index in the batch of the numerator column.
     */
    private int colNum1;
    /**
     * Index in the batch of the denominator column.
     */
    private int colNum2;
    /**
     * Index of the column that receives the quotients; getColumnNo reports it.
     */
    private int outputColumnNo;
    
    /**
     * Leaves all three indices at zero until capture sets them from a plan element.
     */
    public XVectorDoubleColumnSafeDivideDoubleColumn() {
    }

    public XVectorDoubleColumnSafeDivideDoubleColumn(int inColNum1, int inColNum2, int inOutputColumnNo) {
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
        DoubleColumnVector inputColumnVector2 = (DoubleColumnVector) vectorRowBatch.columns[colNum2];
        DoubleColumnVector outputColumnVector = (DoubleColumnVector) vectorRowBatch.columns[outputColumnNo];
        // The format id is derived from both inputs only while the output still has none, so later
        // batches keep the first one chosen.
        if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID)
        	outputColumnVector.setFormatID("Divide", inputColumnVector1.getFormatId(), inputColumnVector2.getFormatId());
        // When selectedInUse is set, only the first n entries of sel are row indices, and rows
        // outside them are left as they were.
        int[] sel = vectorRowBatch.selected;
        double[] vector1 = inputColumnVector1.vector;
        double[] vector2 = inputColumnVector2.vector;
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
        // A repeating denominator that is zero or flagged null makes every row null, so only slot
        // 0 is marked and the repeating flag stands for the whole batch; for example, numerators
        // 5.0 and 7.0 over a repeating 0.0 give two nulls. This test comes first so later branches
        // can assume a repeating denominator is non-zero and not null.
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
          // Both inputs repeat, and the earlier branches already took a null in either slot 0 and
          // a zero divisor, so one division stands for the whole batch; for example, 9.0 / 4.0
          // gives 2.25.
          outputVector[0] = vector1[0] / vector2[0];
        } else if (inputColumnVector1.noNulls &&
            inputColumnVector2.noNulls) {
            // The denominator repeats here with a non-zero value, so these loops need no zero
            // test, and the numerator cannot also repeat because the branch above took that case.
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
                    // The numerator may still repeat here, so it is read from slot 0 in that case;
                    // for example, a repeating 6.0 over 3.0 and 0.0 gives 2.0 and null.
                    for (int j = 0; j != n; j++) {
                        int i = sel[j];
                        double denominator = vector2[i];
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
                        double denominator = vector2[i];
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
              // At least one input may hold nulls, and at most one input repeats; i1 and i2 map a
              // repeating input to its slot 0. For example, a repeating 8.0 over 2.0, null and 0.0
              // gives 4.0, null and null.
              for (int j = 0; j != n; j++) {
                  int i = sel[j];
                  int i1 = inputColumnVector1.isRepeating ? 0 : i;
                  int i2 = inputColumnVector2.isRepeating ? 0 : i;
                  double denominator = vector2[i2];
                  // The null flags are checked again even though propagateNulls ran, and the zero
                  // test adds divide-by-zero rows on top of the inherited nulls.
                  if (inputColumnVector1.isNull[i1] || inputColumnVector2.isNull[i2] || denominator == 0) {
                    
                    // An input is null or the denominator is zero, set this row to null.
                    outputColumnVector.noNulls = false;
                    outputColumnVector.isNull[i] = true;
                    
                  } else {
                    outputVector[i] = vector1[i1] / denominator;
                  }
              }
            } else {
              for (int i = 0; i != n; i++) {
                  int i1 = inputColumnVector1.isRepeating ? 0 : i;
                  int i2 = inputColumnVector2.isRepeating ? 0 : i;
                  double denominator = vector2[i2];
                  if (inputColumnVector1.isNull[i1] || inputColumnVector2.isNull[i2] || denominator == 0) {
                    
                    // An input is null or the denominator is zero, set this row to null.
                    outputColumnVector.noNulls = false;
                    outputColumnVector.isNull[i] = true;
                    
                  } else {
                    outputVector[i] = vector1[i1] / denominator;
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
     * Writes the three indices and the data type under the attribute names that capture parses
     * back.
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
     * makes the parsing throw. The base class capture runs only after these fields are set.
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
