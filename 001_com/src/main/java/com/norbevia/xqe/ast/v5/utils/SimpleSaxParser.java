package com.norbevia.xqe.ast.v5.utils;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.util.pool.XQESAXReaderPool;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * Minimal SAX parser that constructs a document that a client
 * can query.  This approach is more memory intensive than SAX streaming,
 * but is much simpler in code for the client to use.  Because of
 * the higher memory requirements, this approach is intended to be used on
 * small documents only. 
 */
public final class SimpleSaxParser
{
	private Document document;
	
	public Document getDocument()
	{
		return document;
	}
	
	public void parseStream(InputStream parseMe)
	{
		saxParse(parseMe);	
	}
	
	public void parseStream(InputStream parseMe, ElementHandler handler)
	{
		saxParse(parseMe, handler);	
	}

	public void parseFile(String parseMe) throws FileNotFoundException
	{
    	// The file stream is opened here and closed once parsing ends. If parsing fails, the wrapped
    	// exception propagates after the stream is closed.
    	InputStream istream = new BufferedInputStream(new FileInputStream(parseMe));
    	try {
    		saxParse(istream);	
    	}
    	finally {
    		try {
    			istream.close();
    		}
    		catch (IOException e)  {
    			// nothing more can be done with a stream that fails to close
    		}
    	}
	}
	
	/**
	 * Treats the string as the reader's input argument, not as inline XML. It follows the same
	 * borrow, read and return sequence as saxParse, with the same exception precedence.
	 */
	public void parseString(String parseMe)
	{
        SAXReader xmlReader = null;
        RuntimeException exception = null;
        
        try {
        	xmlReader = XQESAXReaderPool.getInstance().borrowReader();
    		document = xmlReader.read(parseMe);
       
        }
        catch (Exception e)  {
        	exception = XQERuntimeException.wrap(e);	
        }
        
        // the reader goes back to the pool even when parsing failed
        if (xmlReader != null)  {
        	try {
        		XQESAXReaderPool.getInstance().returnReader(xmlReader);
        	}
        	catch (Exception ex)  {
        		if (exception == null)  {
        			exception = XQERuntimeException.wrap(ex);
        		}
        	}
        }
        
        if (exception != null)  {
        	throw exception;
        }
	}	

	/**
	 * Parses the stream into the shared document field and rethrows any read failure as a runtime
	 * exception. The stream is not closed here, so the caller keeps ownership of it.
	 */
	public void saxParse(InputStream parseMe)
	{
        SAXReader xmlReader = null;
        RuntimeException exception = null;
        
        try {
        	xmlReader = XQESAXReaderPool.getInstance().borrowReader();
    		document = xmlReader.read(parseMe);
       
        }
        catch (Exception e)  {
        	exception = XQERuntimeException.wrap(e);	
        }
        
        // The reader is returned even when read failed. If both read and return fail, the read
        // failure is kept and the return failure is dropped.
        if (xmlReader != null)  {
        	try {
        		XQESAXReaderPool.getInstance().returnReader(xmlReader);
        	}
        	catch (Exception ex)  {
        		if (exception == null)  {
        			exception = XQERuntimeException.wrap(ex);
        		}
        	}
        }
        
        if (exception != null)  {
        	throw exception;
        }
	}

	/**
	 * Same as saxParse, but installs the handler as the reader's default handler before reading.
	 * The reader goes back to the pool with that handler still set.
	 */
	private void saxParse(InputStream parseMe, ElementHandler handler)
	{
        SAXReader xmlReader = null;
        RuntimeException exception = null;
        
        try {
        	xmlReader = XQESAXReaderPool.getInstance().borrowReader();
        	xmlReader.setDefaultHandler(handler);
    		document = xmlReader.read(parseMe);
       
        }
        catch (Exception e)  {
        	exception = XQERuntimeException.wrap(e);	
        }
        
        if (xmlReader != null)  {
        	try {
        		XQESAXReaderPool.getInstance().returnReader(xmlReader);
        	}
        	catch (Exception ex)  {
        		if (exception == null)  {
        			exception = XQERuntimeException.wrap(ex);
        		}
        	}
        }
        
        if (exception != null)  {
        	throw exception;
        }
	}
		
	/**
	 * @param node - the element holding the attribute.
	 * @param name - name of the attribute.
	 * @return the attribute value, or null if node is not an element.
	 */
	public String getAttributeValue(Node node, String name)
	{
		String result = null;

		if (node instanceof Element)  {
			Element elt = (Element) node;
			result = elt.attributeValue(name);
		}

		return result;
	}
	
	
	/**
	 * @param node - parent node.
	 * @param name - name of child.
	 * @return the first child with a positive match, otherwise null.
	 */
	public Node getFirstChildByName(Node node, String name)
	{
		Node result = null;

		if (node instanceof Element)  {
			Element elt = (Element) node;
			result = elt.element(name);
		}

		return result;
	}
	
	
	/**
	 * @param node - the node after which to search.
	 * @param name - the name of the elements to search for.
	 * @return a node, if one exists.  If multiple exist, then the
	 * first is returned.
	 */
	public Node getNextSiblingByName(Node node, String name)
	{
		Node result = null;
		
		if (node instanceof Element)  {
			Element after = (Element) node;
			Element parent = after.getParent();
			if (parent != null)  {
				List<Element> children = parent.elements();
				// Comparison is by equals, so indexOf finds this element's position among its
				// parent's element children. Only later siblings are checked, and the loop stops
				// at the first match.
				int index = children.indexOf(after);
				int size = children.size();
				
				if (index >= 0)  {
					for (int i = index+1; i < size && result == null;  i++)  {
						Element elt = children.get(i); 
						if (elt.getName().equals(name))  {
							result = elt;
						}
					}					
				}
			}		
		}
		
		return result;
	}
	
	/**
	 * Returns null for non-elements, and also when the named child is absent.
	 */
	public String getChildValueByName(Node item, String name)
	{
		String value = null; 
		if (item instanceof Element) {
			Element elt = (Element) item;
			value = elt.elementText(name);
		}	
		return value;
	}
	
    private static final String DOUBLE_SLASH = "//";
	
    public String getChildData(String parentTag, String childTag)
    {
    	String result = null;
    	
    	// A "//" prefix makes the XPath match parentTag at any depth, and only the first match in
    	// document order is used. Calling this before a successful parse leaves document null and
    	// throws NullPointerException.
    	List<Node> nodes = document.selectNodes(DOUBLE_SLASH + parentTag);
    	if (nodes != null)  {
    		int len = nodes.size();
    		if (len > 0)  {
    			Node item = nodes.get(0);
    			result = getChildValueByName(item, childTag);
    		}
    	}

    	return result;    	
    }
	
	
    /**
     * childTag is ignored. The result is the first parentTag element anywhere in the document, or
     * null if there is none.
     */
    public Node getFirstNode(String parentTag, String childTag)
    {
    	Node result = null;
    	
    	List<Node> nodes = document.selectNodes(DOUBLE_SLASH + parentTag);
    	if (nodes != null)  {
    		int len = nodes.size();
    		if (len > 0)  {
    			Node item = nodes.get(0);
    			result = item;
    		}
    	}

    	return result;    	
    }
    
    
	/**
	 * Each path step takes the first child with that name. A missing step logs the step and the
	 * starting element, then returns null. An empty path returns elt itself.
	 */
	public static Element accessElementsByPath(Element elt, String[] path) 
	{
		Element result = elt;
		for (int i = 0; i < path.length && result != null; i++) {
			String pathPart = path[i];
			Node item = result.element(pathPart);
			if (item instanceof Element) {
				result = (Element) item;
			}
			else {
				result = null;
				XQEDebugLog.out.println("Failed to find.1 " + pathPart + " index " + i);
				XQEDebugLog.out.println(elt.toString());				
			}	
		}	
		return result;
	}

	public static final String UTF_8 = "UTF-8";

}
