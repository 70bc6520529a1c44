/*
 * Profiles one query-strategy node: begin and end time it whenever a trace exists, and begin
 * counts invocations, resetting the count to one in SERIAL mode and adding one otherwise. In
 * SERIAL mode, end commits this node's figures and those of its children to the series. A child
 * collector for each Operation is created by addOperation through a node factory, stored in that
 * operation's field and added as a child. The notify methods pass begin, end and row counts to the
 * child registered for the operation. getQueryStrategy returns this node, so commitToSeries checks
 * this node's own invocation count.
 */
package com.norbevia.xqe.runtree.olap.mdx.v5provider;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import java.util.concurrent.atomic.AtomicInteger;

/**
* Tracking class For xQueryStrategy nodes.
*
*/
public class XQueryStrategy extends XProfileInfoCollector
{
    /**
    * Serial Value.
    */
    private static final long serialVersionUID = 1;

    /**
     * Number of begin calls since the last commit; getQueryStrategyCount reads it and
     * commitToSeries resets it to zero.
     */
    private final AtomicInteger invocationCount = new AtomicInteger();
    
    /**
     * Types of operation for query strategy
     *
     */
    public enum Operation
    {
        DATA_CACHE_RETRIEVAL,
        AGGREGATE_CACHE_RETRIEVAL,    
        AGGREGATE_CUBE_RETRIEVAL,
        CUBE_RETRIEVAL
    }
    
    @Override
    public int getType()
    {
        return XNodeTypeEnum.XQUERYSTRATEGY;
    }
    
    /**
     * One child collector per Operation, null until addOperation registers it; getOpNode returns
     * that null for operations never added.
     */
    private XProfileInfoCollector mDataCacheRetrieval;
    private XProfileInfoCollector mAggregateCacheRetrieval;    
    private XProfileInfoCollector mAggregateCubeRetrieval;
    private XProfileInfoCollector mCubeRetrieval;
    
    @Override
    public synchronized void begin()
    {
        final XQETrace trace = getTrace();

        if(trace != null)
        {
            startTimer(trace);
            
            // In SERIAL mode each begin sets the count to one, and end commits and resets it. In
            // other modes calls add up, so three begins leave the count at three until
            // commitToSeries runs.
            switch (getMode())
            {
                case SERIAL:
                    invocationCount.set(1);
                    break;
                default:
                    invocationCount.incrementAndGet();
                    break;
            }
        }
    }
    
    @Override
    public synchronized void end()
    {
        final XQETrace trace = getTrace();

        if(trace != null)
        {
            stopTimer(trace);
            // Only SERIAL mode commits here; in other modes end just stops the timer and the count
            // keeps its value.
            switch (getMode())
            {
                case SERIAL:
                    commitToSeries();
                    break;
            }
        }
    }
    
    /**
     * Notifies when an operation under query stategy starts
     * @param op Operation type. 
     */
    public void notifyOperationStart(final Operation op)
    {
        final XProfileInfoCollector node = getOpNode(op);
        // An operation that was never added is ignored.
        if(node != null)
        {
            node.begin();
        }
    }
    
    /**
     * Notifies when an operation under query stategy is completed
     * @param op  Operation type. 
     */
    public void notifyOperationEnd(final Operation op)
    {
        final XProfileInfoCollector node = getOpNode(op);
        if(node != null)
        {
            node.end();
        }
    }
    
    /**
     * Notifies when an operation under query stategy is completed
     * @param op Operation type. 
     * @param rowCount Row count for the operation
     */
    public void notifyOperationEnd(final Operation op, final int rowCount)
    {
        final XProfileInfoCollector node = getOpNode(op);
        if(node != null)
        {
            node.end();
            node.setRowCount(rowCount);
        }
    }
    
    /**
     * Add a new operation. Ignores already added opearations.
     * @param op Operation Type
     * @param factory Node factory to create instances of various types of operations 
     */
    public void addOperation(final Operation op, final IXQENodeFactory factory)
    {
        // A repeated call for the same operation finds the existing node and does nothing, so each
        // Operation gets at most one child.
        XProfileInfoCollector node = getOpNode(op);
        if(node == null)
        {
            // The cast throws ClassCastException if the factory returns a node that is not an
            // XProfileInfoCollector for this type.
            node = (XProfileInfoCollector) factory.createNode(getOpType(op));
            
            addChild(node);
            
            switch (op)
            {
                case DATA_CACHE_RETRIEVAL:
                    mDataCacheRetrieval = node;
                    break;
                case AGGREGATE_CACHE_RETRIEVAL:
                    mAggregateCacheRetrieval = node;
                    break;                    
                case AGGREGATE_CUBE_RETRIEVAL:
                    mAggregateCubeRetrieval = node;
                    break;
                case CUBE_RETRIEVAL:
                    mCubeRetrieval = node;
                    break;
                default:
                    break;
            }
        }
    }
    
    private int getOpType(final  Operation op)
    {
        // The value -1 is kept only for an Operation with no case here; each of the four current
        // values maps to its own node type.
        int type = -1;
        switch (op)
        {
            case DATA_CACHE_RETRIEVAL:
                type = XNodeTypeEnum.XDATACACHERETRIEVAL;
                break;
            case AGGREGATE_CACHE_RETRIEVAL:
                type = XNodeTypeEnum.XAGGREGATECACHERETRIEVAL;
                break;                    
            case AGGREGATE_CUBE_RETRIEVAL:
                type = XNodeTypeEnum.XAGGREGATECUBERETRIEVAL;
                break;
            case CUBE_RETRIEVAL:
                type = XNodeTypeEnum.XCUBERETRIEVAL;
                break;
            default:
                break;
        }
        
        return type;
    }
    
    /**
     * @return Query strategy node registered for an operation
     */
    public XProfileInfoCollector getOpNode(final Operation op)
    {
        XProfileInfoCollector node = null;
        
        switch (op)
        {
            case DATA_CACHE_RETRIEVAL:
                node = mDataCacheRetrieval;
                break;
            case AGGREGATE_CACHE_RETRIEVAL:
                node = mAggregateCacheRetrieval;
                break;                    
            case AGGREGATE_CUBE_RETRIEVAL:
                node = mAggregateCubeRetrieval;
                break;
            case CUBE_RETRIEVAL:
                node = mCubeRetrieval;
                break;
            default:
                break;
        }
        
        return node;
    }

    @Override
    protected void commitToSeries()
    {
        // getQueryStrategy returns this node, so this node and its children commit only when begin
        // has run at least once since the last commit.
        if(getQueryStrategy().getQueryStrategyCount() > 0)
        {
            super.commitToSeries();
            
            for (IXQEQueryNode node : getChildren())
            {
                ((XProfileInfoCollector) node).commitToSeries();
            }
        }
        
        // The count is reset even when nothing was committed, so the next SERIAL begin starts
        // again from one.
        invocationCount.set(0);
    }
    
    @Override
    protected XQueryStrategy getQueryStrategy()
    {
        return this;
    }
    
    protected int getQueryStrategyCount()
    {
        return invocationCount.get();
    }
}
