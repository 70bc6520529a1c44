/*
 * Runs a set of RFC invocations in parallel and exposes their combined result rows through one
 * forward-only cursor. The constructor submits every invocation to the client's executor through a
 * completion service. It then blocks until the first invocation completes and wraps it in a
 * reader. next() advances within the current reader and, once that reader has no more rows,
 * switches to the next completed invocation that has data. The typed getters read fields from
 * whichever reader is current. The current reader is shared state guarded by a read/write lock,
 * and it changes only under the write lock.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap.client;

import com.norbevia.xqe.data.providers.relational.erp.ERPException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.sap.conn.jco.JCoField;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SAPRFCQueryTable
{
    private static final SAPLogger logger = SAPLoggerFactory.getLogger(SAPRFCQueryTable.class);
    
    /**
     * Invocations to run; only its size and its entries at construction time are used.
     */
    private final List<SAPRFCInvocation> rfcInvocations;

    private final SAPClient sapClient;

    /**
     * Number of completed invocations already taken from the completion service; compared with
     * totalFunInvCount to tell whether any remain.
     */
    private int processedInvcations;

    /**
     * Fixed at construction; it must be set before processInvocations runs, because that method
     * relies on isSAPRFCInvocationAvailable.
     */
    private final int totalFunInvCount;

    private final List<SAPRFCMetadata> selectedFields;
    
    /**
     * Reader over the invocation whose rows are being returned; null before the first take and
     * after every invocation is used up.
     */
    private SAPRFCInvocationReader _rfcInvReader;

    private ReentrantReadWriteLock invReaderLock = new ReentrantReadWriteLock();
    
    /**
     * Returns invocations in the order they finish, not list order, so rows from different RFCs
     * come out in completion order.
     */
    private CompletionService<SAPRFCInvocation> complServ;
    
    /**
     * Makes the first successful next() report the reader's current row instead of advancing past
     * it.
     */
    private boolean moveToFirstRow = true;
    
    public SAPRFCQueryTable(List<SAPRFCInvocation> rfcInvocations, List<SAPRFCMetadata> selectedFields,
        SAPClient sapclient)
    {
        this.rfcInvocations = rfcInvocations;
        this.selectedFields = selectedFields;
        this.sapClient = sapclient;
        // Validation runs before any invocation is submitted, so a rejected field list starts no
        // RFC calls.
        validateSelectedFields();
        this.totalFunInvCount = rfcInvocations.size();
        processInvocations();
    }

    /**
     * Allows at most one distinct table name among the table-parameter fields; non-table fields
     * are not counted. For example, fields from T1, T1 and T2 raise ERPException when T2 is seen,
     * because the distinct count reaches 2.
     */
    private void validateSelectedFields()
    {
        int i = 0;
        Set<String> names = new HashSet<String>();
        for (SAPRFCMetadata sfield : selectedFields)
        {
            if (sfield.isTableParameter())
            {
                String tableName = sfield.getTableName();
                if (!names.contains(tableName))
                {
                    names.add(tableName);
                    i++;
                    if (i > 1)
                    {
                        throw new ERPException(XQEMessageKeys.ERP_RFCQueryError);
                    }
                }
                
            }
        }
    }

    private void processInvocations()
    {
        Executor executor = sapClient.getExecutorService();
        complServ = new ExecutorCompletionService<SAPRFCInvocation>(executor);

        for (SAPRFCInvocation rfcInv : rfcInvocations)
        {
            SAPFunctionInvocationTask task = new SAPFunctionInvocationTask(rfcInv, sapClient);
            // The task returns the invocation itself as its result; a failed RFC is logged and
            // rethrown by the task, so taking it raises an ERPException.
            complServ.submit(task, rfcInv);
        }
        // False only when the invocation list is empty; in that case no reader is set and the
        // first next() returns false.
        if( isSAPRFCInvocationAvailable())
        {
            // Blocks until some submitted invocation finishes, so the constructor itself waits on
            // the first RFC.
            SAPRFCInvocation rfcInvocation = getNextSAPRFCInvocation();
            SAPRFCInvocationReader invreader = new SAPRFCInvocationReader(rfcInvocation, selectedFields);
            if(!invreader.hasData())
            {
                // moveToNextReader itself walks all remaining invocations
                moveToNextReader();
            }
            else
            {
                setSAPRFCInvocationReader(invreader);
            }
        }
    }
    
    /**
     * Hands back the reader reference under the read lock; the caller then uses it without holding
     * any lock.
     */
    private SAPRFCInvocationReader getSAPRFCInvocationReader()
    {
        try
        {
            invReaderLock.readLock().lock();
            return _rfcInvReader;
        }
        finally
        {
            invReaderLock.readLock().unlock();
        }
    }
    
    private void setSAPRFCInvocationReader(SAPRFCInvocationReader reader)
    {
        try
        {
            invReaderLock.writeLock().lock();
            _rfcInvReader = reader;
        }
        finally
        {
            invReaderLock.writeLock().unlock();
        }
    }

    private static class SAPFunctionInvocationTask implements Runnable
    {
        private final SAPRFCInvocation rfcInvocation;

        private final SAPClient sapClient;

        public SAPFunctionInvocationTask(SAPRFCInvocation rfcInvocation, SAPClient sapClient)
        {
            this.rfcInvocation = rfcInvocation;
            this.sapClient = sapClient;
        }

        @Override
        public void run()
        {
            try
            {
                sapClient.executeRFCQuery(rfcInvocation);
            }
            catch (ERPException e)
            {
                logger.error("Error in executiong RFC - " + rfcInvocation.getRfc(), e);
                throw e;
            }
        }
    }

    private SAPRFCInvocation getNextSAPRFCInvocation()
    {
        SAPRFCInvocation rfcInv = null;
        try
        {
            // take() blocks until a task finishes. get() throws ExecutionException when the task
            // rethrew its ERPException, and that is wrapped again here.
            rfcInv = complServ.take().get();
        }
        catch (InterruptedException e)
        {
            throw new ERPException(e);
        }
        catch (ExecutionException e)
        {
            throw new ERPException(e);
        }
        // Counted only after a result was taken successfully.
        processedInvcations++;
        return rfcInv;
    }
    
    private boolean isSAPRFCInvocationAvailable()
    {
        // For example, with 3 invocations this stays true until the third take.
        return processedInvcations != totalFunInvCount;
    }
    
    /**
     * Holds the write lock for the whole step, including blocking takes, so the field getters wait
     * until the switch is done. If the current reader still has data, it only advances that
     * reader's row and does not switch.
     */
    private boolean moveToNextReader()
    {
        boolean isDataAvailable = false;
        
        invReaderLock.writeLock().lock();
        try
        {
            if(_rfcInvReader == null || !_rfcInvReader.hasData())
            {
                // Skips completed invocations whose reader has no data; the first one with data
                // becomes current, and its current row is reported without a nextRow call.
                while(isSAPRFCInvocationAvailable())
                {
                    SAPRFCInvocation rfcInvocation = getNextSAPRFCInvocation();
                    SAPRFCInvocationReader invreaderObj  = new SAPRFCInvocationReader(rfcInvocation, selectedFields);
                    if(invreaderObj.hasData())
                    {
                        isDataAvailable = true;
                        _rfcInvReader = invreaderObj;
                        break;
                    }
                }
            }
            else
            {
                //current rfc reader has data. move cursor to next row
                isDataAvailable = true;
                _rfcInvReader.nextRow(); 
            }
            if(!isDataAvailable)
            {
                // Clears the reader once every invocation has been taken without finding data, so
                // later calls to next() keep returning false.
                _rfcInvReader = null;
            }
        }
        finally
        {
            invReaderLock.writeLock().unlock();
        }
        return isDataAvailable;
    }
    
    /**
     * Tries the current reader under the read lock first. The first call returns its current row,
     * and later calls advance it with nextRow. Only when that yields nothing does it fall back to
     * moveToNextReader under the write lock.
     */
    public boolean next()
    {
        boolean isDataAvailable = false;
        try
        {
            invReaderLock.readLock().lock();
            if (_rfcInvReader != null && _rfcInvReader.hasData())
            {
                if (moveToFirstRow)
                {
                    moveToFirstRow = false;
                    isDataAvailable = true;
                }
                else
                {
                    isDataAvailable = _rfcInvReader.nextRow();
                }
            }
        }
        finally
        {
            invReaderLock.readLock().unlock();
        }
        //move to next reader only if current reader doesn't have any data
        if (!isDataAvailable)
        {
            isDataAvailable = moveToNextReader();
        }
        return isDataAvailable;
    }
    
    public Long getLong(SAPRFCMetadata rfcMetaData)
    {
        // Each getter returns null when the reader's fetchField returns null for this metadata.
        JCoField field = getSAPRFCInvocationReader().fetchField(rfcMetaData);
        if (field != null)
        {
            // BigDecimal.longValue drops any fractional part, so 12.7 becomes 12.
            return field.getBigDecimal().longValue();
        }
        return null;
    }
    
    public BigDecimal getBigDecimal(SAPRFCMetadata rfcMetaData)
    {
        JCoField field = getSAPRFCInvocationReader().fetchField(rfcMetaData);
        if (field != null)
        {
            return field.getBigDecimal();
        }
        return null;
    }
    
    public Float getFloat(SAPRFCMetadata rfcMetaData)
    {
        JCoField field = getSAPRFCInvocationReader().fetchField(rfcMetaData);
        if (field != null)
        {
            // Goes through BigDecimal, so precision beyond what a float holds is lost.
            return field.getBigDecimal().floatValue();
        }
        return null;
    }
    
    public Date getTime(SAPRFCMetadata rfcMetaData)
    {
        JCoField field = getSAPRFCInvocationReader().fetchField(rfcMetaData);
        if (field != null)
        {
            return field.getTime();
        }
        return null;
    }

    public String getString(SAPRFCMetadata rfcMetaData)
    {
        JCoField field = getSAPRFCInvocationReader().fetchField(rfcMetaData);
        if (field != null)
        {
            return field.getString();
        }
        return null;
    }
    
    public Date getDate(SAPRFCMetadata rfcMetaData)
    {
        JCoField field = getSAPRFCInvocationReader().fetchField(rfcMetaData);
        if (field != null)
        {
            return field.getDate();
        }
        return null;
    }
}
