/*
 * Keeps only the rows of a vectorized batch whose string in one column differs from a constant
 * string, counting as equal whatever StringUtil.compare under the context's local collator reports
 * as 0, not what String.equals reports. The constant and column index come from the constructor or
 * from capture's plan-element attributes, and dumpExtraInfo traces both. evaluate dispatches on
 * null presence, on a repeating column and on whether a selection array is in use. Each path
 * compacts batch.selected and lowers batch.size, and rows whose value is null never pass.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.icu.text.Collator;

import org.dom4j.Element;

/**
 * This class is used to find the strings are not equal to the Scalar String
 * The constructor takes the string and the column number.
 */
public class XVectorFilterStringScalarNotEqualsStringColumn extends XVectorExpression
{
    private static final long serialVersionUID = 1L;
    /**
     * capture reads these attribute keys and dumpExtraInfo writes them.
     */
    private static final String ATTRIBUTE_COLUMNNO = "columnNo";
    private static final String ATTRIBUTE_VALUE = "value";
    private int columnNo;
    private String value;
    /**
     * Refreshed from the context whenever evaluate sees a batch with rows.
     */
    private Collator collator;

    /**
     * Records the constant string and the column index as given.
     */
    public XVectorFilterStringScalarNotEqualsStringColumn(String inValue, int inColumnNo)  {
        this.value = inValue;
        this.columnNo = inColumnNo;
    }

    /**
     * Creates an empty filter; its settings are read later by capture.
     */
    public XVectorFilterStringScalarNotEqualsStringColumn()
    {
        // Do nothing.
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
    {
        super.evaluate(context, batch);

        int n = batch.size;

        // With no rows there is nothing to filter, so the method returns before the collator is
        // fetched or the column is cast.
        if (n == 0)
        {
            return;
        }

        collator = context.getLocalCollator();

        int[] selected = batch.selected;
        // The column must be a StringColumnVector; any other vector type throws ClassCastException
        // here.
        StringColumnVector columns = (StringColumnVector)batch.columns[columnNo];

        boolean[] isNull = columns.isNull;

        String[] vector = columns.vector;

        if (columns.noNulls)
        {
            if (columns.isRepeating)
            {
                // All must be selected otherwise size would be zero
                // Selection array is untouched
                if (StringUtil.compare(collator, value, vector[0]) == 0) {
                    batch.size = 0;
                }
            }
            else if (batch.selectedInUse)
            {
                int newSize;
                newSize = 0;
                // The loop narrows the existing selection in place. With selected {1, 4, 6}, where
                // only row 4 equals value, the result is {1, 6} with newSize 2.
                for (int j = 0; j < n; j++)
                {
                    int i = selected[j];
                    if (StringUtil.compare(collator, value, vector[i]) != 0)
                    {
                        selected[newSize++] = i;
                    }
                }
                // Nothing changes when every row differs from value; the size is rewritten only
                // when some row was removed.
                if (newSize < n)
                {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            }
            else
            {
                int newSize;
                newSize = 0;
                // Without a selection, indexes 0..n-1 are tested and the passing ones are written
                // into selected. selectedInUse is set only if at least one row failed.
                for (int i = 0; i < n; i++)
                {
                    if (StringUtil.compare(collator, value, vector[i]) != 0) {
                        selected[newSize++] = i;
                    }
                }
                if (newSize < n)
                {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            }
        }
        else
        { // there are nulls
            if (columns.isRepeating)
            {

                // All must be selected otherwise size would be zero
                // Selection array is untouched
                //
                if (!isNull[0])
                {
                    if (StringUtil.compare(collator, value, vector[0]) == 0)
                    {
                        batch.size = 0;
                    }
                }
                else
                {
                    batch.size = 0;
                }
            }
            else if (batch.selectedInUse)
            {
                int newSize;
                newSize = 0;
                for (int j = 0; j < n; j++)
                {
                    int i = selected[j];
                    // A null row is dropped without being compared, so a null is never reported as
                    // different from the constant.
                    if (!isNull[i])
                    {
                        if (StringUtil.compare(collator, value, vector[i]) != 0)
                        {
                            selected[newSize++] = i;
                        }
                    }
                }
                if (newSize < n)
                {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            }
            else
            {
                int newSize;
                newSize = 0;
                // Same as the unselected no-nulls loop, but null rows are never copied into
                // selected.
                for (int i = 0; i < n; i++)
                {
                    if (!isNull[i])
                    {
                        if (StringUtil.compare(collator, value, vector[i]) != 0)
                        {
                            selected[newSize++] = i;
                        }
                    }
                }
                if (newSize < n)
                {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            }
        }
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute(ATTRIBUTE_COLUMNNO, columnNo);
        trace.attribute(ATTRIBUTE_VALUE, value);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        super.capture(env, inputNode);
        // NumberFormatException arises here if the columnNo attribute is missing or not an
        // integer; a missing value attribute sets value to null.
        this.columnNo = Integer.valueOf(inputNode.attributeValue(ATTRIBUTE_COLUMNNO));
        this.value = inputNode.attributeValue(ATTRIBUTE_VALUE);
    }
}
