/*
 * Compares each string in one column of a vectorized row batch against a fixed string under the
 * context's collator. It writes 1 where the column value sorts after that string and 0 otherwise,
 * and null rows also get 0. The column indexes and the string come from the constructor or from
 * capture, and dumpExtraInfo writes them under the attribute names capture reads. The output takes
 * on the input's repeating flag, so a repeating input yields a single result in slot 0.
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

public class XVectorStringColumnGreaterThanStringScalar extends XVectorExpression {

    private static final long serialVersionUID = 1L;

    /**
     * Batch index of the StringColumnVector being tested.
     */
    private int columnNo;
    /**
     * The right-hand operand used for every row; it is passed to StringUtil.compare as it is.
     */
    private String value;

    private int outputColumnNo;
    /**
     * Reassigned from the context at the start of each evaluate that has rows, so its value comes
     * from the latest batch, not from construction.
     */
    private Collator collator;

    public XVectorStringColumnGreaterThanStringScalar(int inColumnNo, String inValue, int inOutputColumnNo) {
        columnNo = inColumnNo;
        value = inValue;
        outputColumnNo = inOutputColumnNo;
    }

    /** Returns the result column number. */
    @Override
    public int getColumnNo() {
        return outputColumnNo;
    }

    /**
     * Fills outputVector for the active rows: with selectedInUse only the indexes in
     * selected[0..n-1] are written, otherwise rows 0 to n-1. A row becomes 1 only when the
     * comparison result is positive, so a column value equal to value gives 0.
     */
    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
        super.evaluate(context, batch);

        int n = batch.size;
        // An empty batch returns before the collator field or the output flags are changed.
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
        // Copying the flag means a repeating input is answered by slot 0 alone, which both
        // repeating branches below write.
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;

        // Without nulls, the null flags are skipped entirely.
        if (inputColumnVector.noNulls) {
            if (inputColumnVector.isRepeating) {
                if (StringUtil.compare(collator, vector[0], value) > 0) {
                    outputVector[0] = 1;
                } else {
                    outputVector[0] = 0;
                }
            } else if (batch.selectedInUse) {
                for (int j = 0; j < n; j++) {
                    int i = selected[j];
                    if (StringUtil.compare(collator, vector[i], value) > 0) {
                        outputVector[i] = 1;
                    } else {
                        outputVector[i] = 0;
                    }
                }
            } else {
                for (int i = 0; i < n; i++) {
                    if (StringUtil.compare(collator, vector[i], value) > 0) {
                        outputVector[i] = 1;
                    } else {
                        outputVector[i] = 0;
                    }
                }
            }
        } else {
            // Here each examined row, or slot 0 when repeating, is null-checked first, and a null
            // writes 0.
            if (inputColumnVector.isRepeating) {
                if (!isNull[0]) {
                    if (StringUtil.compare(collator, vector[0], value) > 0) {
                        outputVector[0] = 1;
                    } else {
                        outputVector[0] = 0;
                    }
                } else {
                    outputVector[0] = 0;
                }
            } else if (batch.selectedInUse) {
                for (int j = 0; j < n; j++) {
                    int i = selected[j];
                    if(!isNull[i]) {
                        if (StringUtil.compare(collator, vector[i], value) > 0) {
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
                    if(!isNull[i]) {
                        if (StringUtil.compare(collator, vector[i], value) > 0) {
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

    /**
     * Writes the index, the string and the output index under the names that capture reads back.
     */
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute("columnNo", columnNo);
        trace.attribute("value", value);
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    /**
     * The base class sees the node first, then the indexes are parsed; Integer.valueOf throws
     * NumberFormatException when an attribute is missing or is not an integer.
     */
    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        super.capture(env, inputNode);
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        // The value is taken as raw attribute text; a missing attribute leaves value null.
        value = inputNode.attributeValue("value");
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
    }

}
