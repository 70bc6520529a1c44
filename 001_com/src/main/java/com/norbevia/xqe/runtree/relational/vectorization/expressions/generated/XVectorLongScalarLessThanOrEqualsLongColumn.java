/*
 * Evaluates, for one batch, whether a fixed long scalar is less than or equal to each value of a
 * long input column, and writes 1 for true and 0 for false into a long output column. The scalar
 * and both column indexes come either from the constructor or from capture, which parses them from
 * a plan element's attributes. evaluate picks a path from the input's noNulls and isRepeating
 * flags and the batch's selectedInUse flag, and copies the input's noNulls and isRepeating onto
 * the output first. dumpExtraInfo writes the same three settings to a trace.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * [result] = [scalar value] <= [value of this column in vector buffer]
 */
public class XVectorLongScalarLessThanOrEqualsLongColumn extends XVectorExpression
{
    private static final long serialVersionUID = 1L;
    /**
     * Index into batch.columns of the long column that the scalar is compared against.
     */
    private int columnNo;
    /**
     * The scalar on the left side of the comparison.
     */
    private long value;
    /**
     * Index into batch.columns where the 0/1 results are written.
     */
    private int outputColumnNo;
    
    /**
     * Leaves every field at zero until capture fills them from a plan element.
     */
    public XVectorLongScalarLessThanOrEqualsLongColumn()
    {
    }
    
    public XVectorLongScalarLessThanOrEqualsLongColumn(final Number inValue, final int inColumnNo, final int inOutputColumnNo)
    {
        columnNo = inColumnNo;
        // Number.longValue narrows the input, so a Double of 2.9 becomes 2 and every comparison
        // then runs against 2.
        value = inValue.longValue();
        outputColumnNo = inOutputColumnNo;
    }
    
    /**
     * It's used for 'Value <= Column'.
     */
    public  void evaluate(final XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
    {
        /*
         * batch.size is #rows to process.
         */
        super.evaluate(context, batch);

        final int n = batch.size;
        // An empty batch returns before the output flags are assigned, so the output column keeps
        // its earlier noNulls and isRepeating.
        if (n == 0)
        {
            return;
        }

        final int selected[] = batch.selected; // contains rows that need to be processed
        final LongColumnVector inputColumnVector = (LongColumnVector)batch.columns[this.columnNo];
        final boolean[] isNull = inputColumnVector.isNull;
        final long valueLongs[] = inputColumnVector.vector;
        final LongColumnVector outputColumnVector = (LongColumnVector)batch.columns[outputColumnNo];
        final boolean[] outputIsNull = outputColumnVector.isNull; 
        final long outputVector[] = outputColumnVector.vector; 
        // The output takes the input's shape: a repeating input gives a repeating output, whose
        // result is read from slot 0 alone.
        outputColumnVector.isRepeating = inputColumnVector.isRepeating; 
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        
        // The output null flags are not touched on this path.
        if(inputColumnVector.noNulls)
        {
            if (inputColumnVector.isRepeating) 
            {
                // Only slot 0 is compared; with value 5, slot 0 holding 5 gives 1 and slot 0
                // holding 4 gives 0.
                if (value <= valueLongs[0]) 
                {
                    outputVector[0] = 1;
                } 
                else 
                {
                    outputVector[0] = 0;
                }
            } 
            /*
             * Initially there's no selected buffer, then after filter operations (LT, LE, NE, Equals, etc.)
             * There will be selected buffer contains the rows passed into next level expression.
             */
            else if (batch.selectedInUse) 
            {    
                for (int j = 0; j < n; j++) 
                {
                    // selected lists the row indexes still in play; output slots not listed keep
                    // whatever they held.
                    int i = selected[j];
                    if (value <= valueLongs[i]) 
                    {
                        outputVector[i] = 1;
                    } 
                    else 
                    {
                        outputVector[i] = 0;
                    }
                }
            } 
            else 
            {
                for (int i = 0; i < n; i++) 
                {
                    if (value <= valueLongs[i]) 
                    {
                        outputVector[i] = 1;
                    } 
                    else 
                    {
                        outputVector[i] = 0;
                    }
                }
            }
        }
        else
        {
            if (inputColumnVector.isRepeating) 
            {
                // A null slot 0 only sets the output null flag; the output value at slot 0 is left
                // as it was.
                if (!isNull[0]) 
                {
                    if (value <= valueLongs[0]) 
                    {
                        outputVector[0] = 1;
                    } 
                    else 
                    {
                        outputVector[0] = 0;
                    }
                    outputIsNull[0] = false; 
                }
                else
                {
                    outputIsNull[0] = true;
                }
            } 
            else if (batch.selectedInUse) 
            {
                for (int j = 0; j < n; j++) 
                {
                    int i = selected[j];
                    if (!isNull[i]) 
                    {
                        if (value <= valueLongs[i]) 
                        {
                            outputVector[i] = 1;
                        } 
                        else 
                        {
                            outputVector[i] = 0;
                        }
                        outputIsNull[i] = false;
                    }
                    else
                    {
                        // Null rows get only their null flag; their output value is not written.
                        outputIsNull[i] = true;
                    }
                }
            } 
            else 
            {
                // All n null flags are copied in one block, so the loop below only has to fill
                // values for the rows that are not null.
                System.arraycopy(isNull, 0, outputIsNull, 0, n);
                for (int i = 0; i < n; i++) 
                {
                    if (!isNull[i]) 
                    {
                        if (value <= valueLongs[i]) 
                        {
                            outputVector[i] = 1;
                        } 
                        else 
                        {
                            outputVector[i] = 0;
                        }
                    }
                }
            }
        }
    }
    
    public int getColumnNo()
    {
        // Returns the output column index, which is where readers find this expression's result.
        return this.outputColumnNo;
    }
    
    @Override
    public void dumpExtraInfo(final XQETrace trace, final boolean includeRuntimeSpecifics)
    {
        trace.attribute("columnNo", this.columnNo);
        trace.attribute("value", String.valueOf(this.value));
        trace.attribute("outputColumnNo", this.outputColumnNo);
    }
    
    public void capture(PlanningEnvironment env, Element inputNode) 
    {
        // super.capture runs before this class parses its own attributes.
        super.capture(env, inputNode);
        // A missing or non-numeric columnNo, value or outputColumnNo raises NumberFormatException.
        String dataType = inputNode.attributeValue("dataType");
        if (dataType != null)
        {
            // A dataType attribute, when present, replaces the type; when it is absent the type is
            // not changed here.
            this.dataType = DataTypeFactory.getType(dataType);
        }
        this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        this.value = Long.valueOf(inputNode.attributeValue("value"));
        this.outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
    }   
}
