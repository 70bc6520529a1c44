/*
 * Filters a vectorized row batch down to the rows whose string in one column sorts strictly before
 * a fixed value, using StringUtil.compare and the context's collator. evaluate chooses among six
 * paths from the column's noNulls and isRepeating flags and the batch's selectedInUse flag. Each
 * path empties the batch or compacts its selected index array in place. dumpExtraInfo emits the
 * column number and value, and capture reads them back from a trace element under the same
 * attribute names.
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
 * Filter the selected vector of a row batch based on a literal value. It alters
 * the selected vector of the batch so only rows that meet the filter condition
 * are marked as selected.
 */
public class XVectorFilterStringColumnLessThanStringScalar extends XVectorExpression{

    private static final long serialVersionUID =1L;
    /**
     * Tracing and capture both depend on these attribute names, so they must agree.
     */
    private static final String ATTRIBUTE_COLUMNNO =
        "columnNo";
    private static final String ATTRIBUTE_VALUE =
        "value";

    /**
     * Position of the tested column in the batch; evaluate casts it to StringColumnVector.
     */
    private int columnNo;
    /**
     * Exclusive upper limit: a compare result below 0 passes, while equality or anything greater
     * fails.
     */
    private String value;
    /**
     * Replaced from the context on each non-empty evaluation, before any comparison.
     */
    private Collator collator;

    /**
     * Constructor
     * 
     * @param inColumnNo
     * @param inValue
     */
    public XVectorFilterStringColumnLessThanStringScalar(int inColumnNo, String inValue)
    {
        // Kept as given; with the no-argument constructor, capture has to supply both values.
        columnNo = inColumnNo;
        value = inValue;
    }

    /**
     * No-argument constructor
     */
    public XVectorFilterStringColumnLessThanStringScalar()
    {
    }

    @Override
    public void evaluate(XDataContext theContext, XVectorRowBatch theBatch)
        throws XQERuntimeException
    {
        // The superclass evaluation runs first; the size is read afterwards.
        super.evaluate(theContext, theBatch);

        /* Return immediately if no selected */
        int n = theBatch.size;
        // An empty batch returns at once, before any column access.
        if (n == 0)
        {
            return;
        }
        // The ordering used throughout this call comes from the context's collator.
        collator = theContext.getLocalCollator();
        int[] selected = theBatch.selected;
        StringColumnVector columns = (StringColumnVector) theBatch.columns[columnNo];
        boolean[] isNull = columns.isNull;
        String[] vector = columns.vector;

        // fill selected array
        if (columns.noNulls)
        {
            // The whole repeating column stands or falls on vector[0]. A value at or above the
            // limit empties the batch; a smaller one leaves it unchanged.
            if (columns.isRepeating)
            {
                // current value is in vector[0]
               if (StringUtil.compare(collator, vector[0], value) >= 0 )
                {
                    // no tuples actually pass the filter
                    theBatch.size = 0;
                }
            }
            else if (theBatch.selectedInUse == true)
            {
                // Compaction works in place because newSize never runs ahead of j. With value "m",
                // selected [0,2] holding "m" and "b" becomes [2] with size 1, since "m" is not
                // strictly less.
                int newSize = 0;
                for (int j = 0; j < n; j++)
                {
               	    int i = selected[j]; /* index within column vector */
                    if (StringUtil.compare(collator, vector[i], value) < 0)
                    {
                        selected[newSize++] = i;
                    }
                }
                // When nothing was dropped, the batch keeps its size and selection mode.
                if (newSize < n)
                {
                    theBatch.size = newSize;
                    theBatch.selectedInUse = true;
                }
            }
            else
            {
                // no nulls, but unselected
                int newSize = 0;
                // Every row from 0 to n-1 is tested, and those strictly below value fill selected
                // from its start.
                for (int i = 0; i < n; i++)
                {
                   if (StringUtil.compare(collator, vector[i], value) < 0)
                    {
                        selected[newSize++] = i;
                    }
                }
                // Selection mode is turned on only for a partial result.
                if (newSize < n)
                {
                    theBatch.size = newSize;
                    theBatch.selectedInUse = true;
                }
            }
        }
        else
        {
           // nulls
            if (columns.isRepeating)
            {
                // Null never passes, so a repeating null empties the batch; a non-null repeating
                // value is tested once.
                if (!isNull[0])
                {
                  // current value is in vector[0]
                   if (StringUtil.compare(collator, vector[0], value) >= 0 )
                    {
                        // no tuples actually pass the filter
                        theBatch.size = 0;
                    }
                }
                else
                {
                    // all rows filtered
                    theBatch.size = 0;
                }
            }
            else if (theBatch.selectedInUse == true)
            {
                int newSize = 0;
                for (int j = 0; j < n; j++)
                {
                    int i = selected[j]; /* index within column vector */
                    // The isNull[i] guard keeps null rows from reaching StringUtil.compare.
                    if (!isNull[i] &&
                        StringUtil.compare(collator, vector[i], value) < 0)
                    {
                        selected[newSize++] = i;
                    }
                }
                if (newSize < n)
                {
           	        theBatch.size = newSize;
           	        theBatch.selectedInUse = true;
                }
            }
            else
            {
                // nulls, unselected
                int newSize = 0;
                // Example: value "m" over ["a", null, "m"] leaves selected [0] and size 1, because
                // equality fails a strict test.
                for (int i = 0; i < n; i++)
                {
                    if (!isNull[i] &&
                        StringUtil.compare(collator, vector[i], value) < 0) 
                    {
                        selected[newSize++] = i;
                    }
                }
                // Shrinking turns selection mode on; a full pass keeps the batch unselected.
                if (newSize < n)
                {
                    theBatch.size = newSize;
                    theBatch.selectedInUse = true;
                }
            }
        }
    }

    @Override
    public void dumpExtraInfo(XQETrace theTrace, boolean putNibble)
    {
        // Records the column and the strict upper limit that capture reads back.
        theTrace.attribute(ATTRIBUTE_COLUMNNO, columnNo);
        theTrace.attribute(ATTRIBUTE_VALUE, value);
    }

    @Override
    public void capture(PlanningEnvironment thePlanEnv, Element theTrace)
    {
        // super.capture runs before the fields are set. A missing or non-numeric columnNo makes
        // Integer.valueOf throw NumberFormatException.
        super.capture(thePlanEnv, theTrace);
        columnNo = Integer.valueOf(theTrace.attributeValue(ATTRIBUTE_COLUMNNO));
        value = theTrace.attributeValue(ATTRIBUTE_VALUE);
    }
}
