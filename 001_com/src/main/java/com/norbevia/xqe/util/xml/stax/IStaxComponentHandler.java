package com.norbevia.xqe.util.xml.stax;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * This interface serves as contract to implement modular XMLStreamReader
 * components.
 */
public interface IStaxComponentHandler
{
    /**
     * Consumes the content of the XMLStreamReader.  This method assumes that
     * the reader has already been initialized with the proper input stream
     * and is currently positioned on an appropriate event based on the
     * implementation.  The reader should be moved to the END_ELEMENT of
     * the parent element upon completion of parsing.
     * 
     * @param reader the stax reader to consume
     * @throws XMLStreamException if there is an error with the underlying XML
     */
    void consume(XMLStreamReader reader) throws XMLStreamException;
}
