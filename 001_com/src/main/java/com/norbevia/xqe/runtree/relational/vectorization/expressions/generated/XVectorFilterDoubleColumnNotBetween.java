/*
 * Filters a vector row batch in place, keeping only rows whose double value in one column lies
 * outside the inclusive range from leftValue to rightValue, and dropping null rows. evaluate picks
 * a path from the column's noNulls and isRepeating flags. For a non-repeating column it also
 * checks whether batch.selected already lists the live rows. Survivors are recorded by lowering
 * batch.size and compacting their row indices into batch.selected. dumpExtraInfo writes the same
 * three attributes that capture reads back.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorFilterDoubleColumnNotBetween extends XVectorExpression {
    private static final long serialVersionUID = 1L;
    private static final String ATTRIBUTE_COLUMNNO = "columnNo";
    private static final String ATTRIBUTE_LEFTVALUE = "leftValue";
    private static final String ATTRIBUTE_RIGHTVALUE = "rightValue";

    /**
     * Index into batch.columns of the column tested; that column must hold a DoubleColumnVector or
     * the cast in evaluate fails.
     */
    private int columnNo;
    /**
     * Both bounds are inclusive, so a value equal to either bound counts as inside and is dropped:
     * with 1.0 and 5.0, a row holding 5.0 goes and one holding 5.5 stays.
     */
    private double leftValue;
    private double rightValue;
    
    public XVectorFilterDoubleColumnNotBetween(int theColumnNo, Number theLeftValue, Number theRightValue) {
        super();
        columnNo = theColumnNo;
        // doubleValue accepts any Number, so an Integer bound of 3 is stored as 3.0.
        leftValue = theLeftValue.doubleValue();
        rightValue = theRightValue.doubleValue();
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) {
        super.evaluate(context, batch);
        
        // An empty batch returns at once, which also keeps the repeating paths from reading slot 0
        // when no row exists.
        int n = batch.size;
        if (n == 0) {
            return;
        }
        
        int[] selected = batch.selected;
        DoubleColumnVector inputColVector = (DoubleColumnVector)batch.columns[columnNo];
        boolean[] nullPos = inputColVector.isNull;
        double[] vector = inputColVector.vector;
        
        if (inputColVector.noNulls) {
            // A repeating column keeps its one value in slot 0, so the whole batch is kept or
            // discarded by setting size to 0; selected and selectedInUse are left untouched.
            if (inputColVector.isRepeating) {
                //All must be selected. Do the evaluation on the first one and set selected to the same.
                if (leftValue <= vector[0] && vector[0] <= rightValue){
                    batch.size = 0;
                }
            }
            else {
                // Compaction in place works because newSize never passes j, so no index is
                // overwritten before it is read. Example: selected {0,2,5,7} holding 0.5, 3.0,
                // 9.0, 4.0 with range 1.0..5.0 keeps rows 0 and 5, leaving selected {0,5} and size
                // 2.
                if (batch.selectedInUse) {
                    int newSize = 0;
                    for (int j = 0; j != n; j++) {
                        int i = selected[j];
                        if (!(leftValue <= vector[i] && vector[i] <= rightValue)){
                            selected[newSize++] = i;
                        }
                    }
                    batch.size = newSize;
                }
                else {
                    // Rows 0 to n-1 are all live here, and passing row numbers are written into
                    // selected from the start. selectedInUse is raised only when at least one row
                    // was dropped, so a batch where every row passes keeps its plain layout.
                    int newSize = 0;
                    for (int i = 0; i != n; i++) {
                        if (!(leftValue <= vector[i] && vector[i] <= rightValue)) {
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
            // With nulls possible, a null in slot 0 of a repeating column stands for every row and
            // empties the batch without looking at the value.
            if (inputColVector.isRepeating) {
                //All must be selected. Do the evaluation on the first one and set selected to the same.
                if (!nullPos[0]) {
                    if (leftValue <= vector[0] && vector[0] <= rightValue){
                        //even entry 0 does not pass the filter
                        batch.size = 0;
                    }
                }
                else {
                 // NULLs don't match NOT BETWEEN
                    batch.size = 0;
                }
            }
            else {
                if (batch.selectedInUse) {
                    int newSize = 0;
                    for (int j = 0; j != n; j++) {
                        int i = selected[j];
                        // A row flagged null is never copied into selected, so it leaves the batch
                        // whatever double is stored under it.
                        if (!nullPos[i]) {
                            //if null skip
                            if (!(leftValue <= vector[i] && vector[i] <= rightValue)){
                                selected[newSize++] = i;
                            }
                        }
                    }
                    batch.size = newSize;
                }
                else {
                    int newSize = 0;
                    for (int i = 0; i != n; i++) {
                        if (!nullPos[i]) {
                          //if null skip
                            //keep all entries not in range (negative logic)
                        if (!(leftValue <= vector[i] && vector[i] <= rightValue)) {
                            selected[newSize++] = i;
                        }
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
        // Bounds are written with String.valueOf, so 1.0 becomes "1.0", text that Double.valueOf
        // in capture parses back to the same double.
        trace.attribute(ATTRIBUTE_COLUMNNO, columnNo);
        trace.attribute(ATTRIBUTE_LEFTVALUE, String.valueOf(leftValue));
        trace.attribute(ATTRIBUTE_RIGHTVALUE, String.valueOf(rightValue));
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        // The three fields are set from the element before the base capture runs; a missing or
        // non-numeric attribute makes the parse throw.
        columnNo = Integer.valueOf(inputNode.attributeValue(ATTRIBUTE_COLUMNNO));
        leftValue = Double.valueOf(inputNode.attributeValue(ATTRIBUTE_LEFTVALUE));
        rightValue = Double.valueOf(inputNode.attributeValue(ATTRIBUTE_RIGHTVALUE));
        super.capture(env, inputNode);
    }


}
