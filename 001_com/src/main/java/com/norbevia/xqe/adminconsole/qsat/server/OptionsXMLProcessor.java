package com.norbevia.xqe.adminconsole.qsat.server;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * <p>
 * OptionsXMLProcessor is utility class for XQE Task and UI functionality. <br>
 * It reads the task type and task parameters from an input options XML and
 * builds the output options XML for a task.
 * </p>
 */
public class OptionsXMLProcessor {
	// "/" delimiter (with surrounding quotes) between datasources/catalogs/cubes
	public static final String SLASH_DELIMITER = "\"/\"";
	
	private static final String AMPERCENT = "&";
	private static final String APOSTROPHE = "'";
	private static final String AMP = "&amp;";
	private static final String APOS = "&apos;";

	String inputTaskParameters = null;
	private Document xmlDoc = null; // Varible used to store input XML
	// Element used to read input/extract the options from
	private final static String ITEM_ELEMENT = "item";
	// Element specifying Value Type of Element
	private final static String ITEM_ELEMENT_TYPE = "xsi:type";
	// Element specifying Boolean Value TYpe
	private final static String ITEM_ELEMENT_TYPE_VALUE_BOOL = "bus:genericOptionBoolean";
	// Element specifying ArrayList Value Type
	private final static String ITEM_ELEMENT_TYPE_VALUE_STRARR = "bus:genericOptionStringArray";
	private final static String ITEM_ELEMENT_NAME = "name"; // Element of Name
															// Type of generic
															// options
	private final static String ITEM_ELEMENT_VALUE = "value"; // Element of Value
	// Type of generic
	// options
	// Variable used for logging
	XQELogger errorLogger = XQELog.getLogger(ServiceEnumeration.XQE,
			"XQE", "Exception",
			LogLevel.ERROR);
	

	/**
	 * Constructor
	 */
	public OptionsXMLProcessor() {

	}

	/**
	 * <p>
	 * Generates an xml Document object from the input string passed in.
	 * 
	 * @param input
	 *            String
	 */
	public void initializeInputOptionsXML(String input) {
		generateSpecificOptionsDocument(input);

	}

	/**
	 * <p>
	 * Generates an xml string from the operation type and params passed in
	 * this xml string is used to generate an input Options XML for XQE task
	 * 
	 * @param type
	 *            String
	 * @param outputParams
	 *            String
	 */
	public String initializeOutputOptionsXML(String type, String outputParams) {
		return formOutputOptionsXml(type, outputParams);

	}

	/**
	 * <p>
	 * This method converts the input XML string into a Document by using a
	 * document builder from the document builder factory.
	 * 
	 * @param input
	 *            String
	 */
	private void generateSpecificOptionsDocument(String input) {
		// Try parsing the Document
		try {
			// Declare variables for Document building and instantiate them
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
					.newInstance();
			// Reject DOCTYPE declarations so no external entities are resolved
			docBuilderFactory.setFeature(
					"http://apache.org/xml/features/disallow-doctype-decl", true);
			// setFeature throws ParserConfigurationException if the parser does not support the
			// feature, and that is surfaced as a RuntimeException.
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			// Generate Doc From Builder w.r.t Ip Stream
			this.xmlDoc = docBuilder.parse(new InputSource(new StringReader(
					input)));
		} catch (Exception e) {
			// Throw runTimeException
			throw new RuntimeException(e);
		}
	}

	/**
	 * <p>
	 * This method gets relevant Task ->Enabled from Task Options. If there are
	 * multiple tasks ..Returns first one
	 * 
	 * @return String which stands for Task Type which is enabled
	 */
	public String getInputTaskType() {
		String taskName = null;
		// These are not reset between items, so a name or flag from an earlier boolean item can
		// carry over into the next one.
		boolean taskEnabled = false;
		// Get all nodes with tag "item"
		NodeList nodes = xmlDoc.getElementsByTagName(ITEM_ELEMENT);

		// Parse the nodes and get the enabled task
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			NamedNodeMap attributes = node.getAttributes();
			// Every "item" element must carry xsi:type, or getNodeValue throws
			// NullPointerException. getElementsByTagName also returns nested items in document
			// order.
			Node attribute = attributes.getNamedItem(ITEM_ELEMENT_TYPE);
			// Check for the attribute
			if (attribute.getNodeValue().equals(ITEM_ELEMENT_TYPE_VALUE_BOOL)) {
				NodeList childrens = node.getChildNodes();
				// Loop through childrens to get the name node
				for (int j = 0; j < childrens.getLength(); j++) {
					Node temp = childrens.item(j);
					if (temp.getNodeName().equals(ITEM_ELEMENT_NAME)) {
						taskName = getExtendedNodeValue(temp);
					}
					// get the node which has task enabled
					if (temp.getNodeName().equals(ITEM_ELEMENT_VALUE)) {
						taskEnabled = Boolean
								.parseBoolean(getExtendedNodeValue(temp));
					}
					// The check runs after each child, so the name must come before a true value
					// inside the same item. The result is the first enabled boolean item.
					if ((taskName != null) && (!taskName.equals(""))
							&& (taskEnabled)) {
						// Matching is case-insensitive and by substring, so any name containing
						// the enum URI is mapped to the display label; other names are returned
						// unchanged.
						if (taskName
								.toLowerCase()
								.indexOf(
										"http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#clearCache"
												.toLowerCase()) >= 0) {
							taskName = "Clear cache";
						} else {
							if (taskName
									.toLowerCase()
									.indexOf(
											"http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#DumpCacheState"
													.toLowerCase()) >= 0) {
								taskName = "Write cache state";
							}
						}
						return taskName;
					}
				}
			}
		}
		return null;
	}

	/**
	 * <p>
	 * This method gets relevant Task
	 * ->"Specific Options"-->StringArray-->DataSource/Data Set params
	 * 
	 * @return String which stands for Task options
	 */
	public String getInputTaskParameters() {
		// Get all "item" elements
		NodeList nodes = xmlDoc.getElementsByTagName(ITEM_ELEMENT);
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			NamedNodeMap attributes = node.getAttributes();
			Node attribute = attributes.getNamedItem(ITEM_ELEMENT_TYPE);
			// check for string array
			if (attribute.getNodeValue().equals(ITEM_ELEMENT_TYPE_VALUE_STRARR)) {
				NodeList childrens = node.getChildNodes();
				// get "value"
				for (int j = 0; j < childrens.getLength(); j++) {
					Node temp = childrens.item(j);
					if (temp.getNodeName().equals(ITEM_ELEMENT_VALUE)) {
						// get the inner "item"
						NodeList grandChildrens = temp.getChildNodes();
						for (int k = 0; k < grandChildrens.getLength(); k++) {
							Node probableNode = grandChildrens.item(k);
							if (probableNode.getNodeName().equals(ITEM_ELEMENT)) {
								// Only the first inner item of the first string-array item is
								// used; the result is also kept for getInputElement.
								inputTaskParameters = getExtendedNodeValue(probableNode);
								try {
									// URL-decode the parameters, then undo the
									// XML escaping of '&' and '''
									inputTaskParameters = URLDecoder.decode(
											inputTaskParameters, "UTF-8");
									// Entity decoding runs after URL decoding, so a literal
									// "%26amp;" in the input also ends up as "&".
									inputTaskParameters = xmlDecode(inputTaskParameters); 
								} catch (UnsupportedEncodingException e) {
									errorLogger.log(e);
									throw new RuntimeException(e);
								}
								return inputTaskParameters;
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * <p>
	 * This method is used to extract the datasources, catalogs or cubes part
	 * from the input String based on elementType
	 * 
	 * @param elementType
	 *            String
	 * @return String
	 */
	public String getInputElement(String elementType) {
		// This only has a value after getInputTaskParameters has found a string-array item;
		// otherwise null is returned.
		if (inputTaskParameters != null) {
	
			// SLASH_DELIMITER is three characters long, so "+ 3" skips exactly past one delimiter.
			// If the first delimiter is missing, firstIndexOfSlash is -1 and the search restarts
			// at index 2.
			int firstIndexOfSlash = inputTaskParameters.indexOf(SLASH_DELIMITER);			
			int secondIndexOfSlash = inputTaskParameters.indexOf(SLASH_DELIMITER,firstIndexOfSlash + 3);
			if (elementType
					.equals("DataSources")) {
				// Throws StringIndexOutOfBoundsException when the parameters contain no "/"
				// delimiter, because the index is -1. For input "A"/"B"/"C" it returns A.
				return inputTaskParameters.substring(0, firstIndexOfSlash);
			} else if (elementType
					.equals("Catalogs")) {								
				// For "A"/"B"/"C" the delimiters sit at 1 and 5, so this returns substring(4,5),
				// which is B. It fails when the second delimiter is absent.
				return inputTaskParameters.substring(firstIndexOfSlash + 3,secondIndexOfSlash);
			}
			 else {
					// Any elementType other than DataSources or Catalogs falls through to this
					// branch and returns the text after the second delimiter.
					return inputTaskParameters.substring(secondIndexOfSlash + 3,
							inputTaskParameters.length());
				}							
		}
		return null;
	}
	
	/**
	 * Encodes '&' and ''' as XML entities
	 * 
	 * @param value
	 * @return the encoded value
	 */
	public static String xmlEncode(String value) {
		// '&' must be replaced first; otherwise the '&' inside the "&apos;" produced by the second
		// replace would be escaped again.
		return value.replace(AMPERCENT, AMP).replace(APOSTROPHE, APOS);
	}
	
	/**
	 * Decodes the XML entities for '&' and '''
	 * 
	 * @param value
	 * @return the decoded value
	 */
	public static String xmlDecode(String value) {
		// The reverse order of xmlEncode is not required here, because decoding "&amp;" cannot
		// create a new "&apos;" that was not there already.
		return value.replace(AMP, AMPERCENT).replace(APOS, APOSTROPHE);
	}
	

	/**
	 * <p>
	 * This method generates a xml using the Operation type and the
	 * parameters passed in, for the clearcache/dump cache state Task
	 * 
	 * @param type
	 *            String
	 * @param outputParams
	 *            String
	 * @return result String
	 */
	private String formOutputOptionsXml(String type, String outputParams) {
		StringBuffer buff = new StringBuffer();

		buff.append("<options xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"bus:optionArrayProp\">");
		// arrayType declares two options, matching the boolean item and the string-array item
		// appended below.
		buff.append("<value xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:option[2]\">");
		buff.append("<item xsi:type=\"bus:genericOptionBoolean\">");
		// Any type not containing the clearCache URI is treated as the DumpCacheState task.
		if (type.toLowerCase()
				.indexOf(
						"http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#clearCache"
								.toLowerCase()) >= 0) {
			buff.append("<name   xsi:type=\"xsd:string\">http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#clearCache</name>");
		} else
			buff.append("<name      xsi:type=\"xsd:string\">http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#DumpCacheState</name>");
		buff.append("<value xsi:type=\"xsd:boolean\">true</value>");
		buff.append("</item> ");
		buff.append("<item xsi:type=\"bus:genericOptionStringArray\">");
		if (type.toLowerCase()
				.indexOf(
						"http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#clearCache"
								.toLowerCase()) >= 0) {
			buff.append("<name  xsi:type=\"xsd:string\">http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#clearCacheContext</name>");
		} else
			buff.append("<name xsi:type=\"xsd:string\">http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#DumpCacheStateContext</name>");
		// builds <value xsi:type="SOAP-ENC:Array"
		// SOAP-ENC:arrayType="xsd:string[1]">
		buff.append("<value xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"xsd:string[1]\">");
		// outputParams is inserted as-is, so any '<' or '&' it holds must already be escaped by
		// the caller, for example with xmlEncode.
		buff.append("<item xsi:type=\"xsd:string\">" + outputParams
				+ "</item>  ");
		buff.append("</value> ");
		buff.append("</item>");
		buff.append("</value>");
		buff.append("</options>");

		return buff.toString();

	}

	/**
	 * <p>
	 * This method parses the node and returns an extended node value. An
	 * extended node value refers to the node value of a node which may not be
	 * immediate childrens.
	 * 
	 * @param node
	 *            Node
	 * @return String
	 */
	private static String getExtendedNodeValue(Node node) {
		// Element nodes have a null node value, so the text is gathered from descendants instead.
		String nodeValue = node.getNodeValue();
		// Check for null nodeValue and update w.r.t child parameters if needed
		if (nodeValue == null) {
			nodeValue = "";
		}

		// Now get the child elements and find the node values of the children
		NodeList nodes = node.getChildNodes();
		// Iterate through all children
		for (int i = 0; i < nodes.getLength(); i++) {
			Node child = nodes.item(i);
			String temp = child.getNodeValue();
			// check for node value of children or child itself. In case of
			// immediate child null nodeValue, if grandchild exists,
			// unload it before returning extended node value
			if (temp != null) {
				nodeValue += temp;
			}
			// Recursion collects all nested text in document order; whitespace text nodes are
			// included too.
			if (child.getChildNodes().getLength() > 0) {
				nodeValue += getExtendedNodeValue(nodes.item(i));
			}
		}
		// Return the nodeValue
		return nodeValue;
	}

	/**
	 * This is just for testing purpose
	 */
	public static void main(String[] args) {
		// This input is entity-escaped, so parsing yields one text node, not elements, and every
		// getter below returns null.
		String input = "&lt;options xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"bus:optionArrayProp\"&gt; " +
				"&lt;value xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:option[2]\"&gt; " +
				"&lt;item xsi:type=\"bus:genericOptionBoolean\"&gt;&lt;name xsi:type=\"xsd:string\"&gt;http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#clearCache&lt;/name&gt;" +
				"&lt;value xsi:type=\"xsd:boolean\"&gt;true&lt;/value&gt;&lt;/item&gt; &lt;item xsi:type=\"bus:genericOptionStringArray\"&gt;&lt;name xsi:type=\"xsd:string\"&gt;http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#clearCacheContext&lt;/name&gt;" +
				"&lt;value xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"xsd:string[1]\"&gt; &lt;item xsi:type=\"xsd:string\"&gt;A/B/C&lt;/item&gt; &lt;/value&gt; &lt;/item&gt;" +
				"&lt;/value&gt; &lt;/options&gt;";
		
		OptionsXMLProcessor options = new OptionsXMLProcessor();

		options.initializeInputOptionsXML(input);
		// Get the Setting paramaters

		options.getInputTaskParameters();

		
		String inputOperation = options.getInputTaskType(); /* Get the operation type */
		/*Get the relevant parameters from input TASK parameters -->XML*/
		String inputDs = options.getInputElement("DataSources"); /**-->A**/
		String inputCtlg = options.getInputElement("Catalogs"); /**--> B **/
		String inputCube = options.getInputElement("Cubes"); /** --> C **/
		System.out.println (inputOperation + inputDs + inputCtlg + inputCube);

	}

}
