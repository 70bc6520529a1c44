/*
 * Tests whether each processed row of a long input column is strictly greater than one double
 * constant and writes 1 or 0 into a long output column. evaluate copies the input's repeating and
 * null-free flags to the output, then follows one of five paths. The path depends on whether the
 * input repeats, whether it may hold nulls and whether a selection vector is in use. The constant
 * and the column indexes come from the constructor or from capture, which parses the attribute
 * names that dumpExtraInfo writes.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorLongColumnGreaterThanDoubleScalar extends XVectorExpression {

    
	private static final long serialVersionUID = 1L;
    
	private int columnNo;
    /**
     * Each long row is widened to double for the > test; with value 2.5, rows 3 and 2 give 1 and
     * 0, and a NaN value makes every result 0.
     */
    private double value;
    private int outputColumnNo;

    public XVectorLongColumnGreaterThanDoubleScalar() {
    }
    
    public XVectorLongColumnGreaterThanDoubleScalar(int inColumnNo, Number inValue, int inOutputColumnNo) {
        columnNo = inColumnNo;
        // Any Number is widened, so a Long 7 becomes 7.0; row 7 then gives 0 and row 8 gives 1.
        value = inValue.doubleValue();
        outputColumnNo = inOutputColumnNo;
    }
    
    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
        super.evaluate(context, batch);
        
        int n = batch.size;
        // With no rows, the output and its flags are left untouched.
        if (n == 0) {
          return;
        }
        int[] selected = batch.selected;

        LongColumnVector inputColumnVector = (LongColumnVector) batch.columns[columnNo];
        LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
        boolean[] inputIsNull = inputColumnVector.isNull;
        long[] vector = inputColumnVector.vector;
        boolean[] outputIsNull = outputColumnVector.isNull;
        long[] outputVector = outputColumnVector.vector;
    
       // Copied before writing so the output's flags match the path below; a repeating input fills
       // only slot 0.
       outputColumnVector.isRepeating = inputColumnVector.isRepeating;
       outputColumnVector.noNulls = inputColumnVector.noNulls;
    
        if (inputColumnVector.isRepeating) {
          // When the repeating input is null, vector[0] is still compared and outputIsNull[0] is
          // set from the input's null flag.
          outputIsNull[0] = inputIsNull[0];
          // For example, vector[0] 3 and value 3.0 give 0, since the test is strict.
          if (vector[0] > value) {
            outputVector[0] = 1;
          } else {
            
            outputVector[0] = 0;
          }
        } else if (inputColumnVector.noNulls) {
          // The output's isNull array is not written on this path, because noNulls was copied as
          // true.
          if (batch.selectedInUse) {
            // Only rows listed in selected[0..n) are written; other slots keep their old contents.
            for(int j=0; j < n; j++) {
              int i = selected[j];
              if (vector[i] > value) {
                outputVector[i] = 1;
              } else {
                outputVector[i] = 0;
              }
            }
          } else {
            for(int i = 0; i < n; i++) {
              if (vector[i] > value) {
                outputVector[i] = 1;
              } else {
                outputVector[i] = 0;
              }
            }
          }
        } else /* there are nulls */ {
          if (batch.selectedInUse) {
            for(int j=0; j < n; j++) {
              int i = selected[j];
              if (!inputIsNull[i]) {
                // Each selected row gets its flag set explicitly, since this path does no bulk
                // copy of the null flags.
                outputIsNull[i] = false;
                if (vector[i] > value) {
                  outputVector[i] = 1;
                } else {
                  outputVector[i] = 0;
                }
              } else {
                // Null rows are flagged.
                outputIsNull[i] = true;
              }
            }
          } else {
            // Bulk-copies the first n flags; the loop then writes values only for non-null rows
            // and leaves the values of null rows unchanged.
            System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
            for(int i = 0; i < n; i++) {
              if (!inputIsNull[i]) {
                if (vector[i] > value) {
                  outputVector[i] = 1;
                } else {
                  outputVector[i] = 0;
                }
              }
            }
          }
        }
    }

    @Override
    public int getColumnNo() {
        // Returns the output column index, not the input's.
        return outputColumnNo;
    }
    
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute("columnNo", columnNo);
        // Written as text such as "2.5", which Double.valueOf in capture parses back.
        trace.attribute("value", String.valueOf(value));
        trace.attribute("outputColumnNo", outputColumnNo);
    }
    
    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        // Parent attributes are read first; dataType is replaced only when the element has that
        // attribute, otherwise the field keeps its current value.
        super.capture(env, inputNode);
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        // A missing or malformed value attribute makes Double.valueOf throw; Integer.valueOf does
        // the same for the index attributes.
        value = Double.valueOf(inputNode.attributeValue("value"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        String dataType = inputNode.attributeValue("dataType");
        if (dataType != null) {
            this.dataType = DataTypeFactory.getType(dataType);
        }
    }


}
