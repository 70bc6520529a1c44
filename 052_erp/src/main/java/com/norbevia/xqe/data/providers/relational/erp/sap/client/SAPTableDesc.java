/*
 * Runs one table-description task per batch on the client's executor and collects their results
 * through a shared queue. Each task puts one map into the queue, so the consumer loops with
 * hasNext and next until one map per batch has been taken. Maps arrive in completion order.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap.client;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

public class SAPTableDesc
{
    private final List<List<String>> batchTableList;

    private final SAPClient _client;

    /**
     * Raw Map type; next() casts each entry to Map<String, String> unchecked.
     */
    private final BlockingQueue<Map> queue = new LinkedBlockingQueue<Map>();

    private int totalBatchCount;

    /**
     * Number of maps handed out so far; with an empty batch list, hasNext is false at once.
     */
    private int batchResult = 0;

    public SAPTableDesc(List<List<String>> batchTableList, SAPClient client)
    {
        this.batchTableList = batchTableList;
        this._client = client;
        this.totalBatchCount = batchTableList.size();
        processInvocations();
    }
    
    private void processInvocations()
    {
        Executor executor = _client.getExecutorService();
        Iterator<List<String>> iterator = batchTableList.iterator();
        while(iterator.hasNext())
        {
            List<String> batch = iterator.next();
            SAPTableDescBatchTask task = new SAPTableDescBatchTask(batch, _client, queue);
            executor.execute(task);
        }
    }
    
    public boolean hasNext()
    {
        return batchResult < totalBatchCount;
    }
    
    @SuppressWarnings("unchecked")
    public Map<String, String> next() throws InterruptedException
    {
        // Counted before the blocking take, so an interrupted take still uses up one slot of
        // totalBatchCount.
        batchResult++;
        return queue.take();
    }
}
