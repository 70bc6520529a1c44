/*
 * Mutable BOR tree node keyed by id. updateProperties fills its text, external name, parent and
 * type from one BOR row. The children list stays null until the introspector creates it. hasChild
 * is a separate flag that updateProperties does not touch.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap.client;

import java.util.List;

public final class SAPBORNode
{
	private String id;
	private int type;
	private String shortName;
	private String extName;
	private String parent;
	private List<SAPBORNode> children;
	private boolean hasChild;
	
	protected SAPBORNode(String id)
	{
		this.id = id;
	}

	protected String getId()
	{
		return id;
	}

	protected void setId(String id)
	{
		this.id = id;
	}

	protected String getParent()
	{
		return parent;
	}

	protected void setParent(String parent)
	{
		this.parent = parent;
	}

	protected List<SAPBORNode> getChildren()
	{
		return children;
	}

	protected void setChildren(List<SAPBORNode> children)
	{
		this.children = children;
	}

	protected String getShortName()
	{
		return shortName;
	}

	protected void setShortName(String shortName)
	{
		this.shortName = shortName;
	}

	protected String getExtName()
	{
		return extName;
	}

	protected void setExtName(String extName)
	{
		this.extName = extName;
	}

	
	protected boolean hasChild()
	{
		return hasChild;
	}

	
	protected void setHasChild(boolean hasChild)
	{
		this.hasChild = hasChild;
	}

	protected int getType()
	{
		return type;
	}

	protected void setType(int type)
	{
		this.type = type;
	}

	protected void updateProperties(String stName, String extName, String parent, int type)
	{
		this.shortName = stName;
		this.extName = extName;
		this.parent = parent;
		this.type = type;
	}

	/**
	 * Uses the external name, falling back to the short name when that is null or empty.
	 */
	protected String getName()
	{
		String name = extName;
		if(name == null || name.length() == 0)
			name = this.shortName;	
		return name;
	}

	
}
