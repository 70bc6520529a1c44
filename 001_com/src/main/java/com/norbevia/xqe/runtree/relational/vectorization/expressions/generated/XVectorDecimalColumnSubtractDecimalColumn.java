/*
 * Subtracts one decimal column from another, row by row, over a row batch and writes the
 * differences into a third column. evaluate sets the output format id while it is still invalid
 * and decides whether the output repeats. It then passes both inputs to NullUtil.propagateNulls
 * for the output null flags and runs one of four loops chosen by which inputs repeat. Each
 * difference goes through DecimalUtil.subtractChecked, which is given the row index and the output
 * vector. capture restores the indexes and the required data type from the attribute names
 * dumpExtraInfo writes.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalUtil;
import com.norbevia.xqe.runtree.relational.vectorization.NullUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

import org.dom4j.Element;

/**
 * Vectorized subtraction operation 1 column - 1 column
 */

@SuppressWarnings({"nls"})
public class XVectorDecimalColumnSubtractDecimalColumn extends XVectorExpression {
private static final long serialVersionUID = 1L;
// Left operand column, passed first to subtractChecked.
private int colNum1;
// Right operand column, passed second to subtractChecked.
private int colNum2;
private int outputColumnNo;

public XVectorDecimalColumnSubtractDecimalColumn() {
    // empty default constructor for serialization
}

public XVectorDecimalColumnSubtractDecimalColumn(int inColNum1, int inColNum2,
        int inOutputColumnNo) {
    colNum1 = inColNum1;
    colNum2 = inColNum2;
    outputColumnNo = inOutputColumnNo;
}

@Override
public void evaluate(XDataContext context, XVectorRowBatch batch) {
    super.evaluate(context, batch); 
  
    int n = batch.size;
    if (n == 0) {
        return;
    }
    DecimalColumnVector inputColumnVector1 =
                  (DecimalColumnVector) batch.columns[colNum1];
    DecimalColumnVector inputColumnVector2 = 
                  (DecimalColumnVector) batch.columns[colNum2];
    DecimalColumnVector outputColumnVector = (DecimalColumnVector)
         batch.columns[outputColumnNo];

    // The format id is derived only while the output still holds INVALID_FORMAT_FID, from the
    // operation name and both input format ids, so a format already on the output vector is kept.
    if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID) {
		outputColumnVector.setFormatID(
			"Subtract",
			inputColumnVector1.getFormatId(),
			inputColumnVector2.getFormatId()
	  );
        
    }
    int[] selected = batch.selected;
    BigDecimal[] vector1 = inputColumnVector1.vector;
    BigDecimal[] vector2 = inputColumnVector2.vector;
    // The output repeats if both inputs repeat, or if either one repeats with a null entry 0,
    // because every row is then null whatever the other input holds.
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

            // Both inputs repeat, so entry 0 alone is computed and stands for the whole batch.
            DecimalUtil.subtractChecked(0, vector1[0], vector2[0], outputColumnVector );

    } else if (inputColumnVector1.isRepeating) {

        // The left operand is fixed at entry 0 and the right is read per row; with a selection
        // only indexes in selected[0..n) are written, e.g. selected = {3, 7} and n = 2 touch rows
        // 3 and 7.
        if (batch.selectedInUse) {
          for(int j=0; j != n; j++) {
            int i = selected[j];
            DecimalUtil.subtractChecked(i, vector1[0], vector2[i], outputColumnVector );
          }
        } else {
          for(int i = 0; i != n; i++) {
            DecimalUtil.subtractChecked(i, vector1[0], vector2[i], outputColumnVector );
          }
        }

    } else if (inputColumnVector2.isRepeating) {

        // The right operand is fixed at entry 0 while the left is read per row.
        if (batch.selectedInUse) {
          for(int j=0; j != n; j++) {
            int i = selected[j];
            DecimalUtil.subtractChecked(i, vector1[i], vector2[0], outputColumnVector );
          }
        } else {
          for(int i = 0; i != n; i++) {
            DecimalUtil.subtractChecked(i, vector1[i], vector2[0], outputColumnVector );
          }
        }

    } else {  /* neither input is repeating */

        // Neither input repeats, so both operands come from the same row index.
        if (batch.selectedInUse) {
          for(int j=0; j != n; j++) {
            int i = selected[j];
            DecimalUtil.subtractChecked(i, vector1[i], vector2[i], outputColumnVector );
          }
        } else {
          for(int i = 0; i != n; i++) {
                DecimalUtil.subtractChecked(i, vector1[i], vector2[i], outputColumnVector );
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
	trace.attribute("leftColumnNo", colNum1);
	trace.attribute("rightColumnNo", colNum2);
	trace.attribute("outputColumnNo", outputColumnNo);
	// dataType must already be set when tracing, since toString is called on it directly.
	trace.attribute("dataType", dataType.toString());
}

@Override
public void capture(PlanningEnvironment env, Element inputNode){
	colNum1 = Integer.valueOf(inputNode.attributeValue("leftColumnNo"));
	colNum2 = Integer.valueOf(inputNode.attributeValue("rightColumnNo"));
	outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
	// Unlike the modulo expressions, dataType is required here: attribute returns null when the
	// attribute is absent, and getValue is called on the result without a check.
	setDataType(DataTypeFactory.getType(inputNode.attribute("dataType").getValue()));
	super.capture(env, inputNode);
}
}
