package com.norbevia.xqe.data.model;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.dom.DOMAttribute;
import org.dom4j.dom.DOMElement;

/**
 * Base for data source faults: carries an optional data source and builds a fault envelope from
 * it, adding data source, connection and signon elements only when a data source is set.
 */
public abstract class DataSourceException extends XQERuntimeException {
	
	private static final long serialVersionUID = 1L;
	private IDataSource dataSource = null;
	
	/**
	 * With no key given, the fault message is the connection failure key.
	 */
	public DataSourceException() {
		super(XQEMessageKeys.DS_DataSourceConnectionFailure);
	}
	
	public DataSourceException(IMessageKey.Param0 exceptionCode) {
		super(exceptionCode);
	}
	
	public DataSourceException(IMessageKey.Param0 exceptionCode, Throwable cause) {
		super(exceptionCode, cause);
	}
	
	public DataSourceException(IDataSource theDataSource) {
		super(XQEMessageKeys.DS_DataSourceConnectionFailure);
		this.dataSource = theDataSource;
	}
	
	public DataSourceException(IDataSource theDataSource,IMessageKey.Param0 exceptionCode) {
		super(exceptionCode);
		this.dataSource = theDataSource;
	}
	
	public DataSourceException(IDataSource theDataSource, IMessageKey.Param0 exceptionCode, Throwable cause) {
		super(exceptionCode, cause);
		this.dataSource = theDataSource;
	}
	
	public DataSourceException(IDataSource theDataSource, IMessageKey.Param1 exceptionCode, String arg) {
		super(exceptionCode, arg);
		this.dataSource = theDataSource;
	}
	
	public DataSourceException(IDataSource theDataSource, IMessageKey.Param1 exceptionCode, Throwable cause, String arg) {
		super(exceptionCode, cause, arg);
		this.dataSource = theDataSource;
	}
	
	
	/**
	 * Returns null when no data source is set, so the envelope simply omits the element.
	 */
	protected Element getFaultDataSource() {
		
		if (this.dataSource != null) {
			
			Element faultDataSource = new DOMElement(new QName("faultDataSource"));
			Attribute value = new DOMAttribute(new QName("value"), this.dataSource.getCMDataSourceName());
			faultDataSource.add(value);
			
			return faultDataSource;
		}
		
		return null;
	}
	
	/**
	 * Failure to look up the connection must not replace the original fault, so a
	 * DataSourceException here yields null instead of propagating.
	 */
	protected Element getFaultConnection() {
		IDataSourceConnection connection = null;
		
		 // Don't fail trying to get connection if there is a problem.
		 try
	        {			
			if (this.dataSource != null)
			{
				connection = dataSource.getDataSourceConnection();
			}
		}
		catch (DataSourceException e)
		{	
			// Ignore bad connection
			return null;
		}
	

		if (connection != null)
		{
			// The connection is looked up a second time rather than reusing the one fetched inside
			// the try, and this call is outside the catch, so a failure here is not suppressed.
			IDataSourceConnection conn = dataSource.getDataSourceConnection();
			
			// No fault connection element when the connection string is not available.
			if(conn.getConnectionString(null) == null){
				return null;
			}
			
			Element faultConnection = new DOMElement(new QName("faultConnection"));
			
			String connectionName = conn.getName();
			if (connectionName != null)
			{
				Element connNameElement = new DOMElement(new QName("name"));
				Attribute value = new DOMAttribute(new QName("value"), connectionName);
				connNameElement.add(value);
				faultConnection.add(connNameElement);
				
			}
			
			String searchPath = conn.getSearchPath();
			if (searchPath != null) {
				Element searchPathElement = new DOMElement(new QName("searchPath"));
				Attribute value = new DOMAttribute(new QName("value"), searchPath);
				searchPathElement.add(value);
				faultConnection.add(searchPathElement);
			}
			
			String connectionString = conn.getConnectionString(null);
			if (connectionString != null) {
				Element connStringElement = new DOMElement(new QName("connectionString"));
				Attribute value = new DOMAttribute(new QName("value"), connectionString);
				connStringElement.add(value);
				faultConnection.add(connStringElement);
			}
			
			return faultConnection;
		}
		
		
		
		return null;
	}
	
	/**
	 * Unlike the connection element, this always returns an element, even with no data source or
	 * signon, because getFaultSignonElem never returns null.
	 */
	protected Element getFaultSignon() {
		IDataSourceConnectionSignon signon = null;
		
		 // Don't fail trying to get connection if there is a problem.
		 try
		 {			
			 if (this.dataSource != null)
			 {
				 IDataSourceConnection connection = dataSource.getDataSourceConnection();
				 if (connection != null) {
				     try
				     {
				    
					 signon = connection.getSignon();
					 // The resolved signon is invalidated right after reading it, so building the
					 // fault leaves no cached credential on the connection.
					 connection.invalidateResolvedSignon();
				     }
				     catch (XQERuntimeException e)
				     {
					 // Special case for XML files, which may not have a signon. However, all other datasource types should have a signon, so allow it to get rethrown
					 if (!dataSource.getType().equals("XML") || e.getMessageKey() != XQEMessageKeys.DS_UnableToRetrieveDataSourceSignons)
					 {
					     throw e;
					 }
				     }
				 }
			 }
		 }
		 catch (DataSourceException e)
		 {	
			// Ignore bad connection
			return null;
		 }
		
		
		return getFaultSignonElem(signon);
	}
	
	private void addMessage(Element exception, String msg) {

        Element message = new DOMElement(BIBusEnvelope.BUS_MESSAGE);
        exception.add(message);
        Element messageString = new DOMElement(new QName("messageString"));
        messageString.addText(msg);
        message.add(messageString);		
	}
	
	protected Element getFaultDetail() {

		Element exception = new DOMElement(BIBusEnvelope.BUS_EXCEPTION);
		addMessage(exception, getFaultString());

		// Work our way back up the "cause" chain and add all root causes	
		Throwable cause = getCause();
		while (cause != null) {
		    String msg = cause.getLocalizedMessage();
		    if (msg != null)
			addMessage(exception, msg);	
		    // Stops on a self-referencing cause to avoid looping forever.
		    if (cause == cause.getCause())
			break;
		    cause = cause.getCause();
		}
		
		return exception;
	}	
	
	/**
	 * Called before the detail and data source elements are added, so subclass elements come first
	 * in the fault.
	 */
	protected void addSubfaultElements(Element faultElement)
	{
		// Default implementation has no subfault elements, but allow
		// subclasses to add if necessary
		return;
	}
	
	public IDataSource getDataSource() {
		return this.dataSource;
	}
	
	public void setDataSource(IDataSource aDataSource) {
		this.dataSource = aDataSource;
	}
	
	/**
	 * Element order in the fault: subfault elements, detail message, data source, connection,
	 * signon, then the data source XML.
	 */
	@Override
	public BIBusEnvelope getFaultEnvelope() {
		BIBusEnvelope faultEnvelope = new BIBusEnvelope();
		Element faultElement = faultEnvelope.createFaultElement(getFaultCode(), getFaultString());
		
		addSubfaultElements(faultElement);
		
		Element detailElement = faultElement.element("detail");
		Element detailMessage = getFaultDetail();
		if (detailMessage != null)
			detailElement.add(detailMessage);
		
		Element faultDataSource = getFaultDataSource();
		if (faultDataSource != null)
			faultElement.add(faultDataSource);
		
		Element faultConnection = getFaultConnection();
		if (faultConnection != null)
			faultElement.add(faultConnection);
		
		Element faultSignon = getFaultSignon();
		if (faultSignon != null)
			faultElement.add(faultSignon);
		
		if (dataSource != null) {
			Element dsElement = dataSource.asXML();
			if (dsElement != null) {
				faultElement.add(dsElement);
			}
		}
		
		return faultEnvelope;
	}	
	
	@Override
	public Fault getFault() {
		
		return getFaultFromEnvelope();
	}
	
	/**
	 * Return the signon name adjusted as needed.
	 * The names of the credential signons are replaced by an empty string.
	 * @param signonName - the name to be adjusted
	 * @return - the adjusted name
	 */
	protected static String getAdjustedSignonName(String signonName)
	{
	    	if( signonName.equals("V5Credential") ||
	    		signonName.equals("DataSourceCredential") ||
	    		signonName.equals("OIDCCredential")
	       	  ) {
		    signonName = "";
	    	}
	    	return signonName; 	
	}
	
	/**
	 * Prepare a faultSignon element suitable for return in the soap envelope.
	 * @param signon  the signon retrieved from the connection, may be null.
	 * @return faultSignon
	 */
	protected static Element getFaultSignonElem(IDataSourceConnectionSignon signon)
	{
		String signonName = "";

		Element faultSignon = new DOMElement(new QName("faultSignon"));
		Element userName = new DOMElement(new QName("name"));
		
		if (signon != null) {
		    // Do not send out credential signon names
		    signonName = getAdjustedSignonName(signon.getName());
		}
		Attribute value = new DOMAttribute(new QName("value"), signonName);
		userName.add(value);
		faultSignon.add(userName);
		
		return faultSignon;
	}

}
