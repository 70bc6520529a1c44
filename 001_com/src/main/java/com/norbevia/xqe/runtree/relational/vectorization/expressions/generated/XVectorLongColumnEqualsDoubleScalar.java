/*
 * Compares every processed row of a long input column with one double constant and writes 1 for
 * equal and 0 otherwise into a long output column of the same batch. The constant and both column
 * indexes come either from the constructor or from capture, which reads them from a plan element;
 * dumpExtraInfo writes the same three attribute names to a trace. evaluate copies the input's
 * repeating and null-free flags onto the output, then takes one of five paths. The path depends on
 * whether the input repeats, whether it can hold nulls and whether the batch uses a selection
 * vector.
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

public class XVectorLongColumnEqualsDoubleScalar extends XVectorExpression {

    
	private static final long serialVersionUID = 1L;
    
	private int columnNo;
    /**
     * Held as a double, so each long row is widened to double before the == test; for example, a
     * row value of 4 against 4.0 gives 1, and against 4.5 gives 0.
     */
    private double value;
    private int outputColumnNo;

    public XVectorLongColumnEqualsDoubleScalar() {
    }
    
    public XVectorLongColumnEqualsDoubleScalar(int inColumnNo, Number inValue, int inOutputColumnNo) {
        columnNo = inColumnNo;
        // Any Number is accepted and widened, so an Integer 5 becomes 5.0; a null inValue makes
        // doubleValue throw.
        value = inValue.doubleValue();
        outputColumnNo = inOutputColumnNo;
    }
    
    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
        super.evaluate(context, batch);
        
        int n = batch.size;
        // An empty batch leaves the output column, including its flags, untouched.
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
    
       // Set before any values are written; with a repeating input only slot 0 of the output is
       // filled, so the output has to be marked repeating as well.
       outputColumnVector.isRepeating = inputColumnVector.isRepeating;
       outputColumnVector.noNulls = inputColumnVector.noNulls;
    
        if (inputColumnVector.isRepeating) {
          // When the repeating input is null, vector[0] is still compared and outputIsNull[0] is
          // set from the input's null flag.
          if (vector[0] == value) {
            outputVector[0] = 1;
          } else {
            
            outputVector[0] = 0;
          }
          // The noNulls guard keeps a leftover true in inputIsNull[0] from marking the result null
          // when the input reports no nulls.
          outputIsNull[0] = !inputColumnVector.noNulls && inputIsNull[0];
        } else if (inputColumnVector.noNulls) {
          // Only row indexes listed in selected[0..n) are written, and other output slots keep
          // their old values; the output's isNull array is not written on this path, since noNulls
          // was copied as true.
          if (batch.selectedInUse) {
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
              if (!inputIsNull[i]) {
                // Each selected row gets its flag set explicitly, since this path does no bulk
                // copy of the null flags.
                outputIsNull[i] = false;
                if (vector[i] == value) {
                  outputVector[i] = 1;
                } else {
                  outputVector[i] = 0;
                }
              } else {
                // Null rows are marked here.
                outputIsNull[i] = true;
              }
            }
          } else {
            // Copies the first n null flags in one step, so the loop below only fills values; null
            // rows keep whatever outputVector already held.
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
        // Returns the index of the column the result lands in, not the input column.
        return outputColumnNo;
    }
    
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute("columnNo", columnNo);
        // String.valueOf gives text such as "2.5", which Double.valueOf in capture parses back.
        trace.attribute("value", String.valueOf(value));
        trace.attribute("outputColumnNo", outputColumnNo);
    }
    
    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
    	// The parent reads its attributes first; this.dataType is replaced only when the element
    	// carries a dataType attribute, otherwise the field keeps the value it already had.
    	super.capture(env, inputNode);
    	// Integer.valueOf throws NumberFormatException for a missing or non-numeric attribute, and
    	// Double.valueOf below also throws for a missing or malformed value.
    	columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
    	value = Double.valueOf(inputNode.attributeValue("value"));
    	outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
    	String dataType = inputNode.attributeValue("dataType");
    	if (dataType != null) {
    		this.dataType = DataTypeFactory.getType(dataType);
    	}
    }


}
