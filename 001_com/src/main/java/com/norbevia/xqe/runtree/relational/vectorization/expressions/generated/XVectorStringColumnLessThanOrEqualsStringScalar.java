/*
 * Tests each row of one string column against a fixed string and writes 1 into a long output
 * column where the row's value is less than or equal to that string under the context's local
 * collator, and 0 otherwise. Null rows always get 0. evaluate branches on whether the input may
 * hold nulls, whether it is repeating, and whether a selection vector is in use. The column
 * numbers and the constant come from the constructor or from capture, and dumpExtraInfo writes
 * them out under the same attribute names.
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

public class XVectorStringColumnLessThanOrEqualsStringScalar
    extends XVectorExpression
{
    private static final long serialVersionUID = 1L;
    private int columnNo;
    private String value;
    private int outputColumnNo;
    /**
     * The collator is set on each evaluate call from the data context; it is null until the first
     * non-empty batch is evaluated.
     */
    private Collator collator;

    /**
     * Create the expression comparing a string column with a constant.
     *    
     * @param inColumnNo   The columnNo for the input column.
     * @param inValue      The constant value.
     * @param inOutputColumnNo  The columnNo to place the result into.
     */
    public XVectorStringColumnLessThanOrEqualsStringScalar(int inColumnNo, String inValue, int inOutputColumnNo)
    {
        columnNo = inColumnNo;
        value = inValue;
        outputColumnNo = inOutputColumnNo;
    }

    /**
     * Evalute the expression for the current batch.
     * 
     * @param context   The data context.
     * @param batch     The record set batch.
     * @throws XQERuntimeException 
     */
    public void evaluate(XDataContext context, XVectorRowBatch batch)
        throws XQERuntimeException
    {
        super.evaluate(context, batch);

        int n = batch.size;
        if (n == 0)
        {
            return;
        }
        
        // Fetched per batch, so the constant is compared under the context's current collation
        // rules.
        collator = context.getLocalCollator();
        int[] selected = batch.selected;
        StringColumnVector inputColumnVector = (StringColumnVector) batch.columns[columnNo];
        LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
        boolean[] isNull = inputColumnVector.isNull;
        String[] vector = inputColumnVector.vector;
        long[] outputVector = outputColumnVector.vector;
        // A repeating input means only slot 0 is computed below, so the output takes the same
        // flag. It is set before the n == 0 check cannot reach it, since empty batches have
        // already returned.
        outputColumnVector.isRepeating = inputColumnVector.isRepeating; // result is repeating only if the input is repeating
        
        
        //evaluate on non-NULL value(s)
        if (inputColumnVector.noNulls)
        {
            if (inputColumnVector.isRepeating)  
            {
                // For example, vector[0] = "b" and value = "c" give compare < 0, so
                // outputVector[0] = 1 stands for every row.
                if (StringUtil.compare(collator, vector[0], value) <= 0) {
                     outputVector[0] = 1;
                } else {
                     outputVector[0] = 0;
                }
            }
            else
            {
                if (batch.selectedInUse)
                {
                    // Only the rows listed in the first n entries of selected are written; the
                    // other output slots keep their previous contents.
                    for (int j=0; j < n; j++)
                    {
                        int i = selected[j];
                        if (StringUtil.compare(collator, vector[i], value) <= 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
                else
                {
                    for (int i=0; i < n; i++)
                    {
                        if (StringUtil.compare(collator, vector[i], value) <= 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            }
        }
        else
        {
            if (inputColumnVector.isRepeating)
            {
                // A repeated null yields a repeated 0; otherwise slot 0 is compared against the
                // constant.
                if (!isNull[0])
                {                    
                    if (StringUtil.compare(collator, vector[0], value) <= 0) {
                        outputVector[0] = 1;
                    }
                    else {
                        outputVector[0] = 0;
                    }
                }
                else
                {
                    outputVector[0] = 0;
                }
            }
            else
            {
                if (batch.selectedInUse)
                {
                    for(int j=0; j < n; j++)
                    {
                        int i = selected[j];
                        // Null rows are set to 0 without being passed to StringUtil.compare.
                        if(!isNull[i])
                        {
                            if (StringUtil.compare(collator, vector[i], value) <= 0) {
                                outputVector[i] = 1;
                            } else {
                                outputVector[i] = 0;
                            }
                        }
                        else
                        {
                            outputVector[i] = 0;
                        }
                    }
                }
                else
                {
                    for(int i=0; i < n; i++)
                    {
                        if(!isNull[i])
                        {
                            if (StringUtil.compare(collator, vector[i], value) <= 0) {
                                outputVector[i] = 1;
                            } else {
                                outputVector[i] = 0;
                            }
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
    
    /**
     * @return  The columnNo assigned to the output for this vector.
     */
    public int getColumnNo()
    {
        return outputColumnNo;
    }

    /**
     * Dump extra attributes of the expression.
     * 
     * @param  trace  The trace.
     */
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute("columnNo", columnNo);
        // The constant is written as a string attribute and read back unchanged by capture.
        trace.attribute("value", value);   
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    /**
     * Restore this expression from a plan copy.
     * 
     * @param  env  The environment.
     * @param  inputNode The node.
     */
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        // Here the base class is restored first, before the column indexes and the constant are
        // read; a non-numeric index attribute makes Integer.valueOf throw NumberFormatException.
        super.capture(env, inputNode);
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo")).intValue();
        value = inputNode.attributeValue("value");   
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo")).intValue();
    }
}
