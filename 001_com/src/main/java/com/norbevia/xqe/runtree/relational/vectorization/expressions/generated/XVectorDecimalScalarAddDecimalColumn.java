/*
 * Adds a fixed decimal value to each row of one decimal column in a row batch and writes the sums
 * into another column. evaluate sets the output format id while it is still invalid and copies
 * noNulls and isRepeating from the input. It then computes entry 0 only, every row, or only the
 * non-null rows, depending on whether the input repeats and has nulls. capture rebuilds the fields
 * and the required data type from the attribute names dumpExtraInfo writes.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.format.FormatId;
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
 * Vectorized addition operation 1 scalar + 1 column
 */

@SuppressWarnings({"nls"})
public class XVectorDecimalScalarAddDecimalColumn extends XVectorExpression {
private static final long serialVersionUID = 1L;
// Scalar operand, passed first to addChecked, ahead of the column value.
private BigDecimal value;
private int columnNo;
private int outputColumnNo;

// Takes the scalar before the column index, matching the operand order in the class name.
public XVectorDecimalScalarAddDecimalColumn(BigDecimal inValue, int inColumnNo,
        int inOutputColumnNo) {
    value = inValue;
    columnNo = inColumnNo;
    outputColumnNo = inOutputColumnNo;
}

public XVectorDecimalScalarAddDecimalColumn() {
    // default constructor for serialization
}

@Override
public void evaluate(XDataContext context, XVectorRowBatch batch) {
    super.evaluate(context, batch); 
    
    int n = batch.size;
    if (n == 0) {
        return;
    }
    DecimalColumnVector inputColumnVector =
      (DecimalColumnVector)batch.columns[columnNo];
    DecimalColumnVector outputColumnVector =
      (DecimalColumnVector)batch.columns[outputColumnNo];
  if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID){
		outputColumnVector.setFormatID("Add", inputColumnVector.getFormatId(), FormatId.INVALID_FORMAT_FID);
  }

	int[] selected = batch.selected;
	boolean[] inputIsNull = inputColumnVector.isNull;
	boolean[] outputIsNull = outputColumnVector.isNull;
	// A scalar adds no nulls and cannot break repetition, so the input's flags carry over.
	outputColumnVector.noNulls = inputColumnVector.noNulls;
	outputColumnVector.isRepeating = inputColumnVector.isRepeating;

	BigDecimal[] vector = inputColumnVector.vector;
	if (inputColumnVector.isRepeating) {
	   // For a repeating input, one add at entry 0 covers all n rows.
	   DecimalUtil.addChecked(0, value, vector[0], outputColumnVector);
	   // Even if there are no nulls, we always copy over entry 0. Simplifies code.
	   outputIsNull[0] = inputIsNull[0];
	} else if (inputColumnVector.noNulls) {
	  // With a selection only rows in selected[0..n) are computed, e.g. selected = {0, 6} and n =
	  // 2 touch rows 0 and 6.
	  if (batch.selectedInUse) {
		for(int j=0; j != n; j++) {
		  int i = selected[j];

	   DecimalUtil.addChecked(i, value, vector[i], outputColumnVector);
	  }
	  } else {
		for(int i = 0; i != n; i++) {

	   DecimalUtil.addChecked(i, value, vector[i], outputColumnVector);
	  }
	  }
	} else {   // there are nulls
	  if (batch.selectedInUse) {
		for(int j=0; j != n; j++) {
		  int i = selected[j];

	 // Null flags are copied before each add, so an overflow on a non-null row still ends up null.
	 outputIsNull[i] = inputIsNull[i];
	 if (!inputIsNull[i]) {
	 DecimalUtil.addChecked(i, value, vector[i], outputColumnVector);
	 }
	 }
	  } else {
		// Without a selection, the first n null flags are copied in one block before the loop, and
		// null rows are then skipped so they stay null.
		System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
		for(int i = 0; i != n; i++) {

	 if (!inputIsNull[i]) {
	 DecimalUtil.addChecked(i, value, vector[i], outputColumnVector);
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
public String getOutputType() {
  return "<ReturnType>";
}

@Override
public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
	trace.attribute("columnNo", columnNo);
	trace.attribute("value", String.valueOf(value));
	trace.attribute("outputColumnNo", outputColumnNo);
	trace.attribute("dataType",dataType.toString() );
}

@Override
public void capture(PlanningEnvironment env, Element inputNode){
	columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
	// The text is parsed exactly, so its scale is kept, e.g. "2.500" keeps scale 3.
	value = new BigDecimal(inputNode.attributeValue("value"));
	outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
	// dataType is required here, since dumpExtraInfo calls toString on it.
	dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
	super.capture(env, inputNode);
}
}
