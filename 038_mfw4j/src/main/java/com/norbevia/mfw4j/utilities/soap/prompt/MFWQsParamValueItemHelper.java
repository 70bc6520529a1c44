/*
 * Base for helpers that read and write one parameter value item in a dom4j tree. Create picks a
 * subclass from the bus type string, and doTake then binds the element and reads the inclusive
 * flag. Subclasses read further children from m_elmValueItem, which is null until doTake runs and
 * again after destroy. doMake writes an item element typed by getBiBusType and lets makeProperties
 * add its children.
 */
package com.norbevia.mfw4j.utilities.soap.prompt;

import org.dom4j.Element;

abstract class MFWQsParamValueItemHelper
{

	Element      m_elmValueItem;
	private boolean m_isInclusive;

	/**
	 * All three range type strings map to the same range helper. A null or unknown type throws
	 * RuntimeException before any helper is created.
	 */
	static MFWQsParamValueItemHelper Create(String type, Element elmItem)
	{
		MFWQsParamValueItemHelper pItemHelper = null;
		if ("bus:simpleParmValueItem".equals(type))
			pItemHelper = new MFWQsParamValueItemSimpleHelper();
		else if ("bus:hierarchicalParmValueItem".equals(type))
			pItemHelper = new MFWQsParamValueItemHierarchyHelper();
		else if ("bus:boundRangeParmValueItem".equals(type) ||
				 "bus:unboundedStartParmValueItem".equals(type) ||
				 "bus:unboundedEndParmValueItem".equals(type))
		{
			pItemHelper = new MFWQsParamValueItemRangeHelper();
		}
		else
		{
			throw new RuntimeException("Invalid type passed to MFWQsParamValueItemHelper::Create");
		}
		
		// doTake is dispatched to the subclass, so a simple helper also reads its use and display
		// children here.
		pItemHelper.doTake(elmItem);
		return pItemHelper;
	}


	MFWQsParamValueItemHelper(boolean bIsInclusive)
	{
		m_isInclusive = bIsInclusive;
	}

	void destroy()
	{
		m_elmValueItem = null;
	}

	boolean isInclusive()
	{
		return m_isInclusive;
	}

	void setInclusive(boolean bIsInclusive)
	{
		m_isInclusive = bIsInclusive;
	}

	void doTake(Element elmValueItem)
	{
		m_elmValueItem = elmValueItem;
		String strValue = null;
		
		Element inclusive = (Element)m_elmValueItem.selectSingleNode("inclusive");
		if(inclusive!=null) {
			strValue = inclusive.getText();
		}
		
		// Inclusive defaults to true: a missing element, or any text other than exactly "false",
		// gives true, so "FALSE" also yields true.
		m_isInclusive = !("false".equals(strValue));
	}

	abstract String getBiBusType();
	
	Element doMake(Element parent)
	{
		Element itemElem = parent.addElement("item");
		itemElem.addAttribute("xsi:type", getBiBusType());
		
		makeProperties(itemElem);
		return itemElem;
	}

	/**
	 * Reuses an existing inclusive child instead of adding a second one.
	 */
	void makeProperties(Element domRequest)
	{
		// inclusive
		Element inc = (Element)domRequest.selectSingleNode("inclusive");
		if(inc==null) {
			inc = domRequest.addElement("inclusive");
		}
		inc.setText(m_isInclusive ? "true" : "false");
	}

}
