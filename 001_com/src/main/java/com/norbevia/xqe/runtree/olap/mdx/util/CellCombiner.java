/*
 * Merges two values using the aggregate rule of the measure they belong to, handing MAX to the max
 * combiner, MIN to the min combiner and every other rule to the additive combiner. The cell form
 * needs setResultSet called first. On its first call it scans the result set's axes for the
 * measures dimension, falling back to the first slicer tuple, and caches where the measure sits.
 * The tuple form instead caches the measure's position within the tuple on first use. Neither
 * cache is reset here, so an instance keeps the layout it first saw.
 */
package com.norbevia.xqe.runtree.olap.mdx.util;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;

/**
 * Combines two cell values according to the regular aggregate of the measure
 * (maximum, minimum, otherwise sum).
 *
 */
public class CellCombiner implements ICellCombiner {

    private ResultSet resultSet = null;
    private long[] axesSizes = null;
    private int measuresAxisIndex = -1;  // -1 means there is no measures dimension on any axes
    /**
     * Position of the measures dimension inside a tuple on the measures axis; if several axes
     * carry measures, the last one scanned wins.
     */
    private int measuresTupleIndex = -1;
    private IMember slicerMeasure = null;  // used to hold measure from the slicer
    /**
     * Index of the measure member within tuples given to the tuple form of combine; -1 until
     * initMeasureIndex fills it.
     */
    private int measureIndex = -1;

    public CellCombiner() { }

    public void combine(ICell c1, ICell c2) {

        // First time thru for this ResultSet? Find the measures dimension (if any)
        if (axesSizes == null) {
            ISet [] axes = resultSet.getAxes();
            // A non-null axesSizes marks the one-time scan as done, so it is assigned before the
            // search below.
            axesSizes = new long[axes.length];
            for (int i = 0; i < axes.length; i++) {
                axesSizes[i] = axes[i].size();
                IDimension [] axesDimensions = axes[i].getDimensions();
                for (int j = 0; j < axesDimensions.length; j++) {
                    if (axesDimensions[j].isMeasuresDimension()) {
                        measuresAxisIndex = i;
                        measuresTupleIndex = j;
                    }
                }
            }
            // If there is no measures axis, then the measure must be on the slicer
            if (measuresAxisIndex < 0 && !resultSet.getSlicer().isEmpty()) {
                // Each member of the first slicer tuple is checked to find the measure.
                IMember [] members = resultSet.getSlicer().getTuple(0L).getMembers();
                // Only the first measure member of the slicer tuple is used.
                for (int k = 0; k < members.length; k++) {
                    if (members[k].isMeasure()) {
                        slicerMeasure = members[k];
                        break;
                    }
                }
            }
            if (measuresAxisIndex < 0 && slicerMeasure == null) {
                Exception e = new Exception("Cannot find measures axis");
                throw new XQERuntimeException(e);
            }

        }

        AggregateTypeEnum measureType = AggregateTypeEnum.UNKNOWN;

        if (measuresAxisIndex >= 0) {
            // The cell ordinal is split into per-axis positions using the axis sizes, which yields
            // the tuple on the measures axis; measuresTupleIndex then selects its measure.
            IMember [] measures = resultSet.getMembersOnAxis(c1.getOrdinal(), measuresAxisIndex, axesSizes);
            measureType = measures[measuresTupleIndex].getRegularAggregate();
        } else {
            measureType = slicerMeasure.getRegularAggregate();
        }
        
        switch (measureType) {
            case MAX:
                MaxCellCombiner.getInstance().combine (c1, c2);
                break;
            case MIN:
                MinCellCombiner.getInstance().combine (c1, c2);
                break;
            // SUM, UNKNOWN and any other aggregate type all fall through to addition.
            default:
                AdditiveCellCombiner.getInstance().combine (c1, c2);
                break;
            // TODO: Handle other aggregate types
        }
    }

    /**
     * Must run before the cell form of combine, which reads the axes and slicer of this result set
     * lazily.
     */
    public void setResultSet (ResultSet rs)
    {
        resultSet = rs;
    }

    @Override
    public IValue combine(ITuple tuple, IValue v1, IValue v2) {
        
        if (measureIndex == -1) {
            // Lazy initialization of measureIndex field
            initMeasureIndex(tuple);
        }

        IMember measure = tuple.getMember(measureIndex);
        IValue result;
        AggregateTypeEnum measureType = AggregateTypeEnum.UNKNOWN;
        measureType = measure.getRegularAggregate();

        switch (measureType) {
            case MAX:
                result = MaxCellCombiner.getInstance().combine (null, v1, v2);
                break;
            case MIN:
                result = MinCellCombiner.getInstance().combine (null, v1, v2);
                break;
            default:
                result = AdditiveCellCombiner.getInstance().combine (null, v1, v2);
                break;
        }
        return result;
    }

    /**
     * The second check under the lock means concurrent first calls compute the index once, while
     * the unsynchronized check at the call site lets later calls skip locking.
     */
    private synchronized void initMeasureIndex(ITuple tuple) {
        if (measureIndex == -1) {
            measureIndex = Tuple.getMeasureIndex(tuple, true);
        }
    }
}
