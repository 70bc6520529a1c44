package com.ibm.cubeservices.advisor;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This handler processes the XML InfoResponse document.
 */

public class InfoResponseHandler
	extends DefaultHandler {

    // InfoResponse to be created from the XML document.
    InfoResponse mInfoResponse;
    // AdvisorMessage in InfoResponse.
    AdvisorMessage mMessage;
    // List of token strings in a Message.
    private List<String> mTokens;
	
	/**
	 * Create an instance of the InfoResponseHandler
	 * @param pInfoResponse InfoResponse to be created from the parse.
	 */
    InfoResponseHandler(InfoResponse pInfoResponse) {
		// The response is filled in place as SAX events arrive.
		mInfoResponse = pInfoResponse;
    }
    
    /**
     * Process an open tag in the XML document.
	 * @param uri Namespace.
	 * @param localName Local name.
	 * @param qName Qualified name.
	 * @param attributes Attributes from the XML document.
	 * @exception org.xml.sax.SAXException Wraps any exception thrown while parsing.
     */
    @Override
    public void startElement(String uri, String localName, String qName,
	Attributes attributes) throws SAXException {
	// Element names are matched exactly and case-sensitively. A missing or non-numeric id
	// attribute makes Long.valueOf throw NumberFormatException.
	if ( qName.compareTo("status") == 0 ) {
	    mMessage = new AdvisorMessage();
	    mMessage.setId(Long.valueOf(attributes.getValue("id")));
	    mMessage.setQualifiedId(attributes.getValue("qualified_Id"));
	    mMessage.setType(attributes.getValue("type"));
	    mMessage.setText(attributes.getValue("text"));
	} else if ( qName.compareTo("info") == 0 ) {
	    // Informational element, nothing to record.
	} else if ( qName.compareTo("message") == 0 ) {
	    mMessage = new AdvisorMessage();
	    mMessage.setId(Long.valueOf(attributes.getValue("id")));
	    mMessage.setQualifiedId(attributes.getValue("qualified_Id"));
	    mMessage.setType(attributes.getValue("type"));
	    mMessage.setText(attributes.getValue("text"));
	} else if ( qName.compareTo("tokens") == 0 ) {
	    // A text element must be nested inside tokens, since mTokens is null outside a tokens
	    // element.
	    mTokens = new ArrayList<String>();
	} else if ( qName.compareTo("text") == 0 ) {
	    String value = attributes.getValue("value");
	    mTokens.add(value);
	}
    }
    
    /**
     * Process a close tag in the XML document.
	 * @param uri Namespace.
	 * @param localName Local name.
	 * @param qName Qualified name.
	 * @exception org.xml.sax.SAXException Wraps any exception thrown while parsing.
     */
    @Override
    public void endElement(String uri, String localName, String qName)
	throws SAXException {
	if ( qName.compareTo("status") == 0 ) {
	    // Clearing the current message means a later tokens element must open its own status or
	    // message.
	    mInfoResponse.setStatus(mMessage);
	    mMessage = null;
	} else if ( qName.compareTo("info") == 0 ) {
	    // Just an informational message, ignore.  
	} else if ( qName.compareTo("message") == 0 ) {
	    List<AdvisorMessage> detailedMessages = mInfoResponse.getDetailedMessages();
	    // Appends to the live list. The setter then receives that same list back.
	    detailedMessages.add(mMessage);
	    mInfoResponse.setDetailedMessages(detailedMessages);
	    mMessage = null;
	} else if ( qName.compareTo("tokens") == 0 ) {
	    // tokens must lie inside status or message, since mMessage is null otherwise.
	    mMessage.setTokens(mTokens);
	    mTokens = null;
	} else if ( qName.compareTo("text") == 0 ) {
	}
    }

}
