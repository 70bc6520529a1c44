/*
 * Tests each string in one column of a row batch against a fixed string. It writes 1 into a long
 * output column where the two differ under the context's collator, and 0 where they match or the
 * input is null. The output copies the input's isRepeating flag, so a repeating input gets a
 * single answer in slot 0. Otherwise the loop walks either the selected row positions or rows
 * 0..n-1. The column index, the comparison string and the output index are set by the constructor
 * or restored by capture.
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

public class XVectorStringColumnNotEqualsStringScalar extends XVectorExpression
{
    private static final long   serialVersionUID = 1L;

    /**
     * Index in batch.columns of the StringColumnVector being tested.
     */
    private int                 columnNo;
    /**
     * The constant every row is compared against; dumpExtraInfo also writes it out as the "value"
     * attribute.
     */
    private String              value;
    private int                 outputColumnNo;
    /**
     * Overwritten from the context at the start of every non-empty evaluate, so between calls it
     * only holds the collator of the last batch seen.
     */
    private Collator			collator;

    public XVectorStringColumnNotEqualsStringScalar(int inColumnNo, String inValue, int inOutputColumnNo)
    {
        this.columnNo = inColumnNo;
        this.value = inValue;
        this.outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
    {
        super.evaluate(context, batch);

        // An empty batch returns before the collator is fetched and before the output's
        // isRepeating flag is changed.
        int n = batch.size;
        if (n == 0)
        {
            return;
        }
        
        collator = context.getLocalCollator();

        int[] selected = batch.selected;
        StringColumnVector inputColumnVector = (StringColumnVector) batch.columns[this.columnNo];
        LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];

        boolean[] isNull = inputColumnVector.isNull;
        String[] vector = inputColumnVector.vector;
        long[] outputVector = outputColumnVector.vector;
        
        // We do not need to do a column reset since we are carefully changing the output.

        outputColumnVector.isRepeating = inputColumnVector.isRepeating;

        // The output took the input's isRepeating flag just above, so a repeating input needs only
        // slot 0 filled in either branch below.
        if (inputColumnVector.noNulls)
        {
            if (inputColumnVector.isRepeating)
            {

                // All must be selected otherwise size would be zero
                // Repeating property will not change.
                if (StringUtil.compare(collator, vector[0], value) != 0)
                {
                	outputVector[0] = 1;
                }
                else
                {
                	outputVector[0] = 0;
                }
            }
            else if (batch.selectedInUse)
            {
                for (int j = 0; j < n; j++)
                {
                    // selected[j] gives the real row position. Output slots of rows outside the
                    // selection are not written.
                    int i = selected[j];
                    if (StringUtil.compare(collator, vector[i], value) != 0)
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
                    if (StringUtil.compare(collator, vector[i], value) != 0)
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
        {       // there are nulls in our column

            // Carefully handle NULLs...

            if (inputColumnVector.isRepeating)
            {
                // A repeating null input makes the single slot-0 answer 0, and that answer then
                // stands for every row.
                if (!isNull[0])
                {
                    if (StringUtil.compare(collator, vector[0], value) != 0)
                    {
                    	outputVector[0] = 1;
                    }
                    else
                    {
                    	outputVector[0] = 0;
                    }
                }
                else
                {
                    outputVector[0] = 0;
                }
            }
            else if (batch.selectedInUse)
            {
                for (int j = 0; j < n; j++)
                {
                    int i = selected[j];
                    // Null rows get 0 without calling compare, so 0 means either "equal" or
                    // "null". Example: column {"a", null, "b"} against "a" gives {0, 0, 1}.
                    if (!isNull[i])
                    {
                    	if (StringUtil.compare(collator, vector[i], value) != 0)
                        {
                        	outputVector[i] = 1;
                        }
                        else
                        {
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
                for (int i = 0; i < n; i++)
                {
                	if (!isNull[i])
                    {
                    	if (StringUtil.compare(collator, vector[i], value) != 0)
                        {
                        	outputVector[i] = 1;
                        }
                        else
                        {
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
    
    @Override
    public int getColumnNo() 
    {
      return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute("columnNo", columnNo);
        trace.attribute("value", value);
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    /**
     * Restores state from the attributes dumpExtraInfo writes.
     */
    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        // The base class restores its part first, then the three attributes are read. A missing or
        // non-numeric column attribute makes Integer.valueOf throw NumberFormatException.
        super.capture(env, inputNode);
        this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        this.value = inputNode.attributeValue("value");
        this.outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
    }
}
