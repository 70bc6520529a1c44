// Stand-in for IBM JSON4J's com.ibm.json.xml.XMLToJSONTransformer (not served by Maven Central):
// reads XML with the JDK's DOM parser and writes it as JSON through the com.ibm.json.java stand-in.
// Mapping: the document becomes {"root-name": element}; an element with only text becomes its text;
// otherwise an object holding its attributes (name -> value), its child elements (name -> value,
// or an array of values when a name repeats) and its non-blank text under "content".
package com.ibm.json.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;

public class XMLToJSONTransformer {

    public static String transform(InputStream xml) throws SAXException, IOException {
        return transform(xml, false);
    }

    @SuppressWarnings("unchecked")
    public static String transform(InputStream xml, boolean verbose) throws SAXException, IOException {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder b = f.newDocumentBuilder();
            doc = b.parse(xml);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        Element root = doc.getDocumentElement();
        JSONObject result = new OrderedJSONObject();
        result.put(root.getNodeName(), convert(root));
        return result.serialize(verbose);
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Element e) {
        JSONObject o = new OrderedJSONObject();
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            o.put(a.getName(), a.getValue());
        }
        StringBuilder text = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                String name = n.getNodeName();
                Object v = convert((Element) n);
                Object old = o.get(name);
                if (old == null) {
                    o.put(name, v);
                } else if (old instanceof Repeat) {
                    ((Repeat) old).add(v);
                } else {
                    Repeat r = new Repeat();
                    r.add(old);
                    r.add(v);
                    o.put(name, r);
                }
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(n.getNodeValue());
            }
        }
        String t = text.toString().trim();
        if (o.isEmpty()) {
            return t;
        }
        if (t.length() > 0) {
            o.put("content", t);
        }
        return o;
    }

    /** The array made for a repeated child name (an attribute's value is never one). */
    private static final class Repeat extends JSONArray {
        private static final long serialVersionUID = 1L;
    }
}
