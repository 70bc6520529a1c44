package com.norbevia.xqebifw.bibushandler;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.ma.MAQueryNode;
import com.norbevia.xqe.data.values.XmlValue;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.ma.XMARequest;
import com.norbevia.xqe.transformation.moser.MoserCommandUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The Moser "getFunctionList" command: instead of a V5 query set it plans an MA request that reads
 * the function groups and functions the connection's data sources support, and answers them as
 * JSON. The model comes from the request's connection, which the MA planning binds.
 */
public final class GenerateFunctionList
{
	/**
	 * Element names of the answer built by generateResponse.
	 */
	public static final String RESPONSE = "getFunctionListResponse"; //$NON-NLS-1$
	public static final String RESULT = "getFunctionListResult"; //$NON-NLS-1$

	private static final String AUTHORING_LOCALE = "authoringLocale"; //$NON-NLS-1$
	private static final String CHILDREN = "children"; //$NON-NLS-1$
	private static final String TYPE = "type"; //$NON-NLS-1$

	// the properties of a full functions MA query (see MetadataHelper.getMAQueryTypeForCaching)
	private static final String[] FUNCTION_PROPERTIES = {
			"./group", //$NON-NLS-1$
			"group/@", //$NON-NLS-1$
			"group/@id", //$NON-NLS-1$
			"./function", //$NON-NLS-1$
			"function/@id", //$NON-NLS-1$
			"function/@name", //$NON-NLS-1$
			"function/@qosLevel", //$NON-NLS-1$
	};

	private GenerateFunctionList()
	{
	}

	/**
	 * Builds the MA request {@code <Metadata><Functions authoringLocale=".."><Properties>..}
	 * and captures it as the root of the plan, as a metadata request would be.
	 */
	public static IXQEQueryNode generateMAQuery(PlanningEnvironment environment, Element functionSpec)
	{
		Element metadata = DocumentHelper.createElement("Metadata"); //$NON-NLS-1$
		Element functions = metadata.addElement("Functions"); //$NON-NLS-1$
		// The locale is optional; without it the Functions element has no authoringLocale
		// attribute.
		String locale = MoserCommandUtil.getNamedValue(functionSpec, AUTHORING_LOCALE);
		if (locale != null) {
			functions.addAttribute(AUTHORING_LOCALE, locale);
		}
		Element properties = functions.addElement("Properties"); //$NON-NLS-1$
		for (String property : FUNCTION_PROPERTIES) {
			properties.addElement("Property").addAttribute("name", property); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// The model is the connection's data source, as the request environment takes it for a
		// Metadata command: a model.xml file then answers its own package, anything else is asked
		// of the content manager.
		Element connection = environment.getExecutionEnvironment().getConnectionElement();
		// With no connection or no dataSource element, the model path is left as it is.
		Element dataSource = connection == null ? null : connection.element("dataSource"); //$NON-NLS-1$
		if (dataSource != null) {
			environment.getRequestEnvironment().setModelPathIfNotSet(dataSource.attributeValue("value")); //$NON-NLS-1$
		}

		XQENodeFactory factory = environment.getNodeFactory();
		// 1101013 is the MA request node type
		IXQEQueryNode request = factory.createNode(MANodeTypeEnum.MA_REQUEST);
		((MAQueryNode) request).capture(environment, metadata);
		// The request becomes the plan's root and is also returned to the caller.
		environment.setRoot(request);
		return request;
	}

	/**
	 * Runs the planned MA request and answers
	 * {@code <getFunctionListResponse><getFunctionListResult><item>json</item>..}, where the JSON
	 * holds the function tree: each group or function with its attributes, a "type" and, for a
	 * group, its "children".
	 */
	public static Element generateResponse(XMARequest xMARequest, ExecutionEnvironment executionEnvironment)
	{
		Element maResponse;
		// Popped in finally, so the data context is restored even when execute throws.
		XDataContext dataContext = executionEnvironment.pushDataContext();
		try {
			XmlValue value = (XmlValue) xMARequest.execute(dataContext);
			// A null MA value gives an empty list, answered as [].
			maResponse = value.isNull() ? null : (Element) value.getNode();
		}
		finally {
			executionEnvironment.popDataContext(dataContext);
		}

		JSONArray functionList = new JSONArray();
		if (maResponse != null) {
			// Only groups and functions under ResponseRoot/functionsRoot are read; each direct
			// child of functionsRoot becomes one entry of the top-level array.
			for (Object root : maResponse.elements("ResponseRoot")) { //$NON-NLS-1$
				for (Object functionsRoot : ((Element) root).elements("functionsRoot")) { //$NON-NLS-1$
					for (Object node : ((Element) functionsRoot).elements()) {
						functionList.add(toJSON((Element) node));
					}
				}
			}
		}

		Element response = DocumentHelper.createElement(RESPONSE);
		Element result = response.addElement(RESULT);
		// The whole JSON array goes as the text of a single item element.
		result.addElement(MoserCommandUtil.ITEM).setText(functionList.toString());
		return response;
	}

	/**
	 * Element name as type, attributes and leaf text elements as string values, and every other
	 * child element as an entry in children, in document order.
	 */
	private static JSONObject toJSON(Element node)
	{
		JSONObject json = new JSONObject();
		// Set before the attributes, so an attribute called type replaces the element name.
		json.put(TYPE, node.getName());
		for (Object a : node.attributes()) {
			Attribute attribute = (Attribute) a;
			json.put(attribute.getName(), attribute.getValue());
		}
		JSONArray children = null;
		for (Object c : node.elements()) {
			Element child = (Element) c;
			// A leaf without attributes is read as a text property; an element with attributes or
			// children becomes a child object. A later text property of the same name replaces an
			// earlier one.
			if (child.elements().isEmpty() && child.attributeCount() == 0) {
				// tip, syntax, result, example: text properties written as elements
				json.put(child.getName(), child.getText());
				continue;
			}
			// Created at the first child object, so a node without any has no children key.
			if (children == null) {
				children = new JSONArray();
				json.put(CHILDREN, children);
			}
			children.add(toJSON(child));
		}
		return json;
	}
}
