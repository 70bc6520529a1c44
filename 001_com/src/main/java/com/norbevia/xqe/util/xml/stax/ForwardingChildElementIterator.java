package com.norbevia.xqe.util.xml.stax;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * This class provides a simplified way of iterating over the child elements of a
 * single parent element.  This object also provides the ability to skip trailing
 * events from child elements.
 */
public class ForwardingChildElementIterator
{
    private final XMLStreamReader reader;
    private final QName parentName;
    private int depth;
    private boolean reachedEnd;

    /**
     * Initializes a ForwardingChildElementIterator from an XMLStreamReader which is
     * currently positioned on a START_ELEMENT event.
     * 
     * @param theReader the XMLStreamReader to iterate over
     * @throws XMLStreamException if there is an error with the underlying XML
     */
    public ForwardingChildElementIterator(XMLStreamReader theReader) throws XMLStreamException
    {
        depth = 0;
        reachedEnd = false;

        if (XMLStreamReader.START_ELEMENT != theReader.getEventType())
        {
            throw new IllegalStateException("The XMLStreamReader was not positioned at a START_ELEMENT");
        }

        // Unlike ChildElementIterator, this does not advance the reader. The first next() moves
        // off the parent's START_ELEMENT.
        reader = theReader;
        // Iteration ends only on an END_ELEMENT with this name, seen at depth -1.
        parentName = theReader.getName();
    }

    /**
     * Moves the stream to the next START_ELEMENT at the same level as the
     * start element.
     * 
     * @return true if there is another element at the same level
     * @throws XMLStreamException if there is an error with the underlying XML
     */
    public boolean next() throws XMLStreamException
    {
        if (reachedEnd)
        {
            return false;
        }
        else
        {
            moveToNextChild();
            return !reachedEnd;
        }
    }

    /**
     * Skips to the END_ELEMENT of the element matching the initial
     * START_ELEMENT.
     * After calling skipToEnd next() will return false.
     * 
     * @throws XMLStreamException if there is an error with the underlying XML
     */
    public void skipToEnd() throws XMLStreamException
    {
        while (next())
        {
            //do nothing
        }
    }

    /**
     * Moves the stream to the START_ELEMENT of the next child element or stops
     * at END_ELEMENT which matches the initial START_ELEMENT.
     * 
     * @throws XMLStreamException if there is an error with the underlying XML
     */
    private void moveToNextChild() throws XMLStreamException
    {
        int eventType = reader.getEventType();

        // Here the caller consumed the last child up to its END_ELEMENT. The loop below advances
        // before looking, so that end is counted here; otherwise depth would stay at 1.
        if (depth > 0 && XMLStreamReader.END_ELEMENT == eventType)
        {
            --depth;
        }

        while (XMLStreamReader.END_DOCUMENT != eventType)
        {
            // Because the reader advances first, a child left unread at its START_ELEMENT is
            // walked through. Its nested elements push depth above 1 and are passed over until the
            // next sibling. skipToEnd relies on this.
            eventType = reader.next();
            if (XMLStreamReader.START_ELEMENT == eventType)
            {
                ++depth;
                if (depth == 1)
                {
                    return;
                }
            }
            else if (XMLStreamReader.END_ELEMENT == eventType)
            {
                --depth;
                if (depth == -1 && reader.getName().equals(parentName))
                {
                    reachedEnd = true;
                    return;
                }
            }
        }

        reachedEnd = true;
    }
}
