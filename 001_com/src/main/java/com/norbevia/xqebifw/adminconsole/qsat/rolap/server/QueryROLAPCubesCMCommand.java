/*
 * Builds a Content Manager query for the search path given at construction and asks only for the
 * qsROLAPCubeConfigurations property. When the response is handled, it walks the queryResponse and
 * collects the dataSourceName text of each cube configuration entry into cubeList, which
 * getCubeList returns. executeImpl builds the request body and handleResponseImpl parses the
 * reply. The list grows with every response handled and is never cleared here.
 */
package com.norbevia.xqebifw.adminconsole.qsat.rolap.server;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.contentmanager.ContentManagerCommand;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public class QueryROLAPCubesCMCommand extends ContentManagerCommand {

	private List<String> cubeList = new ArrayList<String>();
	public static final String NO_CUBE_FOUND = "No Cube Found";

	private static final String BUS_PROP_ENUM = "bus:propEnum";
	private static final String ITEM = "item";
	private static final String QUERY = "query";
	private String searchPathToQuery = null;
	protected static final QName BUS_QUERY = new QName(QUERY, BUS_NAMESPACE);
	private static final QName BUS_QUERYRESPONSE = new QName(
			"queryResponse", BUS_NAMESPACE);

	private static final String QS_ROLAP_CUBE_CONFIGURATIONSELEMENT = "qsROLAPCubeConfigurations";

	public QueryROLAPCubesCMCommand(String sp) {
		searchPathToQuery = sp;
	}

	protected void executeImpl(Element bodyElement)
			throws CommandExecutionException {
		Element queryElement = bodyElement.addElement(BUS_QUERY);
		Element searchElement = queryElement.addElement("search");
		searchElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
		searchElement.addText(searchPathToQuery);

		Element propertiesElement = queryElement.addElement("properties");
		propertiesElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.SOAP_ENC_ARRAY);
		// The array type declares one element, "bus:propEnum[1]", which matches the single item
		// added below.
		propertiesElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BUS_PROP_ENUM + "[1]");

		Element itemElementServerGroup = propertiesElement.addElement(ITEM);
		itemElementServerGroup.addAttribute(SOAPEnvelope.XSI_TYPE, BUS_PROP_ENUM);
		itemElementServerGroup.addText(QS_ROLAP_CUBE_CONFIGURATIONSELEMENT);
		addSessionRequestIds("runtimeInfo");
	}

	protected void handleResponseImpl(Element bodyElement)
			throws CommandExecutionException {
		Element queryResponse = bodyElement.element(BUS_QUERYRESPONSE);
		
		if (null != queryResponse) {
			Element resultElement = queryResponse.element("queryResult");
			
			if (null != resultElement) {
				// The nesting walked is queryResult, then item, then property, then value, then
				// configuration entry, then dataSourceName; every child is visited at each level.
				List<Element> itemElements = resultElement.elements();

				for (Element itemElement : itemElements) {
					// This local cubeList hides the field, but addCubeToList still adds to the
					// field through this.
					List<Element> cubeList = itemElement.elements();
					String qsROLAPCubeConfigurations = null;
					for (int j = 0; j < cubeList.size(); j++) {
						Element cubeElement = cubeList.get(j);
						
						List<Element> valueList = cubeElement.elements();

						if (valueList.size() > 0) {
							for (int k = 0; k < valueList.size(); k++) {
								Element value = valueList.get(k);
								Iterator elementIter = value.elementIterator();
								Element rolapCubeConfigurationsItemElement = null;
								Element dataSourceName = null;
								while (elementIter.hasNext()) {
									rolapCubeConfigurationsItemElement = (Element) elementIter
											.next();

									// Each configuration entry is expected to have a
									// dataSourceName child, and its trimmed text is what gets
									// listed.
									dataSourceName = rolapCubeConfigurationsItemElement
											.element("dataSourceName");
									qsROLAPCubeConfigurations = dataSourceName
											.getTextTrim();
									addCubeToList(qsROLAPCubeConfigurations);
								}
							}
						}
					}
				}
			}
		}
	}

	// add the cube's data source name to the list
	private void addCubeToList(String cubeConfig) {
		// Duplicates are kept, and the order follows the response.
		this.cubeList.add(cubeConfig);
	}

	/**
	 * Returns the field itself, so callers see and can change the same list this command fills.
	 */
	public List<String> getCubeList() {
		return cubeList;
	}

}
