/*
 * Subtracts a fixed decimal value from each row of one decimal column in a row batch and writes
 * the results into another column. evaluate sets the output format id while it is still invalid
 * and copies noNulls and isRepeating from the input. It then picks a path: a repeating input
 * computes only entry 0, a null-free input computes every row, and otherwise null flags are copied
 * and null rows are skipped. capture rebuilds the column indexes, the value and the required data
 * type from the attribute names dumpExtraInfo writes.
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
 * Vectorized subtraction operation 1 column - 1 scalar
 */

@SuppressWarnings({"nls"})
public class XVectorDecimalColumnSubtractDecimalScalar extends XVectorExpression {
private static final long serialVersionUID = 1L;
private int columnNo;
// The subtrahend, passed second to subtractChecked for every computed row.
private BigDecimal value;
private int outputColumnNo;

public XVectorDecimalColumnSubtractDecimalScalar() {
    // empty default constructor for serialization
}

// The value is stored as given here, while capture parses it from the text of the value attribute.
public XVectorDecimalColumnSubtractDecimalScalar(int inColumnNo, BigDecimal inValue,
        int inOutputColumnNo) {
    columnNo = inColumnNo;
    value = inValue;
    outputColumnNo = inOutputColumnNo;
}

@Override
public void evaluate(XDataContext context, XVectorRowBatch batch) {
    super.evaluate(context, batch); 
    
    int n = batch.size;
    if (n == 0) {
      return;
    }
    DecimalColumnVector inputColumnVector = (DecimalColumnVector)batch.columns[columnNo];
    DecimalColumnVector outputColumnVector = (DecimalColumnVector)batch.columns[outputColumnNo];
  // The scalar has no format of its own, so INVALID_FORMAT_FID is passed for the second operand's
  // format.
  if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID){
		outputColumnVector.setFormatID("Subtract", inputColumnVector.getFormatId(), FormatId.INVALID_FORMAT_FID);
  }
    int[] selected = batch.selected;
    boolean[] inputIsNull = inputColumnVector.isNull;
    boolean[] outputIsNull = outputColumnVector.isNull;
    // The output takes the input's null and repeating state, because a scalar operand neither adds
    // nulls nor breaks repetition.
    outputColumnVector.noNulls = inputColumnVector.noNulls;
    outputColumnVector.isRepeating = inputColumnVector.isRepeating;

    BigDecimal[] vector = inputColumnVector.vector;

    if (inputColumnVector.isRepeating) {
        // For a repeating input only entry 0 is computed, and its null flag is copied after the
        // call.
        DecimalUtil.subtractChecked(0, vector[0], value, outputColumnVector );
      // Even if there are no nulls, we always copy over entry 0. Simplifies code.
        outputIsNull[0] = inputIsNull[0];
    } else if (inputColumnVector.noNulls) {
      // For a null-free input every row is computed and no null flag is read; with a selection
      // only rows in selected[0..n) are computed, e.g. selected = {1, 4} and n = 2 touch rows 1
      // and 4.
      if (batch.selectedInUse) {
        for(int j=0; j != n; j++) {
          int i = selected[j];
            DecimalUtil.subtractChecked(i, vector[i], value, outputColumnVector );
        }
      } else {
        for(int i = 0; i != n; i++) {
            DecimalUtil.subtractChecked(i, vector[i], value, outputColumnVector );
        }
      }
    } else {   // there are nulls
      if (batch.selectedInUse) {
        for(int j=0; j != n; j++) {
          int i = selected[j];
          // With a selection, each null flag is copied row by row because only the selected rows
          // are valid; an overflow on a non-null row then marks it null.
          outputIsNull[i] = inputIsNull[i];
          if (!inputIsNull[i]) {
            DecimalUtil.subtractChecked(i, vector[i], value, outputColumnVector );
          }
        }
      } else {
        // Without a selection, the first n null flags are copied in one block before the loop.
        System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
        for(int i = 0; i != n; i++) {
          // Null rows are skipped, so they keep the null flag copied above.
          if (!inputIsNull[i]) {
            DecimalUtil.subtractChecked(i, vector[i], value, outputColumnVector );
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
	// The text is parsed exactly, so its scale is kept, e.g. "1.50" keeps scale 2.
	value = new BigDecimal(inputNode.attributeValue("value"));
	outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
	// dataType is assigned directly and is required, since dumpExtraInfo later calls toString on
	// it.
	dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
	super.capture(env, inputNode);
}
}
