/*
 * Signals that a data source could not be found, using its CM data source name as the message
 * argument and in the fault string. Its fault envelope carries only the fault code, the fault
 * string and the data source's XML.
 */
package com.norbevia.xqe.data.model;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;

import org.dom4j.Element;

public class DataSourceNotFoundException extends DataSourceException {
	
	static final long serialVersionUID = 78897412874854594L;

	/**
	 * The data source must be non-null, since its name is read to fill the message argument before
	 * anything else runs.
	 */
	public DataSourceNotFoundException(IDataSource theDataSource) {
		super(theDataSource, XQEMessageKeys.DS_DataSourceNotFound, theDataSource.getCMDataSourceName());
	}
	
	public DataSourceNotFoundException(IDataSource theDataSource, Exception cause) {
		super(theDataSource, XQEMessageKeys.DS_DataSourceNotFound, cause, theDataSource.getCMDataSourceName());
	}	
	
        @Override
	public String getFaultCode() {
        	return "CQE-806";
	}
	
	@Override
	public String getFaultString() {
		return XQEMessages.getMessage(XQEMessageKeys.DS_DataSourceNotFound, XQEMessages.getCurrProductLocale(), getDataSource().getCMDataSourceName());
	}

	/**
	 * Unlike the superclass envelope, this adds no subfault, detail, connection or signon
	 * elements, and a null asXML result is left out.
	 */
	@Override
	public BIBusEnvelope getFaultEnvelope() {
		BIBusEnvelope faultEnvelope = new BIBusEnvelope();
		Element faultElement = faultEnvelope.createFaultElement(getFaultCode(), getFaultString());

		if (getDataSource() != null) {
			Element dsElement = getDataSource().asXML();
			if (dsElement != null) {
				faultElement.add(dsElement);
			}
		}
		
		return faultEnvelope;
	}
		
}
