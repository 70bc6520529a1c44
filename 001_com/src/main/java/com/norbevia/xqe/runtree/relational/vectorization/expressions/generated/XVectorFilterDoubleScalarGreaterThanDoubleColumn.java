/*
 * Filters a vector row batch in place, keeping only rows whose double column value is strictly
 * below a fixed double scalar, and dropping null rows. Because the test is strict, a row equal to
 * the scalar is dropped: with scalar 10.0, rows holding 9.9, 10.0 and 12.0 leave only 9.9.
 * evaluate branches on noNulls, isRepeating and batch.selectedInUse, and records survivors by
 * compacting indices into batch.selected and lowering batch.size. columnNo is the column read,
 * while outputColumnNo is only reported and traced.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * Evaluate the predicate "Double Scalar > Double Column"
 */
public class XVectorFilterDoubleScalarGreaterThanDoubleColumn extends
XVectorExpression {
    private static final long serialVersionUID = 1L;

    /**
     * Column read by evaluate; it must hold a DoubleColumnVector or the cast there fails.
     */
    private int columnNo; 
    
    // Scalar value kept as double
    private double value;
    
    //Column number reported by getColumnNo
    private int outputColumnNo; 

    /**
     * Leaves value 0.0 and both column numbers 0 until capture fills them.
     */
    public XVectorFilterDoubleScalarGreaterThanDoubleColumn(){
        super();
    }

    /**
     * The scalar comes first, then the column read, then the column reported; swapping the two
     * ints changes which column is filtered.
     */
    public XVectorFilterDoubleScalarGreaterThanDoubleColumn(Number inValue, int inColumnNo, int inOutputColumnNo) {
        super();
        this.columnNo = inColumnNo;
        // doubleValue turns an Integer 10 into 10.0.
        this.value = inValue.doubleValue();
        this.outputColumnNo = inOutputColumnNo;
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
            // A repeating column holds its one value in slot 0; the test is negated there, so the
            // batch is emptied when the scalar is not greater and otherwise left untouched.
            if (inputColVector.isRepeating) {
                // All must be selected. Do the evaluation on the first one and
                // set selected to the same.
                if (!(value > vector[0])) {
                    // even entry 0 fails the filter
                    batch.size = 0;
                }
            } else {
                // newSize never passes j, so compacting selected in place never overwrites an
                // unread index. Example: selected {1,5,6} holding 9.9, 10.0, 12.0 with scalar 10.0
                // leaves selected {1} and size 1.
                if (batch.selectedInUse) {
                    int newSize = 0;
                    for (int j = 0; j < n; j++) {
                        int i = selected[j];
                        if (value > vector[i]) {
                            selected[newSize++] = i;
                        }
                    }
                    if (newSize < n) {
                        batch.size = newSize;
                        batch.selectedInUse = true;
                    }
                } else {
                    // Rows 0 to n-1 are all live; passing row numbers are written into selected,
                    // and the flag is raised only when a row was dropped.
                    int newSize = 0;
                    for (int i = 0; i < n; i++) {
                        if (value > vector[i]) {
                            selected[newSize++] = i;
                        }
                    }
                    if (newSize < n) {
                        batch.size = newSize;
                        batch.selectedInUse = true;
                    }
                }
            }
        } else {
            // With nulls possible, a null in slot 0 of a repeating column empties the batch before
            // any comparison.
            if (inputColVector.isRepeating) {
                // All must be selected. Do the evaluation on the first one and
                // set selected to the same.
                if (!isNull[0]) {
                    if (!(value > vector[0])) {
                        // even entry 0 fails the filter
                        batch.size = 0;
                    }
                } else {
                    // NULLs don't match GREATER THAN
                    batch.size = 0;
                }
            } else {
                if (batch.selectedInUse) {
                    int newSize = 0;
                    for (int j = 0; j < n; j++) {
                        int i = selected[j];
                        // Null rows are skipped first, so the double stored under a null flag
                        // never passes.
                        if (isNull[i]) {
                            continue;
                        }
                        if (value > vector[i]) {
                            selected[newSize++] = i;
                        }
                    }
                    if (newSize < n) {
                        batch.size = newSize;
                        batch.selectedInUse = true;
                    }
                } else {
                    // Does not modify isNull vector
                    int newSize = 0;
                    for (int i = 0; i < n; i++) {
                        if (isNull[i]) {
                            continue;
                        }
                        if (value > vector[i]) {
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

    /**
     * Reports outputColumnNo, not the columnNo that evaluate reads.
     */
    @Override
    public int getColumnNo() {
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        // String.valueOf writes 10.0 as "10.0", which Double.valueOf in capture parses back to the
        // same double.
        trace.attribute("value", String.valueOf(this.value));
        trace.attribute("columnNo", this.columnNo);
        trace.attribute("outputColumnNo", this.outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        // The base capture runs before the three numeric attributes are parsed; a missing one
        // makes its parse throw.
        super.capture(env, inputNode);
        this.value = Double.valueOf(inputNode.attributeValue("value"));
        this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        this.outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        // dataType is optional: when the attribute is absent, the inherited field keeps its
        // current value.
        String dataType = inputNode.attributeValue("dataType");
        if (dataType != null) {
            this.dataType = DataTypeFactory.getType(dataType);
        }
    }
}
