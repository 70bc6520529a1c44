package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

import org.dom4j.Element;

/**
 * SAFE MODULO
 * This produces a null for bad input (divide by zero).  This is
 * different than the c language unsafe modulo operator.  It has special propagation
 * of null for divide by zero, which is recorded in the output
 * entry null vector. 
 *
 */

@SuppressWarnings({"nls"})
public class XVectorDecimalColumnSafeModDecimalScalar
 extends XVectorExpression {
private static final long serialVersionUID = 1L;
private int columnNo;
private BigDecimal value;
private int outputColumnNo;

public XVectorDecimalColumnSafeModDecimalScalar() {
    // empty default constructor for serialization
}

public XVectorDecimalColumnSafeModDecimalScalar(int inColumnNo, Number inValue,
        int inOutputColumnNo) {
    columnNo = inColumnNo;
    value = DecimalUtil.getDecimalValue(inValue);
    outputColumnNo = inOutputColumnNo;
}

@Override
public void evaluate(XDataContext context, XVectorRowBatch batch)
throws XQERuntimeException {
    super.evaluate(context, batch); 
    int n = batch.size;
    if (n == 0) {
      return;
    }
   DecimalColumnVector inputColumnVector = (DecimalColumnVector) batch.columns[columnNo];
   DecimalColumnVector outputColumnVector = (DecimalColumnVector) 
                                       batch.columns[outputColumnNo];
   int[] selected = batch.selected;
   boolean[] inputIsNull = inputColumnVector.isNull;
   boolean[] outputIsNull = outputColumnVector.isNull;
   BigDecimal[] vector = inputColumnVector.vector;
   // Null and repeating flags are copied from the input first; the zero-divisor branch then
   // overrides them.
   outputColumnVector.noNulls = inputColumnVector.noNulls;
   outputColumnVector.isRepeating = inputColumnVector.isRepeating;

   // compareTo ignores scale, so 0, 0.0 and 0.00 all count as zero here.
   if( value.compareTo(BigDecimal.ZERO) == 0 ){
          // divisor is zero, so every entry is null
          outputColumnVector.noNulls = false;
          outputColumnVector.isRepeating = true;
          // Only entry 0 is marked null; with isRepeating set, readers take it for every row.
          outputIsNull[0] = true;
    } else if (inputColumnVector.isRepeating) {
      // For a repeating input only entry 0 is computed, and its null flag is copied before the call
      // so that a null input stays null and a flag moduloChecked sets is kept.
      // Even if there are no nulls, we always copy over entry 0. Simplifies code.
      outputIsNull[0] = inputIsNull[0];
      if (!inputIsNull[0]) {
        DecimalUtil.moduloChecked(0, vector[0], value, outputColumnVector);
      }
    } else if (inputColumnVector.noNulls) {
       if (batch.selectedInUse) {
         for(int j=0; j != n; j++) {
           int i = selected[j];
            DecimalUtil.moduloChecked(i, vector[i], value, outputColumnVector);
         }
       } else {
         for(int i = 0; i != n; i++) {
            DecimalUtil.moduloChecked(i, vector[i], value, outputColumnVector);
         }
       }
     } else {   // there are nulls in the inputColumnVector
       if (batch.selectedInUse) {
         for(int j=0; j != n; j++) {
           int i = selected[j];
            // Null flags are copied before each call, so a flag moduloChecked sets is kept.
            outputIsNull[i] = inputIsNull[i];
            if (!inputIsNull[i]) {
                DecimalUtil.moduloChecked(i, vector[i], value, outputColumnVector);
            }
          }
       } else {
            // Without a selection the first n null flags are copied in one block before the rows
            // are computed.
            System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
         for(int i = 0; i != n; i++) {
              if (!inputIsNull[i]) {
                  DecimalUtil.moduloChecked(i, vector[i], value, outputColumnVector);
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
	trace.attribute("value", String.valueOf(value));
	trace.attribute("outputColumnNo", outputColumnNo);
}

@Override
public void capture(PlanningEnvironment env, Element inputNode){
	columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
	// The scalar is parsed from its string form, which keeps its scale; dumpExtraInfo writes it
	// with String.valueOf so it comes back the same.
	value = new BigDecimal(inputNode.attributeValue("value"));
	outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
	String dataType = inputNode.attributeValue("dataType");
	if (dataType != null) {
		setDataType(DataTypeFactory.getType(dataType));
	}
	super.capture(env, inputNode);
}
}
