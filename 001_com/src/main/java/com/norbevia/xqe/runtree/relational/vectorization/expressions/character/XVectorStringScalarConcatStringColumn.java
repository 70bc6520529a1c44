/*
 * Builds a string column that pairs a fixed scalar string with each row of an input string column,
 * passing both to the output vector's append with the scalar first. One pass over the batch
 * handles the repeating, selected and dense layouts. Input rows that are null stay null in the
 * output and never reach append. capture and dumpExtraInfo use the same four attribute names.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.character;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorStringScalarConcatStringColumn extends XVectorExpression {
    private static final long serialVersionUID = 1L;

    /**
     * columnNo is the batch index of the input column, value is the scalar placed ahead of each
     * row's string, and outputColumnNo is the batch index of the column this expression fills.
     */
    private int columnNo;
    private String value;
    private int outputColumnNo;

    public XVectorStringScalarConcatStringColumn(String inValue, int inColumnNo, int inOutputColumnNo) {
        value = inValue;
        columnNo = inColumnNo;
        outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) {
        int n = batch.size;

        // An empty batch returns before super.evaluate, so nothing runs for it.
        if (n == 0)
            return;

        super.evaluate(context, batch);
        int[] selected = batch.selected;

        StringColumnVector inputColumnVector = (StringColumnVector) batch.columns[columnNo];
        StringColumnVector outputColumnVector = (StringColumnVector) batch.columns[outputColumnNo];
        String[] vector = inputColumnVector.vector;

        // The output's noNulls copies the input's. When the input may hold nulls, the output is
        // marked as possibly holding them even if this batch has none.
        if (inputColumnVector.noNulls) {
            outputColumnVector.noNulls = true;
            if (inputColumnVector.isRepeating) {
                outputColumnVector.isRepeating = true;
                // A repeating input stands for every row through slot 0, so a single append fills
                // the whole batch.
                outputColumnVector.append(0, value, vector[0]);
            } else if (batch.selectedInUse) {
                // With a selection, only the row indexes in the first n entries of selected are
                // written, and other slots keep what they held.
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    outputColumnVector.append(i, value, vector[i]);
                }
                outputColumnVector.isRepeating = false;
            } else {
                for (int i = 0; i != n; i++) {
                    outputColumnVector.append(i, value, vector[i]);
                }
                outputColumnVector.isRepeating = false;
            }
        } else {
            outputColumnVector.noNulls = false;
            if (inputColumnVector.isRepeating) {
                outputColumnVector.isRepeating = true;
                outputColumnVector.isNull[0] = inputColumnVector.isNull[0];
                // A null repeating input skips append and leaves slot 0 marked null, which covers
                // every row.
                if (!inputColumnVector.isNull[0]) {
                    outputColumnVector.append(0, value, vector[0]);
                }
            } else if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    // A null row is not passed to append, and its isNull flag is copied from the
                    // input so the output row reads as null.
                    if (!inputColumnVector.isNull[i]) {
                        outputColumnVector.append(i, value, vector[i]);
                    }
                    outputColumnVector.isNull[i] = inputColumnVector.isNull[i];
                }
                outputColumnVector.isRepeating = false;
            } else {
                for (int i = 0; i != n; i++) {
                    if (!inputColumnVector.isNull[i]) {
                        outputColumnVector.append(i, value, vector[i]);
                    }
                    outputColumnVector.isNull[i] = inputColumnVector.isNull[i];
                }
                outputColumnVector.isRepeating = false;
            }
        }
    }

    @Override
    public int getColumnNo() {
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute("dataType", dataType);
        trace.attribute("columnNo", columnNo);
        trace.attribute("value", String.valueOf(value));
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        // capture needs a dataType attribute, since dom4j's attribute returns null when it is
        // absent and getValue would then throw.
        dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        value = inputNode.attributeValue("value");
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        super.capture(env, inputNode);
    }
}
