/*
 * Looks up the descriptions of one batch of table names by reading DD02T rows for the client's
 * language. It maps TABNAME to DDTEXT and puts the finished map into the shared queue. It puts
 * exactly one map per run, and on failure that map is empty, so SAPTableDesc's count-based
 * consumer gets one result per batch.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap.client;

import com.sap.conn.jco.JCoParameterList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

public class SAPTableDescBatchTask implements Runnable
{
    private final List<String> _tableBatch;

    private final SAPClient _client;

    private static final SAPLogger logger = SAPLoggerFactory.getLogger(SAPTableDescBatchTask.class);

    /**
     * Unbounded queue shared with SAPTableDesc and every sibling task.
     */
    private BlockingQueue<Map> queue;

    protected SAPTableDescBatchTask(List<String> _tableBatch, SAPClient client, BlockingQueue<Map> queue)
    {
        this._tableBatch = _tableBatch;
        this._client = client;
        this.queue = queue;
    }

    @Override
    public void run()
    {
        try
        {
            Map<String, String> tableDescsMap = new HashMap<String, String>();
            SAPOptionBuilder optionBuilder = new SAPOptionBuilder();
            String[] fields = new String[] { "TABNAME", "DDTEXT" };

            String language = _client.getIsoLanguage();
            String langfilter = SAPUtil.getQuotedValue(language);
            // Builds the options DDLANGUAGE = 'lang' AND TABNAME IN (...). The batch entries go
            // into the IN list as given, and the caller in this document passes names already
            // quoted with SAPUtil.getQuotedList.
            optionBuilder.buildWhereClause("DDLANGUAGE", "=", langfilter);
            optionBuilder.addANDOperator();
            optionBuilder.buildOption(" ");
            optionBuilder.buildOption("TABNAME");
            optionBuilder.buildOption(" ");
            optionBuilder.buildOption("IN");
            optionBuilder.buildOption(" ");
            optionBuilder.buildInClauseValues(_tableBatch);
            String[] options = optionBuilder.getOptionsArray();
            Map<String, String> importparams = SAPUtil.getImporParams("DD02T", "0", "0");

            JCoParameterList parameterList = _client.getData(fields, options, importparams, false);
            SAPTable sapTable = new SAPTable(parameterList, _client);
            // If DD02T returns more than one row for a TABNAME, the last row read wins.
            while (sapTable.next())
            {
                tableDescsMap.put(sapTable.getFieldValue("TABNAME"),
                        sapTable.getFieldValue("DDTEXT"));
            }
            // add() on an unbounded LinkedBlockingQueue does not block.
            queue.add(tableDescsMap);
        }
        catch (Exception e)
        {
            logger.error("Query execution failed", e);

            // Put an empty map so the consumer waiting on the queue still
            // receives a result for this batch.
            putTerminator();
        }
    }

    /**
     * Puts a terminator to the storage.
     */
    private void putTerminator()
    {
        try
        {
            // Uses put() rather than add(); if the thread is interrupted while waiting, the
            // exception is only logged at debug level.
            queue.put(new HashMap<String, String>(1));
        }
        catch (InterruptedException e)
        {
            logger.debug(e);
        }
    }

}
