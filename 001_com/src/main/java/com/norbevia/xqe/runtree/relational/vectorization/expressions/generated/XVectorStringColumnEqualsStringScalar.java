/*
 * Tests each active row of one string column against a fixed string and writes 1 for equal or 0
 * otherwise into a long output column, with null rows getting 0. evaluate splits on whether the
 * input may hold nulls, whether it repeats and whether a selection vector filters the batch. The
 * scalar and both column numbers round-trip through dumpExtraInfo and capture as trace attributes.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.icu.text.Collator;

import org.dom4j.Element;

/**
 * resultColumn1[i] = columnA[i] == scalar1, where type of columnA is String and type of scalar1 is String
 */
public class XVectorStringColumnEqualsStringScalar extends XVectorExpression {
    private static final long serialVersionUID = 1L;

    private int columnNo;
    /**
     * The string every row is compared against; it is written to and read from the plan node's
     * value attribute.
     */
    private String value;
    private int outputColumnNo;
    /**
     * Collator taken from the data context on each evaluate call and kept in this field between
     * calls.
     */
    private Collator collator;
    
    public XVectorStringColumnEqualsStringScalar(int inColumnNo, String inValue, int inOutputColumnNo) {
      columnNo = inColumnNo;
      value = inValue;
      outputColumnNo = inOutputColumnNo;
    }
    
    /**
     * For each active row, writes 1 when StringUtil.compare of the row value and the scalar
     * returns 0 under the context's local collator, and 0 otherwise, null rows included. An empty
     * batch returns before anything is read.
     */
    @Override
     public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
         super.evaluate(context, batch);
         int n = batch.size;
         if (n == 0) {
             return;
         }
         
         collator = context.getLocalCollator();
         int[] selected = batch.selected;
         StringColumnVector inputColumnVector = (StringColumnVector) batch.columns[columnNo];
         LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
         boolean[] isNull = inputColumnVector.isNull;
         String[] vector = inputColumnVector.vector;
         long[] outputVector = outputColumnVector.vector;
         // Copied from the input because a repeating input yields a single result in slot 0 on
         // both the null-free and the nullable paths.
         outputColumnVector.isRepeating = inputColumnVector.isRepeating;

         if (inputColumnVector.noNulls) {
             // For example, if the repeating slot 0 and the scalar compare as equal,
             // outputVector[0] becomes 1 and, with isRepeating copied, stands for all n rows.
             if (inputColumnVector.isRepeating) {
                if (StringUtil.compare(collator, vector[0], value) == 0) {
                    outputVector[0] = 1;
                } else {
                    outputVector[0] = 0;
                }
             } else if (batch.selectedInUse) {
                 for (int j = 0; j < n; j++) {
                     int i = selected[j];
                     if (StringUtil.compare(collator, vector[i], value) == 0) {
                        outputVector[i] = 1;
                     } else {
                        outputVector[i] = 0;
                     }
                 }
             } else {
                 for (int i = 0; i < n; i++) {
                     if (StringUtil.compare(collator, vector[i], value) == 0) {
                        outputVector[i] = 1;
                     } else {
                        outputVector[i] = 0;
                     }
                 }
            }
         } else { 
             // input may contain nulls
             if (inputColumnVector.isRepeating) {
                 // A null repeating value makes the whole result 0 without calling compare.
                 if (!isNull[0]) {
                    if (StringUtil.compare(collator, vector[0], value) == 0) {
                        outputVector[0] = 1;
                    } else {
                        outputVector[0] = 0;
                    }
                 } else {
                     outputVector[0] = 0;
                 }
             } else {
                 if (batch.selectedInUse) { 
                     for (int j = 0; j < n; j++) {
                         int i = selected[j];
                         // Null rows get 0 and skip compare, so compare is not called for these
                         // rows.
                         if (!isNull[i]) {
                             if (StringUtil.compare(collator, vector[i], value) == 0) {
                                outputVector[i] = 1;
                             } else {
                                outputVector[i] = 0;
                             }
                         } else {
                             outputVector[i] = 0;
                         }
                     }
                 } else {
                     for (int i = 0; i < n; i++) {
                         if (!isNull[i]) {
                             if (StringUtil.compare(collator, vector[i], value) == 0) {
                                outputVector[i] = 1;
                             } else {
                                outputVector[i] = 0;
                             }
                         } else {
                             outputVector[i] = 0;
                         }
                     }
                 }
            }
        }
     }
    
    /**
     * Returns the output column index, where the 0/1 results are placed.
     */
    @Override
     public int getColumnNo() {
      return outputColumnNo;
     }
    
    /**
     * Records the input column, the scalar and the output column under the names capture expects.
     */
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute("columnNo", columnNo);
        trace.attribute("value", value);
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    
    /**
     * Runs the base class's capture first, then restores the fields from attributes; a missing or
     * non-numeric column number makes Integer.valueOf throw NumberFormatException.
     */
    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        super.capture(env, inputNode);
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        value = inputNode.attributeValue("value");
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
    }
}
