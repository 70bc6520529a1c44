package com.norbevia.xqe.data.providers.olap.xmla.parser;

import com.norbevia.xqe.data.providers.olap.xmla.XMLAException;
import com.norbevia.xqe.data.providers.olap.xmla.XMLAMessageKeys;
import com.norbevia.xqe.util.IReleasable;
import com.norbevia.xqe.util.xml.stax.IStaxComponentHandler;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.ArrayUtils;

/**
 * Base class for most {@link IStaxComponentHandler} implementations in the XMLA Provider.
 * 
 *  The combination of the {@link #getStringBuilder()} and {@link #getCharacterBuffer()}
 *  methods allows the implementing classes to minimize memory use, since both of these
 *  objects will be reused over multiple materialize operations.  The same objects will be
 *  returned each time.
 *  
 */
public abstract class ComponentHandlerBase 
    implements IStaxComponentHandler, IReleasable
{

    /**
     * While this flag is false, every assertAtStartElement overload returns at once and performs
     * no checks at all.
     */
    private final static boolean ENABLE_ASSERTIONS = false;
    
    private final static int STRING_BUFFER_INITIAL_CAPACITY = 100;
    
    private final static int CHAR_BUFFER_LENGTH = 256;
    
    private final Set<ComponentHandlerBase> subHandlers = new HashSet<ComponentHandlerBase>();
    private final StringBuilder stringBuffer;
    private final char[] charBuffer;
    private boolean released = false;
    
    public ComponentHandlerBase()
    {
        stringBuffer = new StringBuilder(STRING_BUFFER_INITIAL_CAPACITY);
        charBuffer = new char[CHAR_BUFFER_LENGTH];
    }
    
    /**
     * Returns the single shared builder, cleared on each call. Any text obtained from an earlier
     * call must be converted to a String before calling this again.
     */
    public StringBuilder getStringBuilder()
    {
        // need to clear the buffer each time it is used
        stringBuffer.delete(0, stringBuffer.length());
        return stringBuffer;
    }
    
    // returns the shared buffer, not a copy
    @SuppressWarnings("java:S2384")
    public char[] getCharacterBuffer()
    {
        return charBuffer;
    }
    
    /**
     * Sub-handlers are reset before this handler's own state.
     */
    public void reset()
    {
        for (ComponentHandlerBase handler : subHandlers)
            handler.reset();
        resetImpl();
    }
    
    public void release()
    {
        // Release is idempotent; a second call does nothing, and sub-handlers are released only
        // once through this handler.
        if (released)
            return;
            
        for (ComponentHandlerBase handler : subHandlers)
            handler.release();
            
        releaseImpl();
        released = true;
    }
    
    protected void registerSubHandler(ComponentHandlerBase subHandler)
    {
        subHandlers.add(subHandler);
    }
    
    protected void unregisterSubHandler(ComponentHandlerBase subHandler)
    {
        subHandlers.remove(subHandler);
    }
    
    protected abstract void resetImpl();
    protected abstract void releaseImpl();
    
    /**
     * Read all the characters from the current element, appending them to the shared
     * {@link StringBuilder} object.  The cursor should be located at the start element,
     * and will be left at the matching end element of the same object.  The text of any
     * element children of this object is included as well.
     * 
     * @param reader  the stream reader to use
     * @return  a string containing all the characters read from the given element
     * @throws XMLStreamException if a stream exception occurs
     */
    public String readText(XMLStreamReader reader)
        throws XMLStreamException
    {
        
        // The reader must be on a start element; depth counts the element we start inside.
        reader.require(XMLStreamConstants.START_ELEMENT, null, null);
        
        StringBuilder buffer = getStringBuilder();
        char[] cbuf = getCharacterBuffer();
        
        int depth = 1;
        
        // The loop ends when the end element that matches the starting element is read, so the
        // text of nested children is included.
        while (depth > 0)
        {
            reader.next();
            if (reader.isStartElement())
                ++depth;
            else if (reader.isEndElement())
                --depth;
            else if (reader.isCharacters())
            {
                int sourceStart = 0;
                int nCopied;
                
                // Text longer than the buffer is copied in 256-character chunks. A full chunk
                // means more text may remain, so a 600-character event is read in three copies:
                // 256, 256 and 88 characters.
                do
                {
                    nCopied = reader.getTextCharacters(sourceStart, cbuf, 0, cbuf.length);
                    if (nCopied > 0)
                        buffer.append(cbuf, 0, nCopied);
                    sourceStart += cbuf.length;
                } while (nCopied == cbuf.length);
            }
        }
        
        return buffer.toString();
        
    }
    
    public static void assertAtStartElement(XMLStreamReader reader)
        throws XMLAException
    {
        if (!ENABLE_ASSERTIONS)
            return;
        
        if (reader.getEventType() != XMLStreamConstants.START_ELEMENT)
        {
            throwUnexpectedXMLEventException(XMLStreamConstants.START_ELEMENT, 
                reader.getEventType());
        }
    }
    
    public static void assertAtStartElement(XMLStreamReader reader, String localName)
        throws XMLAException
    {
        if (!ENABLE_ASSERTIONS)
            return;
        
        assertAtStartElement(reader);
        
        assert(null != reader);
        assert(null != localName);
        
        // Only the local name is compared; the namespace is ignored.
        if (!reader.getLocalName().equals(localName))
        {
            throwUnexpectedElementException(localName, reader.getLocalName());
        }
    }
    
    public static void assertAtStartElement(XMLStreamReader reader, QName qualifiedName)
        throws XMLAException
    {
        if (!ENABLE_ASSERTIONS)
            return;
        
        assertAtStartElement(reader);

        String theQNStr = null;
        String theLocalName = null;
        
        assert(null != reader);
        assert(null != qualifiedName);
        
        if (reader.getLocalName().equals(qualifiedName.getLocalPart()))
        {
            String thisNamespace = reader.getNamespaceURI();
            String requiredNamespace = qualifiedName.getNamespaceURI();
            // A null namespace URI from the reader here would throw a NullPointerException instead
            // of the XMLA exception.
            if (thisNamespace.equals(requiredNamespace))
                return;  // SUCCESS!
        }
        theQNStr = qualifiedName.toString();
        theLocalName = reader.getName().toString();
        throwUnexpectedElementException(theQNStr, theLocalName);
    }
    
    public static void throwUnexpectedXMLEventException(int expectedEvent, int actualEvent)
        throws XMLAException
    {
        throw new XMLAException(XMLAMessageKeys.PAR_UNEXPECTED_XML_EVENT,
            StaxUtil.eventTypeToString(expectedEvent),
            StaxUtil.eventTypeToString(actualEvent));
    }
    
    public static void throwUnexpectedElementException(String expectedName, String actualName)
        throws XMLAException
    {
        throw new XMLAException(XMLAMessageKeys.PAR_UNEXPECTED_XML_ELEMENT,
            expectedName, actualName);
    }
    
    public static void throwUnexpectedElementException(String[] expectedNames, String actualName)
        throws XMLAException
    {
        throw new XMLAException(XMLAMessageKeys.PAR_UNEXPECTED_XML_ELEMENT,
            ArrayUtils.toString(expectedNames),  actualName);
    }
    
    public static void throwUnexpectedElementException(QName expectedName, QName actualName)
        throws XMLAException
    {
        throw new XMLAException(XMLAMessageKeys.PAR_UNEXPECTED_XML_ELEMENT,
            expectedName.toString(), actualName.toString());
    }
    
    public static void throwUnexpectedElementException(QName[] expectedNames, QName actualName)
        throws XMLAException
    {
        throw new XMLAException(XMLAMessageKeys.PAR_UNEXPECTED_XML_ELEMENT,
            ArrayUtils.toString(expectedNames), actualName.toString());
    }
    
    
    public static void throwStreamError(XMLStreamException cause)
        throws XMLAException
    {
        throw new XMLAException(XMLAMessageKeys.PAR_XML_STREAM_ERROR, cause);
    }
    
    public static void throwMissingAttributeException(String elementName, String attributeName)
        throws XMLAException
    {
        throw new XMLAException(XMLAMessageKeys.PAR_MISSING_ATTRIBUTE, attributeName, elementName);
    }

}
