/*
 * Exposes the catalog, schema, object and column expression attributes of an
 * objectSelectionsCondition XML element as a leaf rule. Each getter reads its attribute afresh
 * from the attribute group given to the constructor, and the element neither keeps nor creates
 * children.
 */
package com.ibm.cognos.internal.relmd.vendor.access.rules.sql;

import com.ibm.cognos.internal.relmd.vendor.rules.RulesElem;
import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElement;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElementHandler;
import com.ibm.cognos.relmd.vendor.access.rules.sql.ObjectSelectionsCondition;

import java.util.ArrayList;
import java.util.Collection;

public class ObjectSelectionsConditionElem extends RulesElem implements
		ObjectSelectionsCondition {

	/**
	 * Tag name that ObjectSelectionsInclusionElem.createChild matches to build instances of this
	 * class.
	 */
	public static final String ELEMENT_OBJECTSELECTIONSCONDITION = "objectSelectionsCondition";
	
	public ObjectSelectionsConditionElem(final String tagName,
			final XmlAttributeGroup attributes) {
		super(tagName, attributes);
	}

	public String catalogExpression() {
		String attributeValue = attributeValue("catalogExpression");
		return attributeValue;
	}

	public String schemaExpression() {
		String attributeValue = attributeValue("schemaExpression");
		return attributeValue;
	}

	public String objectExpression() {
		String attributeValue = attributeValue("objectExpression");
		return attributeValue;
	}

	public String columnExpression() {
		String attributeValue = attributeValue("columnExpression");
		return attributeValue;
	}
	
	/**
	 * A new empty list is returned on each call, since this element holds no children.
	 */
	public Collection<XmlElement> childElements() {
		ArrayList<XmlElement> elements = new ArrayList<XmlElement>();
		return elements;
	}

	@Override
	public XmlElementHandler createChild(final String elemName, final XmlAttributeGroup attributes) {
		XmlElementHandler elem = null;
		return elem;
	}


}
