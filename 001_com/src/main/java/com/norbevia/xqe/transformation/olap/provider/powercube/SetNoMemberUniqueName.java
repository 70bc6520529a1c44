/*
 * Sets the NoMember unique name on a hierarchy normalization decoration, for a default-member node
 * whose member is NoMember on a non-default hierarchy. passesNodeCondition walks up from the MDX
 * default member to its enclosing CogMDX group and inspects that group's olapDecorationRef
 * decoration. It accepts the node only when no name is set yet. apply then repeats the walk and
 * writes the name. apply does no null or type checks of its own, so it relies on the condition
 * having passed first for the same node.
 */
package com.norbevia.xqe.transformation.olap.provider.powercube;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyNormalizationDecoration;
import com.norbevia.xqe.ast.olap.AbstractMDXHierarchy;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

public final class SetNoMemberUniqueName extends PowerCubeTransformation
{
  public SetNoMemberUniqueName()
  {
    super();

    mName = "Set NoMemberUniqueName property on OLAPHierarchyNormalizationDecoration when required.";
    // The rule runs in pass 33 only, and only on MDX default member nodes.
    mPassNumbers = new int[] { 33 };
    mTypes = new int[] { OLAPNodeTypeEnum.MDX_DEFAULTMEMBER };
  }

  public void apply(IXQEQueryNode node, PlanningEnvironment environment)
  {
    // get the Hierarchy; required to build NoMember Unique Name
	  
    IXQEQueryNode grp = node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
    OLAPHierarchyNormalizationDecoration decoNode = 
    	(OLAPHierarchyNormalizationDecoration)grp.getPropertyValue("olapDecorationRef");
    
    // The name is the hierarchy's unique name plus a NOMEMBER suffix, e.g. [Sales].[Region]
    // becomes [Sales].[Region].[NOMEMBER].
    String mun = decoNode.getHierarchy().getUniqueName() + ".[NOMEMBER]";   
    decoNode.setNomemberUniqueNameProperty(mun);
  }

  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
  {
    XQETrace trace = environment.getTrace();

    // Make sure the data source type is correct.
    if (!super.passesNodeCondition(node, environment))
    {
      traceQueryCondition(false, "NoMember Unique Name is only required by PC.", trace);
      return false;
    }

    // confirm defaultmember is NoMember on non-default Hierarchy
    MDXDefaultMember defaultMember = (MDXDefaultMember) node;
    if (!defaultMember.getPropertyIsNoMember())
    {
      traceQueryCondition(false, "Default Member is not NoMember.", trace);
      return false;
    }
    // The first child is taken as the hierarchy that the default member belongs to.
    AbstractMDXHierarchy hierarchy = (AbstractMDXHierarchy)defaultMember.getChild(0);
    // Only members on a hierarchy other than the dimension's default hierarchy need the name.
    if (hierarchy.getHierarchy().equals(hierarchy.getHierarchy().getDimension().getDefaultHierarchy()))
    {
      traceQueryCondition(false, "Default Member is from default hierarchy.", trace);
      return false;
    }
    
    IXQEQueryNode grp = node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
    // Without a group there is no decoration for apply to update.
    if (grp == null)
    {
      traceQueryCondition(false, "Default Member is not in a CogMDXGroup.", trace);
      return false;
    }
    
    OLAPHierarchyDecoration decoNode = 
    	(OLAPHierarchyDecoration)grp.getPropertyValue("olapDecorationRef");
    
    // The type code is checked before the cast below, so a decoration of another type is rejected
    // instead of cast.
    if ((decoNode == null) ||
      (decoNode.getType() != LocalProcessingNodeTypeEnum.V5_LISTREPORT_SUMMARY_RULE))
    {
      traceQueryCondition(false, "CogMDXGroup does not have a OLAPHierarchyNormalizationDecoration.", trace);
      return false;      
    }

    OLAPHierarchyNormalizationDecoration hierNorm = (OLAPHierarchyNormalizationDecoration)decoNode;
    // If a name is already set, the rule declines, so the existing value is left unchanged and the
    // rule does not fire again on this decoration.
    if (hierNorm.getNomemberUniqueNameProperty() != null)
    {
    	traceQueryCondition(false, "OLAPHierarchyNormalizationDecoration has NoMember Unique Name.", trace);
      return false;         
    }
    
    traceQueryCondition(true, "OLAPHierarchyNormalizationDecoration needs NoMember Unique Name." ,trace);
    return true;

  }
}
