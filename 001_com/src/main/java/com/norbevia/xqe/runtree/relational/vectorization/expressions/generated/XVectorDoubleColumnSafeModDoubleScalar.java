/*
 * Computes the remainder of each row of one double column by a fixed double constant and writes it
 * into another double column of the batch. A zero constant turns the whole output into one
 * repeated null. evaluate copies the input's null and repeating flags to the output, then chooses
 * a loop based on repetition, nulls and the selection vector. The constant comes from the
 * constructor or from capture, and dumpExtraInfo writes the attribute names that capture reads.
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
 * Modulo of a double column by a double scalar; a zero divisor yields null.
 */
public class XVectorDoubleColumnSafeModDoubleScalar extends XVectorExpression {

    private static final long serialVersionUID = 1L;

    
    private int columnNo;
    /**
     * The constructor takes any Number through doubleValue, so an Integer 3 is stored as 3.0.
     */
    private double value;
    private int outputColumnNo;

    public XVectorDoubleColumnSafeModDoubleScalar() {
    }

    public XVectorDoubleColumnSafeModDoubleScalar(int inColumnNo, Number inValue, int inOutputColumnNo) {
        this.columnNo = inColumnNo;
        this.value = inValue.doubleValue();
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
            // The output format is built only once, from the input column's format and no second
            // format, because the divisor is a constant.
            outputColumnVector.setFormatID("Divide", 
                                            inputColumnVector.getFormatId(), 
                                            FormatId.INVALID_FORMAT_FID);
        }
        
        int[] selected = batch.selected;

        double[] vector = inputColumnVector.vector;
        boolean[] inputIsNull = inputColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;
        
        double[] outputVector = outputColumnVector.vector;

        // The flags start as copies of the input's; the zero branch overrides them, and the null
        // branches copy per-row flags.
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;

        
        // handle zero divisor first
        if (value == 0d) {
            // This check runs first, so a constant of 0.0 or -0.0 nulls every row whatever the
            // input; only slot 0 is set because the output is marked repeating.
            outputColumnVector.noNulls = false;
            outputColumnVector.isRepeating = true;
            outputColumnVector.isNull[0] = true;
        } else if (inputColumnVector.isRepeating) {
            // output vector constant
            outputVector[0] = vector[0] % value;
            // A repeating input needs only slot 0, for example a repeated 10.0 with constant 3.0
            // gives a repeated 1.0, and its null flag is carried over.
            outputIsNull[0] = inputIsNull[0];
        } else if (inputColumnVector.noNulls) {
            // No output nulls are possible here since noNulls was copied from the input, so only
            // values are written.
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
            // Values are computed at null positions too, but the copied isNull flags mark those
            // rows null.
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
                // One array copy after the loop covers the flags of rows 0 to n-1.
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
        // Double.valueOf parses the text that dumpExtraInfo writes with String.valueOf, so the
        // constant comes back unchanged.
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        value = Double.valueOf(inputNode.attributeValue("value"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
        super.capture(env, inputNode);
    }

}
