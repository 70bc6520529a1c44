/*
 * Tests each row of one string column against a fixed string value. It writes 1 into a long output
 * column where the row's value orders before that value under the context's collator, and 0 where
 * it does not or is null. evaluate branches on whether the input may hold nulls, then on whether
 * it repeats, then on whether the batch's selected index list is in use. The input's repeating
 * flag is copied to the output, so a constant input yields a single result in slot 0.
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

public class XVectorStringColumnLessThanStringScalar extends XVectorExpression {
    private static final long serialVersionUID = 1L;
    private int columnNo;
    /**
     * Right-hand operand set at construction or by capture; every row is compared against this one
     * value.
     */
    private String value;
    private int outputColumnNo;
    /**
     * Reassigned from the context on each non-empty evaluate call and read only within that call.
     */
    private Collator collator;

    public XVectorStringColumnLessThanStringScalar(int inColumnNo, String inValue, int inOutputColumnNo) {
        columnNo = inColumnNo;
        value = inValue;
        outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
        super.evaluate(context, batch);

        int n = batch.size;
        if(n == 0)
            return;

        this.collator = context.getLocalCollator();
        int[] selected = batch.selected;
        StringColumnVector inputColumnVector = (StringColumnVector) batch.columns[columnNo];
        LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
        boolean[] isNull = inputColumnVector.isNull;
        String[] vector = inputColumnVector.vector;
        long[] outputVector = outputColumnVector.vector;
        // A repeating input yields a repeating output in which only slot 0 is written. A null in
        // slot 0 therefore gives 0 for every row.
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;

        if(inputColumnVector.noNulls) {
            if(inputColumnVector.isRepeating) {
            	if (StringUtil.compare(collator, vector[0], value) < 0 ) {
                    outputVector[0] = 1;
               } else {
                    outputVector[0] = 0;
               }
           }  else if (batch.selectedInUse){
                // Only the n indexes listed in selected are written; unselected slots keep their
                // earlier contents.
                for(int j = 0; j < n; j++) {
                   int i = selected[j];
                     if (StringUtil.compare(collator, vector[i], value) < 0) {
                         outputVector[i] = 1;
                     } else {
                         outputVector[i] = 0;
                     }
                }
            } else {
                for(int i = 0 ; i < n; i++) {
                     if (StringUtil.compare(collator, vector[i], value) < 0) {
                           outputVector[i] = 1;
                     } else {
                           outputVector[i] = 0;
                     }
                }
            }

        } else {           
            if (inputColumnVector.isRepeating) {
               if (!isNull[0]) {
                   if (StringUtil.compare(collator, vector[0], value) < 0 ) {
                       outputVector[0] = 1;
                   } else {
                       outputVector[0] = 0;
                   }
               } else {
                    outputVector[0] = 0;
               }
           } else if ( batch.selectedInUse) {
                for(int j = 0 ; j < n; j++) {
                    int i = selected[j];
                    // Null rows get 0 without consulting the collator.
                    if (!isNull[i]) {
                        if (StringUtil.compare(collator, vector[i] , value) < 0) {
                            outputVector[i] = 1;
                        } else {
                             outputVector[i] = 0;
                        }
                    } else {
                         outputVector[i] = 0;
                    }
                }
            } else {
                for(int i = 0; i < n; i++) {
                    if(!isNull[i]) {
                        if (StringUtil.compare(collator, vector[i], value) < 0) {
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

    @Override
    public int getColumnNo()
    {
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute("columnNo", columnNo);
        trace.attribute("value", value);
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        // Base-class state is captured before this class's own attributes, which use the names
        // dumpExtraInfo writes. A missing columnNo or outputColumnNo makes Integer.valueOf throw
        // NumberFormatException.
        super.capture(env, inputNode);
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        // The comparison value is the raw attribute text; if the attribute is absent, dom4j
        // returns null and value becomes null.
        value = inputNode.attributeValue("value");
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
    }
}
