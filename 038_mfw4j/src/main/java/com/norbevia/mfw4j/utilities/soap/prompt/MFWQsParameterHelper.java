/*
 * Holds one parameter's name and its value item helpers. doTake binds the parameter element, and
 * getValues lazily builds a helper from each item under each value child, choosing the helper by
 * the item's type attribute and caching the results. addValue appends directly, and destroy
 * destroys each item before clearing the list.
 */
package com.norbevia.mfw4j.utilities.soap.prompt;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

final class MFWQsParameterHelper
{
	Element                      m_elmParameter;
	String                       m_name;
	ArrayList<MFWQsParamValueItemHelper> m_parameterValues = new ArrayList<MFWQsParamValueItemHelper>();

	MFWQsParameterHelper() {
	}
	
	/**
	 * The type argument is not stored.
	 */
	MFWQsParameterHelper(String name, String type) {
		m_name = name;
	}

	void destroy()
	{
		int i;

		for (i=0; i<m_parameterValues.size(); i++)
		{
			MFWQsParamValueItemHelper ih = m_parameterValues.get(i);
			ih.destroy();
		}
		m_parameterValues.clear();
	}

	void doTake(Element domResponse)
	{
		m_elmParameter = domResponse;
	}

	String getName()
	{
		return m_name;
	}
	void setName(String name)
	{
		m_name = name;
	}

	void addValue(MFWQsParamValueItemHelper pValueItem)
	{
		m_parameterValues.add(pValueItem);
	}

	List<MFWQsParamValueItemHelper> getValues()
	{
		// Parsing happens only while the list is empty, so a value added by addValue before the
		// first getValues keeps the element from ever being read.
		if (m_elmParameter!=null && (m_parameterValues.size()==0))
		{
			
			List listChildren = m_elmParameter.selectNodes("value");
			int idx;
			for(idx=0; idx<listChildren.size(); idx++) {
				Element elmValue = (Element)listChildren.get(idx);
				
				List listItems = elmValue.selectNodes("item");
				
				int li;
				for(li=0; li<listItems.size(); li++) {
					Element elmItem = (Element)listItems.get(li);
					// A missing type attribute gives null, which Create rejects with
					// RuntimeException.
					String typeValue = elmItem.attributeValue("type");
					MFWQsParamValueItemHelper p = MFWQsParamValueItemHelper.Create(typeValue, elmItem);
					m_parameterValues.add(p);
				}
			}
			return m_parameterValues;
		}
		return m_parameterValues;
	}

}
