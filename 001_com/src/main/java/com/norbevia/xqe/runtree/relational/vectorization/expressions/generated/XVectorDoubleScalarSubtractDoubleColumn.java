/*
 * Computes, for each live row of a batch, a fixed double minus a double input column, and writes
 * the differences into a double output column. A row is null in the output only when it is null in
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
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorDoubleScalarSubtractDoubleColumn extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    /**
     * The left operand shared by every row; the input column supplies what is subtracted.
     */
    private double value;
    private int columnNo;
    private int outputColumnNo;

    public XVectorDoubleScalarSubtractDoubleColumn()
    {
    }
    
    /**
     * Takes the scalar as a primitive double, so no Number conversion or null case arises.
     */
    public XVectorDoubleScalarSubtractDoubleColumn(double inValue, int inColumnNo, int inOutputColumnNo)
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

        DoubleColumnVector inputColumnVector = (DoubleColumnVector) batch.columns[columnNo];
        
        DoubleColumnVector outputColumnVector = (DoubleColumnVector) batch.columns[outputColumnNo];
        
        if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID)
        {
            // The scalar is the left operand, so the first format is left invalid and the input's
            // format is passed second; this runs only while the output format is unset.
            outputColumnVector.setFormatID("Subtract", FormatId.INVALID_FORMAT_FID, inputColumnVector.getFormatId()); 
        }
        
        int[] selected = batch.selected;         
        boolean[] inputIsNull = inputColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;
        double[] vector = inputColumnVector.vector;
        double[] outputVector = outputColumnVector.vector;
        
        // Subtraction adds no nulls, so the copied noNulls flag holds for every branch below.
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        
        if (inputColumnVector.isRepeating)
        {
            // A repeating input keeps its value at position 0, so one difference covers the batch;
            // value 5.0 and vector[0] 3.0 give 2.0.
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
                    // Each selected row gets a difference even when null, then takes the input's
                    // null flag, so only the flag shows the row is null.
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
        // setDataType runs before the superclass capture.
        value = Double.valueOf(inputNode.attributeValue("value"));
        // columnNo and outputColumnNo must be present, or the parse throws; dataType may be
        // absent, in which case setDataType is not called.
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
