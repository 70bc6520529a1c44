package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin;

import com.norbevia.developer.schemas.bibus._3.AsynchDetail;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailROLAPDataSourceState;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.xqe.bibushandler.ROLAPBIBusXMLHelper;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * command result implemented for cube admin commands "startCube", "stopCube" and "pauseCube"
 * 
 * Will contain various data depending on number of cubes to render.
 *
 */
public class ROLAPCubeStateResult implements IROLAPCommandResult
{
	/**
	 * TreeMap keeps cube names sorted, so every renderer lists cubes in the same order; setting a
	 * name again overwrites its state.
	 */
	private Map<String, String> states = new TreeMap<String, String>();
	
	// The QNames for XML rendering
	private static final QName QN_BUS_ASYNCH_DETAIL_ROLAP_DATA_SOURCE_STATE = DocumentHelper.createQName("asynchDetailROLAPDataSourceState", BIBusEnvelope.NS_BUS);
	private static final QName QN_DATA_SOURCE_NAME = DocumentHelper.createQName("dataSourceName");
	private static final QName QN_STATE = DocumentHelper.createQName("state");
	
	public ROLAPCubeStateResult()
	{
		super();
	}
	
	/**
	 * Add a cube name and the state it was processed to
	 * @param pCubeName The cube to add
	 * @param pCubeState The new state of the cube
	 */
	public void setState(String pCubeName, String pCubeState)
	{
		this.states.put(pCubeName, pCubeState);
	}
	
	/**
	 * Returns the stored map of cube states
	 * @return The map of cube names to states
	 */
	public Map<String, String> getStates()
	{
		// Returns the live map, so changes by callers show up in later renders.
		return this.states;
	}
	
	/**
	 * Render this object in the bus envelope as defined by the startCube schema
	 * @param pResultElement Element to render into
	 * @param pCommand Command that was executed to result in output
	 */
	public void render(Element pResultElement, String pCommand)
	{
		// The details element is only added when there are cube results
		Element details = null;
		int cubeResultCount = this.states.size();
		// With no states, nothing is added to pResultElement, not even an empty details array.
		if(cubeResultCount > 0)
		{
			details = pResultElement.addElement(ROLAPBIBusXMLHelper.QN_BUS_DETAILS);
			// Add the correct attributes
			details.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
			// The declared array length must match the item count, e.g. three cubes give a type
			// ending in "[3]".
			details.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, ROLAPBIBusXMLHelper.QN_BUS_ASYNCH_DETAIL.getQualifiedName() + "[" + cubeResultCount + "]");
			
			// Loop through the cube results
			Set<Map.Entry<String,String>> cubeResultEntries = this.states.entrySet();
			for(Map.Entry<String,String> cubeResultEntry : cubeResultEntries)
			{
				// Get cube information
				String cubeName = cubeResultEntry.getKey();
				String cubeRes = cubeResultEntry.getValue();
			
				// Create the item element for this record
				Element itemElement = details.addElement(BIBusEnvelope.ITEM);
				// Add the correct attribute to the return item
				itemElement.addAttribute(SOAPEnvelope.XSI_TYPE, QN_BUS_ASYNCH_DETAIL_ROLAP_DATA_SOURCE_STATE.getQualifiedName());
				
				// Put in the cube name
				Element dataSourceNameElement = itemElement.addElement(QN_DATA_SOURCE_NAME);
				dataSourceNameElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
				dataSourceNameElement.addText(cubeName);
				
				// Put in the state. The cube result code is already a string
				Element stateElement = itemElement.addElement(QN_STATE);
				stateElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
				stateElement.addText(cubeRes);
			}
		}
	}
	
	/**
	 * Basic implementation of an XML renderer
	 */
	public void renderSimpleXML(PrintWriter out)
	{
		for(Map.Entry<String,String> cubeResultEntry : this.states.entrySet())
		{
			// Names and states are XML-escaped so quotes or angle brackets in a cube name cannot
			// break the attribute.
			out.println("\t<cube name=\"" + StringEscapeUtils.escapeXml(cubeResultEntry.getKey()) + "\" state=\"" + StringEscapeUtils.escapeXml(cubeResultEntry.getValue()) + "\"/>");
		}
	}
	
	/**
	 * Basic implementation of plain text renderer to the given stream
	 */
	public void renderPlain(PrintStream out)
	{
		out.println("Cube states:");
		for(Map.Entry<String,String> cubeResultEntry : this.states.entrySet())
		{
			// Plain output is not escaped, unlike renderSimpleXML.
			out.println("\t" + cubeResultEntry.getKey() + " : " + cubeResultEntry.getValue());
		}
	}
	
	/**
	 * Load the returned information into this result
	 * @param pDetails Element returned by start/stop/pause to load
	 */
	public void load(AsynchDetail[] pDetails)
	{
		// For each detail (a cube) add it to the map
		for(AsynchDetail detail : pDetails)
		{
			// Get detail item into correct format
			AsynchDetailROLAPDataSourceState cubeDetail = (AsynchDetailROLAPDataSourceState)detail;

			// Get name and state
			String cubeName = cubeDetail.getDataSourceName();
			// A duplicate name in the details keeps the last state seen.
			String cubeState = cubeDetail.getState();
			
			// Set into map
			this.setState(cubeName, cubeState);
		}
	}
}
