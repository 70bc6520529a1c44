/*
 * Filters a vector row batch in place so that only rows whose double column value differs from a
 * fixed double scalar remain, and null rows are dropped. evaluate branches on the column's noNulls
 * and isRepeating flags, then on batch.selectedInUse. It records survivors by compacting their
 * indices into batch.selected and lowering batch.size. An instance made with the no-argument
 * constructor gets its column and scalar from capture, which reads the attributes dumpExtraInfo
 * writes.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * Evaluate the predicate "DoubleColumn <> DoubleScalar"
 */
public class XVectorFilterDoubleColumnNotEqualsDoubleScalar extends XVectorExpression  {
    private static final long serialVersionUID = 1L;

    private int columnNo;
    /**
     * Compared with Java double equality, so 0.0 and -0.0 count as equal and a scalar of 0.0 also
     * drops rows holding -0.0.
     */
    private double value;

    /**
     * Evaluate columnNo <> DoubleScalar 
     */
    public XVectorFilterDoubleColumnNotEqualsDoubleScalar(int inColumnNo, Number inValue) {
        super();
        this.columnNo = inColumnNo;
        // doubleValue turns an Integer 7 into 7.0, which then matches column values of 7.0.
        this.value = inValue.doubleValue();
    }

    /**
     * Leaves columnNo at 0 and value at 0.0 until capture sets them, so evaluating before capture
     * tests column 0 against 0.0.
     */
    public XVectorFilterDoubleColumnNotEqualsDoubleScalar(){
        super();
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch)
            throws XQERuntimeException {
        super.evaluate(context, batch);
        
        // Nothing to filter in an empty batch, and returning here keeps the repeating branches
        // from reading slot 0.
        int n = batch.size;
        if (n == 0) {
            return;
        }

        DoubleColumnVector inputColVector = (DoubleColumnVector)batch.columns[columnNo];
        int[] selected = batch.selected;
        boolean[] isNull = inputColVector.isNull;
        double[] vector = inputColVector.vector;
        
        if (inputColVector.noNulls) {
            // Only slot 0 is meaningful for a repeating column, so one comparison keeps or empties
            // the whole batch.
            if (inputColVector.isRepeating) {
                //All must be selected. Do the evaluation on the first one and set selected to the same.
                if (vector[0] == value) {
                    //even entry 0 fails the filter
                    batch.size = 0;
                }
            }
            else {
                // newSize never exceeds j, so compacting selected in place never overwrites an
                // unread index. Example: selected {1,3,4} holding 7.0, 2.0, 7.0 with scalar 7.0
                // leaves selected {3} and size 1.
                if (batch.selectedInUse) {
                    int newSize = 0;
                    for (int j = 0; j < n; j++) {
                        int i = selected[j];
                        if (vector[i] != value) {
                            selected[newSize++] = i;
                        }
                    }
                    // When every row passes, size and the flag stay as they were, since selected
                    // was rewritten with the same indices in the same order.
                    if (newSize < n) {
                        batch.size = newSize;
                        batch.selectedInUse = true;
                    }
                }
                else {
                    // selected is filled from the start with the passing row numbers 0..n-1. The
                    // flag is raised only when a row was dropped, because otherwise the rows are
                    // already all live in order.
                    int newSize = 0;
                    for (int i = 0; i < n; i++) {
                        if (vector[i] != value) {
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
        else {
            // With nulls possible, a repeating column is emptied either when slot 0 is null or
            // when its value equals the scalar.
            if (inputColVector.isRepeating) {
                //All must be selected. Do the evaluation on the first one and set selected to the same.
                if (!isNull[0]) {
                    if (vector[0] == value) {
                        //even entry 0 fails the filter
                        batch.size = 0;
                    }
                }
                else {
                    // NULLs don't match NOT EQUALS
                    batch.size = 0;
                }
            }
            else {
                if (batch.selectedInUse) {
                    int newSize = 0;
                    for (int j = 0; j < n; j++) {
                        int i = selected[j];
                        // Null rows are skipped before the comparison, so the double stored under
                        // a null flag never decides whether the row stays.
                        if (isNull[i]) {
                            continue;
                        }
                        if (vector[i] != value)
                        {
                            selected[newSize++] = i;
                        }
                    }
                    if (newSize < n) {
                        batch.size = newSize;
                        batch.selectedInUse = true;
                    }
                }
                else {
                    // Does not modify isNull vector
                    int newSize = 0;
                    for (int i = 0; i < n; i++) {
                        if (isNull[i]) {
                            continue;
                        }
                        if (vector[i] != value) {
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
    }
    
    @Override
    public int getColumnNo() {
        return columnNo;
    }
    
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        // String.valueOf writes 7.0 as "7.0", which Double.valueOf in capture parses back
        // unchanged.
        trace.attribute("columnNo", this.columnNo);
        trace.attribute("value", String.valueOf(this.value));
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        // The base capture runs before columnNo and value are parsed; a missing value attribute
        // makes Double.valueOf throw.
        super.capture(env, inputNode);
        // Unlike other filters, dataType is not touched here.
        this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        this.value = Double.valueOf(inputNode.attributeValue("value"));
    }
}
