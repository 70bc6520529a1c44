/*
 * Converts data formats both ways between XML and the JSON a module keeps. convert parses the XML
 * with DOCTYPE declarations refused, then toJSON walks the element tree recursively into nested
 * objects under the root tag. revertAndAddXMLLang parses the JSON, requires a single root key,
 * rebuilds the elements with fill, optionally sets xml:lang on the root and serialises the result
 * without an XML declaration. The language never enters the JSON: toJSON drops xml:lang and the
 * revert sets it from its argument. Parse, configuration and transform failures are rethrown as
 * MoserException.
 */
package com.ibm.bi.platform.moser.common.utils;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;

/**
 * Converts data formats between the XML form of a model (for example
 * {@code <formatGroup><numberFormat decimalSize="2"/></formatGroup>}) and the JSON form a module
 * stores ({@code {"formatGroup":{"numberFormat":{"decimalSize":"2"}}}}). Each element becomes a key
 * that holds an object of its attributes and child elements; an element repeated under one parent
 * becomes an array; the text of an element goes under "value".
 */
public class FormatConverter
{
    /**
     * This attribute is skipped when reading and is written only on the root when reverting.
     */
    private static final String XML_LANG = "xml:lang";
    /**
     * Key that carries element text. An attribute also named value is overwritten in the JSON when
     * the element has non-blank text, and fill turns a scalar value key back into text, not into
     * an attribute.
     */
    private static final String TEXT_KEY = "value";

    /**
     * XML format to JSON format.
     *
     * @throws MoserException with a SAXException as cause when the text isn't well-formed XML
     */
    public String convert(String xmlFormat)
    {
        Document doc = parse(xmlFormat);
        Element root = doc.getDocumentElement();
        JSONObject result = new OrderedJSONObject();
        // The root tag becomes the only key, for example <numberFormat decimalSize="2"/> gives
        // {"numberFormat":{"decimalSize":"2"}}.
        result.put(root.getTagName(), toJSON(root));
        return result.toString();
    }

    /**
     * JSON format back to XML format, with xml:lang set on the root element when a language is
     * given. The text is not escaped for inclusion in another XML document.
     */
    public String revertAndAddXMLLang(String jsonFormat, String lang)
    {
        JSONObject json;
        try
        {
            json = OrderedJSONObject.parse(jsonFormat);
        }
        catch (Exception e)
        {
            throw new MoserException(e);
        }
        // Rejects {} and any object with two or more top-level keys, since the XML needs a single
        // root element.
        if (json.size() != 1)
        {
            throw new MoserException("A format has one root: " + jsonFormat); //$NON-NLS-1$
        }
        try
        {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Map.Entry<?, ?> rootEntry = (Map.Entry<?, ?>) json.entrySet().iterator().next();
            Element root = doc.createElement((String) rootEntry.getKey());
            doc.appendChild(root);
            fill(doc, root, rootEntry.getValue());
            if (lang != null && !lang.isEmpty())
            {
                // Underscores become hyphens, so en_US is written as xml:lang="en-US"; a null or
                // empty lang adds nothing.
                root.setAttribute(XML_LANG, lang.replace('_', '-'));
            }
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes"); //$NON-NLS-1$
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        }
        catch (ParserConfigurationException | TransformerException e)
        {
            throw new MoserException(e);
        }
    }

    private static Document parse(String xml)
    {
        try
        {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // With DOCTYPE refused, any input that carries one fails to parse. A parser that does
            // not know this feature name throws ParserConfigurationException, which the general
            // catch also wraps.
            f.setExpandEntityReferences(false);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
            // The factory is left at its default of not namespace-aware, so tag names keep any
            // prefix as written, such as ns:fmt.
            DocumentBuilder b = f.newDocumentBuilder();
            b.setErrorHandler(null);
            return b.parse(new InputSource(new StringReader(xml)));
        }
        catch (SAXException e)
        {
            throw new MoserException(e);
        }
        catch (Exception e)
        {
            throw new MoserException(e);
        }
    }

    private static JSONObject toJSON(Element elem)
    {
        JSONObject obj = new OrderedJSONObject();
        // Attributes come in the order the DOM map gives them, and DOM does not tie that order to
        // document order.
        NamedNodeMap attrs = elem.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
        {
            Attr a = (Attr) attrs.item(i);
            if (!XML_LANG.equals(a.getName()))
            {
                obj.put(a.getName(), a.getValue());
            }
        }
        // Text and CDATA pieces are joined across the whole element, so a<b/>c yields the value
        // "ac". Comments and processing instructions are ignored.
        StringBuilder text = new StringBuilder();
        NodeList children = elem.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node n = children.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE)
            {
                Element child = (Element) n;
                JSONObject childJSON = toJSON(child);
                // The first child with a tag is stored as an object. A second child with that tag
                // turns it into an array [first, second], and later ones are appended, so
                // <f><n/><n/><n/></f> gives {"n":[{},{},{}]}.
                Object existing = obj.get(child.getTagName());
                if (existing == null)
                {
                    obj.put(child.getTagName(), childJSON);
                }
                else if (existing instanceof JSONArray)
                {
                    ((JSONArray) existing).add(childJSON);
                }
                else
                {
                    JSONArray arr = new JSONArray();
                    arr.add(existing);
                    arr.add(childJSON);
                    obj.put(child.getTagName(), arr);
                }
            }
            else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
            {
                text.append(n.getNodeValue());
            }
        }
        // Whitespace-only text is dropped and other text is stored trimmed, so padding around a
        // value is lost on the way to JSON.
        if (text.toString().trim().length() > 0)
        {
            obj.put(TEXT_KEY, text.toString().trim());
        }
        return obj;
    }

    private static void fill(Document doc, Element elem, Object value)
    {
        // Strings, numbers and array items that are not objects become the element's text; a null
        // value leaves the element empty.
        if (!(value instanceof Map))
        {
            if (value != null)
            {
                elem.setTextContent(value.toString());
            }
            return;
        }
        for (Iterator<?> it = ((Map<?, ?>) value).entrySet().iterator(); it.hasNext();)
        {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) it.next();
            String key = (String) e.getKey();
            Object v = e.getValue();
            if (TEXT_KEY.equals(key) && !(v instanceof Map))
            {
                elem.setTextContent(String.valueOf(v));
            }
            else if (v instanceof Map)
            {
                Element child = doc.createElement(key);
                elem.appendChild(child);
                fill(doc, child, v);
            }
            else if (v instanceof JSONArray)
            {
                // Undoes the grouping of repeated children: each array item becomes its own
                // sibling element with the key as its tag.
                for (Object item : (JSONArray) v)
                {
                    Element child = doc.createElement(key);
                    elem.appendChild(child);
                    fill(doc, child, item);
                }
            }
            else if (v != null)
            {
                // The remaining scalars become attributes through String.valueOf, so 2 is written
                // as "2"; keys whose JSON value is null are skipped.
                elem.setAttribute(key, String.valueOf(v));
            }
        }
    }
}
