package com.norbevia.xqe.data.providers;

import com.norbevia.xqe.data.model.AbstractDataSource;
import com.norbevia.xqe.data.model.DataSourceException;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.exception.XQESOAPFaultException;

import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Simple, straightforward implementation of an {@link IDataSource}.
 */
public final class SimpleDataSource extends AbstractDataSource {
	
	/** Data source connection, can't be null */
	private final IDataSourceConnection connection;

	public SimpleDataSource(final String theName, final String theType,
			final IDataSourceConnection theConnection,
			final Map<String, Object> theMetadataProperties) {
		// The connection check runs after super, so an invalid name, type or properties fail in
		// the base class before a null connection is reported.
		super(theName, theType, theMetadataProperties);
		
		// connection can't be null
		if (null == theConnection) {
			throw new IllegalArgumentException("theConnection");
		}
		
		this.connection = theConnection;

		// toString is built only when logging is on; it calls getDataSourceConnection, which is
		// why the connection field is assigned before this point.
		if (LOGGER.isOn()) {
			LOGGER.log("Create new " + this.toString());
		}
	}
	
	// -----------------------------------------------------------------------------

	@Override
	public Element asXML() {
		// Output shape: dataSource with name and type children holding a value attribute each,
		// then the connection's own XML element.
		final Element dataSourceElement = DocumentHelper.createElement("dataSource");
		
		final Element nameElement = dataSourceElement.addElement("name");
		nameElement.addAttribute("value", getName());
		
		final Element typeElement = dataSourceElement.addElement("type");
		typeElement.addAttribute("value", getType());
		
		dataSourceElement.add(this.connection.asXML());
		
		return dataSourceElement;
	}

	/**
	 * Get the Data source connection for this data source
	 * @return IDataSourceConnection
	 * @throws DataSourceException thrown when a data source exception occurs
	 * @throws XQESOAPFaultException thrown when a SOAP fault occurs
	 */
	@Override
	public IDataSourceConnection getDataSourceConnection() throws DataSourceException, XQESOAPFaultException {
		// already have the connection
		
		return this.connection;
	}

	/**
	 * Wraps the raw connection string and signon in a SimpleDataSourceConnection; a null
	 * connection string still builds, since that class does not check it.
	 */
	public static IDataSource newInstance(final String theName,
			final String theType,
			String theConnectionString,
			final Map<String, Object> theMetadataProperties,
			final IDataSourceConnectionSignon theSignon) {
		
		final IDataSourceConnection connection = 
			new SimpleDataSourceConnection(theConnectionString, theSignon);
		
		return new SimpleDataSource(theName, theType, connection, 
				theMetadataProperties);
	}

	@Override
	/**
	 * Returns the string representation
	 */
	public String toString() {
		final StringBuilder buffer = new StringBuilder();
		buffer.append("SimpleDataSource[connection=").append(
				getDataSourceConnection().toString());
		buffer.append(", metadataProps=").append(
				getMetadataProperties().toString());
		buffer.append("]");
		return buffer.toString();
	}
}
