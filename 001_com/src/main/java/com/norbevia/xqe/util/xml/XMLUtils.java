package com.norbevia.xqe.util.xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Static XML helpers shared by the engine: element serialisation, namespace declaration, XPath
 * literal quoting and parsing of XML text into a W3C document.
 */
public final class XMLUtils
{
    /**
     * Matches text that starts with an XML declaration; group 1 is everything after the
     * declaration.
     */
    public static final Pattern XMLDECL_PATTERN = Pattern.compile("^\\s*<\\?xml\\s[^>]*\\?>(.*)$", Pattern.DOTALL);

    private static final String ID_ATTRIBUTE = "id";

    private XMLUtils()
    {
    }

    /**
     * Serialises an element (with its children) as compact XML text without an XML declaration.
     */
    public static String toString(Element element) throws IOException
    {
        StringWriter writer = new StringWriter();
        write(element, writer);
        return writer.toString();
    }

    /**
     * Writes each element of the list, in order, to the writer.
     */
    public static void write(List<Element> elements, Writer writer) throws IOException
    {
        for (Element element : elements)
        {
            write(element, writer);
        }
    }

    private static void write(Element element, Writer writer) throws IOException
    {
        // Each element gets its own compact writer without a declaration, so the elements of a
        // list are written back to back with no declaration between them.
        OutputFormat format = OutputFormat.createCompactFormat();
        format.setSuppressDeclaration(true);
        org.dom4j.io.XMLWriter xmlWriter = new org.dom4j.io.XMLWriter(writer, format);
        xmlWriter.write(element);
        // Flushed so the text reaches the writer. The writer is not closed; it belongs to the
        // caller.
        xmlWriter.flush();
    }

    /**
     * Returns the id attribute of the element, or null when the element is null or has no id.
     */
    public static String extractIDAttribute(Element element)
    {
        if (element == null)
        {
            return null;
        }
        return element.attributeValue(ID_ATTRIBUTE);
    }

    /**
     * Declares the default namespace on the element.
     */
    public static void declareNamespace(Element element, String uri)
    {
        declareNamespace(element, uri, null);
    }

    /**
     * Declares a namespace on the element; a null or empty prefix declares the default namespace.
     */
    public static void declareNamespace(Element element, String uri, String prefix)
    {
        // dom4j declares the default namespace under the empty prefix, so null is mapped to "".
        element.addNamespace(prefix == null ? "" : prefix, uri);
    }

    /**
     * Quotes a value as an XPath 1.0 string literal. XPath has no escape character, so a value
     * holding both quote characters is built with concat().
     */
    public static String xPathLiteral(String value)
    {
        // A null value throws NullPointerException here.
        if (value.indexOf('\'') < 0)
        {
            return "'" + value + "'";
        }
        if (value.indexOf('"') < 0)
        {
            return "\"" + value + "\"";
        }
        // Both quote characters occur, so the value is split at each apostrophe and every
        // apostrophe is written as "'". Example: a'b"c gives concat('a',"'",'b"c').
        StringBuilder buf = new StringBuilder("concat(");
        int start = 0;
        int quote;
        while ((quote = value.indexOf('\'', start)) >= 0)
        {
            if (quote > start)
            {
                buf.append('\'').append(value, start, quote).append("',");
            }
            buf.append("\"'\",");
            start = quote + 1;
        }
        if (start < value.length())
        {
            buf.append('\'').append(value.substring(start)).append("',");
        }
        // Removes the trailing comma. The value holds an apostrophe, so at least one part is
        // always present.
        buf.setLength(buf.length() - 1);
        return buf.append(')').toString();
    }

    /**
     * Parses XML text into a W3C document.
     * 
     * @throws IllegalArgumentException if the text is not well-formed (or not valid, when
     *         validating)
     */
    public static org.w3c.dom.Document parse(String xml, boolean namespaceAware, boolean validating)
    {
        // A new factory per call, so these settings never carry over between calls.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        factory.setValidating(validating);
        try
        {
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(new InputSource(new StringReader(xml)));
        }
        catch (ParserConfigurationException ex)
        {
            // Parser configuration failure does not depend on the text, so it is reported as an
            // illegal state rather than an illegal argument.
            throw new IllegalStateException(ex);
        }
        catch (SAXException ex)
        {
            // Text the parser rejects surfaces as IllegalArgumentException, with the parser's
            // exception as its cause.
            throw new IllegalArgumentException(ex);
        }
        catch (IOException ex)
        {
            throw new IllegalArgumentException(ex);
        }
    }
}
