/*
 * Builds the body of a SOAP "add" request for the content manager and keeps the reply. Callers
 * first create pending items with addObject, then pass each returned element to the set* methods,
 * which append typed property children to it. executeImpl then writes the search string, moves
 * every pending item into one objects array, empties the pending list, and appends an options
 * element only when an update action was set. handleResponseImpl stores the addResponse element,
 * and getResponseSearchPath reads the added object's search path from it. getResponseSearchPath
 * therefore has to wait until a response has been handled.
 */
package com.norbevia.xqe.adminconsole.fragmentproducer.registration;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.contentmanager.ContentManagerCommand;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

public class AdminConsoleContentManagerAddCommand extends ContentManagerCommand {
	private final static String STR_ADD = "add";
	private final static String STR_OBJECTS = "objects";
	private final static String STR_PORTLET = "portlet";
	/**
	 * These colon-led suffixes are appended to the bus namespace prefix to form xsi:type values;
	 * for example the prefix plus ":xmlEncodedXMLProp".
	 */
	private final static String STR_XMLENCODEDXMLPROP = ":xmlEncodedXMLProp";
	private final static String STR_XMLENCODEDXML = ":xmlEncodedXML";
	private final static String STR_SOAP_ENCARRAY = "SOAP-ENC:Array";
	private final static String STR_ITEM = "item";
	private final static String STR_BASECLASS = ":baseClass[]";
	private final static String STR_SEARCH = "search";
	private final static String STR_COLON = ":";

	public final static QName BUS_ADD = new QName(STR_ADD, BUS_NAMESPACE);
	public final static QName BUS_OBJECTS = new QName(STR_OBJECTS,
			BUS_NAMESPACE);
	public final static QName BUS_ADDRESPONSE = new QName("addResponse",
			BUS_NAMESPACE);
	public final static QName BUS_PROP_DEFAULT_NAME = new QName(
			"defaultName", BUS_NAMESPACE);
	public final static QName BUS_PROP_NAME = new QName("name",
			BUS_NAMESPACE);
	public final static QName BUS_PROP_DISABLED = new QName("disabled",
			BUS_NAMESPACE);
	public final static QName BUS_PROP_ICON_URI = new QName("iconURI",
			BUS_NAMESPACE);
	public final static QName BUS_PROP_LAYOUT = new QName("layout",
			BUS_NAMESPACE);
	public final static QName BUS_PROP_METADATA = new QName("metadata",
			BUS_NAMESPACE);
	public final static QName BUS_PROP_PORTLET = new QName(STR_PORTLET,
			BUS_NAMESPACE);
	public final static QName BUS_PROP_SEARCH_PATH = new QName("searchPath",
			BUS_NAMESPACE);
	public final static QName BUS_PROP_LOCALE = new QName("locale",
			BUS_NAMESPACE);
	public final static QName BUS_PROP_VALUE = new QName("value",
			BUS_NAMESPACE);

	/**
	 * Detached item elements made by addObject and waiting to be sent; executeImpl moves them into
	 * the request and then empties this list.
	 */
	protected Collection<Element> elements = new ArrayList<Element>();
	protected String search;

	/**
	 * Optional; while null, executeImpl adds no options element.
	 */
	protected String updateAction;

	/**
	 * Null until handleResponseImpl runs, and also null if the reply body has no addResponse
	 * child.
	 */
	protected Element addResponse;

	/**
	 * A null URI adds nothing, so the item has no iconURI property at all.
	 */
	public void setIconURI(final Element currentObject,
			final String iconURI) {

		if (iconURI != null) {
			// add the icon uri
			Element iconURIElement = currentObject
					.addElement(BUS_PROP_ICON_URI);
			iconURIElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":anyURIProp");
			iconURIElement.addElement(BUS_PROP_VALUE).addText(iconURI);
		}
	}

	/**
	 * Both the property wrapper and its value carry an xsi:type; the metadata string is added as
	 * text, not parsed into child elements, and null adds nothing.
	 */
	public void setMetadata(final Element currentObject,
			final String metadata) {

		if (metadata != null) {
			// add the metadata
			Element metadataElement = currentObject
					.addElement(BUS_PROP_METADATA);
			metadataElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + STR_XMLENCODEDXMLPROP);
			Element valueElement = metadataElement.addElement(BUS_PROP_VALUE)
			.addText(metadata);
			valueElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + STR_XMLENCODEDXML);
		}
	}

	/**
	 * Same shape as setMetadata, under a layout property; null adds nothing.
	 */
	public void setLayout(final Element currentObject,
			final String layout) {

		if (layout != null) {
			// add the layout
			Element layoutElement = currentObject
					.addElement(BUS_PROP_LAYOUT);
			layoutElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + STR_XMLENCODEDXMLPROP);

			Element valueElement = layoutElement.addElement(BUS_PROP_VALUE).addText(layout);
			valueElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + STR_XMLENCODEDXML);
		}
	}

	/**
	 * Unlike the optional setters, this always adds a property, wrapping one portlet reference in
	 * a one-element baseClass array whose item holds the given search path.
	 */
	public void setPortlet(final Element currentObject,
			final String portletSearchPath) {
		// add baseClassArrayProp
		Element portletElement = currentObject
				.addElement(BUS_PROP_PORTLET);
		portletElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":baseClassArrayProp");
		Element valueElement = portletElement.addElement(BUS_PROP_VALUE);
		valueElement.addAttribute(SOAPEnvelope.XSI_TYPE, STR_SOAP_ENCARRAY);
		valueElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BIBusEnvelope.NS_BUS.getPrefix() + STR_BASECLASS);

		// The item is built detached and attached to the array value only after its searchPath
		// child is complete.
		Element itemElement = DocumentHelper
				.createElement(STR_ITEM);
		itemElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + STR_COLON + STR_PORTLET);
		Element searchPathElement = itemElement
				.addElement(BUS_PROP_SEARCH_PATH);
		searchPathElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + STR_COLON
				+ "stringProp");
		Element searchPathElementValue = searchPathElement.addElement(BUS_PROP_VALUE);
		searchPathElementValue.setText(portletSearchPath);
		valueElement.add(itemElement);
	}

	/**
	 * For example, type "portlet" gives an item whose xsi:type is the bus prefix plus ":portlet".
	 * The returned element is the same instance held in the pending list, so later setter calls
	 * change what is sent.
	 */
	public Element addObject(final String type) {
		Element currentObject = DocumentHelper.createElement(STR_ITEM);
		currentObject.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + STR_COLON + type);
		elements.add(currentObject);
		return currentObject;
	}

	/**
	 * Writes the name as a single tokenProp value, with no locale.
	 */
	public void setDefaultName(final Element currentObject,
			final String defaultName) {
		Element defaultNameElement = currentObject
				.addElement(BUS_PROP_DEFAULT_NAME);
		defaultNameElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":tokenProp");
		defaultNameElement.addElement(BUS_PROP_VALUE).addText(defaultName);
	}

	/**
	 * Emits one multilingualString item per locale in the MLString, each with a locale and a value
	 * child. Item order follows the HashMap key order, so it is not fixed. An empty MLString gives
	 * an empty array value.
	 */
	public void setName(final Element currentObject, final MLString name) {
		Element nameElement = currentObject.addElement(BUS_PROP_NAME);
		nameElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":multilingualTokenProp");
		Element valueElement = nameElement.addElement(BUS_PROP_VALUE);
		valueElement.addAttribute(SOAPEnvelope.XSI_TYPE, STR_SOAP_ENCARRAY);
		valueElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":multilingualToken[]");
		Collection<String> locales = name.getLocales();
		for (Iterator i = locales.iterator(); i.hasNext();) {
			String locale = (String) i.next();
			String value = name.getValue(locale);
			Element itemElement = DocumentHelper.createElement(STR_ITEM);
			itemElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + STR_COLON
					+ "multilingualString");
			Element itemLocaleElement = itemElement.addElement(BUS_PROP_LOCALE);
			itemLocaleElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.XSD_STRING);
			itemLocaleElement.setText(locale);
			Element itemValueElement = itemElement.addElement(BUS_PROP_VALUE);
			itemValueElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.XSD_STRING);
			itemValueElement.setText(value);
			valueElement.add(itemElement);
		}
	}

	/**
	 * Boolean.toString writes the value as "true" or "false".
	 */
	public void setDisabled(final Element currentObject, final boolean disabled) {
		Element disbledElement = currentObject
				.addElement(BUS_PROP_DISABLED);
		disbledElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":booleanProp");
		disbledElement.addElement(BUS_PROP_VALUE)
		.addText(Boolean.toString(disabled));
	}

	public void setSearchPath(final Element currentObject,
			final String searchPath) {
		Element searchPathElement = currentObject
				.addElement(BUS_PROP_SEARCH_PATH);
		searchPathElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":StringProp");
		searchPathElement.addElement(BUS_PROP_VALUE).addText(searchPath);
	}

	public void setSearch(final String srch) {
		search = srch;
	}

	public String getSearch() {
		return search;
	}

	/**
	 * Any non-null value makes executeImpl add an options element carrying it as the updateAction.
	 */
	public void setUpdateAction(final String action) {
		updateAction = action;
	}

	/**
	 * Returns the trimmed text of the first searchPath value found in the stored reply, or null
	 * when there is none. addResponse must already be set by handleResponseImpl.
	 */
	public String getResponseSearchPath() {
		Element value = (Element) addResponse
				.selectSingleNode("//searchPath/value");
		if (value == null) {
			return null;
		}
		return value.getTextTrim();
	}

	protected void handleResponseImpl(final Element bodyElement)
	throws CommandExecutionException {
		addResponse = bodyElement.element(BUS_ADDRESPONSE);
	}

	/**
	 * Fills the body in a fixed order: search, objects, then optional options. Session request ids
	 * are added last, under the "add" operation name.
	 */
	protected void executeImpl(final Element bodyElement)
	throws CommandExecutionException {
		// add the add element
		Element addElement = bodyElement.addElement(BUS_ADD);

		// add search
		Element searchElement = addElement
				.addElement(STR_SEARCH);
		searchElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
		// The search string must be set with setSearch before execution.
		searchElement.addText(getSearch());

		// add to objects
		Element objectsElement = addElement.addElement(STR_OBJECTS);
		objectsElement.addAttribute(SOAPEnvelope.XSI_TYPE, STR_SOAP_ENCARRAY);
		// The array type matches the baseClass typing of each item that addObject creates.
		objectsElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BIBusEnvelope.NS_BUS.getPrefix() + STR_BASECLASS);

		// add object elements all at once
		for (Iterator<Element> i = elements.iterator(); i.hasNext();) {
			Element element = i.next();
			// Each item was created without a parent, and attaching it here gives it one.
			objectsElement.add(element);
		}

		// Clearing stops a later execution from trying to add items that already belong to this
		// request's objects element, which dom4j refuses.
		elements.clear();

		if (updateAction != null) {
			addUpdateAction(addElement);
		}
		addSessionRequestIds(STR_ADD);
	}

	/**
	 * Method to add the update action.
	 * 
	 */
	protected void addUpdateAction(final Element addElement) {
		// add the update action
		Element optionsElement = addElement.addElement("options");
		optionsElement.addAttribute(SOAPEnvelope.XSI_TYPE, "addOptions");

		// The check is repeated so that a direct call with no action set still yields an options
		// element, only an empty one.
		if (updateAction != null) {
			Element updateActionElement = optionsElement
					.addElement("updateAction");
			updateActionElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":updateActionEnum");
			updateActionElement.addText(updateAction);
		}
	}


}
