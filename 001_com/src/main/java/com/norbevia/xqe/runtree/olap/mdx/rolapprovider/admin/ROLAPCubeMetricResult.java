/*
 * Gathers metric values per cube and writes them out as bus asynch-detail XML, as indented simple
 * XML, or as plain text. load reads such details back by parsing each embedded cube fragment and
 * feeding it through addMetric. All output follows the sorted map order, so cubes and their
 * metrics appear alphabetically by name.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin;

import com.norbevia.developer.schemas.bibus._3.AsynchDetail;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailUnstructuredData;
import com.norbevia.developer.schemas.bibus._3.XmlEncodedXML;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.xqe.bibushandler.ROLAPBIBusXMLHelper;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

public class ROLAPCubeMetricResult implements IROLAPCommandResult {

	private static final String NAME_ATTR = "name";
	private static final String VALUE_ATTR = "value";
	private static final String EQ_QUOTE = "=\"";
	private static final String CUBE_OPEN = "<cube " + NAME_ATTR + EQ_QUOTE;
	private static final String CUBE_CLOSE = "</cube>";
	private static final String VALUE = "\" " + VALUE_ATTR + EQ_QUOTE;
	private static final String METRIC_NAME = "metric";
	private static final String METRIC = "<" + METRIC_NAME + " " + NAME_ATTR + EQ_QUOTE;
	private static final String CUBE_TAG_END = "\">";
	private static final String TAG_END = "\"/>";
	private static final String TAB = "\t";

	private static final QName QN_BUS_ASYNCH_DETAIL_UNSTRUCTURED_DATA = DocumentHelper.createQName("asynchDetailUnstructuredData", BIBusEnvelope.NS_BUS);
	/**
	 * The outer map is keyed by cube name and each inner map by metric name. Both are TreeMaps, so
	 * every renderer emits them in sorted order, and a repeated metric for the same cube replaces
	 * the earlier value.
	 */
	Map<String, Map<String, Object>> metrics = new TreeMap<String, Map<String, Object>>();
	
	public void addMetric(String cube, String metric, Object value) {
		Map<String, Object> property = metrics.get(cube);
		if (property == null) {
			property = new TreeMap<String, Object>();
			metrics.put(cube, property);
		}
		// A null value is stored as an empty string so the renderers can call toString on every
		// value.
		if (value == null) {
			value = "";
		}
		property.put(metric, value);
	}
	
	public void render(Element resultElement, String commandName) {
		Element detailsElement = null;
		final int cubeResultCount = metrics.size();
		
		// With no cubes no details element is added at all. Otherwise the SOAP array type carries
		// the cube count, for example [3] for three cubes.
		if (cubeResultCount > 0) {
			detailsElement = resultElement.addElement(ROLAPBIBusXMLHelper.QN_BUS_DETAILS);
			detailsElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
			detailsElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, ROLAPBIBusXMLHelper.QN_BUS_ASYNCH_DETAIL.getQualifiedName() + "[" + cubeResultCount + "]");
		
			Set<Map.Entry<String, Map<String, Object>>> cubeResultEntries = metrics.entrySet();
			for (Map.Entry<String, Map<String, Object>> cubeResultEntry : cubeResultEntries) {
				Map<String, Object> cubeMetrics = cubeResultEntry.getValue();
				Element metricElement = detailsElement.addElement(BIBusEnvelope.ITEM);
				metricElement.addAttribute(SOAPEnvelope.XSI_TYPE,QN_BUS_ASYNCH_DETAIL_UNSTRUCTURED_DATA.getQualifiedName());
				Element dataElement = metricElement.addElement("data");
				dataElement.addAttribute(SOAPEnvelope.XSI_TYPE,BIBusEnvelope.NS_BUS.getPrefix()+":xmlEncodedXML");
				StringBuilder str = new StringBuilder();
				// need to add cube name, then loop through metrics
				str.append(CUBE_OPEN + StringEscapeUtils.escapeXml(cubeResultEntry.getKey()) + CUBE_TAG_END);
				Set<Map.Entry<String, Object>> entries = cubeMetrics.entrySet();   // turn metric into a name,value pair
				for (Map.Entry<String, Object> metric : entries) {
					str.append(METRIC + metric.getKey() + VALUE + StringEscapeUtils.escapeXml(metric.getValue().toString()) + TAG_END);
				}
				str.append(CUBE_CLOSE);
				dataElement.addText(str.toString());
			}
		}
	}

	/**
	 * Writes the same fragments as render, one element per line, indented with one tab for cubes
	 * and two for metrics.
	 */
	public void renderSimpleXML(PrintWriter xmlWriter) {
		for (Map.Entry<String, Map<String, Object>> entry : metrics.entrySet()) {
			xmlWriter.println(TAB + CUBE_OPEN + StringEscapeUtils.escapeXml(entry.getKey()) + CUBE_TAG_END);
			for (Map.Entry<String, Object> metric : entry.getValue().entrySet()) {
				xmlWriter.println(TAB + TAB + METRIC + metric.getKey() + VALUE + StringEscapeUtils.escapeXml(metric.getValue().toString()) + TAG_END);
			}
			xmlWriter.println(TAB + CUBE_CLOSE);
		}
	}
	
	public void renderPlain(PrintStream out) {
		for (Map.Entry<String, Map<String, Object>> entry : metrics.entrySet()) {
			out.println("Metrics for cube " + entry.getKey() + ":");
			for (Map.Entry<String, Object> metric : entry.getValue().entrySet()) {
				// Values are passed through ROLAPCubeMetrics.Metric.format with the metric name
				// before printing.
				out.println("\t" + metric.getKey() + "=" +
					ROLAPCubeMetrics.Metric.format(metric.getKey(), metric.getValue().toString()));
			}
			out.println();
		}
	}

	public void load(AsynchDetail[] details) {
		for (AsynchDetail detail : details) {
			// Each detail is cast to the unstructured-data type, and its text must hold one cube
			// fragment whose root carries the name attribute.
			AsynchDetailUnstructuredData data = (AsynchDetailUnstructuredData) detail;
			XmlEncodedXML xml = data.getData();
			String text = xml.get_value();
			try {
				// parse without DTDs so no external entities are resolved
				SAXReader reader = new SAXReader();
				reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Document doc = reader.read(new StringReader(text));
				Element cube = doc.getRootElement();
				String cubeName = cube.attributeValue(NAME_ATTR);
				List<Element> metricList = cube.elements(METRIC_NAME);
				for (Element metric : metricList) {
					// A metric element without a value attribute yields null, which addMetric
					// stores as an empty string.
					addMetric(cubeName, metric.attributeValue(NAME_ATTR), metric.attributeValue(VALUE_ATTR));
				}
			}
			catch (Exception e) {
				// Any cast, parse or read failure stops the load with an unchecked exception.
				// Metrics from details processed earlier stay in the map.
				throw new RuntimeException("Error parsing metrics text", e);
			}
		}
	}
}
