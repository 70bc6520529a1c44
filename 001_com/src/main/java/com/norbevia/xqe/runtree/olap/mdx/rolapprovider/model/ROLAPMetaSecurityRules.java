/*
 * Holds rule definitions. getRules returns a new list of the ROLAPMetaRule children in order,
 * which ROLAPMetaRuleRef searches by name, and getName returns a fixed name.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

import java.util.ArrayList;
import java.util.List;

public class ROLAPMetaSecurityRules extends ROLAPMetaObject
{
	public List<ROLAPMetaRule> getRules()
	{
		List<ROLAPMetaObject> childList = this.getChildren();
		List<ROLAPMetaRule> ruleList = new ArrayList<ROLAPMetaRule>();

		for (ROLAPMetaObject obj : childList)
		{
			if (obj instanceof ROLAPMetaRule)
			{
				ruleList.add((ROLAPMetaRule) obj);
			}
		}
		return ruleList;
	}
	
	public String getName() {
		return "ROLAPMetaSecurityRules";
	}
}
