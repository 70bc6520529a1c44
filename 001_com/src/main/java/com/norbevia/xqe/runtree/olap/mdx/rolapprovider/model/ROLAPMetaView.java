/*
 * Represents a named security view. getRules gathers the rules of all security dimension refs
 * among its children. containsSecurityLookupRules reports whether any lookup rule among them
 * belongs to the given hierarchy. Both methods treat a null child list as having no rules.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

import java.util.ArrayList;
import java.util.List;

public class ROLAPMetaView extends ROLAPMetaObject
{
	public List<ROLAPMetaRule> getRules()
	{
		List<ROLAPMetaRule> allRules = new ArrayList<ROLAPMetaRule>();

		List<ROLAPMetaObject> childObjs = this.getChildren();
		
		if (childObjs == null)
			return allRules;

		for (ROLAPMetaObject obj : childObjs)
		{
			if (obj instanceof ROLAPMetaSecurityDimensionRef)
			{
				ROLAPMetaSecurityDimensionRef dimRef = (ROLAPMetaSecurityDimensionRef) obj;
				allRules.addAll(dimRef.getRules());
			}
		}

		return allRules;
	}

	public boolean containsSecurityLookupRules(String hierarchyName)
	{
		List<ROLAPMetaObject> childObjs = this.getChildren();

		if (childObjs == null)
			return false;

		for (ROLAPMetaObject obj : childObjs)
		{
			if (obj instanceof ROLAPMetaSecurityDimensionRef)
			{
				ROLAPMetaSecurityDimensionRef dimRef = (ROLAPMetaSecurityDimensionRef) obj;
				List<ROLAPMetaRule> viewRules = dimRef.getRules();
				for (ROLAPMetaRule metaRule : viewRules)
				{
					// Null entries, from rule refs that did not resolve, are skipped.
					if (metaRule != null && metaRule.isSecurityLookupRule())
					{
						String ruleHierarchy = metaRule.getDimensionHierarchy().getHierarchyName();
						// Hierarchy names are compared ignoring case, so "Sales" matches "SALES".
						if (ruleHierarchy.equalsIgnoreCase(hierarchyName))
							return true;
					}
				}
			}
		}

		return false;
	}
}
