/*
 * Wraps an Axis fault as a checked exception and builds its message from fields of that fault.
 * Severity, error code and message strings are read from the direct children of the first fault
 * detail element, matched by local name. When a field is missing there, the code falls back to the
 * fault string, the fault code or the fault reason. Each call to getMessage reads the detail
 * element again, and no value is cached.
 */
package com.norbevia.xqe.exception;

import java.util.ArrayList;
import java.util.List;

import org.apache.axis.AxisFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XQE Exception class to represent AxisFaults. The class 
 * extracts the fault fields from the axis fault object and displays a consolidated String representation of the fields
 *
 */
public class XQEAxisFaultException extends Exception
{
	private static final long serialVersionUID = 1L;
	private static final String SPACE = " ";
	private static final String RIGHT_BRACKET = "]";
	
	private final AxisFault axisFault;

	/**
	 * 
	 * @param fault - Axis fault wrapped into XQEAxisFaultException
	 */
	public XQEAxisFaultException(AxisFault fault)
	{
		super(fault);
		
		axisFault = fault;
	}
	
	/**
	 * Get the fault message
	 * 
	 * @return the fault message
	 */
	private String getAxisFaultMessage()
	{
		return axisFault.getMessage();
	}

	/**
	 * 
	 * @return Axis fault severity from Axis fault
	 */
	private String getAxisFaultSeverity()
	{
		// Uses the text of the severity child of the detail element when present; otherwise it
		// uses the fault string.
		String severity = getChildNodeValue(getExceptionNode(), "severity");
		if (severity == null){
			severity = axisFault.getFaultString();
		}
		return severity;
	}
	
	/**
	 * 
	 * @return Axis fault error code
	 */
	private String getAxisFaultErrorCode()
	{
		// Uses the errorCode child's text when present; otherwise it uses the string form of the
		// fault code.
		String errorCode = getChildNodeValue(getExceptionNode(), "errorCode");
		if(errorCode == null) {
			errorCode = axisFault.getFaultCode().toString();
		}
		return errorCode;
	}
	

	
	/**
	 * 
	 * @return User understandable messages from the Axis fault
	 */
	public List<String> getAxisFaultMessageStrings(){
		// Each message child contributes the text of its messageString child, and message children
		// without one are skipped. For example, two message elements, one with messageString "A"
		// and one without, give ["A"].
		List<String> messageStrings = new ArrayList();
		List<Node> messageNodes = getChildNodes(getExceptionNode(), "message");
		
		for(Node messageNode: messageNodes){
			String messageString = getChildNodeValue(messageNode, "messageString");
			if(messageString!=null) {
				messageStrings.add(messageString);
			}
		}
		// The list is never returned empty; the fault reason is added when nothing else was found.
		if(messageStrings.isEmpty()) {
			// No message strings in the fault details, use the fault reason
			messageStrings.add(axisFault.getFaultReason());
		}
		return messageStrings;
	}

	/**
	 * Returns null when the fault has no detail elements; the helper methods treat a null parent
	 * as having no children.
	 */
	private Node getExceptionNode()
	{
		Node exceptionNode = null;
		Element[] detailChildElements = axisFault.getFaultDetails();
		if (detailChildElements != null && detailChildElements.length > 0){
			exceptionNode = detailChildElements[0];
		}

		return exceptionNode;
	}
	
	/**
	 * Takes the first matching child, trims the value of that child's first node and returns it,
	 * or returns null when there is no match or the match has no children.
	 */
	private static String getChildNodeValue(Node parentNode, String nodeName){
		String nodeValue = null;
		List<Node> childNodes = getChildNodes(parentNode, nodeName);
		
		if(!childNodes.isEmpty()){
			Node node = childNodes.get(0).getFirstChild();
			if(node!= null){
				nodeValue = node.getNodeValue().trim();
			}
		}
		
		return nodeValue;
	}
	
	/**
	 * Searches only direct children and ignores namespace prefixes. Nodes with a null local name,
	 * such as text nodes, are never matched.
	 */
	private static List<Node> getChildNodes(Node parentNode, String nodeName){
		
		List<Node> nodesToReturn = new ArrayList<Node>();
		
		if (parentNode != null && parentNode.hasChildNodes()){
			NodeList childNodes = parentNode.getChildNodes();
			final int childNodeCount = childNodes.getLength();
		
			for (int childNodeIndex = 0; childNodeIndex < childNodeCount; ++childNodeIndex){
				Node childNode = childNodes.item(childNodeIndex);
				String childName = childNode.getLocalName();
				if (childName != null && childName.equals(nodeName)){
					nodesToReturn.add(childNode);
				}
			}
		}
		
		return nodesToReturn;
	}

	@Override
	public String getMessage(){
		// Produces, for example, "[[AxisFaultMessage: m] [AxisFaultSeverity: s]
		// [AxisFaultErrorCode: c] [AxisFaultDetails: [A, B]]]", where the details part uses
		// List.toString.
		StringBuilder stringBuffer = new StringBuilder("[");
		stringBuffer.append("[AxisFaultMessage: ").append(getAxisFaultMessage()).append(RIGHT_BRACKET).append(SPACE); 
		stringBuffer.append("[AxisFaultSeverity: ").append(getAxisFaultSeverity()).append(RIGHT_BRACKET).append(SPACE); 
		stringBuffer.append("[AxisFaultErrorCode: ").append(getAxisFaultErrorCode()).append(RIGHT_BRACKET).append(SPACE);
		stringBuffer.append("[AxisFaultDetails: ");
		List<String> details = getAxisFaultMessageStrings();
		stringBuffer.append(details.toString());
		stringBuffer.append(RIGHT_BRACKET);
		stringBuffer.append(RIGHT_BRACKET);
		return stringBuffer.toString();
	}


	
}
