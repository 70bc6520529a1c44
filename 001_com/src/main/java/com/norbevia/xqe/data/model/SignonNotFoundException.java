/*
 * Signals that no sign-on was found for a data source, keeping the sign-on name and search path
 * given at construction. The fault string names the sign-on when a name is present, otherwise it
 * uses a generic message. getFaultSignon packs both values into a faultSignon element for the
 * fault detail.
 */
package com.norbevia.xqe.data.model;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.dom.DOMAttribute;
import org.dom4j.dom.DOMElement;

public class SignonNotFoundException extends DataSourceException {

	static final long serialVersionUID = 89123498573284L;

	public SignonNotFoundException(
			IDataSource theDataSource,
			String theName,
			String theSearchPath) {
		// The base class receives the generic message key; getFaultString may use the named
		// variant instead.
		super(theDataSource, XQEMessageKeys.DS_SignonNotFound);
		searchPath = theSearchPath;
		name = theName;
	}

	private String searchPath = null;
	private String name = null;

	@Override
	public String getFaultCode() {
		return "CQE-805"; // NOI18N
	}

	@Override
	public String getFaultString() {
		// A null name falls back to the generic message, which takes no argument.
		if (name != null) {
			return XQEMessages.getMessage(XQEMessageKeys.DS_SignonNotFoundWithName, XQEMessages.getCurrProductLocale(), name );
		}
		return XQEMessages.getMessage(XQEMessageKeys.DS_SignonNotFound, XQEMessages.getCurrProductLocale() );
	}

	@Override
	protected Element getFaultSignon() {
		// Builds <faultSignon><name value="..."/><searchPath value="..."/></faultSignon>, with
		// each value held in an attribute.
		Element faultSignon = new DOMElement(new QName("faultSignon"));

		Element nameElement = new DOMElement(new QName("name"));
		Attribute value = new DOMAttribute(new QName("value"), name);
		nameElement.add(value);
		faultSignon.add(nameElement);

		Element searchPathElement = new DOMElement(new QName("searchPath"));
		value = new DOMAttribute(new QName("value"), searchPath);
		searchPathElement.add(value);
		faultSignon.add(searchPathElement);

		return faultSignon;
	}

}
