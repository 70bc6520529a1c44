package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log;

import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.WorkloadParser;

import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * This class acts as the base class for all workload log XML elements.
 */
public class WorkloadLogElementParser
{
    /**
     * XML Reader object.
     */
    protected XMLStreamReader mReader;
    
    /**
     * This booling indiciates whether the wrapped XML data stream has more data
     * to be parsed.
     */
    boolean moreDataAvailable = true;

    /**
     * This boolean indicates whether the parser is currently processing an xml start element.
     */
    private boolean mParsingStartElement = false;

    /**
     * Map that holds the mapping of xml element name to XQE type.
     */
    private Map<String, WorkloadLoggerTypes.ElementEnum> logElementParsers
    = new HashMap<String, WorkloadLoggerTypes.ElementEnum>();

    /**
     * The constructor registers the element types of this parser.
     */
    public WorkloadLogElementParser()
    {
    	// This calls an overridable method from the constructor. Subclass field initializers have
    	// not run yet, so initialize may only call registerType and use static values.
    	initialize();
    }

    public void setReader(XMLStreamReader reader)
    {
    	mReader = reader;
    }

    /**
     * Initialize the logElementParsers map
     */
    protected void initialize()
    {
    }

    /**
     * Parse the element and update the workload data.
     *
     * @param workloadData
     *
     * @return
     * @throws XMLStreamException
     */
    public boolean parse(WorkloadParser workloadData, boolean start,
    		WorkloadParser.ParseData parseData) throws XMLStreamException
    {
    	// The base parser cannot parse; subclasses must override this method.
    	throw new XMLStreamException();
    }

    /**
     * Find the next start- or end-element. Set the flag indicating whether the
     * next element is a start (or end) element.
     *
     * @return
     *
     * @throws XMLStreamException
     */
    protected boolean locateNextStartOrEndElement() throws XMLStreamException
    {
    	// Once the end of the document is reached, the flag stays false, and further calls return
    	// false without reading.
    	while (moreDataAvailable)
    	{
    		// Text, comment and other events are skipped until a start tag, an end tag or the end
    		// of the document.
    		int event = mReader.next();

    		if (event == XMLStreamConstants.END_DOCUMENT)
    		{
    			// Reached the end of the document
    			moreDataAvailable = false;
    		}
    		else if ((event == XMLStreamConstants.START_ELEMENT) ||
    				 (event == XMLStreamConstants.END_ELEMENT) )
    		{
    			// This records whether a start or an end tag was found, for isStartElement.
    			mParsingStartElement = (event == XMLStreamConstants.START_ELEMENT);
    			break;
    		}
    	}
    	return moreDataAvailable;
    }

    /**
     * Determine whether there is more data available.
     *
     * @return
     */
    protected boolean isMoreDataAvailable()
    {
    	return moreDataAvailable;
    }

    /**
     * Return whether the last element encountered by
     * locateNextStartOrEndElement() is a start-element.
     *
     * @return
     */
    protected boolean isStartElement()
    {
    	return mParsingStartElement;
    }

    /**
     * The caller must have locateNextStartOrEndElement() prior to
     * calling this method. The name returned can be the name of the
     * start- or end-element, depending which was found last.
     *
     * @return
     */
    protected String getElementName()
    {
    	// This is only valid while the reader is on a start or end tag; otherwise XMLStreamReader
    	// throws IllegalStateException.
    	return mReader.getLocalName();
    }

    /**
     * The caller must have located a start-element, using locateNextStartOrEndElement.
     *
     * @return
     * @throws XMLStreamException
     */
    protected String getElementValue() throws XMLStreamException
    {
    	// This reads text up to the matching end tag and leaves the reader there; it throws if the
    	// element has child elements.
    	return mReader.getElementText();
    }

    /**
     * Register the element type.
     *
     * @param elementName
     * @param type
     */
    protected void registerType(String elementName, WorkloadLoggerTypes.ElementEnum type)
	{
		// Registering the same name again replaces the earlier type.
		logElementParsers.put(elementName, type);
	}

    /**
     * Determine the element type from the map of registered types.
     *
     * @param elementName
     *
     * @return
     */
    protected WorkloadLoggerTypes.ElementEnum getType(String elementName)
    {
    	// Assume this is an unknown element
    	WorkloadLoggerTypes.ElementEnum returnValue = WorkloadLoggerTypes.ElementEnum.unknownElement;

        // Lookup the element in the map
        if (logElementParsers.containsKey(elementName))
        {
        	// retrieve the enum from the map
        	returnValue = logElementParsers.get(elementName);
        }
        // Names that were never registered map to unknownElement, so callers can switch on the
        // result without a null check.
        return returnValue;
    }
}
