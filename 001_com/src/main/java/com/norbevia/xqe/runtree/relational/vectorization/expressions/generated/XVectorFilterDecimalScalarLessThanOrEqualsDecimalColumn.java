/*
 * Filters a row batch in place so that only rows whose decimal in column columnNo is non-null and
 * no smaller than the scalar stay selected; the test is value.compareTo(cell) <= 0. evaluate
 * lowers batch.size and rewrites batch.selected with the surviving row indexes. When the column is
 * repeating, its first entry decides the whole batch. dumpExtraInfo writes columnNo and value
 * under the same attribute names that capture reads from a plan element.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

import org.dom4j.Element;

public class XVectorFilterDecimalScalarLessThanOrEqualsDecimalColumn  extends
		XVectorExpression {

	private static final long serialVersionUID = 1L;

	/**
	 * Index into batch.columns. evaluate casts that column to DecimalColumnVector, so a column of
	 * another type makes it throw ClassCastException.
	 */
	private int columnNo;
	  /**
	   * Left operand of each comparison. compareTo ignores scale, so with a scalar of 10 a cell of
	   * 10.00 passes and a cell of 9.5 fails.
	   */
	  private BigDecimal value;

	  public XVectorFilterDecimalScalarLessThanOrEqualsDecimalColumn(
		    BigDecimal inValue, int inColNum) {
		  value = inValue;
		  columnNo = inColNum;
	  }
	  
	  @Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
		  super.evaluate(context,batch);
		  int n = batch.size;
		  if (n == 0) {
			  return;
		  }
		  int[] selected = batch.selected;
		  DecimalColumnVector inputColVector = (DecimalColumnVector) batch.columns[columnNo];
		  BigDecimal[] vector = inputColVector.vector;
		  boolean[] isNull = inputColVector.isNull;
		  
		  // With noNulls set, the isNull flags are never read, so this branch tests only the
		  // values.
		  if (inputColVector.noNulls) {
			  if (inputColVector.isRepeating) {

				  // All must be selected otherwise size would be zero
				  // Repeating property will not change.
				  if (!(value.compareTo(vector[0]) <= 0)) {
					  //Entire batch is filtered out.
					  batch.size = 0;
				  }
			  } else if (batch.selectedInUse) {
				  // The selection is compacted in place: newSize never exceeds j, so each write
				  // lands on a slot already read. For example, selected [2,5,7] holding cells 8,
				  // 12 and 10 with a scalar of 10 becomes [5,7] with size 2.
				  int newSize = 0;
				  int i;
				  for(int j=0; j != n; j++) {
					  i = selected[j];
					  if (value.compareTo(vector[i]) <= 0) {
						  selected[newSize++] = i;
					  }
				  }

				  // If every row passed, size and selection are left as they were.
				  if (newSize < n) {
					  batch.size = newSize;
					  batch.selectedInUse = true;
				  }
			  } else {
				  // selected is filled from position 0. If no row is dropped it goes unused,
				  // because selectedInUse is still false.
				  int newSize = 0;
				  for(int i = 0; i != n; i++) {
					  if (value.compareTo(vector[i]) <= 0) {
						  selected[newSize++] = i;
					  }
				  }
				  if (newSize < n) {
					  batch.size = newSize;
					  batch.selectedInUse = true;
				  }
			  }
		  } else {		     
			  if (inputColVector.isRepeating) {	      
				  if (!isNull[0]) {
					  if (!(value.compareTo(vector[0]) <= 0)) {
						  //Entire batch is filtered out.
						  batch.size = 0;
						  }
					  } else {
						   // A repeating null applies to every row, and a null never passes, so
						   // the whole batch is dropped.
						   batch.size = 0;
				      }
			  } else if (batch.selectedInUse) {
				  int newSize = 0;
				  int i;
				  for(int j=0; j != n; j++) {
					  i = selected[j];		          
					  if (!isNull[i] && (value.compareTo(vector[i]) <= 0)) {
						  selected[newSize++] = i;
					  }		          
				  }
				  if (newSize < n) {
					  batch.size = newSize;
					  batch.selectedInUse = true;
				  }
			  } else {
				  int newSize = 0;
				  for(int i = 0; i != n; i++) {
					  if (!isNull[i] && (value.compareTo(vector[i]) <= 0)) {
						  selected[newSize++] = i;
					  }
				  }
				  if (newSize < n) {
					  batch.size = newSize;
					  batch.selectedInUse = true;
				  }
			  }
		  }
	  }
	  @Override
	  public void dumpExtraInfo(XQETrace trace,
		      boolean includeRuntimeSpecifics) {
		  trace.attribute("columnNo", columnNo);
		  trace.attribute("value", String.valueOf(value));
	  }
	  @Override
	  public void capture(PlanningEnvironment env, Element inputNode) {
	    super.capture(env, inputNode);
	    // A missing or non-numeric attribute makes this parsing throw. The BigDecimal.toString
	    // text written by dumpExtraInfo, exponent form included, parses back to the same value.
	    columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
	    value = new BigDecimal(inputNode.attributeValue("value"));
	  }
}
