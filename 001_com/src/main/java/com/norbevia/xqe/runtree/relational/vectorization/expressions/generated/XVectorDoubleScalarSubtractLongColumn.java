/*
 * Computes, for each live row of a batch, a fixed double minus a long input column, and writes
 * double differences into an output column. A row is null in the output only when it is null in
 * the input. The scalar and both indexes come from the constructor or from capture's plan XML
 * attributes. evaluate copies the input's noNulls and isRepeating flags to the output, then picks
 * a loop by repeating, null-free and selection state. capture accepts a node without dataType, and
 * dumpExtraInfo does not emit one.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorDoubleScalarSubtractLongColumn extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    /**
     * The left operand shared by every row; each long in the input column is subtracted from it.
     */
    private double value;
    private int columnNo;
    private int outputColumnNo;

    public XVectorDoubleScalarSubtractLongColumn()
    {
    }
    
    /**
     * Takes the scalar as a primitive double, so there is no Number conversion or null case.
     */
    public XVectorDoubleScalarSubtractLongColumn(double inValue, int inColumnNo, int inOutputColumnNo)
    {
        value = inValue;
        columnNo = inColumnNo;
        outputColumnNo = inOutputColumnNo;
    }
    
    /**
     * Rows come from batch.selected when selectedInUse is set, otherwise positions 0 to size-1;
     * only those output positions are written.
     */
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
    {
        super.evaluate(context, batch);
        
        int n = batch.size;
        
        // An empty batch leaves the output and its flags untouched.
        if (n == 0)
        {
            return;
        }

        // The casts throw ClassCastException unless columnNo names a long vector and
        // outputColumnNo names a double vector.
        LongColumnVector inputColumnVector = (LongColumnVector) batch.columns[columnNo];
        
        DoubleColumnVector outputColumnVector = (DoubleColumnVector) batch.columns[outputColumnNo];
        
        if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID)
        {
            // The scalar is the left operand, so the first format stays invalid and the input's
            // format goes second; this runs only while the output format is unset.
            outputColumnVector.setFormatID("Subtract", FormatId.INVALID_FORMAT_FID, inputColumnVector.getFormatId()); 
        }
        
        int[] selected = batch.selected;         
        boolean[] inputIsNull = inputColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;
        long[] vector = inputColumnVector.vector;
        double[] outputVector = outputColumnVector.vector;
        
        // Subtraction adds no nulls, so the copied noNulls flag holds in every branch.
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        
        if (inputColumnVector.isRepeating)
        {
            // The long is widened before subtracting, so value 5.5 and vector[0] 3 give 2.5 for
            // the whole batch; magnitudes above 2^53 may round.
            outputVector[0] = value - vector[0];
            
            // Even if there are no nulls, we always copy over entry 0. Simplifies code.
            outputIsNull[0] = inputIsNull[0];
        } 
        else if (inputColumnVector.noNulls)
        {
            // Here the output isNull array is not written; noNulls was copied as true above.
            if (batch.selectedInUse)
            {
                for(int j = 0; j != n; j++) 
                {
                    int i = selected[j];
                    outputVector[i] = value - vector[i];
                }
            } 
            else 
            {
                for(int i = 0; i != n; i++) 
                {
                    outputVector[i] = value - vector[i];
                }
            }
        } 
        else 
        {
            if (batch.selectedInUse)
            {
                for(int j = 0; j != n; j++) 
                {
                    int i = selected[j];
                    // A difference is written even for a null row, then the row takes the input's
                    // null flag, which alone marks it null.
                    outputVector[i] = value - vector[i];
                    outputIsNull[i] = inputIsNull[i];
                }
            } 
            else 
            {
                // All differences are written first, then the mask for positions 0 to n-1 is
                // copied in one arraycopy; neither step reads what the other writes.
                for(int i = 0; i != n; i++) 
                {
                     outputVector[i] = value - vector[i];
                }
                System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
            }
        }
    }
    
    /**
     * Returns the output column index that this expression fills.
     */
    public int getColumnNo() 
    {
        return outputColumnNo;
    }
    
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        // Emits columnNo, value and outputColumnNo; no dataType attribute is written here.
        trace.attribute("columnNo", columnNo);
        trace.attribute("value", String.valueOf(value));
        trace.attribute("outputColumnNo", outputColumnNo);
    }
    
    public void capture(PlanningEnvironment env, Element inputNode)
    { 
        // value, columnNo and outputColumnNo must be present, or the parse throws; dataType may be
        // absent, and then setDataType is skipped.
        value = Double.valueOf(inputNode.attributeValue("value"));
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        String dataType = inputNode.attributeValue("dataType");
        if (dataType != null)
        {
            setDataType(DataTypeFactory.getType(dataType));
        }
        
        // The fields above are filled before the superclass capture runs.
        super.capture(env, inputNode);
    }
}
