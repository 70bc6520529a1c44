/*
 * Tests the bridge from a newer type library to an older one. The first test checks that the
 * locator finds exactly the two library versions, with the older build ordered first. It then
 * folds REQUEST's multiRef into the query, bridges from 20100615 to 20081231, and checks the
 * header, the body's single child and the one remaining options item. The second test folds two
 * multiRefs that refer to each other. The third moves prefixed attributes to the older namespace
 * and checks them in reparsed text. load opens a version's stream from the locator, parses it with
 * TypeLibraryLoader and closes it.
 */
package com.ibm.norbevia.internal.ombridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.norbevia.internal.ombridge.schema.TypeLibrary;
import com.ibm.norbevia.internal.ombridge.schema.TypeLibraryLoader;

import java.io.InputStream;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.junit.jupiter.api.Test;

/**
 * A request written against the newer type library, bridged down to the older one: the type
 * libraries are found through ombridge.properties on the class path, multiRefs are folded in, and
 * what the older library lacks (a header field, a struct member, an enum value) is dropped while
 * the bus namespace moves to the older one.
 */
class OMBridgeTest
{
    private static final String NEW_NS = "http://developer.norbevia.com/schemas/bibus/3/";
    private static final String OLD_NS = "http://developer.norbevia.com/schemas/bibus/2/";

    /**
     * The header carries locale and trace. options points by href to a two-item array in a
     * multiRef: the first item is a list with a timeout, the second is a cube. The checks expect
     * trace, timeout and the cube item to be gone.
     */
    private static final String REQUEST = "<SOAP-ENV:Envelope"
            + " xmlns:SOAP-ENV='http://schemas.xmlsoap.org/soap/envelope/'"
            + " xmlns:SOAP-ENC='http://schemas.xmlsoap.org/soap/encoding/'"
            + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
            + " xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:bus='" + NEW_NS + "'>"
            + "<SOAP-ENV:Header><bus:biBusHeader xsi:type='bus:biBusHeader'>"
            + "<locale xsi:type='xsd:string'>en</locale><trace xsi:type='xsd:string'>all</trace>"
            + "</bus:biBusHeader></SOAP-ENV:Header>"
            + "<SOAP-ENV:Body><bus:query><options href='#id0'/></bus:query>"
            + "<multiRef id='id0' SOAP-ENC:root='0' xsi:type='SOAP-ENC:Array' SOAP-ENC:arrayType='bus:queryOptions[2]'>"
            + "<item><mode>list</mode><rowLimit>10</rowLimit><timeout>30</timeout></item>"
            + "<item><mode>cube</mode><rowLimit>5</rowLimit></item>"
            + "</multiRef></SOAP-ENV:Body></SOAP-ENV:Envelope>";

    private static TypeLibrary load(TypeLibLocator locator, String version) throws Exception
    {
        try (InputStream in = locator.getStream(version)) {
            return new TypeLibraryLoader().load(in);
        }
    }

    @Test
    void bridgesARequestToTheOlderTypeLibrary() throws Exception
    {
        TypeLibLocator locator = TypeLibLocator.getInstance();
        // A TreeSet is compared with Set.of, so order and repeats from getVersions do not matter.
        assertEquals(Set.of("20081231", "20100615"), new TreeSet<>(locator.getVersions()));
        assertTrue(locator.getBuild("20081231").compareTo(locator.getBuild("20100615")) < 0);

        Document doc = DocumentHelper.parseText(REQUEST);
        // Resolving must come before bridging, so the options element holds the items inline
        // instead of an href.
        MultirefResolver.resolve(doc);
        // The newer library is passed first and the older second, which bridges the request
        // downward.
        new OMBridge(load(locator, "20100615"), load(locator, "20081231")).bridge(doc);

        Element header = doc.getRootElement().element("Header").element("biBusHeader");
        assertEquals(OLD_NS, header.getNamespaceURI());
        assertEquals("en", header.elementText("locale"));
        assertNull(header.element("trace"));

        Element body = doc.getRootElement().element("Body");
        // After folding, the multiRef element no longer sits beside query in the body.
        assertEquals(1, body.elements().size());
        Element query = body.element("query");
        assertEquals(OLD_NS, query.getNamespaceURI());
        List<?> items = query.element("options").elements();
        // Of the two array items, only the list item remains.
        assertEquals(1, items.size());
        Element item = (Element) items.get(0);
        assertEquals("list", item.elementText("mode"));
        assertEquals("10", item.elementText("rowLimit"));
        assertNull(item.element("timeout"));
    }

    @Test
    void foldsMultiRefsThatReferToEachOther() throws Exception
    {
        Document doc = DocumentHelper.parseText("<SOAP-ENV:Envelope xmlns:SOAP-ENV='http://schemas.xmlsoap.org/soap/envelope/'>"
                + "<SOAP-ENV:Body><query><node href='#id0'/></query>"
                + "<multiRef id='id0'><name>a</name><next href='#id1'/></multiRef>"
                + "<multiRef id='id1'><name>b</name><next href='#id0'/></multiRef></SOAP-ENV:Body></SOAP-ENV:Envelope>");
        // id0 refers to id1, which refers back to id0. After resolving, node carries a's name and
        // its next carries b's name.
        MultirefResolver.resolve(doc);

        Element body = doc.getRootElement().element("Body");
        assertEquals(1, body.elements().size());
        Element node = body.element("query").element("node");
        assertEquals("a", node.elementText("name"));
        assertEquals("b", node.element("next").elementText("name"));
    }

    @Test
    void movesEveryAttributeToTheOlderNamespace() throws Exception
    {
        Document doc = DocumentHelper.parseText("<bus:query xmlns:bus='" + NEW_NS + "' bus:a='1' bus:b='2'/>");
        NamespaceChanger.change(doc, NEW_NS, OLD_NS);

        // The serialized text is reparsed, so the check sees what is written out, not only the
        // objects in memory.
        Element query = DocumentHelper.parseText(doc.asXML()).getRootElement();
        // Both attributes keep the bus prefix but now use OLD_NS.
        assertEquals("1", query.attributeValue(QName.get("a", "bus", OLD_NS)));
        assertEquals("2", query.attributeValue(QName.get("b", "bus", OLD_NS)));
    }
}
