/*
 * Supplies RelmdServiceConnection objects to the async request framework and manages what they
 * share. The lifecycle calls fill in that state in order: configure stores the configuration,
 * compose creates the value decrypter, init starts the crypto provider and the REST client
 * factory, and stop shuts them down again. getConnection builds a vendor access handler whose six
 * event handlers discard every event, then passes it to a new connection together with the
 * configuration and decrypter. getConnection depends on configure having run, and until compose
 * runs, new connections receive a null decrypter.
 */
package com.ibm.norbevia.internal.relmd.bibus;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.async.service.AsyncRequestHandler;
import com.norbevia.pogo.async.service.connection.IConnection;
import com.norbevia.pogo.async.service.connection.IConnectionFactory;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.ibm.bi.rest.RESTClientFactory;
import com.ibm.cognos.internal.relmd.dataSource._tools.CAMCryptoProvider;
import com.ibm.cognos.internal.relmd.dataSource._tools.EncryptedValueDecrypter;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.norbevia.relmd.vendor.VendorToolkit;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessHandler;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessToolkit;
import com.ibm.cognos.relmd.vendor.access._schema.BeginJava;
import com.ibm.cognos.relmd.vendor.access._schema.BeginSql;
import com.ibm.cognos.relmd.vendor.access._schema.ExecutionError;
import com.ibm.cognos.relmd.vendor.access._schema.ExecutionInformation;
import com.ibm.cognos.relmd.vendor.access._schema.ResultSetProcessingError;
import com.ibm.cognos.relmd.vendor.access._schema.ResultSetProcessingInformation;
import com.ibm.cognos.relmd.xmlapi.Handler;

import org.dom4j.Element;

public class RelmdServiceConnectionFactory implements IConnectionFactory {

	private RESTClientFactory m_clientFactory = null;
	private Configuration     m_config        = null;

	private EncryptedValueDecrypter m_valueDecrypter = null;

	public void configure(Configuration config)
	{
		m_config = config;
	}

	public IConnection getConnection()
	{
		// Reads the configuration stored by configure; calling this before configure fails because
		// m_config is still null.
		ICCLConfiguration configuration = m_config.getICCLConfiguration();
		// XML API handlers
		Handler<BeginSql> beginSqlHandler = new Handler<BeginSql>() {
			public void handle(BeginSql obj) {
				// ignore
			}
		};
		Handler<BeginJava> beginJavaHandler = new Handler<BeginJava>() {
			public void handle(BeginJava obj) {
				// ignore
			}
		};

		Handler<ExecutionError> executionErrorHandler = new Handler<ExecutionError>() {
			public void handle(ExecutionError obj) {
				// ignore
			}
		};
		Handler<ExecutionInformation> executionInformationHandler = new Handler<ExecutionInformation>() {
			public void handle(ExecutionInformation obj) {
				// ignore
			}
		};
		Handler<ResultSetProcessingError> resultSetProcessingErrorHandler = new Handler<ResultSetProcessingError>() {
			public void handle(ResultSetProcessingError obj) {
				// ignore
			}
		};
		Handler<ResultSetProcessingInformation> resultSetProcessingInformationHandler = new Handler<ResultSetProcessingInformation>() {
			public void handle(ResultSetProcessingInformation obj) {
				// ignore
			}
		};

		// Create a concrete instance of the database access event handler
		final VendorToolkit vendorToolkit = RelmdGateway.relmd().vendorToolkit();
		final VendorAccessToolkit vendorAccessToolkit = vendorToolkit.vendorAccessToolkit();
		final VendorAccessHandler vendorAccessHandler =
			vendorAccessToolkit.vendorAccessHandler(beginSqlHandler,
					beginJavaHandler,
					executionInformationHandler,
					executionErrorHandler,
					resultSetProcessingInformationHandler,
					resultSetProcessingErrorHandler);

		// Each call creates a new connection, but every connection shares the single decrypter
		// made in compose.
		RelmdServiceConnection relmdServiceConnection = new RelmdServiceConnection(configuration, m_valueDecrypter, vendorAccessHandler);
		return relmdServiceConnection;
	}

	public void compose(AsyncRequestHandler handler, PogoEngine engine, Element config) throws PogoException
	{
		try {
			// A failure while building the decrypter is rethrown unchecked, wrapping the original
			// exception.
			m_valueDecrypter = new EncryptedValueDecrypter();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	public void init()
	{
		try {
			// The crypto provider is initialized before the REST client factory starts; if
			// initialization fails, the factory is never started.
			CAMCryptoProvider.initialize();
		} catch (CAMCryptoException e) {
			throw new RuntimeException(e);
		}
		m_clientFactory = RESTClientFactory.getInstance();
		m_clientFactory.startup();
	}

	public void resume()
	{
		//do nothing
	}

	public void start()
	{
		//do nothing
	}

	public void stop()
	{
		try {
			// If terminate throws, the method returns at once and shutdown() is not called on the
			// REST client factory.
			CAMCryptoProvider.terminate();
		} catch (CAMCryptoException e) {
			return;
		}
		m_clientFactory.shutdown();
	}

	public void suspend(boolean flag)
	{
		//do nothing
	}

}
