/*
 * Models an objectSelectionsInclusion rule element: nested objectSelectionsCondition elements are
 * collected while parsing, and the element's own attributes describe a SQL fragment to insert into
 * a WHERE clause. The parser calls createChild for each nested element, which stores matching
 * conditions in a list. The insertion getters delegate to a WhereClauseConditionInsertion built
 * from the same attribute group.
 */
package com.ibm.cognos.internal.relmd.vendor.access.rules.sql;

import com.ibm.cognos.internal.relmd.vendor.rules.RulesElem;
import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElement;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElementHandler;
import com.ibm.cognos.relmd.vendor.access.rules.sql.ObjectSelectionsCondition;
import com.ibm.cognos.relmd.vendor.access.rules.sql.ObjectSelectionsInclusion;
import com.ibm.cognos.relmd.vendor.access.rules.sql.WhereClauseInsertionRule;

import java.util.ArrayList;
import java.util.Collection;

public class ObjectSelectionsInclusionElem extends RulesElem implements ObjectSelectionsInclusion {
	
    /**
     * Filled only by createChild, in document order; duplicates are kept.
     */
    ArrayList<ObjectSelectionsCondition> m_objectSelectionConditions = new ArrayList<ObjectSelectionsCondition>();
    final WhereClauseConditionInsertion m_whereClauseConditionInsertion;

    public ObjectSelectionsInclusionElem(final String tagName,
			final XmlAttributeGroup attributes) {
		super(tagName, attributes);
		m_whereClauseConditionInsertion = new WhereClauseConditionInsertion(attributes);

	}

	/**
	 * get collection of object selection condition expressions
	 */
	public Collection<ObjectSelectionsCondition> objectSelectionConditionCollection() {
		// Returns the live list, so callers see conditions added later and can modify it.
		return m_objectSelectionConditions;
	}

	public Collection<XmlElement> childElements() {
		// Copies into a fresh list so callers of childElements cannot change the stored
		// conditions.
		ArrayList<XmlElement> childElems = new ArrayList<XmlElement>();
		childElems.addAll(m_objectSelectionConditions);
		return childElems;
	}

	@Override
	public XmlElementHandler createChild(final String elemName, final XmlAttributeGroup attributes) {
		XmlElementHandler returnValue = null;

		// Only the objectSelectionsCondition tag yields a handler; any other name returns null and
		// is not recorded.
		if (ObjectSelectionsConditionElem.ELEMENT_OBJECTSELECTIONSCONDITION.equals(elemName)) {
			final ObjectSelectionsConditionElem objectSelectionCondition =
				new ObjectSelectionsConditionElem(elemName, attributes);
			m_objectSelectionConditions.add(objectSelectionCondition);
			returnValue = objectSelectionCondition;
		}

		return returnValue;
	}

	public WhereClauseInsertionRule.EInsertLocation getInsertLocation() {
		return m_whereClauseConditionInsertion.getInsertLocation();
	}

	public WhereClauseInsertionRule.EInsertPrefix getInsertPrefix() {
		return m_whereClauseConditionInsertion.getInsertPrefix();
	}

	public String getSqlFragment() {
		return m_whereClauseConditionInsertion.getSqlFragment();
	}

}
