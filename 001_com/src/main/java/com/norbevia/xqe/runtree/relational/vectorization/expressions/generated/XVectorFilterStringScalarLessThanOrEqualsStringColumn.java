/*
 * Narrows a vectorized row batch in place so that only rows whose string in one column sorts at or
 * after a constant string stay selected, comparing with the context's local collator through
 * StringUtil.compare. The constant and column index come from the constructor or from capture,
 * which reads them from a plan element, and dumpExtraInfo writes the same two attributes to a
 * trace. evaluate picks one of six paths by three tests: whether the column may hold nulls,
 * whether it repeats one value, and whether the batch already uses its selection array. Every path
 * shrinks batch.size and compacts batch.selected, and rows whose value is null never pass.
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
 * This class is used to filter the rows where the constant string is less than or equal to the column string.
 * The constructor takes the constant string and the column number.
 */
public class XVectorFilterStringScalarLessThanOrEqualsStringColumn extends XVectorExpression
{
    private static final long serialVersionUID = 1L;
    /**
     * capture reads these attribute keys and dumpExtraInfo writes them, so a change to one of
     * these constants affects both.
     */
    private static final String ATTRIBUTE_COLUMNNO = "columnNo";
    private static final String ATTRIBUTE_VALUE = "value";

    private int columnNo;
    private String value;

    /**
     * Set again from the context on each call to evaluate that has rows, so a batch is always
     * compared with the collator of the context it is evaluated in.
     */
    private Collator collator;

    /**
     * Keeps the constant string and the index of the column to compare against; neither is checked
     * here.
     */
    public XVectorFilterStringScalarLessThanOrEqualsStringColumn(String inValue, int inColumnNo)
    {
        this.value = inValue;
        this.columnNo = inColumnNo;
    }

    /**
     * Creates an empty filter; its settings are read later by capture.
     */
    public XVectorFilterStringScalarLessThanOrEqualsStringColumn()
    {
        // Do nothing.
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
    {
        // The base class runs first, so this filter reads batch.size and the selection only after
        // that call returns.
        super.evaluate(context, batch);

        int n = batch.size;

        // An empty batch returns at once, before the collator is fetched or the column is cast.
        if (n == 0)
        {
            return;
        }

        collator = context.getLocalCollator();

        int[] selected = batch.selected;
        // The column at columnNo must be a StringColumnVector; any other vector type fails here
        // with a ClassCastException.
        StringColumnVector columns = (StringColumnVector)batch.columns[columnNo];

        boolean[] isNull = columns.isNull;

        String[] vector = columns.vector;

        // When noNulls is set, isNull is not consulted at all, so its contents do not matter on
        // this path.
        if (columns.noNulls)
        {
            if (columns.isRepeating)
            {

                // All must be selected otherwise size would be zero
                // Selection array is untouched
                //
                if (StringUtil.compare(collator, value, vector[0]) > 0)
                {
                    batch.size = 0;
                }
            }
            else if (batch.selectedInUse)
            {
                int newSize;
                newSize = 0;
                // Walks only the rows already selected and writes the rows that pass back into the
                // front of the same array. This is safe because newSize never exceeds j. For
                // example, selected {2, 5, 7} with row 5 failing becomes {2, 7} with newSize 2.
                for (int j = 0; j < n; j++)
                {
                    int i = selected[j];
                    if (StringUtil.compare(collator, value, vector[i]) <= 0)
                    {
                        selected[newSize++] = i;
                    }
                }
                // The size is updated only when some row was removed; if every row passes, the
                // batch keeps its size and selection as they were.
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
                // With no selection in use, row indexes 0..n-1 are tested directly and the rows
                // that pass are written into selected. For example, n = 4 with rows 1 and 3
                // passing gives selected {1, 3}, size 2 and selectedInUse true.
                for (int i = 0; i < n; i++)
                {
                    if (StringUtil.compare(collator, value, vector[i]) <= 0)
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
                    if (StringUtil.compare(collator, value, vector[0]) > 0)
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
                    // Null rows are skipped before the comparison, so their leftover vector
                    // contents are never read and they drop out of the selection.
                    if (!isNull[i])
                    {
                        if (StringUtil.compare(collator, value, vector[i]) <= 0)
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
                // Same pass as the no-nulls unselected loop, except that null rows are skipped as
                // well.
                for (int i = 0; i < n; i++)
                {
                    if (!isNull[i])
                    {
                        if (StringUtil.compare(collator, value, vector[i]) <= 0)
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
        // Integer.valueOf throws NumberFormatException if the columnNo attribute is missing or not
        // a whole number; a missing value attribute leaves value null.
        this.columnNo = Integer.valueOf(inputNode.attributeValue(ATTRIBUTE_COLUMNNO));
        this.value = inputNode.attributeValue(ATTRIBUTE_VALUE);
    }
}
