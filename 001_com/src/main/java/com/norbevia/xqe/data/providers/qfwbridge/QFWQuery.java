package com.norbevia.xqe.data.providers.qfwbridge;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.io.ByteBufferInputStream;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * This class represents the QFW Query object.
 * 
 */
public class QFWQuery extends QFWObject
{
    private static final XQELogger LOGGER = XQELog.getLogger(ServiceEnumeration.XQEODP, "MDDS", "QFWBridge.Query", LogLevel.TRACE);

    /**
     * Pool ids start at 2, because addString pre-increments the counter from 1 before storing; id
     * 1 is never assigned by addString.
     */
    private final StringIdPool stringPool = new StringIdPool();
    private int stringIdCounter = 1;

    /**
     * Constructs a QFWQuery.
     * @param parent
     * The connection on which the query is created.
     * @param errorLocale for localization of exceptions
     */
    QFWQuery(QFWConnection parent, Locale errorLocale)
    {
        // The handle is 0 until execute, so result accessors throw an internal error if called
        // before execute.
        super(parent, (byte) 1, 0, errorLocale);
    }

    /**
     * Executes the query. Parent cube package / connection is obtained using
     * {@link #getParent()}
     * @param query for which execution to be started
     * @throws QFWException
     * If a problem occurs creating a result.
     */
    public void execute(String query)
    {
        LOGGER.log(OperationEnum.START, "Start execute().");
        try
        {
            QFWConnection connection = (QFWConnection)getParent();
            // Goes through the connection's getNativeHandle, so a released or unconnected parent
            // throws before the native call.
            setNativeHandle(cExecute(connection.getNativeHandle(), query));
        }
        finally
        {
            LOGGER.log(OperationEnum.END, "Finished execute().");
        }
    }


    /**
     * Returns the response DOM as a stream.
     *
     * @return InputStream wrapping the response ByteBuffer.
     */
    public InputStream getResponse()
    {
        LOGGER.log(OperationEnum.START, "Start getResponse().");
        try
        {
            long handle = getNativeHandle();
            ByteBuffer responseBuffer = cGetResponseDom(handle);
            return new ByteBufferInputStream(responseBuffer);
        }
        finally
        {
            LOGGER.log(OperationEnum.END, "Finished getResponse().");
        }
    }


    /**
     * Gets the number of datasets contained in the query result.
     * @return The number of datasets contained in the query result.
     */
    public int getDatasetCount()
    {
        LOGGER.log(OperationEnum.START, "Start getDatasetCount().");
        try
        {
            // The -1 is always overwritten, because a native failure throws instead of returning.
            int result = -1;
            result = cGetDatasetCount(getNativeHandle());
            return result;
        }
        finally
        {
            LOGGER.log(OperationEnum.END, "Finished getDatasetCount().");
        }
    }


    /**
     * Returns a DatasetInfo object for the dataset with the given zero based
     * index.
     * @param index - The zero based dataset index.
     * @return DatasetInfo referring to the given dataset in the given QFWQuery
     * or null if the requested dataset does not exist.
     *
     * @throws QFWException If error occurs.
     */
    public DatasetInfo getDatasetInfo(int index)
    {
        LOGGER.log(OperationEnum.START, "Start getDatasetInfo().");
        try
        {
            long handle = cGetDatasetInfo(getNativeHandle(), index);
            DatasetInfo dsi = null;
            // A zero handle means no dataset at that index, and the method returns null instead of
            // throwing.
            if (handle != 0)
            {
                // QFWQuery is responsible for releasing handle.
                dsi = new DatasetInfo(this, handle, null);
            }
            return dsi;
        }
        finally
        {
            LOGGER.log(OperationEnum.END, "Finished getDatasetInfo().");
        }
    }

    /**
     * Returns a QFWResultPart object for the result part with the given zero based
     * index.
     *
     * @param index
     * The zero based result part index.
     *
     * @return
     * QFWResultPart referring to the given results or null if the requested part does not exist.
     *
     * @throws QFWException If error occurs.
     */
    public QFWResultPart getResultPart(int index)
    {
        LOGGER.log(OperationEnum.START, "Start getResultPart().");
        try
        {
            long handle = cGetResultPart(getNativeHandle(), index);
            QFWResultPart qrp = null;
            // As with datasets, a zero handle means no part at that index and the method returns
            // null.
            if (handle != 0)
            {
                // QFWQuery is responsible for releasing handle.
                qrp = new QFWResultPart(this,index, handle, null);
            }
            return qrp;
        }
        finally
        {
            LOGGER.log(OperationEnum.END, "Finished getResultPart().");
        }
    }

    /**
     * Add a String to the String pool under the next StringId.
     * @param value is the value to be added to the pool.
     */
    void addString( String value )
    {
        // Each call takes a fresh id, so storing the same string twice gives two ids. Example: the
        // first call stores under 2, the next under 3.
        stringPool.setString( ++stringIdCounter, value );
    }

    /**
     * Get a String from the String pool found by StringId.
     * @param stringId The id of the String to be returned
     * @return The String from the pool.
     */
    String getString( int stringId )
    {
        return stringPool.getString( stringId );
    }

    /** Appends a requestID to a string builder.
     * @param stringBuilder
     * The string builder to append the request id
     * @param requestID
     * The request ID
     * @exception XQERuntimeException with message keys GEN_RequestIdMissing
     */
    public static void appendRequestID( StringBuilder stringBuilder, String requestID )
    {
        // Both null and empty ids are rejected before anything is appended, so the builder is left
        // unchanged on failure.
        if( (null == requestID) || (requestID.length() == 0 ) )
        {
            throw new XQERuntimeException( XQEMessageKeys.GEN_RequestIdMissing );
        }

        // The id is inserted without XML escaping, so a quote in requestID would end up inside the
        // attribute value.
        stringBuilder
            .append("<requestID value=\"")
            .append(requestID)
            .append("\"/>")
            ;
    }

    private native long cExecute(long connectionHandle, String query) throws QFWException;

    private native int cGetDatasetCount(long handle) throws QFWException;

    private native long cGetDatasetInfo(long handle, int index) throws QFWException;

    private native long cGetResultPart(long handle, int index) throws QFWException;

    private native ByteBuffer cGetResponseDom(long handle) throws QFWException;
}
