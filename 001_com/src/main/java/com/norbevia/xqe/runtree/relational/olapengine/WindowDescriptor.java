/*
 * Holds the settings of one window function in a plan: an index into the function list, the
 * lengths of the partition by, order by and at-list column groups, and the frame start and end
 * offsets. capture fills them from plan XML attributes, persist and restore write and read them
 * through the persistence contexts, and dumpExtraInfo writes them to a trace.
 * createWindowProcessor then uses the function kind and the frame bounds to choose the window
 * processor, passing this descriptor so the processor copies the lengths and bounds it needs.
 */
package com.norbevia.xqe.runtree.relational.olapengine;

import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.ISetFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.XSetFunction;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * This class encapsulates all information describing a window operation:
 * the function reference, the partition by, order by and at-list lengths
 * and the window frame bounds.
 *
 * It also selects and creates the window processor that matches the
 * window frame of the function.
 */
public class WindowDescriptor implements IXQEPersist {

    /**
     * Attribute names shared by capture, dumpExtraInfo, persistAttributeProperties and
     * restoreAttributeProperty, so changing one changes both the plan XML that is read and the
     * persisted form that restore must match.
     */
    protected static final String ATTRIBUTE_PARTITIONBYLENGTH =
        "PartitionByLength"; //$NON-NLS-1$
    protected static final String ATTRIBUTE_ORDERBYLENGTH =
        "OrderByLength"; //$NON-NLS-1$
    protected static final String ATTRIBUTE_ATLISTLENGTH =
        "AtListLength"; //$NON-NLS-1$

    // Persistent XML attributes
    private static final String ATTRIBUTE_WINDOW_START = "WindowStart"; //$NON-NLS-1$
    private static final String ATTRIBUTE_WINDOW_END = "WindowEnd"; //$NON-NLS-1$
    private static final String ATTRIBUTE_FUNCTION_REF = "FunctionRef"; //$NON-NLS-1$

    /**
     * Index into the XSetFunction array given to createWindowProcessor, not the function itself.
     */
    private int function;
    /**
     * The processors compare each breakpoint column index against these lengths, so a break below
     * partitionByLength is a partition change and a break below the at-list length is an at-list
     * change.
     */
    private int partitionByLength;
    private int orderByLength;
    private int atListLength; // arguments that determine at-list
    /**
     * Integer.MIN_VALUE (the capture default) means an unbounded start, and Integer.MAX_VALUE
     * means the current row. The end defaults to Integer.MAX_VALUE, and the running processor
     * reads any other end as a row offset. createWindowProcessor chooses its processor from these
     * two values.
     */
    private int windowStart; // Integer.MIN_VALUE: unb prec, number
    // Integer.MAX_VALUE: current row
    private int windowEnd; // Integer.MAX_VALUE: unb foll, number
    // Integer.MAX_VALUE: current row

    /**
     * Used to add explain output
     *
     * @param trace
     */
    public void dumpExtraInfo(XQETrace trace) {
        // Values are written as plain decimal strings, so the sentinels appear as the raw int
        // extremes, for example -2147483648 for an unbounded start.
        trace.attribute(ATTRIBUTE_FUNCTION_REF,
            Integer.toString(getFunction()));
        trace.attribute(ATTRIBUTE_PARTITIONBYLENGTH,
            Integer.toString(getPartitionByLength()));
        trace.attribute(ATTRIBUTE_ORDERBYLENGTH,
            Integer.toString(getOrderByLength()));
        trace.attribute(ATTRIBUTE_ATLISTLENGTH,
            Integer.toString(getAtListLength()));
        trace.attribute(ATTRIBUTE_WINDOW_START,
            Integer.toString(getWindowStart()));
        trace.attribute(ATTRIBUTE_WINDOW_END,
            Integer.toString(getWindowEnd()));
    }

    /**
     * Capture the XML plan.
     *
     * @param env
     * @param inputNode
     */
    public void capture(PlanningEnvironment env, Element inputNode) {
        // FunctionRef is required: dom4j returns null for a missing attribute, so getValue throws
        // a NullPointerException, and a non-numeric value makes Integer.valueOf throw a
        // NumberFormatException.
        Attribute tempAttr = inputNode.attribute(ATTRIBUTE_FUNCTION_REF);
        setFunction((Integer.valueOf(tempAttr.getValue())).intValue());

        // A missing length attribute becomes 0, which the processors treat as having no such
        // columns, so no break index is ever below it.
        tempAttr = inputNode.attribute(ATTRIBUTE_PARTITIONBYLENGTH);
        if (tempAttr != null) {
            setPartitionByLength((Integer.valueOf(tempAttr.getValue()))
                    .intValue());
        } else {
            setPartitionByLength(0);
        }

        tempAttr = inputNode.attribute(ATTRIBUTE_ORDERBYLENGTH);
        if (tempAttr != null) {
            setOrderByLength((Integer.valueOf(tempAttr.getValue()))
                    .intValue());
        } else {
            setOrderByLength(0);
        }
        tempAttr = inputNode.attribute(ATTRIBUTE_ATLISTLENGTH);
        if (tempAttr != null) {
            setAtListLength((Integer.valueOf(tempAttr.getValue()))
                    .intValue());
        } else {
            setAtListLength(0);
        }
        // Missing bounds take the sentinels, so a plan with neither attribute describes an
        // unbounded start with an end of Integer.MAX_VALUE and, for an aggregate, gets the
        // extended processor.
        tempAttr = inputNode.attribute(ATTRIBUTE_WINDOW_START);
        if (tempAttr != null) {
            setWindowStart((Integer.valueOf(tempAttr.getValue()))
                    .intValue());
        } else {
            setWindowStart(Integer.MIN_VALUE);
        }
        tempAttr = inputNode.attribute(ATTRIBUTE_WINDOW_END);
        if (tempAttr != null) {
            setWindowEnd((Integer.valueOf(tempAttr.getValue()))
                    .intValue());
        } else {
            setWindowEnd(Integer.MAX_VALUE);
        }
    }

    public void setFunction(int theFunction) {
        function = theFunction;
    }

    public int getFunction() {
        return function;
    }

    public void setPartitionByLength(int thePartitionByLength) {
        partitionByLength = thePartitionByLength;
    }

    public int getPartitionByLength() {
        return partitionByLength;
    }

    public void setWindowStart(int theWindowStart) {
        windowStart = theWindowStart;
    }

    public int getWindowStart() {
        return windowStart;
    }

    public void setWindowEnd(int theWindowEnd) {
        windowEnd = theWindowEnd;
    }

    public int getWindowEnd() {
        return windowEnd;
    }

    public void setOrderByLength(int theOrderByLength) {
        orderByLength = theOrderByLength;
    }

    public int getOrderByLength() {
        return orderByLength;
    }

    public void setAtListLength(int theAtListLength) {
        atListLength = theAtListLength;
    }

    public int getAtListLength() {
        return atListLength;
    }

    /**
     * Create the appropriate version of a window processor.
     *
     * @param context
     * @param functionList
     */
    public IWindowProcessor createWindowProcessor(XDataContext context,
            XSetFunction[] functionList) {
        // The entry must be an ISetFunction, or the cast throws a ClassCastException, and
        // getFunction must be a valid index into functionList.
        ISetFunction f =
            (ISetFunction)functionList[getFunction()].getFunction();

        // Every non-aggregate function gets the same processor whatever its frame, and only the
        // two-pass flag is carried over from the function.
        if (!f.isAggregate()) { // return scalar window function processor
            WindowProcessorOther wp =
                new WindowProcessorOther(this, context,
                    functionList[getFunction()]);
            if (f.isTwoPass()) {
                wp.setTwoPass(true);
            }
            return (wp);
        }

        // It must be an aggregate function from this point. Determine and
        // return
        // what class of an aggregate function processor is required.

        // If start is unbounded and end is a bounded row offset then we get
        // a running cumulative
        // aggregate.
        if (getWindowStart() == Integer.MIN_VALUE && getWindowEnd() !=
                Integer.MAX_VALUE) {
            // Example: start Integer.MIN_VALUE and end 2 gives a running rows frame whose results
            // lag by two rows. The start sentinel keeps this case apart from the moving case
            // below.
            return
                new WindowProcessorRunning(this, context,
                    functionList[getFunction()]); // running cumulative
        }

        // Verify if we require Moving processor
        if (getWindowStart() != Integer.MIN_VALUE && getWindowStart() !=
                Integer.MAX_VALUE) {
            // Any start that is neither sentinel is a real offset, for example -2, and uses the
            // moving processor whatever the end is.
            return
                new WindowProcessorMoving(this, context,
                    functionList[getFunction()]); // moving window extent
        }

        // Unbounded on both sides: one value covers the whole partition.
        if (getWindowStart() == Integer.MIN_VALUE && getWindowEnd() ==
                Integer.MAX_VALUE) {
            // extended cumulative
            return
                new WindowProcessorExtended(this, context,
                    functionList[getFunction()]);
        }

        if (getWindowStart() == Integer.MAX_VALUE && getWindowEnd() ==
                Integer.MAX_VALUE) { // single current row
            // With order by columns, the running processor sees an end of Integer.MAX_VALUE and
            // works per peer group, storing the cumulative value for each set of equal order keys.
            if (getOrderByLength() > 0) {
                // If we are in order by then this really means a friendly
                // (peer safe)
                // RUNNING operation.
                return
                    new WindowProcessorRunning(this, context,
                        functionList[getFunction()]);
            } // return the extended cumulative
            // Without order by every row is a peer of every other, so the whole-partition value
            // applies.
            return new WindowProcessorExtended(this, context,
                    functionList[getFunction()]);

        }
        // The only case that reaches here is a current-row start with an end other than
        // Integer.MAX_VALUE.
        throw new XQERuntimeException(
            XQEMessageKeys.PLN_UnsupportedWindowFrame);
    }

    protected void persistAttributeProperties(XQEPersistContext ctx) {
        // All six values are written as Integer objects, sentinels included, so
        // restoreAttributeProperty can cast each one back and rebuild the same descriptor.
        ctx.property(ATTRIBUTE_FUNCTION_REF, Integer.valueOf(getFunction()));
        ctx.property(ATTRIBUTE_PARTITIONBYLENGTH,
            Integer.valueOf(getPartitionByLength()));
        ctx.property(ATTRIBUTE_ORDERBYLENGTH,
            Integer.valueOf(getOrderByLength()));
        ctx.property(ATTRIBUTE_ATLISTLENGTH,
            Integer.valueOf(getAtListLength()));
        ctx.property(ATTRIBUTE_WINDOW_START,
            Integer.valueOf(getWindowStart()));
        ctx.property(ATTRIBUTE_WINDOW_END, Integer.valueOf(getWindowEnd()));
    }

    @Override
    public void persist(XQEPersistContext ctx, String optionalName) {
        // The properties and endElement are written only when beginElement returns true, which
        // keeps the begin and end calls paired.
        if (ctx.beginElement(this, optionalName, -1)) {
            persistAttributeProperties(ctx);
            ctx.endElement();
        }
    }

    @Override
    public void restore(XQERestoreContext ctx, Element node) {
        restoreAttributes(ctx, node);
    }

    public void restoreAttributes(XQERestoreContext ctx, Element node) {
        final int size = node.attributeCount();
        // Each attribute is passed on by position, and names that are not recognised are ignored.
        // Fields with no attribute keep their current values rather than capture's defaults, so a
        // new instance would get 0 for a missing bound instead of a sentinel.
        for (int i = 0; i < size; i++) {
            final Attribute att = node.attribute(i);
            restoreAttributeProperty(ctx, att, node);
        }
    }

    protected void restoreAttributeProperty(XQERestoreContext ctx,
            Attribute att, Element node) {
        String attName = att.getName();
        if (attName.equals(ATTRIBUTE_FUNCTION_REF)) {
            // ctx.attributeValue is expected to return an Integer here; any other type throws a
            // ClassCastException.
            Object val = ctx.attributeValue(att);
            function = ((Integer)val).intValue();
        } else
            if (attName.equals(ATTRIBUTE_PARTITIONBYLENGTH)) {
                Object val = ctx.attributeValue(att);
                partitionByLength = ((Integer)val).intValue();
            } else
                if (attName.equals(ATTRIBUTE_ORDERBYLENGTH)) {
                    Object val = ctx.attributeValue(att);
                    orderByLength = ((Integer)val).intValue();
                } else
                    if (attName.equals(ATTRIBUTE_ATLISTLENGTH)) {
                        Object val = ctx.attributeValue(att);
                        atListLength = ((Integer)val).intValue();
                    } else
                        if (attName.equals(ATTRIBUTE_WINDOW_START)) {
                            Object val = ctx.attributeValue(att);
                            windowStart = ((Integer)val).intValue();
                        } else
                            if (attName.equals(ATTRIBUTE_WINDOW_END)) {
                                Object val = ctx.attributeValue(att);
                                windowEnd = ((Integer)val).intValue();
                            }
    }
}
