/*
 * Computes the remainder of each row of a double column by a fixed long constant and writes into a
 * double output column of the batch; a zero constant makes the output one repeated null. evaluate
 * copies the input's flags, then runs the loop that fits repetition, nulls and the selection
 * vector. The constant is widened to double by %, so 7.5 % 2 gives 1.5.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * Modulo of a double column by a long scalar; a zero divisor yields null.
 */
public class XVectorDoubleColumnSafeModLongScalar extends XVectorExpression {

    private static final long serialVersionUID = 1L;

    
    private int columnNo;
    /**
     * The constructor stores inValue.longValue(), so a Double 2.9 becomes 2 and 0.5 becomes 0,
     * which later nulls every row.
     */
    private long value;
    private int outputColumnNo;

    public XVectorDoubleColumnSafeModLongScalar() {
    }

    public XVectorDoubleColumnSafeModLongScalar(int inColumnNo, Number inValue, int inOutputColumnNo) {
        this.columnNo = inColumnNo;
        this.value = inValue.longValue();
        this.outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
        super.evaluate(context, batch);

        int n = batch.size;
                
        if (n == 0) {
            return;        
        }
        
        DoubleColumnVector inputColumnVector = (DoubleColumnVector) batch.columns[columnNo];
        DoubleColumnVector outputColumnVector = (DoubleColumnVector) batch.columns[outputColumnNo];
        
        //set format id on the first call
        
        if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID) {
            // The format is set only once, from the input column and no second format.
            outputColumnVector.setFormatID("Divide", 
                                            inputColumnVector.getFormatId(), 
                                            FormatId.INVALID_FORMAT_FID);
        }
        
        int[] selected = batch.selected;

        double[] vector = inputColumnVector.vector;
        boolean[] inputIsNull = inputColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;
        
        double[] outputVector = outputColumnVector.vector;

        // The output inherits the input's flags; only the zero-constant branch overrides them.
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;

        
        // handle zero divisor first
        if (value == 0L) {
            // A zero constant nulls every row at once through a repeating null in slot 0.
            outputColumnVector.noNulls = false;
            outputColumnVector.isRepeating = true;
            outputColumnVector.isNull[0] = true;
        } else if (inputColumnVector.isRepeating) {
            // output vector constant
            outputVector[0] = vector[0] % value;
            // For a repeating input only slot 0 is computed and flagged, for example a repeated
            // 10.5 with constant 4 gives 2.5.
            outputIsNull[0] = inputIsNull[0];
        } else if (inputColumnVector.noNulls) {
            // With no input nulls, noNulls stays true and only values are written.
            if (batch.selectedInUse) {

                for(int j = 0; j != n; j++) {
                    int i = selected[j];
                    outputVector[i] = vector[i] % value;
                }

            } else {
                for(int i = 0; i != n; i++) {
                    outputVector[i] = vector[i] % value;
                }
            }
        } else {   /* there are nulls */
            // Null rows still get a computed value, but the copied isNull flags hide it.
            if (batch.selectedInUse) {
                for(int j = 0; j != n; j++) {
                    int i = selected[j];
                    outputVector[i] = vector[i] % value;
                    outputIsNull[i] = inputIsNull[i];
                }
            } else {
                for(int i = 0; i != n; i++) {
                    outputVector[i] = vector[i] % value;
                }
                // A single copy after the loop covers the flags of rows 0 to n-1.
                System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
            }
        }
    }

    @Override
    public int getColumnNo() {
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, 
                              boolean includeRuntimeSpecifics) {
        trace.attribute("columnNo", columnNo);
        trace.attribute("value", String.valueOf(value));
        trace.attribute("outputColumnNo", outputColumnNo);
        trace.attribute("dataType", dataType.toString());
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        // Long.valueOf parses the text that dumpExtraInfo writes with String.valueOf, so the
        // constant round-trips.
        value = Long.valueOf(inputNode.attributeValue("value"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
        super.capture(env, inputNode);
    }

}
