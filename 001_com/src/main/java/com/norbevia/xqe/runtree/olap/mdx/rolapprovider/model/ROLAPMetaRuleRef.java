/*
 * Resolves a rule reference by name to a rule defined elsewhere in the model. Under a security
 * hierarchy ref, the rules come from the cube model's facts when the enclosing dimension ref is
 * the measures dimension, and otherwise from the referenced hierarchy. Under any other parent,
 * that parent is cast to a security dimension ref and its dimension's rules are used.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

public class ROLAPMetaRuleRef extends ROLAPMetaObject
{
  public ROLAPMetaRule getRule()
  {
    String ruleName = this.getName();
    ROLAPMetaSecurityRules securityRules = null;

    ROLAPMetaObject parent = getParent();
    if (parent instanceof ROLAPMetaSecurityHierarchyRef)
    {
      ROLAPMetaSecurityHierarchyRef hierRef = (ROLAPMetaSecurityHierarchyRef) getParent();
      // Hierarchy refs sit inside dimension refs, so the grandparent is cast to the dimension ref.
      ROLAPMetaSecurityDimensionRef dimRef = (ROLAPMetaSecurityDimensionRef) getParent().getParent();
      ROLAPMetaHierarchy metaHierarchy = null;
      if (dimRef.isMeasures())
      {
	  ROLAPMetaFacts facts = (ROLAPMetaFacts) this.getMetaCubeModel().getFirstChildByType(ROLAPMetaFacts.class);
	  // Without a facts child, securityRules stays null and getRule returns null.
	  if (facts != null)
		  securityRules = facts.getSecurityRules();
	  
      }
      else
      {
	  metaHierarchy = hierRef.getHierarchy(dimRef.getName(), dimRef.getDimensionCategory());
          securityRules = metaHierarchy.getSecurityRules();
      }
    }
    else
    {
      ROLAPMetaSecurityDimensionRef dimRef = (ROLAPMetaSecurityDimensionRef) this.getParent();
      ROLAPMetaDimension metaDimension = dimRef.getDimension();
      securityRules = metaDimension.getSecurityRules();
    }
    
    ROLAPMetaRule rule = null;
    if (securityRules != null)
    {
      for (ROLAPMetaRule r : securityRules.getRules())
      {
        // Names are compared case-sensitively, and the first match is returned.
        if (ruleName.equals(r.getName()))
        {
          rule = r;
          break;
        }
      }
    }
    return rule;
  }
}
