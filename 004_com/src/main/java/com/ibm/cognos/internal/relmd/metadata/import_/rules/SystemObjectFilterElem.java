/*
 * Handles a system-object filter element from the rules XML. It collects named systemObject
 * children into a list and reads the object expression from its own attributes. It hands the
 * WHERE-clause insertion location, prefix and SQL fragment to a WhereClauseConditionInsertion
 * built from the same attribute group.
 */
package com.ibm.cognos.internal.relmd.metadata.import_.rules;

import com.ibm.cognos.internal.relmd.metadata.browse.SystemObjectElem;
import com.ibm.cognos.internal.relmd.vendor.access.rules.sql.WhereClauseConditionInsertion;
import com.ibm.cognos.internal.relmd.vendor.rules.RulesElem;
import com.ibm.cognos.internal.relmd.xmlapi.XmlAttribute;
import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElementHandler;
import com.ibm.cognos.relmd.metadata.browse.rules.query.SystemObjectFilter;
import com.ibm.cognos.relmd.metadata.browse.rules.systemObjects.SystemObject;
import com.ibm.cognos.relmd.vendor.access.rules.sql.WhereClauseInsertionRule;

import java.util.ArrayList;
import java.util.Collection;

public class SystemObjectFilterElem extends RulesElem implements SystemObjectFilter, WhereClauseInsertionRule, XmlElementHandler
{
	/**
	 * Holds the systemObject children in document order, as parsing adds them.
	 */
	private ArrayList<SystemObject> m_systemObjects = new ArrayList<SystemObject>();
	private final XmlAttributeGroup m_attributes;
	private final WhereClauseConditionInsertion m_whereClauseConditionInsertion;

	public SystemObjectFilterElem(String elemName,
			XmlAttributeGroup attributeGroup) {
		super(elemName, attributeGroup);
		this.m_attributes = attributeGroup;
		// Built once here, so all three insertion getters answer from the attributes seen at
		// construction.
		m_whereClauseConditionInsertion = new WhereClauseConditionInsertion(attributeGroup);
	}

	@Override
	public Collection<SystemObject> getSystemObjects() 
	{
		return m_systemObjects;
	}

	@Override
	public XmlElementHandler createChild(String elemName, XmlAttributeGroup attributes) 
	{
		// Stays null for any other element name, and for a systemObject without a name attribute,
		// so those children are never recorded.
		XmlElementHandler elem = null;
		if ("systemObject".equals(elemName))
		{
			XmlAttribute nameAttribute = attributes.getAttribute("name");
			if (nameAttribute != null)
			{
				SystemObjectElem systemObject = new SystemObjectElem(nameAttribute.getValue());
				m_systemObjects.add(systemObject);
				// The new object is both stored and returned as the child handler, so its later
				// content is parsed into the same instance the list holds.
				elem = systemObject;
			}
		}
 		return elem;
	}
	
	@Override
	public String getObjectExpression() 
	{
		// The attribute is looked up again on each call instead of being cached.
		XmlAttribute attribute = m_attributes.getAttribute("objectExpression");
		return attribute.getValue();
	}

	@Override
	public EInsertLocation getInsertLocation() {
		return m_whereClauseConditionInsertion.getInsertLocation();
	}

	@Override
	public EInsertPrefix getInsertPrefix() {
		return m_whereClauseConditionInsertion.getInsertPrefix();
	}

	@Override
	public String getSqlFragment() {
		return m_whereClauseConditionInsertion.getSqlFragment();
	}
}
