/*
 * Keeps only the rows of a vectorized batch whose string in one column sorts strictly after a
 * constant string under the context's local collator. The rows are compared through
 * StringUtil.compare, and equal strings are dropped. Construction sets the constant and the column
 * index directly, and capture reads both from a plan element's attributes. evaluate branches on
 * null presence, on a repeating column and on an active selection array. It then updates
 * batch.size and batch.selected in place, and rows whose value is null are always removed.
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
 * This class is used to filter the rows where the constant string is less than the column string.
 * The constructor takes the constant string and the column number.
 */
public class XVectorFilterStringScalarLessThanStringColumn extends XVectorExpression
{
    private static final long serialVersionUID = 1L;
    /**
     * dumpExtraInfo writes these same keys and capture reads them.
     */
    private static final String ATTRIBUTE_COLUMNNO = "columnNo";
    private static final String ATTRIBUTE_VALUE = "value";

    private int columnNo;
    private String value;
    /**
     * Fetched from the context at the start of each evaluate that has rows, and not kept between
     * calls for any other use.
     */
    private Collator collator;

    /**
     * Stores the constant string and column index as given; the column is only cast and checked at
     * evaluate time.
     */
    public XVectorFilterStringScalarLessThanStringColumn(String inValue, int inColumnNo) {
        this.value = inValue;
        this.columnNo = inColumnNo;
    }

    /**
     * Creates an empty filter; its settings are read later by capture.
     */
    public XVectorFilterStringScalarLessThanStringColumn()
    {
        // Do nothing.
    }

    /**
     * Evaluate the string filter using column and scalar variables.
     */
    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
    {
        super.evaluate(context, batch);

        int n = batch.size;

        // An empty batch leaves the method before anything else, so the collator field is not
        // refreshed in that case.
        if (n == 0)
        {
            return;
        }

        collator = context.getLocalCollator();

        int[] selected = batch.selected;
        // A column that is not a StringColumnVector makes this cast throw ClassCastException.
        StringColumnVector columns = (StringColumnVector)batch.columns[columnNo];

        boolean[] isNull = columns.isNull;

        String[] vector = columns.vector;

        if (columns.noNulls)
        {
            if (columns.isRepeating)
            {

                // All must be selected otherwise size would be zero
                // Selection array is untouched
                //
                if (StringUtil.compare(collator, value, vector[0]) >= 0) {
                    batch.size = 0;
                }
            }
            else if (batch.selectedInUse)
            {
                int newSize;
                newSize = 0;
                // Rows are compacted in place within the existing selection; newSize trails j, so
                // no index is overwritten before it has been read.
                for (int j = 0; j < n; j++) {
                    int i = selected[j];
                    if (StringUtil.compare(collator, value, vector[i]) < 0) {
                        selected[newSize++] = i;
                    }
                }
                // If all n rows pass, size and selection stay untouched; otherwise only the first
                // newSize entries of selected remain valid.
                if (newSize < n) {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            }
            else
            {
                int newSize;
                newSize = 0;
                // Building the selection from scratch: for n = 3 where only row 0 passes, selected
                // becomes {0}, size 1, and selectedInUse is turned on.
                for (int i = 0; i < n; i++)
                {
                    if (StringUtil.compare(collator, value, vector[i]) < 0)
                    {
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
                    if (StringUtil.compare(collator, value, vector[0]) >= 0)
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
                    // The null check comes first, so a null row is removed without
                    // StringUtil.compare being called for it.
                    if (!isNull[i])
                    {
                        if (StringUtil.compare(collator, value, vector[i]) < 0)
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
                // Same as the no-nulls unselected loop, except that null rows are excluded.
                for (int i = 0; i < n; i++)
                {
                    if (!isNull[i])
                    {
                        if (StringUtil.compare(collator, value, vector[i]) < 0)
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
        // Integer.valueOf throws NumberFormatException when the columnNo attribute is absent or
        // not numeric; an absent value attribute leaves value null.
        this.columnNo = Integer.valueOf(inputNode.attributeValue(ATTRIBUTE_COLUMNNO));
        this.value = inputNode.attributeValue(ATTRIBUTE_VALUE);
    }
}
