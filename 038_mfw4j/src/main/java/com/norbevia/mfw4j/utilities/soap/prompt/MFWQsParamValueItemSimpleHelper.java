/*
 * Models a simple value item holding a use string and a display string. doTake reads the inclusive
 * flag through the base class, then the use and display children. Either string keeps its earlier
 * value when its child is missing.
 */
package com.norbevia.mfw4j.utilities.soap.prompt;

import org.dom4j.Element;

final class MFWQsParamValueItemSimpleHelper extends MFWQsParamValueItemHelper
{
	String    m_use;
	String    m_display;

	MFWQsParamValueItemSimpleHelper()
	{
		super(true);
		m_use = "";
		m_display = "";
	}
	/**
	 * Display starts empty, and use is whatever the caller passes.
	 */
	MFWQsParamValueItemSimpleHelper(boolean bIsInclusive, String useValue)
	{
		super(bIsInclusive);
		m_use        = useValue;
		m_display    = "";
	}

	@Override
	void destroy()
	{
		// Clearing both strings means later use of this helper sees null values.
		m_use     = null;
		m_display = null;
	}

	@Override
	String getBiBusType()
	{
		return "bus:simpleParmValueItem";
	}

	void setDisplay(String inValue)
	{
		m_display = inValue;
	}

	String getDisplay()
	{
		return m_display;
	}

	void setUse(String inValue)
	{
		m_use = inValue;
	}

	String getUse()
	{
		return m_use;
	}

	@Override
	void doTake(Element domResponse)
	{
		super.doTake(domResponse);
		// Local-name matching ignores namespace prefixes but looks only at direct children.
		Element use = (Element)m_elmValueItem.selectSingleNode("*[local-name()='use']");
		if(use!=null) m_use = use.getText();
		Element display = (Element)m_elmValueItem.selectSingleNode("*[local-name()='display']");
		if(display!=null) m_display = display.getText();
	}

	/**
	 * Writes the inclusive flag first, then use and display elements, after any children already
	 * present.
	 */
	void makePropertiesImpl(Element domRequest)
	{
		super.makeProperties(domRequest);
		
		Element use = domRequest.addElement("use");
		use.setText(m_use);
		Element display = domRequest.addElement("display");
		display.setText(m_display);

	}
}
