/*
 * Computes a vectorized decimal remainder of one column by another over a row batch and writes it
 * into a third column of the same batch. evaluate first decides whether the output repeats. It
 * then passes both inputs to NullUtil.propagateNulls for the output null flags, and runs one of
 * four loops chosen by which inputs repeat; with a selection, each loop visits only the selected
 * rows. A repeating divisor equal to zero turns the whole output into one null entry instead of
 * computing rows. capture restores the three column indexes from the same attribute names
 * dumpExtraInfo writes.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalUtil;
import com.norbevia.xqe.runtree.relational.vectorization.NullUtil;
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

@SuppressWarnings({
    "nls"
})
public class XVectorDecimalColumnSafeModDecimalColumn extends XVectorExpression {
private static final long serialVersionUID = 1L;
// Index in batch.columns of the dividend, which is cast to DecimalColumnVector and read straight
// from its vector array.
private int colNum1;
// Index of the divisor column; it is only read through DecimalUtil.getDecimalValue, so it is never
// cast to DecimalColumnVector.
private int colNum2;
// Index of the column that receives the results; getColumnNo reports it.
private int outputColumnNo;

public XVectorDecimalColumnSafeModDecimalColumn() {
    // empty default constructor for serialization
}

// Arguments follow the field order: dividend column, divisor column, output column.
public XVectorDecimalColumnSafeModDecimalColumn(int inColNum1, int inColNum2,
        int inOutputColumnNo) {
    colNum1 = inColNum1;
    colNum2 = inColNum2;
    outputColumnNo = inOutputColumnNo;
}

@Override
public void evaluate(XDataContext context, XVectorRowBatch batch)
throws XQERuntimeException {
    super.evaluate(context, batch); 
  
    int n = batch.size;
    // An empty batch returns before any flag is touched, so the output keeps its isRepeating and
    // null flags from before.
    if (n == 0) {
        return;
    }
    DecimalColumnVector inputColumnVector1 = (DecimalColumnVector)
        batch.columns[colNum1];
    ColumnVector inputColumnVector2 =
        batch.columns[colNum2];
    DecimalColumnVector outputColumnVector = (DecimalColumnVector)
         batch.columns[outputColumnNo];
    int[] selected = batch.selected;
    BigDecimal[] vector1 = inputColumnVector1.vector;
    // The output repeats when both inputs repeat, or when either input repeats with a null entry
    // 0, since every row is then null; e.g. a repeating null dividend beside a plain divisor still
    // gives a repeating output.
    outputColumnVector.isRepeating =
      ((inputColumnVector1.isRepeating) && (inputColumnVector2.isRepeating))
   || (inputColumnVector1.isRepeating && !inputColumnVector1.noNulls &&
       inputColumnVector1.isNull[0]) ||
      (inputColumnVector2.isRepeating && !inputColumnVector2.noNulls &&
        inputColumnVector2.isNull[0]);
    /* propogate nulls from input vectors to output vector
    */
    NullUtil.propagateNulls(inputColumnVector1, inputColumnVector2,
       outputColumnVector, selected, n, batch.selectedInUse);
       
       /* Repeating property will not change. This is an optimization -- 
        * if both input entries are repeating
        */
    if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) {
       // Both inputs repeat, so only entry 0 is computed and it stands for all n rows.
       BigDecimal vector2Val = DecimalUtil.getDecimalValue(inputColumnVector2, 0);
       DecimalUtil.moduloChecked(0, vector1[0], vector2Val, outputColumnVector);
     } else if (inputColumnVector1.isRepeating) {
       if (batch.selectedInUse) {
         // With a selection, selected[0..n) holds the row indexes to compute; e.g. selected = {2,
         // 5} and n = 2 compute rows 2 and 5 only, each with the dividend taken from entry 0.
         for(int j=0; j != n; j++) {
           int i = selected[j];
           BigDecimal vector2Val = DecimalUtil.getDecimalValue(inputColumnVector2, i);
           DecimalUtil.moduloChecked(i, vector1[0], vector2Val, outputColumnVector);
         }
       } else {
         for(int i = 0; i != n; i++) {
           BigDecimal vector2Val = DecimalUtil.getDecimalValue(inputColumnVector2, i);
           DecimalUtil.moduloChecked(i, vector1[0], vector2Val, outputColumnVector);
         }
       }
     } else if (inputColumnVector2.isRepeating) {
       // The divisor repeats, so its value is fetched once from entry 0 and reused for every row.
       BigDecimal vector2Val = DecimalUtil.getDecimalValue(inputColumnVector2, 0);
       if( vector2Val.equals(BigDecimal.ZERO) ){
                    // divisor is zero, so every entry is null
              outputColumnVector.noNulls = false;
              // No row is computed on this path; a repeating vector with a null entry 0 stands for
              // all n rows and overrides the flags set above.
              outputColumnVector.isRepeating = true;
              outputColumnVector.isNull[0] = true;
            } else if (batch.selectedInUse) {
            for(int j=0; j != n; j++) {
              int i = selected[j];
                DecimalUtil.moduloChecked(i, vector1[i], vector2Val, outputColumnVector);
            }
            } else {
            for(int i = 0; i != n; i++) {
              DecimalUtil.moduloChecked(i, vector1[i], vector2Val, outputColumnVector);
            }
            }
     } else {  /* neither input is repeating */
       if (batch.selectedInUse) {
       for(int j=0; j != n; j++) {
         int i = selected[j];
         // Neither input repeats, so dividend and divisor are both read at the same row index i.
         BigDecimal vector2Val = DecimalUtil.getDecimalValue(inputColumnVector2, i);
           DecimalUtil.moduloChecked(i, vector1[i], vector2Val, outputColumnVector);
       }
       } else {
       for(int i = 0; i != n; i++) {
         BigDecimal vector2Val = DecimalUtil.getDecimalValue(inputColumnVector2, i);
           DecimalUtil.moduloChecked(i, vector1[i], vector2Val, outputColumnVector);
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
	trace.attribute("leftColumnNo", colNum1);
	trace.attribute("rightColumnNo", colNum2);
	trace.attribute("outputColumnNo", outputColumnNo);
}

@Override
public void capture(PlanningEnvironment env, Element inputNode){
	// These attribute names match the ones dumpExtraInfo writes; Integer.valueOf throws
	// NumberFormatException if one is missing or not a number.
	colNum1 = Integer.valueOf(inputNode.attributeValue("leftColumnNo"));
	colNum2 = Integer.valueOf(inputNode.attributeValue("rightColumnNo"));
	outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
	// dataType is optional here; when the attribute is absent, the expression's data type is left
	// as it was.
	String dataType = inputNode.attributeValue("dataType");
	if (dataType != null) {
		setDataType(DataTypeFactory.getType(dataType));
	}
	super.capture(env, inputNode);		
}

}
