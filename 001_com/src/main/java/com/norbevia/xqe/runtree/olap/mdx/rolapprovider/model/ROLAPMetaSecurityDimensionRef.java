/*
 * Dimension reference inside a security view. getRules collects rules from hierarchy refs and
 * direct rule refs in child order. captureContents records whether this is the measures dimension,
 * then releases the DOM node.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

import java.util.ArrayList;
import java.util.List;

public class ROLAPMetaSecurityDimensionRef extends ROLAPMetaDimensionRef
{
	private boolean isMeasures = false;

	public List<ROLAPMetaRule> getRules()
	{
		List<ROLAPMetaRule> allRules = new ArrayList<ROLAPMetaRule>();
		List<ROLAPMetaObject> childObj = this.getChildren();

		for (ROLAPMetaObject obj : childObj)
		{
			if (obj instanceof ROLAPMetaSecurityHierarchyRef)
			{
				ROLAPMetaSecurityHierarchyRef hierRef = (ROLAPMetaSecurityHierarchyRef) obj;
				allRules.addAll(hierRef.getRules());
			}
			else if (obj instanceof ROLAPMetaRuleRef)
			{
				ROLAPMetaRuleRef mRuleRef = (ROLAPMetaRuleRef) obj;
				ROLAPMetaRule ruleObj = mRuleRef.getRule();
				// Added as returned, so the list holds null for a name that does not resolve.
				allRules.add(ruleObj);
			}
		}

		return allRules;
	}

	public void captureContents()
	{
		super.captureContents();
		setIsMeasures();
		this.clearDOMNode();
	}

	private void setIsMeasures()
	{
		String measureDimensionName = this.getMetaCubeModel().getMeasureDimensionName();
		// True only when the name equals the cube model's measure dimension name and the category
		// is exactly "private"; the same name with any other category gives false.
		isMeasures = (this.getName().equals(measureDimensionName) && this.getDimensionCategory().equals("private"));
	}
	
	public boolean isMeasures(){
		return isMeasures;
	}
}
