/*
 * Narrows a vectorized row batch to the rows whose string in one column falls between a lower and
 * an upper bound, both ends included, using the context's collator. evaluate reads the column once
 * per call and picks one of six paths from three flags: whether the column can hold nulls, whether
 * it repeats one value, and whether the batch already carries a selection list. Each path either
 * sets the batch size to 0 or compacts the selected index array in place. dumpExtraInfo writes the
 * column number and both bounds as trace attributes, and capture reads the same attributes back
 * into a filter.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.icu.text.Collator;

import org.dom4j.Element;

/**
 * Filter the selected vector of a row batch so only rows whose string value
 * lies between the left and right values (inclusive) are marked as selected.
 */
public class XVectorFilterStringColumnBetween extends XVectorExpression{

    private static final long serialVersionUID =1L;
    /**
     * These attribute names are shared by dumpExtraInfo and capture, so a filter rebuilt from a
     * trace only gets its settings back while both sides use the same strings.
     */
    private static final String ATTRIBUTE_COLUMNNO =
        "columnNo";
    private static final String ATTRIBUTE_LEFTVALUE =
        "leftValue";
    private static final String ATTRIBUTE_RIGHTVALUE =
        "rightValue";

    /**
     * Index into the batch's columns array; that slot must hold a StringColumnVector, or the cast
     * in evaluate throws ClassCastException.
     */
    private int columnNo;
    /**
     * Inclusive lower bound. If it sorts after rightValue under the collator, no non-null row can
     * pass, because a value would have to be both at least leftValue and at most rightValue.
     */
    private String leftValue;
    private String rightValue;

    /**
     * Constructor
     * 
     * @param theColumnNo
     * @param theLeftValue
     * @param theRightValue
     */
    public XVectorFilterStringColumnBetween(int theColumnNo, String theLeftValue,
        String theRightValue)
    {
        // Both bounds are stored as given; nothing here checks their order or rejects null.
        columnNo = theColumnNo;
        leftValue = theLeftValue;
        rightValue = theRightValue;
    }

    @Override
    public void evaluate(XDataContext theContext, XVectorRowBatch theBatch)
        throws XQERuntimeException
    {
        // The parent's evaluate runs before the size is read, so n reflects the batch as the
        // parent leaves it.
        super.evaluate(theContext, theBatch);

        /* Return immediately if no selected */
        int n = theBatch.size;
        // An empty batch has nothing to filter, and returning here also skips the collator lookup
        // and the column cast.
        if (n == 0)
        {
            return;
        }

        // The collator is fetched from the context on every call, so comparisons follow the rules
        // of the context passed in at evaluation time.
        Collator collator = theContext.getLocalCollator();
        int[] selected = theBatch.selected;
        StringColumnVector columns = (StringColumnVector) theBatch.columns[columnNo];
        boolean[] isNull = columns.isNull;
        String[] vector = columns.vector;

        // fill selected array
        if (columns.noNulls)
        {
            // In a repeating column every row shares vector[0], so one test decides the whole
            // batch. A failing value empties it; a passing value leaves size and selection
            // untouched.
            if (columns.isRepeating)
            {
                // current value is in vector[0]
               if (collator.compare(vector[0], leftValue) < 0
                    || collator.compare(vector[0], rightValue) > 0)

                {
                    // no tuples actually pass the filter
                    theBatch.size = 0;
                }
            }
            else if (theBatch.selectedInUse == true)
            {
                // Compaction in place is possible because newSize never exceeds j, so each write
                // lands on an entry already read. With bounds "b" to "d" and selected [2,5,7], if
                // only row 5 holds "c", the list becomes [5] and size becomes 1.
                int newSize = 0;
                for (int j = 0; j < n; j++)
                {
               	    int i = selected[j]; /* index within column vector */
                    if (collator.compare(vector[i], leftValue) >= 0
                        && collator.compare(vector[i], rightValue) <= 0)
                    {
                        selected[newSize++] = i;
                    }
                }
                // When every row passes, the kept list equals the old one, so size and
                // selectedInUse are left as they were.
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
                // Without a selection list, rows 0 to n-1 are scanned directly, and the passing
                // row numbers are written into selected.
                for (int i = 0; i < n; i++)
                {
                   if (collator.compare(vector[i], leftValue) >= 0
                        && collator.compare(vector[i], rightValue) <= 0)
                    {
                        selected[newSize++] = i;
                    }
                }
                // The batch switches to selection mode only when some row failed. If all n rows
                // pass, selectedInUse stays false and rows 0 to n-1 remain the live set.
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
                // A null value never lies in the range, so a repeating null drops every row. A
                // repeating non-null value gets the same single test as the no-null case.
                if (!isNull[0])
                {
                  // current value is in vector[0]
                   if (collator.compare(vector[0], leftValue) < 0
                        || collator.compare(vector[0], rightValue) > 0)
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
                    // isNull[i] is tested first, so the collator never sees the entry of a null
                    // row.
                    if (!isNull[i]
                        && collator.compare(vector[i], leftValue) >= 0
                        && collator.compare(vector[i], rightValue) <= 0)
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
                // For example, rows ["a", null, "c"] with bounds "b" to "d" leave selected [2] and
                // size 1: "a" sorts before "b", the null is skipped, and "c" is in range.
                for (int i = 0; i < n; i++)
                {
                    if (!isNull[i]
                        && collator.compare(vector[i], leftValue) >= 0
                        && collator.compare(vector[i], rightValue) <= 0)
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
        }
    }

    @Override
    public void dumpExtraInfo(XQETrace theTrace, boolean putNibble)
    {
        // These are the three settings capture reads back, so a trace shows which column and range
        // this filter tests.
        theTrace.attribute(ATTRIBUTE_COLUMNNO, columnNo);
        theTrace.attribute(ATTRIBUTE_LEFTVALUE, leftValue);
        theTrace.attribute(ATTRIBUTE_RIGHTVALUE, rightValue);
    }

    @Override
    public void capture(PlanningEnvironment thePlanEnv, Element theTrace)
    {
        // Integer.valueOf throws NumberFormatException if columnNo is absent or not a decimal
        // integer, whereas dom4j returns null for a missing bound attribute. These fields are set
        // before super.capture runs.
        columnNo = Integer.valueOf(theTrace.attributeValue(ATTRIBUTE_COLUMNNO));
        leftValue = theTrace.attributeValue(ATTRIBUTE_LEFTVALUE);
        rightValue = theTrace.attributeValue(ATTRIBUTE_RIGHTVALUE);
        super.capture(thePlanEnv, theTrace);
    }
}
