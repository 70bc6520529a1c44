/*
 * Takes the tail of each row of a string column from a fixed 1-based start position, counted in
 * Unicode code points, and writes it to an output column. evaluate walks the batch by its layout
 * and carries null status across, calling subString only for non-null rows. capture and
 * dumpExtraInfo share the same three attribute names, so a dumped plan reloads with the same
 * start.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.character;

import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorSubstring2Args extends XVectorExpression {

    // Constants name of attribute
    private static final String ATTRIBUTE_COLUMNNO = "columnNo";
    private static final String ATTRIBUTE_OUTPUTCOLUMNNO = "outputColumnNo";
    private static final String ATTRIBUTE_START = "start";

    private static final long serialVersionUID = 1L;
    private static final String EMPTY_STRING = "";

    private int columnNo;
    private int outputColumnNo;
    private int start;

    /**
     * The start may be any Number and is cut to int by intValue.
     */
    public XVectorSubstring2Args(int theColumnNo, Object theStartPosition, int theOutputColumnNo) {
        columnNo = theColumnNo;
        start = ((Number) theStartPosition).intValue();
        outputColumnNo = theOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) {
        super.evaluate(context, batch);

        int n = batch.size;

        // nothing to do
        if (n == 0)
            return;

        int[] selected = batch.selected;
        StringColumnVector inputColumnVector = (StringColumnVector) batch.columns[columnNo];
        StringColumnVector outputColumnVector = (StringColumnVector) batch.columns[outputColumnNo];
        String[] vector = inputColumnVector.vector;

        // A repeating input is handled through slot 0 alone, and a null there makes every output
        // row null.
        if (inputColumnVector.isRepeating) {
            outputColumnVector.isRepeating = true;

            // case 1: input col is repeating and has a null value
            if (!inputColumnVector.noNulls && inputColumnVector.isNull[0]) {
                outputColumnVector.isNull[0] = true;
                outputColumnVector.noNulls = false;
            }
            // case 2: non-null repeating input col
            else {
                outputColumnVector.noNulls = true;
                outputColumnVector.set(0, subString(vector[0]));
            }
        } else {
            outputColumnVector.isRepeating = false;

            // case 3: selection is being used
            if (batch.selectedInUse) {
                // With a selection, only the indexes listed in selected are written, each with its
                // own isNull flag.
                if (!inputColumnVector.noNulls) {
                    outputColumnVector.noNulls = false;
                    for (int i = 0; i != n; i++) {
                        int j = selected[i];

                        // for non-null entries in input, set the entries in the
                        // output
                        if (!inputColumnVector.isNull[j]) {
                            outputColumnVector.isNull[j] = false;
                            outputColumnVector.set(j, subString(vector[j]));
                        } else {
                            outputColumnVector.isNull[j] = true;
                        }
                    }
                } else {
                    // all non-null values
                    outputColumnVector.noNulls = true;
                    for (int i = 0; i != n; i++) {
                        int j = selected[i];

                        outputColumnVector.isNull[j] = false;
                        outputColumnVector.set(j, subString(vector[j]));
                    }
                }
            }
            // case 4: no selection is used
            else {
                // Without a selection, the first n null flags are copied at once, and only
                // non-null rows are computed.
                if (!inputColumnVector.noNulls) {
                    // make a copy of the array
                    System.arraycopy(inputColumnVector.isNull, 0, outputColumnVector.isNull, 0, n);
                    outputColumnVector.noNulls = false;
                    for (int i = 0; i != n; i++) {
                        if (!inputColumnVector.isNull[i]) {
                            outputColumnVector.set(i, subString(vector[i]));
                        }
                    }
                } else {
                    // all non-null values
                    outputColumnVector.noNulls = true;
                    for (int i = 0; i != n; i++) {
                        outputColumnVector.isNull[i] = false;
                        outputColumnVector.set(i, subString(vector[i]));
                    }
                }
            }
        }
    }

    /**
     * Returns value from code point position start to its end. For "abcdef", start 3 gives begin
     * offset 2 and the result "cdef".
     */
    private String subString(String value) {
        int inputStrLenInCodeunits = value.length();
        int inputStrLenInChars = Character.codePointCount(value, 0, inputStrLenInCodeunits);

        // A start past the last character yields an empty string, so start 7 on "abcdef" returns
        // "".
        if (start > inputStrLenInChars) {
            return EMPTY_STRING;
        }
        // A negative start returns the whole string when start plus the length is at least 0, and
        // an empty string otherwise. Start -2 on "abcdef" gives "abcdef", while start -7 gives "".
        if (start < 0) {
            if (start + inputStrLenInChars < 0) {
                return EMPTY_STRING;
            }
            return value;
        }
        // An empty input gives an empty string here, as with start 0 on "".
        if (inputStrLenInChars < 1) {
            return EMPTY_STRING;
        }
        // A start of 0 is treated as 1, which keeps the whole string.
        if (start == 0) {
            start = 1;
        }
        if (start < 0) {
            start = start + inputStrLenInChars + 1;
        }
        if (start < 1) {
            return "";
        }
        // For "abcdef" with start 3, endPosition is 3 + 6 - 1 = 8, which is at least 6, so the
        // rest of the string from offset 2 is returned.
        int endPosition = start + inputStrLenInChars - 1;
        // We are confident from previous statements the following positions are
        // valid
        // since start is at least 1 and its not after string end
        int begin = value.offsetByCodePoints(0, start - 1);

        if (endPosition >= inputStrLenInChars) {
            return value.substring(begin);
        } else {
            // End position is in string, now to create the substring
            int end = value.offsetByCodePoints(0, endPosition);
            return value.substring(begin, end);
        }
    }

    @Override
    public int getColumnNo() {
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute(ATTRIBUTE_COLUMNNO, columnNo);
        trace.attribute(ATTRIBUTE_OUTPUTCOLUMNNO, outputColumnNo);
        trace.attribute(ATTRIBUTE_START, start);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        // Each attribute must be present and a plain integer, or Integer.valueOf throws
        // NumberFormatException.
        columnNo = Integer.valueOf(inputNode.attributeValue(ATTRIBUTE_COLUMNNO));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue(ATTRIBUTE_OUTPUTCOLUMNNO));
        start = Integer.valueOf(inputNode.attributeValue(ATTRIBUTE_START));

        super.capture(env, inputNode);
    }

}
