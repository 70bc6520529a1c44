/*
 * Static helpers around dom4j: they create an empty document, parse one from a file with a
 * SAX-based reader, collect named child elements into a typed list, and write a document to a file
 * or a Writer. Both write paths get their settings from format(), so output is UTF-8 and either
 * pretty-printed or compact.
 */
package com.ibm.cognos.aurora.core.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Reading, making and writing dom4j documents.
 */
public final class DOM4JUtil
{
    /**
     * Keeps the class from being instantiated, since every member is static.
     */
    private DOM4JUtil()
    {
    }

    public static Document createDocument()
    {
        return DocumentHelper.createDocument();
    }

    public static Document parseDocument(File file) throws DocumentException
    {
        return new SAXReader().read(file);
    }

    /**
     * @return the child elements of the element that have the name.
     */
    public static List<Element> elementsOf(Element elem, String name)
    {
        List<Element> result = new ArrayList<Element>();
        // elementIterator(name) yields untyped objects, hence the cast. The list is new, so adding
        // to or removing from it leaves the element's children alone. An element with no matching
        // children gives an empty list.
        for (Iterator<?> it = elem.elementIterator(name); it.hasNext();)
        {
            result.add((Element) it.next());
        }
        return result;
    }

    /**
     * Writes the document in UTF-8, indented when pretty is true.
     */
    public static void serializeDocument(File file, Document doc, boolean pretty) throws IOException
    {
        OutputStream out = new FileOutputStream(file);
        // The stream is closed in finally even when writing fails. The flush before that pushes
        // out whatever the XMLWriter still buffers.
        try
        {
            XMLWriter writer = new XMLWriter(out, format(pretty));
            writer.write(doc);
            writer.flush();
        }
        finally
        {
            out.close();
        }
    }

    public static void serializeDocument(Writer out, Document doc, boolean pretty) throws IOException
    {
        // Unlike the File variant, this one flushes the Writer but does not close it, so the
        // caller still owns it and must close it.
        XMLWriter writer = new XMLWriter(out, format(pretty));
        writer.write(doc);
        writer.flush();
    }

    private static OutputFormat format(boolean pretty)
    {
        OutputFormat format = pretty ? OutputFormat.createPrettyPrint() : OutputFormat.createCompactFormat();
        format.setEncoding("UTF-8");
        return format;
    }
}
