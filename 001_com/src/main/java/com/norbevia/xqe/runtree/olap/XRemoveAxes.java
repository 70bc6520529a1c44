/*
 * Wraps the cube result set of the node's single child so that the listed axes disappear and the
 * remaining axes are renumbered without gaps. The list of axis positions is filled either through
 * the setter or by capture from an XML plan, and it must be set before execution. Execution runs
 * the child, then builds an inner result set that maps each new axis number to the child's axis
 * number once, at construction. Axis queries go through that map to the child, while cell and
 * slicer access pass straight through. The same axis element and attribute names are used by dump
 * and capture, so a dumped plan can be captured back.
 */
package com.norbevia.xqe.runtree.olap;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.md.CacheHints;
import com.norbevia.xqe.resultsets.md.CubeHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.runtree.XScrollableIterator;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.dom4j.Element;

/**
 * Removes the given axes from the cube result set of its child.
 */
public class XRemoveAxes extends XNode
{
    private static final long serialVersionUID = 0L;

    /**
     * Positions in the child's axis sequence, matched in the order given, so they are expected in
     * ascending order; null until set.
     */
    private int[] axesToRemove;

    /**
     * Keeps the array reference itself, so later changes by the caller are seen here.
     */
    public void setAxesToRemove(int newAxes[])
    {
        axesToRemove = newAxes;
    }


    @Override
    public int getType()
    {
        return XNodeTypeEnum.XREMOVEAXES;
    }


    /**
     * Shared by dump and capture so that written axis elements can be parsed back.
     */
    private static final String AXIS_NUMBER = "axisNumber";

    private static final String AXIS = "axis";

    @Override
    protected IValue executeImpl(XDataContext context)
    {
        // The child runs first, so its result set exists even when the node is misconfigured.
        ICubeResultSet cubeResultSet = (ICubeResultSet)((IExecutable)getChild(0)).execute(context);

        // axesToRemove should be set before calling execute()
        if (axesToRemove == null)
        {
            // Releases the child's result before failing, since no wrapper will own it.
            cubeResultSet.release();
            throw new IllegalStateException();
        }

        // The wrapper holds the child result, and CacheHints.cacheNone() asks for nothing to be
        // cached.
        IHybridResultSet resultSet = new CubeHybridResultSet(context, new XRemoveAxesCubeResultSet(context,
                cubeResultSet), getId(), CacheHints.cacheNone());

        return resultSet;
    }

    private class XRemoveAxesCubeResultSet extends XCubeResultSet
    {
        /**
         * Keys are this result's axis numbers and values are the child's; filled once in the
         * constructor and dropped on release.
         */
        private Map<Integer, Integer> edgeOrdinalMapping = new HashMap<Integer, Integer>();
        private int numAxes = -1;

        XRemoveAxesCubeResultSet(XDataContext context, ICubeResultSet result )
        {
            super(context, result, XRemoveAxes.this.getId());
            // For example, a child with 4 axes and 1 axis to remove gives 3 axes here; this count
            // bounds the mapping loop, so it must be set before buildEdgeOrdinalMapping.
            numAxes = result.getNumAxes() - axesToRemove.length;

            // create mapping between edges from the result and edges of the input cube result set
            buildEdgeOrdinalMapping();
        }

        @Override
        public XIterator getAxisIterator(int axisNumber)
        {
            Integer mappedOrdinal = edgeOrdinalMapping.get(XQEIntegerPool.getInteger(axisNumber));
            // Any axis number with no entry, such as a negative one or one at or beyond numAxes,
            // has no child axis to forward to.
            if (mappedOrdinal == null)
            {
                throw new IllegalStateException();
            }

            return getBaseResultSet().getAxisIterator(mappedOrdinal.intValue());
        }

        @Override
        public long getAxisSize(int axisNumber)
        {
            Integer mappedOrdinal = edgeOrdinalMapping.get(XQEIntegerPool.getInteger(axisNumber));
            if (mappedOrdinal == null)
            {
                throw new IllegalStateException();
            }

            return getBaseResultSet().getAxisSize(mappedOrdinal.intValue());
        }

        @Override
        public XScrollableIterator getScrollableAxisIterator(int axisNumber)
        {
            Integer mappedOrdinal = edgeOrdinalMapping.get(XQEIntegerPool.getInteger(axisNumber));
            if (mappedOrdinal == null)
            {
                throw new IllegalStateException();
            }

            return getBaseResultSet().getScrollableAxisIterator(mappedOrdinal.intValue());
        }

        @Override
        public XScrollableCellIterator getScrollableCellIterator()
        {
            // Cells are not remapped; the child's cell iterator is returned as is.
            return getBaseResultSet().getScrollableCellIterator();
        }

        @Override
        public ITuple getSlicer()
        {
            return getBaseResultSet().getSlicer();
        }

        @Override
        public int getNumAxes()
        {
            return numAxes;
        }

        private void buildEdgeOrdinalMapping()
        {
            int axesToRemoveIndex = 0;
            int originalIndex = 0;

            // mappedIndex is used as index of XRemoveAxes axes and key of edgeOrdinalMapping
            int mappedIndex = 0;

            // The loop stops once numAxes entries exist, so child axes after the last kept one are
            // never visited. Example: 4 child axes, remove {1}: 0->0, then 1 is skipped, 1->2,
            // 2->3.
            while (mappedIndex < numAxes)
            {
                // The removal entry is compared with originalIndex, so each entry is read as a
                // position in the child's axis sequence.
                if (axesToRemoveIndex < axesToRemove.length && originalIndex == axesToRemove[axesToRemoveIndex])
                {
                    originalIndex++;
                    axesToRemoveIndex++;
                }
                else
                {
                    Integer mappedOrdinal = XQEIntegerPool.getInteger(mappedIndex++);
                    Integer originalOrdinal = XQEIntegerPool.getInteger(originalIndex++);
                    edgeOrdinalMapping.put(mappedOrdinal, originalOrdinal);
                }
            }
        }

        @Override
        public void releaseImpl()
        {
            // Clears the map before the base class releases its own state.
            if (edgeOrdinalMapping != null)
            {
                edgeOrdinalMapping.clear();
                edgeOrdinalMapping = null;
            }
            super.releaseImpl();
        }
    }


    @Override
    public void dump(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        // Runtime ids are left out unless asked for, with -1 in their place, so dumps stay
        // comparable between runs.
        Integer id = new Integer(-1);
        if (includeRuntimeSpecifics)
        {
            id = getId();
        }
        trace.beginElement(getNodeTypeName(), id); //$NON-NLS-1$

        dumpProperties(trace);

        // Child nodes are written before the axis elements.
        for (int i = 0; i < getNumberChildren(); i++)
        {
            getChild(i).dump(trace, includeRuntimeSpecifics);
        }

        // dumps the axes to remove
        // e.g. <axis axisNumber="1" /> 
        for (int i = 0; i < axesToRemove.length; i++)
        {
            trace.beginElement(AXIS, -1);
            trace.attribute(AXIS_NUMBER, Integer.toString(axesToRemove[i]));
            trace.endElement();
        }

        trace.endElement();
    }


    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        // We have a node like:
        // <removeAxes> 
        //   <axis axisNumber="0"/>
        //   <child>...

        // restore the axes to be removed
        List<Element> elemList = inputNode.elements(AXIS);
        Element anElement;
        // The list from elements(name) is backed by the node, so each iterator remove also
        // detaches that axis element from inputNode.
        ListIterator <Element> elemIt = elemList.listIterator();
        int[] newAxes = new int[elemList.size()];
        int index = 0;
        while (elemIt.hasNext())
        {
            anElement = elemIt.next();
            // A missing or non-numeric axisNumber makes Integer.parseInt throw
            // NumberFormatException.
            newAxes[index] = Integer.parseInt(anElement.attributeValue(AXIS_NUMBER));
            elemIt.remove();
            index++;
        }
        // The array is stored before super.capture, which then captures the node's remaining
        // content as the child.
        setAxesToRemove(newAxes);

        // capture will handle the child
        super.capture(env, inputNode);
    }

    /** XQE persist 
     * {@inheritDoc }
     */
    @Override
    protected void persistElementProperties(XQEPersistContext ctx)
    {
        super.persistElementProperties(ctx);
    }

    /** XQE restore 
     * {@inheritDoc }
     */
    @Override
    protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode)
    {
        super.restoreElementProperty(ctx, node, inputNode);
    }
}
