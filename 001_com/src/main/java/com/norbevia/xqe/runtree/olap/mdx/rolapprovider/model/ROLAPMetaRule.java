/*
 * Models a security rule node. captureContents stores the raw "type" and "securityType" strings,
 * which getType and getSecurityType map to enums, with none as the default. The getters return the
 * first grant or deny child, and the setters change only that first child. getDimensionHierarchy
 * walks up to the nearest hierarchy, dimension or facts ancestor and caches what it builds.
 * isSecurityLookupRule checks the grant, or the deny when there is no grant.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

import java.util.ArrayList;
import java.util.List;

public class ROLAPMetaRule extends ROLAPMetaObject
{
	
	/**
	 * self yields false from both checks. self_and_ascendants_descendants yields true from both,
	 * and each of the other two constants yields true from one check only.
	 */
	public enum Scope
	{ 
		self, 
		self_and_ascendants,
		self_and_descendants,
		self_and_ascendants_descendants;
		
		public boolean addDescendants()
		{
		  return (self_and_descendants == this || self_and_ascendants_descendants == this);
		}
		
		public boolean addAscendants()
		{
          return (self_and_ascendants == this || self_and_ascendants_descendants == this);
		}
	};
	   
	public enum RuleType
	{
		deny_self_and_descendants,
		basic,
		none
	};
	
	public enum SecurityType
	{
		value,
		member,
		attribute,
		dimension,
		none
	};
	
	/**
	 * Filled lazily by getDimensionHierarchy. It stays null when no qualifying ancestor exists, so
	 * the walk repeats on every call.
	 */
	private ROLAPSecurityDimHierarchy	dimHierarchy = null;
	/**
	 * Raw attribute strings set by captureContents; they are parsed again on each getType or
	 * getSecurityType call.
	 */
	private String						strRuleType = null;
	private String						strSecurityType = null;
	
	public ROLAPMetaGrant getGrant()
	{
		List<ROLAPMetaObject> childList = this.getChildren();
		for (ROLAPMetaObject obj : childList)
		{
			if (obj instanceof ROLAPMetaGrant)
			{
				return (ROLAPMetaGrant) obj;
			}
		}
		return null;
	}
	
	public String getGrantExpression()
	{
		String text = null;
		ArrayList<ROLAPMetaObject> childList = this.getChildren();
		for (ROLAPMetaObject obj : childList)
		{
			if (obj instanceof ROLAPMetaGrant)
			{
				text = ((ROLAPMetaGrant)obj).getExpression();
				break;
			}
		}
		return text;
	}

	public ROLAPMetaDeny getDeny()
	{
		List<ROLAPMetaObject> childList = this.getChildren();
		for (ROLAPMetaObject obj : childList)
		{
			if (obj instanceof ROLAPMetaDeny)
			{
				return (ROLAPMetaDeny) obj;
			}
		}
		return null;
	}

	public String getDenyExpression()
	{
		String text = null;
		List<ROLAPMetaObject> childList = this.getChildren();
		for (ROLAPMetaObject obj : childList)
		{
			if (obj instanceof ROLAPMetaDeny)
			{
				text = ((ROLAPMetaDeny)obj).getExpression();
				break;
			}
		}
		return text;
	}

	// This ROLAPMetaRule can be part of a hierarchy, a dimension or the facts
	public ROLAPSecurityDimHierarchy getDimensionHierarchy()
	{
		if (dimHierarchy == null)
		{
			ROLAPMetaObject parent = this.getParent();
			// The nearest qualifying ancestor wins: a rule under a hierarchy that sits inside a
			// dimension gets the hierarchy. The loop ends once dimHierarchy is set or the root is
			// passed.
			while (dimHierarchy == null && parent != null)
			{
			        if (parent instanceof ROLAPMetaHierarchy)
			        {
					dimHierarchy = new ROLAPSecurityDimHierarchy((ROLAPMetaHierarchy) parent);
				}
				else if (parent instanceof ROLAPMetaDimension)
				{
					dimHierarchy = new ROLAPSecurityDimHierarchy((ROLAPMetaDimension) parent);
				}
				else if (parent instanceof ROLAPMetaFacts)
				{
					// For facts, the cube model's measure dimension name is used instead of the
					// parent node.
					dimHierarchy = new ROLAPSecurityDimHierarchy(this.getMetaCubeModel().getMeasureDimensionName());
				}
				else
				{
					parent = parent.getParent();
					continue;
				}
			
			}
		}
		return dimHierarchy;
	}

	public RuleType getType()
	{
	  if (strRuleType != null && strRuleType.length() > 0)
	  {
		  // valueOf needs an exact, case-sensitive constant name: "basic" gives basic, while
		  // "Basic" throws IllegalArgumentException.
		  return RuleType.valueOf(strRuleType);
	  }
	  
	  return RuleType.none;
	}
		
	public SecurityType getSecurityType()
	{
	  if (strSecurityType != null && strSecurityType.length() > 0)
	  {
		  // Same exact-name rule as getType; an empty or absent attribute gives none.
		  return SecurityType.valueOf(strSecurityType);
       }
	  
	  return SecurityType.none;
	}

	public void captureContents()
	{
		super.captureContents();
        // Until this runs, both strings are null and the enum getters return none.
        strRuleType = captureAttribute("type");
        strSecurityType = captureAttribute("securityType");
	}

	public void setGrantExpression(String text)
	{
		// Only the first grant child is updated; with no grant child nothing changes.
		for(ROLAPMetaObject child : getChildren())
		{
			if (child instanceof ROLAPMetaGrant)
			{
				((ROLAPMetaGrant)child).setExpressionText(text);
				break;
			}
		}
	}

	public void setDenyExpression(String text)
	{
		for(ROLAPMetaObject child : getChildren())
		{
			if (child instanceof ROLAPMetaDeny)
			{
				((ROLAPMetaDeny)child).setExpressionText(text);
				break;
			}
		}
	}
	
	public boolean isSecurityLookupRule()
	{
		// A rule is a lookup rule when its grant (or, without a grant, its deny) has lookup table query items
		ROLAPMetaGrant grantElem = getGrant();
		if (grantElem != null)
		{
			// Any non-null value counts as lookup items; the contents are not inspected.
			if (grantElem.getLookupTableQueryItems() != null)
			{
				return true;
			}
		}
		else
		{
			// The deny child decides only when there is no grant child.
			ROLAPMetaDeny denyElem = getDeny();
			if (denyElem.getLookupTableQueryItems() != null)
			{
				return true;
			}
		}
		return false;
	}

}
