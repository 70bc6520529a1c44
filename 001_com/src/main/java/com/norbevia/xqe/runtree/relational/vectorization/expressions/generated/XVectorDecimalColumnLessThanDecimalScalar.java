/*
 * Evaluates column < a fixed BigDecimal scalar for every row of a batch and writes 1 or 0 into a
 * long output column. The output takes the input's isRepeating and noNulls flags, and evaluate
 * then picks one of three paths. A repeating input gets a single slot-0 result, an input without
 * nulls gets a loop that only compares, and any other input gets a loop that copies each row's
 * null flag. Each loop walks the selected indexes or rows 0 to n-1. Fields come from the
 * constructor or from capture, and dumpExtraInfo writes them under the attribute names that
 * capture reads.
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

public class XVectorDecimalColumnLessThanDecimalScalar extends XVectorExpression {

    private static final long serialVersionUID = 1L;
    
	/**
	 * columnNo is the decimal input, value is the scalar on the right of the comparison, and
	 * outputColumnNo is the long result column.
	 */
	private int columnNo;
	private BigDecimal value;
	private int outputColumnNo;

	public XVectorDecimalColumnLessThanDecimalScalar() {
		
	}
	
	public XVectorDecimalColumnLessThanDecimalScalar(int inColNum,
			BigDecimal inValue, int inOutputColumnNo) {
		columnNo = inColNum;
		value = inValue;
		outputColumnNo = inOutputColumnNo;
	}

    @Override
	public void evaluate(XDataContext context, XVectorRowBatch batch)  throws  XQERuntimeException {
    	// super.evaluate runs even for a batch that is then found to be empty.
    	super.evaluate(context, batch);
    	
		int n = batch.size;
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
    
        // A comparison with a constant repeats when the input repeats and is null where the input
        // is null, so the output copies both flags.
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        
        // The repeating branch consults inputIsNull[0] before comparing slot 0.
        if (inputColumnVector.isRepeating) {
            // Slot 0's null flag is always assigned here, and a null slot takes 0 as its value.
            // For a non-null slot, 4.99 against a scalar of 5 gives -1 from compareTo, so slot 0
            // gets 1.
            outputIsNull[0] = !inputColumnVector.noNulls && inputIsNull[0];
            if (!outputIsNull[0] && vector[0].compareTo(value) < 0) {
              outputVector[0] = 1;
            } else {
              outputVector[0] = 0;
            }
          } else if (inputColumnVector.noNulls) {
            if (batch.selectedInUse) {
              for(int j=0; j < n; j++) {
                int i = sel[j];
                if (vector[i].compareTo(value) < 0) {
                  outputVector[i] = 1;
                } else {
                  outputVector[i] = 0;
                }
              }
            } else {
              for(int i = 0; i < n; i++) {
                if (vector[i].compareTo(value) < 0) {
                  outputVector[i] = 1;
                } else {
                  outputVector[i] = 0;
                }
              }
            }
          } else {
            // Each visited row copies its input null flag, and a null row keeps its previous
            // value.
            if (batch.selectedInUse) {
              for(int j = 0; j < n; j++) {
                int i = sel[j];
                if (!inputIsNull[i]) {
                  outputIsNull[i] = false;
                  if (vector[i].compareTo(value) < 0) {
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
                  if (vector[i].compareTo(value) < 0) {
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
		// The scalar is written as its toString form, which new BigDecimal in capture reads back
		// with the same value and scale.
		trace.attribute("value", String.valueOf(value));
		trace.attribute("outputColumnNo", outputColumnNo);
    }
    
    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
    	// super.capture runs before this class reads its own attributes.
    	super.capture(env, inputNode);
    	// Integer.valueOf throws NumberFormatException on a missing or non-numeric attribute.
    	columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
    	// The scalar is rebuilt from its string form, and a bad value throws
    	// NumberFormatException.
    	value = new BigDecimal(inputNode.attributeValue("value"));
    	outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
    }
    
}
