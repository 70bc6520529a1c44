/*
 * Takes a substring of each row of a string column, using a fixed 1-based start and a length
 * counted in Unicode code points, and writes it to an output column. evaluate walks the batch by
 * its layout (repeating, selected or dense) and copies null status from input to output. It calls
 * subString only for non-null rows, and subString holds all the position rules. capture and
 * dumpExtraInfo use the same four attribute names, so a dumped plan reloads with the same
 * settings.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.character;

import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorSubstring extends com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression {

    // Constants name of attribute
    private static final String ATTRIBUTE_COLUMNNO = "columnNo";
    private static final String ATTRIBUTE_OUTPUTCOLUMNNO = "outputColumnNo";
    private static final String ATTRIBUTE_START = "start";
    private static final String ATTRIBUTE_LENGTH = "length";

    private static final long serialVersionUID = 1L;
    private static final String EMPTY_STRING = "";

    private int columnNo;
    private int outputColumnNo;
    private int start;
    private int length;

    /**
     * The start and length arrive as any Number and are cut to int by intValue, so a start of 2.7
     * becomes 2.
     */
    public XVectorSubstring(int theColumnNo, Object theStartPosition, Object theNumberOfChars, int theOutputColumnNo) {
        columnNo = theColumnNo;
        start = ((Number) theStartPosition).intValue();
        length = ((Number) theNumberOfChars).intValue();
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

        // A repeating input is handled through slot 0 alone, which stands for every row.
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
                // With a selection, only the indexes in selected are written. Each gets its own
                // isNull flag so that rows outside the selection are left alone.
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
                // Without a selection, the first n null flags are copied in one arraycopy, and
                // then only the non-null rows are computed.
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
     * Returns length code points of value starting at position start. For "abcdef" with start 2
     * and length 3, endPosition is 4, begin is offset 1 and end is offset 4, giving "bcd".
     */
    private String subString(String value) {
        int inputStrLenInCodeunits = value.length();
        // Positions count code points, so a surrogate pair is one character; offsetByCodePoints
        // turns positions back into char offsets.
        int inputStrLenInChars = Character.codePointCount(value, 0, inputStrLenInCodeunits);

        // A start past the last character yields an empty string, as with start 7 on "abcdef".
        if (start > inputStrLenInChars) {
            return EMPTY_STRING;
        }
        // A start below 1 gives the whole string when length is negative and an empty string
        // otherwise.
        if (start < 1) {
            if (length < 0) {
                return value;
            } else {
                return EMPTY_STRING;
            }
        }

        // A negative length means no limit, so everything from start to the end is returned: start
        // 3 on "abcdef" gives "cdef".
        if (length < 0) {
            int cpOffset = value.offsetByCodePoints(0, start - 1);
            return value.substring(cpOffset);
        } else if (length < 1) {
            return EMPTY_STRING;
        } else {
            if (start == 0)
                start = 1;

            if (start < 0) {
                start = start + inputStrLenInChars + 1;
            }
            if (start < 1) {
                return EMPTY_STRING;
            }
            // The end is computed as a long so that a start plus a length near Integer.MAX_VALUE
            // cannot wrap around to a negative int.
            long endPosition = (long) start + length - 1;
            // We are confident from previous statements the following positions
            // are valid
            // since start is at least 1 and its not after string end
            int begin = value.offsetByCodePoints(0, start - 1);

            // An end at or beyond the last character keeps the rest of the string. Otherwise
            // endPosition is below the string length, so the int cast below cannot lose bits.
            if (endPosition >= inputStrLenInChars) {
                return value.substring(begin);
            } else {
                // End position is in string, now to create the substring
                int end = value.offsetByCodePoints(0, (int) endPosition);
                return value.substring(begin, end);
            }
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
        trace.attribute(ATTRIBUTE_LENGTH, length);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        // Each attribute must be present and a plain integer, or Integer.valueOf throws
        // NumberFormatException.
        columnNo = Integer.valueOf(inputNode.attributeValue(ATTRIBUTE_COLUMNNO));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue(ATTRIBUTE_OUTPUTCOLUMNNO));
        start = Integer.valueOf(inputNode.attributeValue(ATTRIBUTE_START));
        length = Integer.valueOf(inputNode.attributeValue(ATTRIBUTE_LENGTH));

        super.capture(env, inputNode);
    }

}
