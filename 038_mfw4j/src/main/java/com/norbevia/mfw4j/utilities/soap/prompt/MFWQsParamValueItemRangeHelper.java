/*
 * Models a range value item with optional start and end simple values. The type it reports depends
 * on which bounds are set. Bounds are read lazily from the bound element on first getStart or
 * getEnd, or can be set directly, and replaced bounds are destroyed.
 */
package com.norbevia.mfw4j.utilities.soap.prompt;

import org.dom4j.Element;

final class MFWQsParamValueItemRangeHelper  extends MFWQsParamValueItemHelper
{
	MFWQsParamValueItemSimpleHelper  m_pStart;
	MFWQsParamValueItemSimpleHelper  m_pEnd;


	MFWQsParamValueItemRangeHelper()
	{
		super(true);
		m_pStart = null;
		m_pEnd   = null;
	}

	@Override
	void destroy()
	{
		if (m_pStart != null)
		{
			m_pStart.destroy();
			m_pStart = null;
		}
		if (m_pEnd != null)
		{
			m_pEnd.destroy();
			m_pEnd = null;
		}
	}

	@Override
	String getBiBusType()
	{
		// Both bounds give a bound range, only an end gives an unbounded start, and only a start
		// or neither gives an unbounded end.
		if (m_pEnd != null && m_pStart != null)
			return "bus:boundRangeParmValueItem";
		else if (m_pEnd != null)
			return "bus:unboundedStartParmValueItem";
		else  // don't set a default?
			return "bus:unboundedEndParmValueItem";
	}

	MFWQsParamValueItemSimpleHelper getStart()
	{
		if (m_pStart != null)
			{
			return m_pStart;
		}
		// Matches a start element by local name, ignoring any prefix, either as a direct child or
		// at any depth below a child; the first match is taken.
		Element start = (Element)m_elmValueItem.selectSingleNode("*[local-name()=\'start\']|*//*[local-name()=\'start\']");
		if(start==null) return null;
		
		MFWQsParamValueItemHelper p = MFWQsParamValueItemHelper.Create("bus:simpleParmValueItem",start);
		m_pStart = (MFWQsParamValueItemSimpleHelper)p;
		return m_pStart;
		
	}

	MFWQsParamValueItemSimpleHelper getEnd()
	{
		if (m_pEnd != null)
		{
			return m_pEnd;
		}
		Element end = (Element)m_elmValueItem.selectSingleNode("*[local-name()=\'end\']|*//*[local-name()=\'end\']");
		if(end==null) return null;
		
		MFWQsParamValueItemHelper p = MFWQsParamValueItemHelper.Create("bus:simpleParmValueItem",end);
		m_pEnd = (MFWQsParamValueItemSimpleHelper)p;
		return m_pEnd;
	}

	/**
	 * Destroys the old start before replacing it; passing null clears it, so getStart reads from
	 * the element again.
	 */
	void setStart(MFWQsParamValueItemSimpleHelper pStart)
	{
		if (m_pStart != null)
			m_pStart.destroy();
		m_pStart = pStart;
	}

	void setEnd(MFWQsParamValueItemSimpleHelper pEnd)
	{
		if (m_pEnd != null)
			m_pEnd.destroy();
		m_pEnd = pEnd;
	}

	/**
	 * Writes bus:start and bus:end elements only for the bounds that are set, each holding that
	 * bound's properties.
	 */
	void makePropertiesImpl(Element current)
	{
		if (m_pStart != null)
		{
			Element elmStart = current.addElement("bus:start");
			m_pStart.makeProperties(elmStart);
		}
		if (m_pEnd != null)
		{
			Element elmEnd = current.addElement("bus:end");
			m_pEnd.makeProperties(elmEnd);
		}
	}
}
