package com.norbevia.mfw4j.utilities;

import com.norbevia.ccl4j.util.CCLXMLUtils;

import java.io.IOException;
import java.io.StringWriter;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Element;

/**
 * Builds an XML string by appending fragments. Callers must pair start and end calls themselves,
 * and nothing is escaped unless addText is asked to escape.
 */
public class MFWXMLDump {
    
	private StringBuffer m_xmlString = new StringBuffer();
	
	/** Destroy the XML string */
	public void destroy() {
		// Any later call on this instance throws NullPointerException.
		m_xmlString = null;
	}
	
	/**
	 * @return Returns the xml string 
	 */
	public String getXML() {
		return m_xmlString.toString();
	}
	
	/** Element create constants */
	public static final int eStartAttrib 	= 0;
	public static final int eStartNoAttrib 	= 1;
	public static final int eEnd 			= 2; 
	public static final int eEndNoLeadingLF = 3;
	/**
	 * @param String name 
	 * @param int type
	 */
	public void addElement(String name, int type) {
		// Unknown type values are ignored and append nothing.
		switch(type) {
			// Leaves the tag open so addAttribute calls can follow; close it with endElement.
			case eStartAttrib:
				m_xmlString.append("\n<").append(name);
				break;
			case eStartNoAttrib:
				m_xmlString.append("\n").append("<").append(name).append(">");
				break;
			case eEnd:
				m_xmlString.append("\n").append("</").append(name).append(">");
				break;
			case eEndNoLeadingLF:
				m_xmlString.append("</").append(name).append(">");
				break;
		}
	}
	
	/**
	 * @param String name name of XML empty tag
	 */
	public void addEmptyElement(String name) {
		m_xmlString.append("\n<").append(name).append("/>");	
	}
	
	/**
	 * @param String name XML attribute name
	 * @param String value attribute value
	 */
	public void addAttribute(String name, String value) {
		// The value is appended unescaped, so a quote or '<' in it breaks the output.
		m_xmlString.append(" ").append(name).append("=\"").append(value).append("\"");		
	}
	
	/**
	 * @param String name XML tag name
	 * @param int value Integer value of attribute
	 */
	public void addAttribute(String name, int value) {
		addAttribute(name, Integer.toString(value)); 
	}	
	
	/**
	 * Ends XML string element with an empty tag of the current element being written 
	 * based upon boolean parameter passed in
	 * 
	 * @param boolean true/false for empty tag
	 */
	public void endElement(boolean bAddSlash) {
		// True closes an element opened with eStartAttrib as an empty tag, "/>".
		if (bAddSlash)
			m_xmlString.append("/");
		m_xmlString.append(">");	
	}
	
	/**
	 * Creates CData based XML string element
	 * 
	 * @param String name
	 * @param String value
	 */
	public void addCData(String name, String value) {
		addElement(name, eStartNoAttrib);
		// Written as "<name><![CDATA[...]]></name>", a real CDATA section.
		m_xmlString.append("<![CDATA[").append(value).append("]]>");
		addElement(name, eEnd);
	}
	
	/**
	 * appends plain text to XML string
	 * 
	 * @param String text
	 */
	public void addText(String text) {
		m_xmlString.append(text);
	}
	
	/**
	 * Adds pLain txt to XML string
	 * 
	 * @param String text
	 * @param boolean escape xmlEncode the text first
	 */
	public void addText(String text, boolean escape) {
		
		String escapedText = text;
		
		if (escape) {
			StringBuffer sEscapedValue = new StringBuffer();
			CCLXMLUtils.xmlEncode(text, sEscapedValue);
			escapedText = sEscapedValue.toString();
		}
		m_xmlString.append(escapedText);
	}	
	
	/**
	 * Append int to XML String
	 * 
	 * @param int value
	 */
	public void addInt(int value) {
		m_xmlString.append(value);		
	}
	
	public static String DumpElement(Element elem) {
	    
	    try
	    {
	        OutputFormat format = new OutputFormat();
	        // Without the doctype and XML declaration, the result can be embedded in other XML or
	        // reparsed as a fragment.
	        format.setOmitDocumentType(true);
	        format.setOmitXMLDeclaration(true);
	        StringWriter result = new StringWriter();
	        XMLSerializer serializer = new XMLSerializer(result, format);
	        serializer.serialize(elem);
	        return result.toString();
	    } catch (IOException e) {
			// IOException is rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
