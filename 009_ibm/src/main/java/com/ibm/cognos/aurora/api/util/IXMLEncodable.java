package com.ibm.cognos.aurora.api.util;

import org.dom4j.Element;

/**
 * An object that writes itself into an XML element and reads itself back from one.
 */
public interface IXMLEncodable
{
    void encodeElement(Element elem, EncoderContext ctx);

    /**
     * Expects an element written by encodeElement with a matching context.
     */
    void decodeElement(Element elem, EncoderContext ctx);
}
