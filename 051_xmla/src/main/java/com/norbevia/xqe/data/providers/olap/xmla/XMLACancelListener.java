package com.norbevia.xqe.data.providers.olap.xmla;

import com.norbevia.xqe.bibushandler.CancelRequestSourceEnum;
import com.norbevia.xqe.bibushandler.CancelUnsuccessfulException;
import com.norbevia.xqe.bibushandler.ICancelable;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.connection.parameters.ProviderTypeParameter;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;

/**
 * Cancels a running request on an XMLA connection by sending a cancel request on a second
 * connection borrowed from the data provider.
 */
public class XMLACancelListener implements ICancelable
{
    private final XMLAConnection connectionToCancel;
    private final ExecutionEnvironment execEnv;

    public XMLACancelListener( final XMLAConnection theConnectionToCancel, final ExecutionEnvironment theExecEnv )
    {
        connectionToCancel = theConnectionToCancel;
        execEnv = theExecEnv;
    }

    /**
     * Cancels the running request, depending on the provider type of the connection.
     */
    public void cancel()
    {
        // The cancel request is sent out-of-band on a separate pooled connection.
        ConnectionParameters connParams = connectionToCancel.getConnectionParameters();
        // The provider type picks the cancel style; a provider type matching neither branch makes
        // cancel do nothing.
        String providerType = connParams.valueOf( ProviderTypeParameter.class, String.class );

        if ( DataSourceTypeEnum.isCubingServices( providerType ) || DataSourceTypeEnum.isROLAP( providerType ) )
        {
            cancelCubingServices();
        }
        else if ( DataSourceTypeEnum.isMicrosoft( providerType ) || "XO".equals( providerType ) )
            cancelMicrosoft();
    }

    /**
     * Implements ICancelable.
     */
    public synchronized void cancel( CancelRequestSourceEnum cancelSource )
    {
        // let the caller know the cancel failed
        throw new CancelUnsuccessfulException();
    }

    /**
     * Sends a cancel request on a connection borrowed with the parameters of the connection to
     * cancel plus a cancel hint.
     */
    private void cancelCubingServices()
    {
        IPooledConnection pooledConnection;
        IOLAPDataProvider dataProvider;
        dataProvider = connectionToCancel.getDataProvider();

        // Duplicate the ConnectionParameters from the original connection.
        ConnectionParameters params = connectionToCancel.getConnectionParameters().duplicate();

        // Mark the borrowed connection as one used for cancelling.
        CancelHintParameter cancelHint = new CancelHintParameter();
        params.put( cancelHint );

        // The cancel hint is part of the borrow parameters, and the parameters are a duplicate, so
        // the connection to cancel keeps its own parameters unchanged.
        pooledConnection = dataProvider.borrowConnection( params, execEnv );
        XMLAConnection xmlaConnection;
        xmlaConnection = (XMLAConnection) pooledConnection.getConnection();

        try
        {
            XMLALogContext logCtx = XMLALogContext.enter();
            logCtx.setEnvironment( execEnv );
            try
            {

                xmlaConnection.performCancelRequest( execEnv );

            }
            finally
            {
                logCtx.exit();
            }

        }
        finally
        {

            // Don't return the connection to the pool with the cancel hint set.
            xmlaConnection.getConnectionParameters().remove( CancelHintParameter.class );

            xmlaConnection.returnToPool();
        }
    }

    /**
     * Sends an execute cancel request on a borrowed connection that uses the session of the
     * connection to cancel.
     */
    private void cancelMicrosoft()
    {
        IPooledConnection pooledConnection;
        IOLAPDataProvider dataProvider;
        dataProvider = connectionToCancel.getDataProvider();

        // Duplicate the ConnectionParameters from the original connection.
        ConnectionParameters params = connectionToCancel.getConnectionParameters().duplicate();

        // Mark the borrowed connection as one used for cancelling.
        CancelHintParameter cancelHint = new CancelHintParameter();
        params.put( cancelHint );

        pooledConnection = dataProvider.borrowConnection( params, execEnv );
        XMLAConnection xmlaConnection;
        xmlaConnection = (XMLAConnection) pooledConnection.getConnection();

        // The cancel is sent on the session of the connection to cancel.
        xmlaConnection.setSession( connectionToCancel.getSession() );

        try
        {
            XMLALogContext logCtx = XMLALogContext.enter();
            logCtx.setEnvironment( execEnv );
            try
            {

                xmlaConnection.performExecuteCancelRequest( execEnv );

            }
            finally
            {
                logCtx.exit();
            }

        }
        finally
        {

            // Don't return the connection to the pool with the cancel hint or the session set.
            xmlaConnection.getConnectionParameters().remove( CancelHintParameter.class );

            // The session is cleared before returning to the pool so a later borrower of this
            // connection does not act on the cancelled session.
            xmlaConnection.setSession( null );

            xmlaConnection.returnToPool();
        }
    }

}
