/*
 * Tests each row of one timestamp column against a fixed timestamp and writes 1 where they differ
 * and 0 where they are equal into a long output column. The output takes the input's repeating and
 * noNulls flags. A null input row sets the output null flag instead of producing 0 or 1. With a
 * selection list only the listed positions are written; without one, rows 0 to n-1 are written.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorTimestampColumnNotEqualsTimestampScalar extends XVectorExpression {
	private static final long serialVersionUID = 1L;
private int columnNo;
/**
 * The fixed right-hand timestamp; each row's compareTo against it decides between 1 and 0, so
 * value T with rows [T, U] gives [0, 1].
 */
private TimestampColumnVector.UnixTimestamp value;
private int outputColumnNo;

public XVectorTimestampColumnNotEqualsTimestampScalar(int inColNum, TimestampColumnVector.UnixTimestamp inValue, int inOutputColumnNo) {
columnNo = inColNum;
value = inValue;
outputColumnNo = inOutputColumnNo;
}

@Override
public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
super.evaluate(context, batch);

int n = batch.size;
if (n == 0) {
    return;
}
int[] selected = batch.selected;

TimestampColumnVector inputColVector = (TimestampColumnVector) batch.columns[columnNo];
TimestampColumnVector.UnixTimestamp[] vector = inputColVector.vector;
boolean[] isNull = inputColVector.isNull;
LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
long[] outputVector = outputColumnVector.vector;
boolean[] outputIsNull = outputColumnVector.isNull;
// Copied from the input, so a repeating input yields a repeating result held in slot 0.
outputColumnVector.isRepeating = inputColVector.isRepeating;
outputColumnVector.noNulls = inputColVector.noNulls;

if (inputColVector.noNulls) {

    if (inputColVector.isRepeating) {
            if(vector[0].compareTo(value) != 0)
            	outputVector[0] = 1;
            else
            	outputVector[0] = 0;
    } else {
    	if(batch.selectedInUse) {
            for(int j=0; j < n; j++) {
                int i = selected[j];
                if(vector[i].compareTo(value) != 0)
                	outputVector[i] = 1;
                else
                	outputVector[i] = 0;
            }
        } else {
            for(int i = 0; i < n; i++) {
                if(vector[i].compareTo(value) != 0)
                	outputVector[i] = 1;
                else
                	outputVector[i] = 0;            }

      }
    }
} else { // inputColVector.noNulls == false

    // Repeating property will not change.
    if (inputColVector.isRepeating) {

            // The elses bind by nesting: the first belongs to the compareTo test and the second to
            // the null test. A repeated null value therefore sets only outputIsNull[0] and leaves
            // outputVector[0] unchanged.
            if (!isNull[0])
            if(vector[0].compareTo(value) != 0)
            	outputVector[0] = 1;
            else
            	outputVector[0] = 0;
            else
            outputIsNull[0] = true; 
    } else {
    	if(batch.selectedInUse) {
            for(int j=0; j < n; j++) {
                int i = selected[j];
                // Null input rows set the output null flag. Non-null rows leave any earlier null
                // flag in that slot as it was.
                if(!isNull[i]) {
                if(vector[i].compareTo(value) != 0)
                	outputVector[i] = 1;
                else
                	outputVector[i] = 0;
                } else
                	outputIsNull[i] = true;
            }
        } else {
            // The same per-row rule applies without a selection list, walking positions 0 to n-1.
            for(int i = 0; i < n; i++) {
            	if(!isNull[i]) {
                if(vector[i].compareTo(value) != 0)
                	outputVector[i] = 1;
                else
                	outputVector[i] = 0;
            }  else
            	outputIsNull[i] = true;
          } 

    }
}
}

}

@Override
public int getColumnNo() {
    return outputColumnNo;
}

@Override
public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
    trace.attribute("columnNo", columnNo);
    // String.valueOf turns a null value into the text "null" instead of throwing.
    trace.attribute("value", String.valueOf(value));
    trace.attribute("outputColumnNo", outputColumnNo);
}

/**
 * Only the two column indexes are restored. The compared value is not read from the node.
 */
@Override
public void capture(PlanningEnvironment env, Element inputNode) {
    // Base capture runs first, then both indexes are parsed; a missing attribute makes
    // Integer.valueOf throw NumberFormatException.
    super.capture(env, inputNode);

    columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
    outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
}
}
