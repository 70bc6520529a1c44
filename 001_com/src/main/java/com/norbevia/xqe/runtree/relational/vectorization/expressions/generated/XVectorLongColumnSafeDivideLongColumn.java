package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.NullUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * This class represents a vectorized division expression for a long type columns. 
 * This division is safe against divide by zero, so for any number divided by 0, the result is null.
 * 
 * 
 * Nulls of both inputs are propagated to the result before the computation.
 * <p>
 *    outputVector[i] =  isNull[i] ? null : inputColumnLeft[i] / inputColumnRight[i];
 */

public class XVectorLongColumnSafeDivideLongColumn extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    private int colNum1; 
    private int colNum2;
    private int outputColumnNo;
    
    public XVectorLongColumnSafeDivideLongColumn()
    {
        super();
    }

    public XVectorLongColumnSafeDivideLongColumn(int inColNum1, int inColNum2, int inOutputColumnNo)
    {
        super();
        this.colNum1 = inColNum1;
        this.colNum2 = inColNum2;
        this.outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
    {
        // The base evaluate runs first, before this expression reads the batch.
        super.evaluate(context, batch);

        // handle the case where the batch is empty.
        final int n = batch.size;
        if (n == 0)
        {
            return;
        }
        final LongColumnVector inputColumnVector1 = (LongColumnVector) batch.columns[colNum1];
        final LongColumnVector inputColumnVector2 = (LongColumnVector) batch.columns[colNum2];
        final DoubleColumnVector outputColumnVector = (DoubleColumnVector) batch.columns[outputColumnNo];
        if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID) {
            outputColumnVector.setFormatID("Divide", inputColumnVector1.getFormatId(), inputColumnVector2.getFormatId());
        }
        
        int[] selected = batch.selected;
        final long[] vector1 = inputColumnVector1.vector;   
        final long[] vector2 = inputColumnVector2.vector;   
        final double[] outputVector = outputColumnVector.vector;
        
        // the output repeats if both inputs repeat or if either input is a repeating null.
        outputColumnVector.isRepeating = ( inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) 
                                || (inputColumnVector1.isRepeating && !inputColumnVector1.noNulls && inputColumnVector1.isNull[0])  
                                || (inputColumnVector2.isRepeating && !inputColumnVector2.noNulls && inputColumnVector2.isNull[0]);

        // Handle nulls first
        NullUtil.propagateNulls(inputColumnVector1, inputColumnVector2, outputColumnVector, selected, n, batch.selectedInUse);
        
        // handle divide by 0 first
        if (inputColumnVector2.isRepeating && (vector2[0] == 0 || inputColumnVector2.isNull[0])){
            // set all null
            outputColumnVector.noNulls = false;
            outputColumnVector.isRepeating = true;
            outputColumnVector.isNull[0] = true;
            
        }else if (inputColumnVector1.isRepeating && inputColumnVector1.isNull[0]){
            // inputColumnVector2 cannot be a repeating 0 or a repeating null here (the preceding case),
            // and all resulting computation results are null,
            // so the output is repeating and null as well.
            outputColumnVector.noNulls = false;
            outputColumnVector.isRepeating = true;
            outputColumnVector.isNull[0] = true;
            
        }else if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating){ 
            // case all repeating and can both be divided
            outputVector[0] = (double) vector1[0] / vector2[0] ;
            
        }else if (inputColumnVector1.noNulls && inputColumnVector2.noNulls)
        {
            // The repeating divisor reaching this branch is already known to be non-zero and
            // non-null, so the loops skip the per-row zero test.
            if(inputColumnVector2.isRepeating){
                // input1 is not repeating
                // input2 is repeating and not a zero
                if (batch.selectedInUse)
                    for (int j = 0; j != n; j++) {
                        int i = selected[j];
                        // The repeating divisor is always read from entry 0, never from index i.
                        outputVector[i] = (double) vector1[i] / vector2[0];
                    }
                else
                    for (int i = 0; i != n; i++) {
                        outputVector[i] = (double) vector1[i] / vector2[0];
                    }
                
            }else{
                // input1 may or may not be repeating, and has no nulls. 
                // input2 (is not repeating) and has no nulls 
                // we have to make sure that the value is not zero though.
                
                if (batch.selectedInUse){
                    for (int j = 0; j != n; j++) {
                        int i = selected[j];
                        long denominator = vector2[i];
                        // A zero divisor would give Infinity or NaN, so such a row is marked null
                        // instead and its output value is left unwritten.
                        if (denominator != 0){
                            outputVector[i] = (double) vector1[inputColumnVector1.isRepeating ? 0 : i] / denominator;
                        }else{
                            // Once a zero divisor is found, noNulls is cleared so consumers
                            // consult isNull.
                            outputColumnVector.noNulls = false;
                            outputColumnVector.isNull[i] = true;
                        }
                    }
                }else {
                    for (int i = 0; i != n; i++) {
                        long denominator = vector2[i];
                        if (denominator != 0){
                            outputVector[i] = (double) vector1[inputColumnVector1.isRepeating ? 0 : i] / denominator;
                        }else{
                            outputColumnVector.noNulls = false;
                            outputColumnVector.isNull[i] = true;
                        }
                    }
                }
            }
        }else {  
            // there are null values in one of the input
            if (batch.selectedInUse){
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    long denominator = vector2[inputColumnVector2.isRepeating ? 0 : i];
                    
                    // The per-row null test repeats what propagateNulls did, so that a null row is
                    // never divided. It also catches zero divisors behind null-free rows.
                    if ( inputColumnVector1.isNull[inputColumnVector1.isRepeating ? 0 : i] || inputColumnVector2.isNull[inputColumnVector2.isRepeating ? 0 : i]    // null values 
                         || denominator == 0){                                           // or zero denominator
                            outputColumnVector.noNulls = false;
                            outputColumnVector.isNull[i] = true;
                        }else {
                            outputVector[i] = (double) vector1[inputColumnVector1.isRepeating ? 0 : i] / denominator;
                        }
                }
            }else {
                for (int i = 0; i != n; i++) {
                    long denominator = vector2[inputColumnVector2.isRepeating ? 0 : i];
                    if ( inputColumnVector1.isNull[inputColumnVector1.isRepeating ? 0 : i] || inputColumnVector2.isNull[inputColumnVector2.isRepeating ? 0 : i]    // null values 
                            || denominator == 0){                                           // or zero denominator
                            outputColumnVector.noNulls = false;
                            outputColumnVector.isNull[i] = true;
                        }else {
                            outputVector[i] = (double) vector1[inputColumnVector1.isRepeating ? 0 : i] / denominator;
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
    public void dumpExtraInfo(XQETrace trace, boolean b)
    {
        trace.attribute("leftColumnNo", colNum1);
        trace.attribute("rightColumnNo", colNum2);
        trace.attribute("outputColumnNo", outputColumnNo);
        trace.attribute("dataType", dataType.toString());
        
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        // The attribute names must match the ones dumpExtraInfo writes, or a traced plan cannot be
        // read back. A missing attribute makes Integer.valueOf throw NumberFormatException.
        colNum1 = Integer.valueOf(inputNode.attributeValue("leftColumnNo"));
        colNum2 = Integer.valueOf(inputNode.attributeValue("rightColumnNo"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        setDataType(DataTypeFactory.getType(inputNode.attribute("dataType").getValue()));
        
        super.capture(env, inputNode);
    }

}
