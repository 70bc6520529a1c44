/*
 * Builds a response as a dom4j document and turns it into XML text through MAXMLResponseBuilder.
 * initialize creates an empty document and then adds a fixed response, connectionID and
 * ResponseRoot skeleton. Callers then hang content under getResponseRoot with createElement,
 * addAttribute and createTextNode, which add nothing until a document exists. toString walks only
 * the children of the response root and writes them between the text builder's own fixed header
 * and footer, so the DOM skeleton itself is never written. An optional attribute transformer is
 * applied when attributes enter the DOM and again when they are written out.
 */
package com.norbevia.xqe.ma4j.utilities;

import com.norbevia.xqe.ma4j.framework.IMAAttributeTransformer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Text;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class MADOMResponseBuilder {
	
	/**
	 * Adopts an existing document without building the skeleton, so mResponseRoot stays null and
	 * toString emits only header and footer until setResponseRoot is called.
	 */
	public MADOMResponseBuilder(Document doc) {
		super();
		mDoc = doc;
	}

	/**
	 * Leaves mDoc null; initialize or buildResponseDOM must run before createElement or
	 * createTextNode add anything.
	 */
	public MADOMResponseBuilder() {
		super();
	}

	public IMAAttributeTransformer getAttributeTransformer () {
		return mAttributeTransformer;
	}
	
	public void setAttributeTransformer (IMAAttributeTransformer attributeTransformer) {
		mAttributeTransformer = attributeTransformer;
	}
	
	public void initialize () {
		// The document must exist first, because buildResponseHeader adds nothing while mDoc is
		// null.
		buildResponseDOM();
		buildResponseHeader();
	}
	
	public Document buildResponseDOM() {
		// Replaces any previous document, but mResponseRoot keeps pointing into the old one until
		// buildResponseHeader or setResponseRoot runs again.
		mDoc = null;
		mDoc =  DocumentHelper.createDocument();
		return mDoc;
	}

	/**
	 * Returns null, adding nothing, when there is no document or parent is null, so callers check
	 * the result before nesting. parent may be the Document itself, which is how the root element
	 * gets attached.
	 */
	public Element createElement(Branch parent, String name) {
		Element elem = null;
		if ( (mDoc != null) && (parent != null) ) {
			elem = DocumentHelper.createElement(name);
			parent.add(elem);
		}

		return elem;
	}

	public void addAttribute(Element parent, String name, String value) {
		// A null result from the transformer drops the attribute entirely; an attribute already
		// present on parent is overwritten rather than duplicated.
		value = transformAttributeValue (name, value);
		if (null == value)
			return;
		
    	Attribute attr = parent.attribute(name);
	    if (attr == null) {
	    	parent.addAttribute(name, value);
	    } else {
	    	attr.setValue(value);
	    }
	}
	
	/**
	 * Null text becomes an empty text node instead of being skipped; with no document the method
	 * returns null and adds nothing.
	 */
	public Text createTextNode(Element parent, String text) {
		Text textNode = null;
		if (mDoc != null) {
			if ( text == null ) {
			  text = "";
		    }
			textNode = DocumentHelper.createText(text);
			parent.add(textNode);
		}
		return textNode;
	}	    
	 
	  // create response root	
	  // ResponseRoot
	public void buildResponseHeader () {
		// mRoot and mResponse refer to the same response element. The connection ID goes through
		// addAttribute, so a transformer can change or drop it.
		if (mDoc != null) {
			mRoot = createElement( mDoc, "response" );
			mResponse = mRoot;
			// connection id
		    Element connID = createElement ( mResponse, "connectionID" );
	        addAttribute( connID, "value", "***" );
		  mResponseRoot = createElement ( mResponse, "ResponseRoot" );
		}
	}

	public Element getResponseRoot() {
		return mResponseRoot;
	}

	/**
	 * Changes what toString writes: only the children of this element, never the element's own
	 * tag.
	 */
	public void setResponseRoot(Element responseRoot) {
		mResponseRoot = responseRoot;
	}

	public Document getResponseDOM () {
		return mDoc;
	}

	@Override
	public String toString() {
		MAXMLResponseBuilder xmlBuilder = new MAXMLResponseBuilder();
		xmlBuilder.setAttributeTransformer(mAttributeTransformer);
		xmlBuilder.buildResponseHeader();
		if ( (mDoc != null) && (mResponseRoot != null) ) {
		  browse ( mResponseRoot, xmlBuilder );
		}
		xmlBuilder.buildResponseFooter();
		return xmlBuilder.getXML();
	}
	
    private String transformAttributeValue (String attributeName, String attributeValue) {
    	// Without a transformer the value passes through unchanged; with one, its result, null
    	// included, is what callers use.
    	if (null != mAttributeTransformer)
    		return mAttributeTransformer.transform(attributeName, attributeValue);
    	return attributeValue;
    }

	private void browse(Node node, MAXMLResponseBuilder xmlBuilder) {
		// Recursive walk in document order: each element child gets its start tag from dumpParams,
		// its content by recursion and then an end tag; text children are escaped and appended.
		// Other node types, such as comments and CDATA sections, are skipped.
		if (node.getNodeType() == Node.ELEMENT_NODE) {

		  // content() rather than elements() keeps text that sits between child elements, in
		  // order.
		  List<Node> children = ((Element)node).content();
		  int len = children.size();     
		  for (int k = 0; k < len; k++) {
		  	Node child = children.get(k);
		  	if ( child.getNodeType() == Node.ELEMENT_NODE ) {
	            
		  	  // dump params
	          dumpParams ( child, xmlBuilder );

	          // dump child
	          browse( child, xmlBuilder );
	          
		      // dump close
	          String localName = child.getName();
	          // Every element gets an explicit end tag, so an empty element comes out as <x></x>,
	          // never self-closed.
	          xmlBuilder.addElement(localName, MAXMLResponseBuilder.E_END);		      

		  	}
		  	else if (child.getNodeType() == Node.TEXT_NODE) {
			   	browse( child, xmlBuilder );
		  	}
		  }
	    }
		else if (node.getNodeType() == Node.TEXT_NODE ) {
	      	 String text = node.getStringValue();
             if (text != null)
            	 xmlBuilder.addText(escapeText(text));
	    }
	}

	/**
	 * Escapes only &, < and >, which is enough for text content. For example, "a<b" becomes
	 * "a&lt;b".
	 */
	private static String escapeText(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// params are attributes or empty tags
	private void dumpParams(Node node, MAXMLResponseBuilder xmlBuilder) {
		// Writes only the start tag. With attributes it writes '<name', then each attribute, then
		// '>' via endElement(false); without attributes it writes '<name>' in one step. Values are
		// transformed and escaped again by the text builder.
		if (node.getNodeType() == Node.ELEMENT_NODE) {
	      String localName = node.getName();
	      int nAttributes = ((Element)node).attributeCount();
          if (nAttributes > 0) {
	        xmlBuilder.addElement( localName, MAXMLResponseBuilder.E_START_ATTRIB );	      
	
	        for (int k = 0; k < nAttributes; k++) {
	    	  Attribute attrNode = ((Element)node).attribute(k) ;          	  
	    	  String name = attrNode.getName();
	          String value = attrNode.getValue();
	          xmlBuilder.addAttribute(name, value);
	        }
	        xmlBuilder.endElement(false);
	      }
	      else {
	        xmlBuilder.addElement( localName, MAXMLResponseBuilder.E_START_NO_ATTRIB );
  	 	  } 
        }
	}

	/**
	 * Independent of any builder state: writes the element itself, own tag included, unlike
	 * toString, with the XML declaration and encoding suppressed. An IOException from the writer
	 * is rethrown unchecked.
	 */
	public static String dumpElement(Element elem) {
        try{
            OutputFormat format = new OutputFormat();
            format.setSuppressDeclaration(true);  //To prevent dup <?xml ?> Decl
            format.setOmitEncoding(true);         //To prevent dup encoding="UTF-8"
            StringWriter output = new StringWriter();
            XMLWriter writer = new XMLWriter(output, format);
            writer.write( elem );
            return output.toString();
        }
        catch (IOException e){
            throw new RuntimeException(e);
        }
	}

	private Document mDoc = null;
	private Element mRoot = null;
	private Element mResponse = null;
	/**
	 * The element whose children toString writes; null until buildResponseHeader or
	 * setResponseRoot sets it.
	 */
	private Element mResponseRoot = null;

	/**
	 * Optional; while null, attribute values are used as given.
	 */
	private IMAAttributeTransformer mAttributeTransformer = null;

}
