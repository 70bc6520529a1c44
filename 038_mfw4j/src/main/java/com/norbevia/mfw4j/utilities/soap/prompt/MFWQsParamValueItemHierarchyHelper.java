/*
 * Models a hierarchical value item: one optional simple value plus nested items of the same kind.
 * When bound to an element, the value and sub-nodes are read lazily on first getValue or
 * getSubNodes and then cached. setValue and addSubNode build the same structure in memory. doMake
 * writes the item, an optional value and a subNodes element recursively, and destroy releases the
 * whole subtree.
 */
package com.norbevia.mfw4j.utilities.soap.prompt;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class MFWQsParamValueItemHierarchyHelper  extends MFWQsParamValueItemHelper
{
	/**
	 * Caches the sub-nodes parsed from the element and also holds those added by addSubNode.
	 */
	ArrayList<MFWQsParamValueItemHierarchyHelper> m_subNodes  = new ArrayList<MFWQsParamValueItemHierarchyHelper>();
	MFWQsParamValueItemSimpleHelper  m_pValue         = null;


	public MFWQsParamValueItemHierarchyHelper()
	{
		super(true);
	}
	@Override
	void destroy()
	{
		if (m_pValue != null)
		{
			m_pValue.destroy();
			m_pValue = null;
		}
		int i;
		for (i=0; i<m_subNodes.size(); i++)
		{
			MFWQsParamValueItemHierarchyHelper h = m_subNodes.get(i);
			h.destroy();
		}
		m_subNodes.clear();
	}

	@Override
	String getBiBusType()
	{
		return "bus:hierarchicalParmValueItem";
	}

	/**
	 * Until a value is cached, this needs the element bound by doTake. A missing value child
	 * returns null and is retried on the next call.
	 */
	MFWQsParamValueItemSimpleHelper getValue()
	{
		if (m_pValue != null)
			return m_pValue;

		// Takes the value element that is a direct child of this item.
		Element listValues = (Element)m_elmValueItem.selectSingleNode("value");
		if(listValues==null) return null;
		
		MFWQsParamValueItemHelper p = MFWQsParamValueItemHelper.Create("bus:simpleParmValueItem",listValues);
		m_pValue = (MFWQsParamValueItemSimpleHelper)p;
		return m_pValue;
	}

	void setValue(MFWQsParamValueItemSimpleHelper pValueItemSimple)
	{
		if (m_pValue != null)
		{
			m_pValue.destroy();
			m_pValue = null;
		}
		m_pValue = pValueItemSimple;
	}

	List<MFWQsParamValueItemHierarchyHelper> getSubNodes() // do we always want this to be live?
	{
		// The element is read only while the cache is empty, so any node added first stops it from
		// being read. Example: two subNodes children holding three items each yield six nodes in
		// document order.
		if (m_elmValueItem!=null && m_subNodes.size()<=0)
		{
			List listChildren = m_elmValueItem.selectNodes("subNodes");
			int idx;
			for(idx=0; idx<listChildren.size(); idx++) {
				Element elmItem = (Element)listChildren.get(idx);
				
				List listItems = elmItem.selectNodes("item");
				
				int jj;
				for(jj=0; jj<listItems.size(); jj++) {
					Element item = (Element)listItems.get(jj);
					// Every nested item is built as hierarchical, whatever type attribute it
					// carries.
					String typeValue = "bus:hierarchicalParmValueItem";
					MFWQsParamValueItemHelper p = MFWQsParamValueItemHelper.Create(typeValue, item);
					MFWQsParamValueItemHierarchyHelper hp = (MFWQsParamValueItemHierarchyHelper)p;
					m_subNodes.add(hp);
				}
			}
			return m_subNodes;
		}
		return m_subNodes;
	}

	MFWQsParamValueItemHierarchyHelper addSubNode()
	{
		MFWQsParamValueItemHierarchyHelper p = new MFWQsParamValueItemHierarchyHelper();
		m_subNodes.add(p);
		return p;
	}

	@Override
	Element doMake(Element parent)
	{
		Element current = super.doMake(parent);

		if (m_pValue != null)
		{
			Element elmValue = current.addElement("value");
			// Writes a value element holding the value helper's inclusive flag from
			// makeProperties.
			m_pValue.makeProperties(elmValue);
		}

		Element elmSubNodes = current.addElement("subNodes");
		// An empty list still writes a subNodes element, marked xsi:nil="true".
		if(m_subNodes.size()<=0) {
			elmSubNodes = elmSubNodes.addAttribute("xsi:nil", "true");
		}
		else {
			for (int i=0; i<m_subNodes.size(); i++)
			{
				MFWQsParamValueItemHierarchyHelper h = m_subNodes.get(i);
				h.doMake(elmSubNodes);
			}
		}
		return current;
	}
}
