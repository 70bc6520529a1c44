/*
 * Reads an error-code configuration document from a StAX stream into an
 * XQEErrorCodeConfigurationManager. The root must be XQEErrorCodesConfiguration, and its children
 * may only be searchURL and errorCodes. Each errorCodes element may hold only error elements.
 * Codes go into a local set, which is handed to the manager only after the whole document has been
 * read. So an unexpected element stops the parse before any code from this document is registered,
 * while a searchURL or consumed flag read earlier is already set.
 */
package com.norbevia.xqe.exception;

import com.norbevia.xqe.util.xml.stax.ChildElementIterator;
import com.norbevia.xqe.util.xml.stax.IStaxComponentHandler;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.util.HashSet;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A {@link IStaxComponentHandler} implementation for consuming a xqe error code configuration document.
 * 
 */
public final class XQEErrorCodeHandler implements IStaxComponentHandler
{
    private static final String XQE_ERRORCODES_CONFIGURATION = "XQEErrorCodesConfiguration";
    private static final String SEARCH_URL = "searchURL";
    private static final String ERROR_CODES = "errorCodes";
    private static final String ERROR = "error";
    
    /**
     * The manager that receives the parsed settings; the handler only adds to it and never clears
     * it.
     */
    private final XQEErrorCodeConfigurationManager configuration;

    /**
     * Construct a given {@link IStaxComponentHandler} instance for consuming a XQE error code configuration document.
     * 
     * @param theConfiguation to fill with the content from the consumed document.
     */
    public XQEErrorCodeHandler(XQEErrorCodeConfigurationManager theConfiguation)
    {
        configuration = theConfiguation;
    }

    @Override
    public void consume(XMLStreamReader reader) throws XMLStreamException
    {
        // Skips to the first element, and fails with XMLStreamException unless it is the expected
        // root.
        StaxUtil.moveToElement(reader);
        reader.require(XMLStreamConstants.START_ELEMENT, null, XQE_ERRORCODES_CONFIGURATION);

        ChildElementIterator childIter = new ChildElementIterator(reader);
        HashSet<String> errors = new HashSet<String>();

        // A repeated searchURL overwrites the earlier one, and repeated errorCodes sections merge
        // into the same set.
        while (childIter.next()) {
            String name = reader.getLocalName();
            if (name.equals(SEARCH_URL)) {
                consumeSearchURL(reader);
            } else if (name.equals(ERROR_CODES)) {
            	configuration.setErrorCodesConsumed(true);
            	consumeErrorCodes(reader,errors);
            } else {
                // Any other child name is rejected, with its name, line and column in the error.
                throw new XQERuntimeException(XQEMessageKeys.XML_UnexpectedXMLElementWithLoc, reader.getName(), reader
                        .getLocation().getLineNumber(), reader.getLocation().getColumnNumber());
            }
        }

        // Reads on to the end of the document, so anything after the root's children is passed
        // over.
        while (reader.getEventType() != XMLStreamConstants.END_DOCUMENT) {
            reader.next();
        }
        
        // Added in one step, after the whole document has been read successfully.
        configuration.setErrorCode(errors);
    }

    private void consumeSearchURL(XMLStreamReader reader) throws XMLStreamException
    {
        // getElementText accepts only text content, and fails if the element contains child
        // elements.
        configuration.setSearchURL(reader.getElementText());
    }
    
    private void consumeErrorCodes(XMLStreamReader reader,HashSet<String> theErrors) throws XMLStreamException
    {
        ChildElementIterator childIter = new ChildElementIterator(reader);
        while (childIter.next()) {
            // Every child of errorCodes must be named error; any other name stops the parse.
            if (!ERROR.equals(reader.getLocalName())) {
                throw new XQERuntimeException(XQEMessageKeys.XML_UnexpectedXMLElementWithLoc, reader.getName(), reader
                        .getLocation().getLineNumber(), reader.getLocation().getColumnNumber());
            }
            consumeError(reader,theErrors);
        }
    }
    
    private void consumeError(XMLStreamReader reader,HashSet<String> errors) throws XMLStreamException
    {
        // The text is stored untrimmed, so " X " and "X" count as different codes, while two error
        // elements both holding "X" give one entry.
        String errorCode = reader.getElementText();
        if (null == errorCode) {
            throw new XQERuntimeException(XQEMessageKeys.XML_MissingXMLElementWithLoc, ERROR, reader.getLocation()
                    .getLineNumber(), reader.getLocation().getColumnNumber());
        }
        errors.add(errorCode);

    }
    
}
