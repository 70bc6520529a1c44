/*
 * Splits a row batch into runs of consecutive rows with equal keys, and records for each row index
 * the partition that row belongs to. assignPartitions continues the last partition from an earlier
 * call while keys still match. It starts a new partition whenever the key changes, taking one from
 * the reuse list (after reset) before allocating a new one. remove hands the oldest active
 * partition to the caller and puts it on the reuse list, so later calls recycle it.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import java.util.LinkedList;

public class XVectorBatchPartitionSet {
    private LinkedList<XVectorBatchPartition> partitionsForReuse = new LinkedList<XVectorBatchPartition>();
    private LinkedList<XVectorBatchPartition> partitionsForBatch = new LinkedList<XVectorBatchPartition>();
    /**
     * Holds one slot per row index of the current batch; assignPartitions writes slots 0 to
     * batch.size-1, so batch.size must not exceed 1024.
     */
    private XVectorBatchPartition[] partitions = new XVectorBatchPartition[1024];

    public void assignPartitions(XVectorSetFunction[] functionList, XVectorRowBatch batch, int[] keys,
            int[] dependents) {
        XVectorBatchPartition partition;

        if (partitionsForBatch.isEmpty()) {
            partition = new XVectorBatchPartition(functionList, XVectorRowBatchUtil.copyRowBatchStructure(batch, 1));
            partition.setKeyValues(batch, 0, keys, dependents);
            partitionsForBatch.add(partition);
        } else {
            partition = partitionsForBatch.getLast();
        }

        for (int i = 0; i < batch.size; ++i) {
            // Row i is compared with row 0 of the partition's own key copy, so only adjacent rows
            // merge: keys A, A, B, A give three partitions, with slots 0 and 1 sharing the first.
            if (!batch.equals(partition.getKeys(), i, 0, keys)) {
                if (partitionsForReuse.size() > 0) {
                    partition = partitionsForReuse.remove();
                    partition.reset();
                } else {
                    partition = new XVectorBatchPartition(functionList,
                            XVectorRowBatchUtil.copyRowBatchStructure(batch, 1));
                }

                partition.setKeyValues(batch, i, keys, dependents);
                partitionsForBatch.add(partition);
            }

            partitions[i] = partition;
        }
    }

    public XVectorBatchPartition getPartition(int index) {
        return partitions[index];
    }

    public XVectorBatchPartition[] getPartitions() {
        return partitions;
    }

    public int size() {
        return partitionsForBatch.size();
    }

    public XVectorBatchPartition getFirst() {
        return partitionsForBatch.getFirst();
    }

    /**
     * Throws if no partition is active, since LinkedList.remove fails on an empty list.
     */
    public XVectorBatchPartition remove() {
        XVectorBatchPartition partition = partitionsForBatch.remove();
        partitionsForReuse.add(partition);
        return partition;
    }

    public void set(int i, XVectorBatchPartition partition) {
        partitions[i] = partition;
    }
}
