/*
 * Hierarchy reference in a security view. getRules resolves each child rule ref through getRule in
 * child order and returns a new list, with null for any name that does not resolve.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

import java.util.ArrayList;
import java.util.List;

public class ROLAPMetaSecurityHierarchyRef extends ROLAPMetaHierarchyRef
{
	public List<ROLAPMetaRule> getRules()
	{
		List<ROLAPMetaRule> rules = new ArrayList<ROLAPMetaRule>();

		List<ROLAPMetaObject> childObj = this.getChildren();
		for (ROLAPMetaObject obj : childObj)
		{
			if (obj instanceof ROLAPMetaRuleRef)
			{
				ROLAPMetaRuleRef mRuleRef = (ROLAPMetaRuleRef) obj;
				ROLAPMetaRule ruleObj = mRuleRef.getRule();
				rules.add(ruleObj);
			}
		}
		return rules;
	}
}
