package com.norbevia.xqe.runtree.olap.mdx.interpreter.pipeline;

import com.norbevia.xqe.resultset.interfaces.ICell;

import java.util.List;

/**
 * A packet of cells sent through the pipeline, packaged into a single packet
 * for less inefficient communication through the pipeline.  Special cells
 * EOS (end of stream), and ERRORCELL are also packaged into a PipelinePacket
 * to simplify the code.  When checking for these special values, you should
 * use isEndOfStreamPacket() and isErrorPacket() accordingly.  These methods
 * should guarantee (assuming it's coded correctly) that an exception wont be
 * thrown in getCells().
 */
public class PipelinePacket {

    /**
     * Must not be empty: both packet checks read the first element and would throw on an empty
     * list.
     */
    List<ICell> cells;

    /**
     * Constructor.
     *
     * @param theCells: list of cells to pass through the pipeline.
     */
    public PipelinePacket(final List<ICell> theCells) {
        cells = theCells;
    }

    /**
     * Get the cells.
     *
     * @return cells in the packet.
     */
    public List<ICell> getCells() {
        return cells;
    }

    /**
     * Check if this packet is the end of stream packet.
     *
     * @return true if the first cell is EOSCELL, false otherwise.
     */
    public boolean isEndOfStreamPacket() {
        // Only the first cell decides the packet kind; a special cell later in the list is not
        // detected.
        return PipelineResultSet.EOSCELL.equals(cells.get(0));
    }

    /**
     * Check if this packet is an error packet.
     *
     * @return true if the first cell is ERRORCELL, false otherwise.
     */
    public boolean isErrorPacket() {
        return PipelineResultSet.ERRORCELL.equals(cells.get(0));
    }

}
