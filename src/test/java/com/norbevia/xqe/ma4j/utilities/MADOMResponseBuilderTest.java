/*
 * Builds small responses with the DOM builder and the XML builder and compares the exact text each
 * writes, so any change in escaping, header or wrapping shows up as a string mismatch.
 */
package com.norbevia.xqe.ma4j.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;

/**
 * The metadata (MA) response as it is written out: the response tree's text and a CDATA value.
 */
class MADOMResponseBuilderTest
{
    /**
     * The fixed text the DOM builder writes around the response root after initialize; the
     * connection id value appears as three asterisks.
     */
    private static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<response><connectionID value=\"***\"/><ResponseRoot>";
    private static final String FOOTER = "</ResponseRoot></response>";

    @Test
    void writesTheTextOfTheResponseTree()
    {
        MADOMResponseBuilder builder = new MADOMResponseBuilder();
        builder.initialize();
        Element name = builder.createElement(builder.getResponseRoot(), "name");
        builder.addAttribute(name, "locale", "en");
        builder.createTextNode(name, "Sales & Returns");
        // The ampersand in the text node must come out escaped as &amp;, while the CDATA case
        // below keeps its less-than sign raw.
        assertEquals(HEADER + "<name locale=\"en\">Sales &amp; Returns</name>" + FOOTER, builder.toString());
    }

    @Test
    void writesACDataValueAsACDataSection()
    {
        MAXMLResponseBuilder builder = new MAXMLResponseBuilder();
        builder.addCData("expression", "a < b");
        assertEquals("<expression><![CDATA[a < b]]></expression>", builder.getXML());
    }
}
