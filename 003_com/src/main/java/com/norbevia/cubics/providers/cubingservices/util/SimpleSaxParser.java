package com.norbevia.cubics.providers.cubingservices.util;

import com.ibm.cubeservices.mdx.common.Common;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * A class to parse XML into a dom4j Document and return elements from it.
 *
 */
public class SimpleSaxParser {
	/**
	 * The singleton is fetched once, when the class loads, and used for tracing in
	 * accessElementsByPath.
	 */
	private static final Common common = Common.getInstance();
	
    /**
     * This Document is public so that the code that uses this class can
     * retrieve elements in a persistent in-memory format. 
     */
    public Document document = null;

    /**
     * Constructor for a new parser object.
     * 
     */
    public SimpleSaxParser()
    {
    }

    /**
     * Method to parse from a stream the user provides.
     * 
     * @param parseMe The stream with the xml data that the 
     * user wishes to parse.
     *
     */
    public void parseStream(InputStream parseMe)
    {
        // On failure the stack trace is printed and document keeps its previous value, which stays
        // null if nothing parsed before, so callers must check document.
        saxParse(parseMe);
    }

    /**
     * Method to parse from a file, from a file the user provides.
     * 
     * @param parseMe The String with the xml data pathname that the 
     * user wishes to parse.
     *
     */
    public void parseFile(String parseMe)
    {
        // The stream is closed once parsing ends.
        try (FileInputStream istream = new FileInputStream(parseMe))
        {
            saxParse(istream);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Method to parse from a String the user provides.
     * 
     * @param parseMe The String with the xml data that the 
     * user wishes to parse.
     *
     */
    public void parseString(String parseMe)
    {
        ByteArrayInputStream bais;
        try {
            // The string is encoded as UTF-8. The parser still reads the encoding from the XML
            // declaration, if one is present.
            bais = new ByteArrayInputStream(parseMe.getBytes("UTF-8"));
            saxParse(bais);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses SAX to parse the file into a Document object.
     * 
     * @param parseMe The file to be parsed.
     */
    private void saxParse(InputStream parseMe)
    {
        SAXReader xmlReader = new SAXReader();
        // Keep external entities and external DTDs from being loaded.
        try
        {
            // A parser that rejects a feature stops the rest of this block, so later features are
            // not set, but parsing still goes ahead.
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (SAXException e)
        {
            e.printStackTrace();
        }
        try
        {
            // Parse errors are only printed. document stays as it was before the call, not reset
            // to null.
            document = xmlReader.read(parseMe);
        }
        catch (DocumentException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Get an attribute value of a dom4j element.
     * 
     * @param node The node holding the attribute.
     * @param name A String that is the name of the attribute to find.
     * @return result The attribute value, or null if node is not an element
     * or has no such attribute.
     */
    public String getAttributeValue (Node node, String name)
    {
        String result = null;

        if (node instanceof Element)
        {
            Element elt = (Element)node;
            result = elt.attributeValue(name);
        }
        return result;
    }

    /**
     * Get an item from a node. 
     * 
     * @param node The parent node that holds the wanted node.
     * @param name A String that is the name of the node to find.
     * @return result Node The first child found.
     */    
    public Node getFirstChildByName(Node node, String name)
    {
        Node result = null;

        if (node instanceof Element)
        {
            Element elt = (Element)node;
            result = elt.element(name);
        }
        return result;
    }    
    
    /**
     * Get an item from a node. 
     * 
     * @param node The element to start at.
     * @param name A String that is the name of the node to find.
     * @return result Node The first sibling found.
     */
    public Node getNextSiblingByName(Node node, String name)
    {
        Node result = null;
        // Sibling search goes forward only, over element children, starting right after node. The
        // result is null for a root element, for a non-element node, or when nothing matches.
        int index = 0;
        int size = 0;
        
        if (node instanceof Element)
        {
            Element after = (Element)node;
            Element parent = after.getParent();
            if (parent != null)
            {
                List children = parent.elements();
                index = children.indexOf(after);
                size = children.size();
                if (index >= 0) 
                {
                    for (int i=index+1; i<size && result == null; i++)
                    {
                        Element elt = (Element)children.get(i);
                        if (elt.getName().equals(name))
                        {
                            result = elt;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Get the text of a child element from a node.
     * 
     * @param item The item to search in for the name string.
     * @param name A String that is the name of the node to find.
     * @return value The first child found in a String.
     */
    public String getChildValueByName(Node item, String name)
    {
        String value = null;
        if (item instanceof Element)
        {
            value = ((Element)item).elementText(name);
        }
        return value;
    }

    /**
     * Find the first child specified.
     * 
     * Here's a complete method that calls another method to find 
     * the data in the #PCDATA item of the node specified.
     * 
     * @param parentTag The name of the node to search for.
     * @param childTag The name of the #PCDATA in that node to return.
     * @return result The String that the value that is specific 
     *   to the child. Returns the first one found.
     */
    public String getChildData(String parentTag, String childTag)
    {
        String result = null;
        // parentTag goes straight into an XPath expression, so it must be a valid name. document
        // must have been parsed first, or this throws NullPointerException.
        List nodes = document.selectNodes("//" + parentTag);

        if (nodes != null)
        {
            int len = nodes.size();
            if (len > 0)
            {
                Node item = (Node)nodes.get(0);
                result = getChildValueByName(item, childTag);
            }
        }
        return result;
    }

    /**
     * Find the first node with the given name in the document.
     * 
     * @param parentTag The name of the node to search for.
     * @param childTag Not used.
     * @return result The first node found, or null if there is none.
     */
    public Node getFirstNode(String parentTag, String childTag)
    {
        Node result = null;
        // Same XPath lookup as getChildData; childTag is ignored.
        List nodes = document.selectNodes("//" + parentTag);

        if (nodes != null)
        {
        int len = nodes.size();
            if (len > 0)
            {
                Node item = (Node)nodes.get(0);
                result = item;
            }
        }
        return result;
    }

    /**
     * Pass in the top level element, and a path to walk through. 
     * We say what we are looking for as a node name.
     * The first matching node is used.
     * 
     * @param elt The top level element to traverse.
     * @param path The path through the document to walk, using the dom4j
     * document.
     * @return Element The element to return for the processing.
     */
    public Element accessElementsByPath(Element elt, String [] path)
    {
        Element result = elt;
        // The walk stops at the first missing step and returns null. Example: path {"a","b"}
        // returns null if elt has no child "a".
        for (int i = 0; i < path.length && result != null; i++)
        {

            String pathPart = path[i];
            Node item = result.element(pathPart);
            if (item instanceof Element)
            {
            	if (common.getCubics().traceEnabled()){
            		Common.getLog().print(99003, "Accessed " + pathPart + " okay " );
            	}
                result = (Element)item;
            }
            else
            {
            	result = null;
                if (common.getCubics().traceEnabled()){
                		common.getLog().print(99003, "Failed to find.1 " + pathPart + " index " + i);
                		common.getLog().print(99003, elt.toString());
                		common.getLog().print(99003, "Failed to find " + pathPart + " index " + i);
                		common.getLog().print(99003, elt.toString());
                }
            }
        }
        return result;
    }

}
