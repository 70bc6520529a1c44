package com.ibm.cubeservices.advisor;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This handler processes the XML AdvisorResponse document: the status and messages as in
 * InfoResponseHandler, plus the summary table scripts (the text of the createScript and
 * refreshScript elements) and the diskspace they need (the estimatedDiskspace attribute of the
 * advise element).
 */

public class AdvisorResponseHandler
	extends InfoResponseHandler {

    // AdvisorResponse to be created from the XML document.
    private AdvisorResponse mAdvisorResponse;
    // Text of the script element being read, null outside a script element.
    private StringBuffer mScript;

	/**
	 * Create an instance of the AdvisorResponseHandler
	 * @param pAdvisorResponse AdvisorResponse to be created from the parse.
	 */
    AdvisorResponseHandler(AdvisorResponse pAdvisorResponse) {
        super(pAdvisorResponse);
		mAdvisorResponse = pAdvisorResponse;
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
        // The parent is called first, so status and messages are handled for every element, this
        // one included.
        super.startElement(uri, localName, qName, attributes);

        if ( qName.compareTo("advise") == 0 ) {
            String diskspace = attributes.getValue("estimatedDiskspace");
            if ( diskspace != null ) {
                // The value is trimmed before parsing; a value that is not a number throws an
                // unchecked NumberFormatException rather than a SAXException.
                mAdvisorResponse.setEstimatedDiskspace(Long.valueOf(diskspace.trim()).longValue());
            }
        } else if ( qName.compareTo("createScript") == 0 || qName.compareTo("refreshScript") == 0 ) {
            // A fresh buffer at each script start, so text from an earlier script is never carried
            // over.
            mScript = new StringBuffer();
        }
    }

    /**
     * Collect the text of a script element.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // A parser may hand one element's text over in several calls, so the pieces are appended;
        // text outside a script element is ignored.
        if ( mScript != null ) {
            mScript.append(ch, start, length);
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
        super.endElement(uri, localName, qName);

        if ( qName.compareTo("createScript") == 0 ) {
            // mScript was set when the matching start tag was read; clearing it stops text after
            // the element from being collected.
            mAdvisorResponse.setCreateSql(mScript.toString());
            mScript = null;
        } else if ( qName.compareTo("refreshScript") == 0 ) {
            mAdvisorResponse.setRefreshSql(mScript.toString());
            mScript = null;
        }
    }

}
