/*
 * Counts rows per aggregation group without reading any column, so every row counts, nulls
 * included. Each group keeps an int tally in a State object that getAggregateState creates and
 * reset zeroes. The three aggregate overloads feed that tally in different ways: from a single
 * state, from one partition's state, or row by row across an array of partitions. getResult then
 * writes the tally into a long output column. capture fixes the result type to long.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.set;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorBatchPartition;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSetFunction;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorAggregateCountStar extends XVectorSetFunction
{
    private static final long serialVersionUID = 1L;

    /**
     * Holds one group's running row count. The count is an int and begins at 0.
     */
    private static final class State implements AggregateState
    {
        private int count;

        @Override public void reset()
        {
            count = 0;
        }

        /**
         * Neither method reads the vector or the position. That is why the multi-partition
         * aggregate can pass null as the input vector.
         */
        @Override public void iterate(XDataContext dataContext, ColumnVector inputVector, int pos) { count++; }
        @Override public void iterateNoNulls(XDataContext dataContext, ColumnVector inputVector, int pos) { count++; }

        @Override public void getResult(XDataContext dataContext, XVectorRowBatch resultBatch, int outputColumnNo)
        {
            // The output column must be a LongColumnVector, or the cast fails. The count goes into
            // the slot at index resultBatch.size.
            LongColumnVector outputColumnVector = (LongColumnVector)resultBatch.columns[outputColumnNo];
            outputColumnVector.vector[resultBatch.size] = count;
        }
    }

    @Override
    public void aggregate(XDataContext dataContext, AggregateState aggState, XVectorRowBatch batch)
    {
        State state = (State)aggState;
        // Adds the whole batch at once without visiting its rows. For example, batches of 3 and
        // then 5 rows leave the count at 8. When a selection is in use, batch.size is already the
        // number of selected rows, because the loops below take exactly that many entries from
        // selected.
        state.count += batch.size;
    }

    /* aggregate when there is an AggregateState for each Partition */
    @Override
    public void aggregate(XDataContext dataContext, XVectorBatchPartition inputPartition, int aggregateId, XVectorRowBatch batch)
    {
        State state = (State)inputPartition.getAggregateState(aggregateId);
        state.count += batch.size;
    }

    /*
     * VectorRowBatch is composed of multiple Partitions (aggregation groups) and we know which partitions to aggregate
     * into.
     */
    @Override
    public void aggregate(XDataContext dataContext, XVectorBatchPartition[] inputPartitions, int aggregateId, XVectorRowBatch batch)
    {
        // Runs the inherited evaluate on the batch before any counting.
        super.evaluate(dataContext, batch);
        int n = batch.size;
        int[] sel = batch.selected;
        // getState is given i, the row's position in the batch, while iterate is given sel[i]. The
        // State ignores the position, so each selected row adds exactly one to its own partition's
        // count.
        if (batch.selectedInUse)
        {
            for (int i = 0; i < n; i++)
            {
                AggregateState state = getState(inputPartitions, aggregateId, i);
                state.iterate(dataContext, null, sel[i]);
            }
        }
        else
        {
            for (int i = 0; i < n; i++)
            {
                AggregateState state = getState(inputPartitions, aggregateId, i);
                state.iterate(dataContext, null, i);
            }
        }

    }

    @Override
    public AggregateState getAggregateState()
    {
        return new State();
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean showPlan)
    {
        super.dumpExtraInfo(trace, showPlan);        
    }

    @Override
    public void capture(PlanningEnvironment planEnv, Element capture)
    {
        // Reads nothing from the element. The result type is always long.
        this.dataType = DataTypeFactory.getLongType();
    }
}
