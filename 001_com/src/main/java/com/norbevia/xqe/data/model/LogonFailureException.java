package com.norbevia.xqe.data.model;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;

import java.io.IOException;
import java.io.StringReader;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.dom.DOMElement;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * Exception thrown if there is a problem with a data source logon.
 * 
 * If a signon is provided, it is added to the fault detail; otherwise the
 * default implementation retrieves it from the data source connection.
 */
public class LogonFailureException extends DataSourceException {
	
	static final long serialVersionUID = 754378423723487L;

	// all valid sub codes
	public enum SubCodeEnum {
		/**
		 * The string codes are what goes out in the faultSubcode element.
		 */
		INVALID_CREDENTIALS ("1"),
		INVALID_CONN_STRING("2"),
		INVALID_SERVER ("3"),
		NO_CONNECTION ("4"),
		MAX_CONNECTIONS ("5"),
		INVALID_CUBE_PWD ("6"),
		XML_TAG_FAULT ("7"),
		UNAUTHORIZED ("8"),
		/**
		 * Default when no sub code is given.
		 */
		UNKNOWN ("99");
		
		private final String faultSubCode;
		SubCodeEnum(String theFaultSubCode){
			this.faultSubCode = theFaultSubCode;
		}
		
		public String getFaultSubCode(){
			return faultSubCode;
		}
	}
	
	// the log on failure sub-code associated with the exception
	private SubCodeEnum subCode = SubCodeEnum.UNKNOWN;
	
	//Additional fault info, to be included in additionalFaultInfo element.
	private String faultInfoStr;

	//The signon used in the failed logon attempt, for the faultSignon element.
    private IDataSourceConnectionSignon signon = null;
    /**
     * Tracks whether setSignon was called, since a deliberately set null signon must still take
     * precedence over the connection lookup.
     */
    private boolean signonSet = false;


	/**
	 * Leaves the sub code as UNKNOWN.
	 */
	@Deprecated
	public LogonFailureException() {
		super(XQEMessageKeys.DS_DataSourceLogonFailure);
	}
	
	/**
	 * Constructor with the fault sub-code added
	 * @param code The error sub code to be associated with this exception
	 */
	public LogonFailureException(SubCodeEnum code) {
		super(XQEMessageKeys.DS_DataSourceLogonFailure);
		this.subCode = code;
	}
	
	/**
	 * Constructor with the fault sub-code and cause added
	 * @param code The error sub code to be associated with this exception
	 * @param cause The cause to be associated with this exception
	 */
	public LogonFailureException(SubCodeEnum code, Throwable cause) {
		super(XQEMessageKeys.DS_DataSourceLogonFailure, cause);
		this.subCode = code;
	}
	
	public LogonFailureException(IDataSource theDataSource, SubCodeEnum code,
			Throwable cause) {
		super(theDataSource, XQEMessageKeys.DS_DataSourceLogonFailure, cause);
		this.subCode = code;
	}
	
	public LogonFailureException(IDataSource theDataSource, SubCodeEnum code){
		super(theDataSource, XQEMessageKeys.DS_DataSourceLogonFailure);
		this.subCode = code;
	}
	
    /**
     * Constructor with the fault sub-code plus additional information, such as an XML search result.
     * @param code The error sub code to be associated with this exception
     * @param additionalFaultInfo Any additional fault info, to be added to the additionalFaultInfo element and returned to the client
     */
    public LogonFailureException(SubCodeEnum code, String additionalFaultInfo) {
        super(XQEMessageKeys.DS_DataSourceLogonFailure);
        this.subCode = code;
        this.faultInfoStr = additionalFaultInfo;
    }


    /**
     * Leaves the sub code as UNKNOWN.
     */
    @Deprecated
	public LogonFailureException(IDataSource theDataSource) {
		super(theDataSource, XQEMessageKeys.DS_DataSourceLogonFailure);
	}

	/**
	 * Leaves the sub code as UNKNOWN.
	 */
	public LogonFailureException(IDataSource theDataSource, Exception ex) {
		super(theDataSource, XQEMessageKeys.DS_DataSourceLogonFailure, ex);
	}
	
	/**
	 * Set the fault sub code of this LogonFailureException object 
	 * @param code – value of the fault sub code
	 */
	public void setSubCode(SubCodeEnum code){
		subCode = code;
	}
	
	/**
	 * Get the fault sub code of this LogonFailureException object 
	 * @return the fault sub code
	 */
	public SubCodeEnum getSubCode(){
		return this.subCode;
	}

	@Override
	public String getFaultCode() {
		return "CQE-803";
	}

	@Override
	public String getFaultString() {
		return XQEMessages.getMessage(XQEMessageKeys.DS_DataSourceLogonFailure, XQEMessages.getCurrProductLocale());
	}
	
	/**
	 * A cause with a localized message wins over the sub code text; only without one does the sub
	 * code pick the message.
	 */
	private String getFaultSubstring()
	{
	    if(this.getCause() != null && this.getCause().getLocalizedMessage() != null) {
	        return this.getCause().getLocalizedMessage();
	    } else {
		    switch (subCode) {
		    case INVALID_CREDENTIALS:
			return XQEMessages.getMessage(XQEMessageKeys.DS_InvalidCredentials, XQEMessages.getCurrProductLocale());
		    case INVALID_CONN_STRING:
			return XQEMessages.getMessage(XQEMessageKeys.DS_InvalidConnectionString, XQEMessages.getCurrProductLocale());
		    case INVALID_SERVER:
			return XQEMessages.getMessage(XQEMessageKeys.DS_InvalidServerInfo, XQEMessages.getCurrProductLocale());
		    case NO_CONNECTION:
			return XQEMessages.getMessage(XQEMessageKeys.DS_ConnectionRequestRefused, XQEMessages.getCurrProductLocale());
		    case MAX_CONNECTIONS:
			return XQEMessages.getMessage(XQEMessageKeys.DS_MaxSConnectionsPerUserExceeded, XQEMessages.getCurrProductLocale());
		    case INVALID_CUBE_PWD:
			return XQEMessages.getMessage(XQEMessageKeys.DS_InvalidCubePassword, XQEMessages.getCurrProductLocale());
		    case XML_TAG_FAULT:
			return XQEMessages.getMessage(XQEMessageKeys.DS_XMLDataNeedsToBeUploaded, XQEMessages.getCurrProductLocale());
		    case UNAUTHORIZED:
			return XQEMessages.getMessage(XQEMessageKeys.DS_ConnectionUnauthorized, XQEMessages.getCurrProductLocale());
		    default:
			return XQEMessages.getMessage(XQEMessageKeys.DS_ConnectionFailedWithUnknownReason, XQEMessages.getCurrProductLocale());
		    }
	    }
	}

	/**
	 * Always emits subcode and substring; additionalFaultInfo appears only when extra info was
	 * given.
	 */
	@Override
	protected void addSubfaultElements(Element faultElement) {
		// Add the fault subcode
		Element faultSubcode = new DOMElement(new QName("faultSubcode"));
		faultSubcode.addText(subCode.getFaultSubCode());
		faultElement.add(faultSubcode);
		
		// Add the fault subcode substring
		Element faultSubstring = new DOMElement(new QName("faultSubstring"));
		faultSubstring.addText(getFaultSubstring());
		faultElement.add(faultSubstring);
		
		//Add the additional fault info string, including any search results back to the client
		Element fault = null;
		
		if(faultInfoStr != null)
		{
		    try
		    {
		    SAXReader reader = new SAXReader();
		    // Never resolve external entities or DTDs
		    reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		    fault = (reader.read(new StringReader(faultInfoStr))).getRootElement();
		    }
		    catch (DocumentException e)
		    {
			// Unparseable info still yields an empty additionalFaultInfo element rather than
			// failing the fault.
			fault = null;
		    }
		    
		    Element faultInfo = DocumentHelper.createElement("additionalFaultInfo");
		    if (fault != null)
			faultInfo.add(fault);
			
		    faultElement.add(faultInfo);
		}
		
	}
	
	@Override 
	protected Element getFaultSignon () {
	    
	    // If signon was NOT set for this instance, use the default implementation
	    
	    if (!signonSet) {
		// Without setSignon, the signon comes from the data source connection as in the base
		// class.
		return super.getFaultSignon();
	    }
	    
	    // The signon has been set.  Use it to get the name (maybe null), then adjust if necessary
	    // Use the static method from our superclass to get the properly formed faultSignon Element
	    return getFaultSignonElem(signon);    
	}
	
	/*
	 * Returns the fault as a serialized string, including the faultSignon element if the signon was set for this instance
	 */
	public String getResult()
	{
	    BIBusEnvelope envelope = getFaultEnvelope();
	    String sResult = new String();
	    
	    try {
		sResult = envelope.getAsString();
		} catch (IOException e) {
		    sResult="";
		}
	    
	    return sResult;
	}

	/*
	 * Set the signon for the fault to include in the faultEnvelope.
	 * If this method has NOT been called to set the signon, the default implementation is used.
	 */
	public void setSignon(IDataSourceConnectionSignon signonObject)
	{
	    // Once called, later faults use this signon even if it is null.
	    signon = signonObject;
	    signonSet = true;
	}

}
