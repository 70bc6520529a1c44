/*
 * Compares each processed row of a long input column with one long constant and writes 1 for equal
 * and 0 otherwise into a long output column. evaluate copies the input's repeating and null-free
 * flags to the output, then takes one of five paths. The path depends on whether the input
 * repeats, whether it may hold nulls and whether a selection vector is in use. The constant and
 * the column indexes are set by the constructor or read by capture from the same attribute names
 * that dumpExtraInfo writes.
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

public class XVectorLongColumnEqualsLongScalar extends XVectorExpression {

    
	private static final long serialVersionUID = 1L;
    
	private int columnNo;
    /**
     * Compared by exact long equality, with no widening to double.
     */
    private long value;
    private int outputColumnNo;

    public XVectorLongColumnEqualsLongScalar() {
    }
    
    public XVectorLongColumnEqualsLongScalar(int inColumnNo, Number inValue, int inOutputColumnNo) {
        columnNo = inColumnNo;
        // Number.longValue drops any fraction, so a Double 3.7 becomes 3 and the expression then
        // matches rows equal to 3.
        value = inValue.longValue();
        outputColumnNo = inOutputColumnNo;
    }
    
    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
        super.evaluate(context, batch);
        
        int n = batch.size;
        // For an empty batch, the output column and its flags stay as they were.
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
    
        // Copied first so the flags agree with the path taken below; a repeating input fills only
        // slot 0.
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        outputColumnVector.noNulls = inputColumnVector.noNulls;
    
        if (inputColumnVector.isRepeating) {
          // When the repeating input is null, vector[0] is still compared and outputIsNull[0] is
          // set from the input's null flag.
          outputIsNull[0] = inputIsNull[0];
          // For example, vector[0] 10 and value 10 put 1 into slot 0, which stands for every row.
          if (vector[0] == value) {
            outputVector[0] = 1;
          } else {
            
            outputVector[0] = 0;
          }
        } else if (inputColumnVector.noNulls) {
          // The output's null flags are not written on this path, since noNulls was copied as
          // true.
          if (batch.selectedInUse) {
            // Only rows listed in selected[0..n) are written; other slots keep their old contents.
            for(int j=0; j < n; j++) {
              int i = selected[j];
              if (vector[i] == value) {
                outputVector[i] = 1;
              } else {
                outputVector[i] = 0;
              }
            }
          } else {
            for(int i = 0; i < n; i++) {
              if (vector[i] == value) {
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
              // Only non-null rows receive a 1 or 0; the value slot of a null row is left
              // unchanged.
              if (!inputIsNull[i]) {
                outputIsNull[i] = false;
                if (vector[i] == value) {
                  outputVector[i] = 1;
                } else {
                  outputVector[i] = 0;
                }
              } else {
                // Null rows are flagged; the flags of non-null selected rows are cleared.
                outputIsNull[i] = true;
              }
            }
          } else {
            // One bulk copy sets all n null flags, so the loop only writes values for non-null
            // rows.
            System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
            for(int i = 0; i < n; i++) {
              if (!inputIsNull[i]) {
                if (vector[i] == value) {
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
        // Returns the output column index rather than the input's.
        return outputColumnNo;
    }
    
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute("columnNo", columnNo);
        // Prints the long in decimal, such as "42", which Long.valueOf in capture accepts.
        trace.attribute("value", String.valueOf(value));
        trace.attribute("outputColumnNo", outputColumnNo);
    }
    
    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        // The parent is read first; dataType is replaced only when that attribute is present.
        super.capture(env, inputNode);
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        // Long.valueOf rejects text such as "4.0", or a missing attribute, with
        // NumberFormatException, so the value attribute must be a plain integer.
        value = Long.valueOf(inputNode.attributeValue("value"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        String dataType = inputNode.attributeValue("dataType");
        if (dataType != null) {
            this.dataType = DataTypeFactory.getType(dataType);
        }
    }


}
