/*
 * Evaluates column >= a fixed BigDecimal scalar for each row of a batch, storing 1 or 0 in a long
 * output column. evaluate copies the input's isRepeating and noNulls flags to the output and then
 * takes one of three paths. A repeating input gets a single slot-0 result, an input with no nulls
 * gets a loop without null checks, and any other input gets a loop that copies each row's null
 * flag. Each loop visits either the selected indexes or rows 0 to n-1. The scalar and column
 * indexes come from the constructor or from capture, and dumpExtraInfo writes them under the
 * attribute names that capture reads.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

import org.dom4j.Element;

/**
 * <pre>
 * Compares a decimal column with a decimal scalar (column &gt;= scalar) and writes
 * 1 or 0 into a separate long output column. Null input rows are marked null
 * in the output.
 * </pre>
 */

public class XVectorDecimalColumnGreaterThanOrEqualsDecimalScalar extends XVectorExpression {

    private static final long serialVersionUID = 1L;

	/**
	 * columnNo is the decimal input column, value is the right-hand scalar that every row is
	 * compared to, and outputColumnNo is the long result column.
	 */
	private int columnNo;
	private BigDecimal value;
	private int outputColumnNo;

	public XVectorDecimalColumnGreaterThanOrEqualsDecimalScalar() {
		
	}
	
	public XVectorDecimalColumnGreaterThanOrEqualsDecimalScalar(int inColNum,
			BigDecimal inValue, int inOutputColumnNo) {
		columnNo = inColNum;
		value = inValue;
		outputColumnNo = inOutputColumnNo;
	}

    @Override
	public void evaluate(XDataContext context, XVectorRowBatch batch)  throws  XQERuntimeException {
    	// super.evaluate is called even when the batch turns out to be empty.
    	super.evaluate(context, batch);
    	
		final int n = batch.size;
        if (n == 0) {
          return;
        }

        int[] sel = batch.selected;

        DecimalColumnVector inputColumnVector = (DecimalColumnVector) batch.columns[columnNo];
        LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
        BigDecimal[] vector = inputColumnVector.vector;
        boolean[] inputIsNull = inputColumnVector.isNull;
        long[] outputVector = outputColumnVector.vector;
        boolean[] outputIsNull = outputColumnVector.isNull;
    
        // Copying the flags fits a comparison with a constant, whose result repeats exactly when
        // the input repeats and is null exactly where the input is null.
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        
        // In the repeating branch a null input in slot 0 marks the output null in slot 0.
        if (inputColumnVector.isRepeating) {
            // A null is detected only when noNulls is false, and in that case slot 0's value is
            // left as it was. Otherwise, for example, 7.0 against a scalar of 7 compares equal, so
            // slot 0 is marked non-null and gets 1.
            if (!inputColumnVector.noNulls && inputIsNull[0]) {
              outputIsNull[0] = true;
            } else if (vector[0].compareTo(value) >= 0) {
              outputIsNull[0] = false;
              outputVector[0] = 1;
            } else {
              outputIsNull[0] = false;
              outputVector[0] = 0;
            }
          } else if (inputColumnVector.noNulls) {
            if (batch.selectedInUse) {
              for(int j=0; j < n; j++) {
                int i = sel[j];
                if (vector[i].compareTo(value) >= 0) {
                  outputVector[i] = 1;
                } else {
                  outputVector[i] = 0;
                }
              }
            } else {
              for(int i = 0; i < n; i++) {
                if (vector[i].compareTo(value) >= 0) {
                  outputVector[i] = 1;
                } else {
                  outputVector[i] = 0;
                }
              }
            }
          } else {
            // Null flags are written for each visited row so that the output matches the input,
            // and a null row keeps its previous value.
            if (batch.selectedInUse) {
              for(int j = 0; j < n; j++) {
                int i = sel[j];
                if (!inputIsNull[i]) {
                  outputIsNull[i] = false;
                  if (vector[i].compareTo(value) >= 0) {
                    outputVector[i] = 1;
                  } else {
                    outputVector[i] = 0;
                  }
                } else {
                  outputIsNull[i] = true;
                }
              }
            } else {
              for(int i = 0; i < n; i++) {
                if (!inputIsNull[i]) {  
                  outputIsNull[i] = false;
                  if (vector[i].compareTo(value) >= 0) {
                    outputVector[i] = 1;
                  } else {
                    outputVector[i] = 0;
                  }
                } else {
                  outputIsNull[i] = true;
                }
              }
            }
          }
        
    }
    
    @Override
    public int getColumnNo() {
    	return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute("columnNo", columnNo);
		// The scalar is written in its toString form, which new BigDecimal in capture parses back
		// to an equal value with the same scale.
		trace.attribute("value", String.valueOf(value));
		trace.attribute("outputColumnNo", outputColumnNo);
    }
    
    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
    	// super.capture runs before the fields are read from inputNode.
    	super.capture(env, inputNode);
    	// Integer.valueOf throws NumberFormatException on a missing or non-numeric attribute.
    	columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
    	// The scalar is parsed with new BigDecimal, which throws NumberFormatException on a
    	// missing or malformed value.
    	value = new BigDecimal(inputNode.attributeValue("value"));
    	outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
    }
    
}
