/*
 * Evaluates a row-wise greater-than-or-equal test of a string column against one constant string
 * and writes 1 or 0 into a long output column of the batch. The column indexes and the constant
 * come from the constructor or from capture. evaluate stores the data context's collator in a
 * field, then picks a path by whether the input has nulls, whether it repeats, and whether a
 * selection vector filters the rows. Null input rows yield 0, and the output's repeating flag is
 * copied from the input.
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

/**
 * To evaluate GreaterThanOrEquals(<string column expression>, <string scalar expression>)
 * along with the implementation of various specific cases. 
 *
 */
public class XVectorStringColumnGreaterThanOrEqualsStringScalar extends XVectorExpression
{
    private static final long serialVersionUID = 1L;
    
    private  int columnNo;
    /**
     * Constant right operand; every active row is compared against it through StringUtil.compare.
     */
    private String value;
    private int outputColumnNo;
    
    /**
     * Overwritten at the start of each non-empty evaluate with the context's collator; the
     * constructor and capture never set it.
     */
    private Collator collator;

    public XVectorStringColumnGreaterThanOrEqualsStringScalar(int inColumnNo,
            String inValue, int inOutputColumnNo)
    {
        this.columnNo = inColumnNo;
        this.value = inValue;
        this.outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch xb) throws XQERuntimeException
    {
        super.evaluate(context, xb);

        int size = xb.size;
        // An empty batch returns before the collator field or the output flags are touched.
        if (size == 0)
            return;
        
        this.collator = context.getLocalCollator();
        int[] selected = xb.selected;
        boolean selectedInUse = xb.selectedInUse;
        StringColumnVector inputColumnVector = (StringColumnVector) xb.columns[this.columnNo];
        LongColumnVector outputColumnVector = (LongColumnVector) xb.columns[this.outputColumnNo];
        boolean[] isNull = inputColumnVector.isNull;
        String[] vector = inputColumnVector.vector;
        long[] outputVector = outputColumnVector.vector;
        // Output repeats exactly when the input repeats; in that case only slot 0 is computed, and
        // it stands for every row.
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;

        if (inputColumnVector.noNulls)
        {
            // Repeating with no nulls: one comparison of vector[0] fills the whole output.
            if (inputColumnVector.isRepeating)
            {
                if (StringUtil.compare(this.collator, vector[0], value) >= 0) 
                {
                    outputVector[0] = 1L;
                }
                else
                {
                    outputVector[0] = 0L;
                }
            }
            else if (selectedInUse)
            {
                // Only the indexes in selected[0..size-1] are written; e.g. selected = {1, 4} with
                // size 2 updates slots 1 and 4 and leaves the others as they were.
                for (int j = 0; j < size; j++)
                {
                    int i = selected[j];
                    if (StringUtil.compare(this.collator, vector[i], value) >= 0)
                    {
                        outputVector[i] = 1L;
                    }
                    else
                    {
                        outputVector[i] = 0L;
                    }
                }
            }
            else
            {
                for (int i = 0; i < size; i++)
                {
                    if (StringUtil.compare(this.collator, vector[i], value) >= 0)
                    {
                        outputVector[i] = 1L;
                    }
                    else
                    {
                        outputVector[i] = 0L;
                    }
                }
            }
        }
        else
        {
            if (inputColumnVector.isRepeating)
            {
                if (!isNull[0])
                {
                    if (StringUtil.compare(this.collator, vector[0], value) >= 0)
                    {
                        outputVector[0] = 1L;
                    }
                    else
                    {
                        outputVector[0] = 0L;
                    }
                }
                else
                    outputVector[0] = 0L; // a null input compares as false
            }
            else if (selectedInUse)
            {
                for (int j = 0; j < size; j++)
                {
                    int i = selected[j];
                    // A null row gives 0 without calling compare.
                    if (!isNull[i])
                    {
                        if (StringUtil.compare(this.collator, vector[i], value) >= 0)
                        {
                            outputVector[i] = 1L;
                        }
                        else
                        {
                            outputVector[i] = 0L;
                        }
                    }
                    else
                    {
                        outputVector[i] = 0L;
                    }
                }
            }
            else
            {
                for (int i = 0; i < size; i++)
                {
                    if (!isNull[i])
                    {
                        if (StringUtil.compare(this.collator, vector[i], value) >= 0)
                        {
                            outputVector[i] = 1L;
                        }
                        else
                        {
                            outputVector[i] = 0L;
                        }
                    }
                    else
                    {
                        outputVector[i] = 0L;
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

    /**
     * Traces the column, the constant and the output index under the attribute names capture
     * reads.
     */
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute("columnNo", this.columnNo);
        trace.attribute("value", this.value);
        trace.attribute("outputColumnNo", this.outputColumnNo);
    }
    
    /**
     * Here the base capture runs before the attributes are read. The value attribute is taken
     * as-is, while a missing or non-numeric index attribute makes Integer.valueOf throw
     * NumberFormatException.
     */
    @Override
    public void capture(PlanningEnvironment env, Element inputNode) // read the parameter values
    {
        super.capture(env, inputNode);
        this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        this.value = inputNode.attributeValue("value");
        this.outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
    }
}
