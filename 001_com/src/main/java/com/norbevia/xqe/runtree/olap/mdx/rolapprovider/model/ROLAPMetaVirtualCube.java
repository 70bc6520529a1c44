/*
 * Virtual cube node whose name and dom4j element are given in the constructor. getDefaultLocale
 * reads "defaultLocale" from the element's grandparent and falls back to the inherited default
 * when the attribute is absent. captureContents runs the name, description and complete
 * collectors, then clears the DOM node.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class ROLAPMetaVirtualCube extends ROLAPMetaObject
{
	private String name = null;
    private Element xmlElement;
    
	public ROLAPMetaVirtualCube(String vcName, Element xml)
	{
		name = vcName;
		xmlElement = xml;
	}

	public String getName()
	{
	  return name;
	}
	
	public void setName(String vcName)
	{
	  name = vcName;
	}
	
    public Element getXmlElement()
    {
        return xmlElement;
    }

    public void setXmlElement(Element vcXmlElement)
    {
        this.xmlElement = vcXmlElement;
    }

    public String getDefaultLocale()
    {
        final String CMZ_DEFAULT_LOCALE = "defaultLocale";
        String defaultLocale = null;
        // The element must sit at least two levels deep, because both of its parents are
        // dereferenced.
        Attribute defaultLocaleAttr = getXmlElement().getParent().getParent().attribute(CMZ_DEFAULT_LOCALE);
        if(defaultLocaleAttr != null)
        {
            defaultLocale = defaultLocaleAttr.getValue();
        }

        if(defaultLocale == null)
        {
            defaultLocale = super.getDefaultLocale();
        }

        return defaultLocale;
    }

	public void captureContents()
	{
		super.captureContents();
		
		collectNames();
		collectDescriptions();
		collectComplete();
        
		clearDOMNode();
	}
}
