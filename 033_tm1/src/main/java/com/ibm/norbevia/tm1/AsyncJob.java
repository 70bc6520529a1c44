package com.ibm.norbevia.tm1;

/**
 * Provides access to asynchronous jobs which perform a variety of tasks including enumeration, go/put cube data, cube dump,
 * re-indexing, purging, locking, import/export database, etc.
 * 
 *
 */
public class AsyncJob extends com.ibm.norbevia.tm1.Peer
{
    // Members
    private long m_nID;
    /**
     * Not used by the Java code; it belongs to the native side.
     */
    private long m_nProgressMessageDelegatePointer;


    /**
     * The ID is fixed at construction and read without a native call.
     */
    protected AsyncJob(long nPointer, long nID)
    {
        super(nPointer);
        m_nID = nID;
    }

    /** 
     * Gets the ID of the asynchronous job.
     * 
     * @param void
     * @return An ID long value
     */
    public long getID()
    {
        return m_nID;
    }

    /** 
     * Gets the state of the asynchronous job.
     * 
     * @param void
     * @return The job State enumeration
     * @throws TM1Exception
     */
    public native StateType getState() throws TM1Exception;

    /** 
     * Cancels the asynchronous job.
     * 
     * @param void
     * @throws TM1Exception
     */
    public native void cancel() throws TM1Exception;

    /** 
     * Waits for the job to complete.
     * 
     * @param dMilliseconds The time in milliseconds
     * @throws TM1Exception
     */
    public native void wait(int dMilliseconds) throws TM1Exception;

    /** 
     * Gets the progress message.
     * 
     * @param void
     * @return The ProgressMessage event delegate
     * @throws TM1Exception
     */
    public native ProgressMessageDelegate onProgressMessage() throws TM1Exception;

    /** 
     * Gets the exception raised by the job, if any.
     * 
     * @param void
     * @return A TM1Exception
     */
    public native TM1Exception getException();

    /** 
     * Disposes of an AsyncJob.
     * 
     * @param void
     * @throws TM1Exception
     */
    public native void disposeInternal() throws TM1Exception;

    /**
     * Native dispose errors are ignored so that the Peer dispose always runs.
     */
    @Override
    public void dispose()
    {
        try
        {
            disposeInternal();
        }
        catch (TM1Exception e)
        {
        }
        finally
        {
            super.dispose();
        }
    }

}
