package com.norbevia.xqe.data.model;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;

import java.io.IOException;
import java.util.List;

import org.dom4j.Element;

/**
 * This class represents a subset of DataSourceException and deals with the 
 * exceptions thrown or caught during processing of data source signons.
 * 
 * The class represents ambiguous signons, where only one of the signons is required
 * for execution against the data source. It contains a list of the
 * signons that are valid for this data source.
 * 
 */
public class AmbiguousSignonException extends DataSourceException {

    static final long serialVersionUID = 752742587431L;
    
	/**
	 * Transient, so it is lost on serialization; it is null after that and after the no-argument
	 * constructor.
	 */
	private final transient List<String> mSignonNames;
	
    public AmbiguousSignonException() {
        super(XQEMessageKeys.DS_AmbiguousSignon);
		mSignonNames = null;
    }

	public AmbiguousSignonException(IDataSource theDataSource, List<String> signonNames) {
		super(theDataSource, XQEMessageKeys.DS_AmbiguousSignon);
		mSignonNames = signonNames;
	}

    @Override
    public String getFaultCode() {
        return "CQE-802";
    }

    @Override
    public String getFaultString() {
        return XQEMessages.getMessage(
        		XQEMessageKeys.DS_AmbiguousSignon,
        		XQEMessages.getCurrProductLocale());
    }

    @Override
    public BIBusEnvelope getFaultEnvelope() {
        
        // Create the envelope
        BIBusEnvelope faultEnvelope = new BIBusEnvelope();
        
        // Add the BI Bus error fault
        Element faultElement = faultEnvelope.createFaultElement(
                getFaultCode(), getFaultString());
        
        // Add the data source message for the point of failure
        Element faultConnection = getFaultConnection();
        // This uses the fault connection, not the fault data source as in
        // AmbiguousConnectionException.
        if (faultConnection != null) {
            faultElement.add(faultConnection);
        }
        
        // Copy the data source bits for the failing data source
        Element dsElement = getDataSource().asXML();
        // getDataSource() is not checked for null, so an exception built without a data source
        // fails here.
        if (dsElement != null) {
            faultElement.add(dsElement);
        }
        
        return faultEnvelope;
    }

	/**
	 * Gives the fault envelope as text, or an empty string if turning it into a string throws
	 * IOException.
	 */
	public String getResult() {
		BIBusEnvelope env=getFaultEnvelope();
		String sResult=new String();
		try {
			sResult=env.getAsString();
		} catch (IOException e) {
			sResult="";
		}
		return sResult;
	}
	
	public List<String> getSignonNames(){
		return mSignonNames;
	}
}
