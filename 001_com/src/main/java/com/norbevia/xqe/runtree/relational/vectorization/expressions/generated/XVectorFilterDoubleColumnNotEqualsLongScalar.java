/*
 * Filters a vector row batch in place so that only rows whose double column value differs from a
 * whole-number scalar remain, and null rows are dropped. The scalar is stored as a long and
 * widened to double in each comparison, so a column value of 4.0 equals a scalar of 4 and is
 * dropped. evaluate branches on noNulls, isRepeating and batch.selectedInUse, and records
 * survivors by compacting indices into batch.selected and lowering batch.size. An instance made
 * with the no-argument constructor is filled by capture from the attributes dumpExtraInfo writes.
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

public class XVectorFilterDoubleColumnNotEqualsLongScalar extends XVectorExpression {
    private static final long serialVersionUID = 1L;

    /**
     * Index into batch.columns of the column tested; that column must hold a DoubleColumnVector or
     * the cast in evaluate fails.
     */
    private int columnNo;
    
    //Scalar value kept as long
    private long value;

    /**
     * Evaluate columnNo <> LongScalar 
     */
    public XVectorFilterDoubleColumnNotEqualsLongScalar(int inColumnNo, Number inValue) {
        super();
        this.columnNo = inColumnNo;
        // longValue drops any fraction, so a Double 4.7 becomes 4 and the filter then removes rows
        // holding 4.0, not 4.7.
        this.value = inValue.longValue();
    }

    /**
     * columnNo and value stay 0 until capture sets them.
     */
    public XVectorFilterDoubleColumnNotEqualsLongScalar(){
        super();
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch)
            throws XQERuntimeException {
        super.evaluate(context, batch);
        
        // Returning on an empty batch keeps the repeating branches from reading slot 0 when no row
        // exists.
        int n = batch.size;
        if (n == 0) {
            return;
        }

        DoubleColumnVector inputColVector = (DoubleColumnVector)batch.columns[columnNo];
        int[] selected = batch.selected;
        boolean[] isNull = inputColVector.isNull;
        double[] vector = inputColVector.vector;
        
        if (inputColVector.noNulls) {
            // A repeating column has one value in slot 0, so a single comparison keeps the batch
            // as it is or empties it.
            if (inputColVector.isRepeating) {
                //All must be selected. Do the evaluation on the first one and set selected to the same.
                if (vector[0] == value) {
                    //even entry 0 fails the filter
                    batch.size = 0;
                }
            }
            else {
                // newSize never passes j, so in-place compaction never overwrites an unread index.
                // Example: selected {0,2,6} holding 4.0, 4.5, 1.0 with scalar 4 keeps rows 2 and
                // 6, leaving selected {2,6} and size 2.
                if (batch.selectedInUse) {
                    int newSize = 0;
                    for (int j = 0; j < n; j++) {
                        int i = selected[j];
                        if (vector[i] != value) {
                            selected[newSize++] = i;
                        }
                    }
                    if (newSize < n) {
                        batch.size = newSize;
                        batch.selectedInUse = true;
                    }
                }
                else {
                    // Rows 0 to n-1 are all live here; passing row numbers are written into
                    // selected, and the flag is raised only when a row was dropped.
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
            // With nulls possible, a null in slot 0 of a repeating column empties the batch before
            // the value is compared.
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
                        // Null rows are skipped, so the double stored under a null flag never
                        // keeps a row.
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
        trace.attribute("columnNo", this.columnNo);
        // A long is written as plain digits such as "4", the form Long.valueOf in capture needs;
        // text such as "4.0" would make that parse throw NumberFormatException.
        trace.attribute("value", String.valueOf(this.value));
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        // The base capture runs before the two fields are parsed from the element.
        super.capture(env, inputNode);
        this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        this.value = Long.valueOf(inputNode.attributeValue("value"));
    }
}
