package com.norbevia.xqe.transformation.olap.optimization.generate;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.edgemapping.BuildXOLAPEdgeMappingUtilities;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqeqte.QTESharedPassNumbers;

//  Replaces GENERATE over a set holding a single member by the second operand,
//  evaluated with that member added to its context.

public class OptimizeGenerateOnSingleMember extends Transformation
{
  /**
   * Key under which calculated and default members record replacements made by this
   * transformation.
   */
  public static final String OPTIMIZE_GENERATE_ON_SINGLE_MEMBER = "replacementsForOptimizeGenerateOnSingleMember";

  public OptimizeGenerateOnSingleMember(QTESharedPassNumbers sharedPassNumbers)
  {
    super(sharedPassNumbers);
    
    mName = "Replace GENERATE( { member1 }, FUNCTION( CURRENTMEMBER, ... ) ) by FUNCTION( { member1 }, ... )";
    
    int [] types = { OLAPNodeTypeEnum.MDX_GENERATE };
    mTypes = types;
  }
  
  @Override
	public void apply(IXQEQueryNode targetNode, PlanningEnvironment env)
  {
    IXQENodeFactory factory = env.getNodeFactory();
    
    IXQEQueryNode set = targetNode.getChild(0);
   
    // we know this is true
    boolean checkTIND =  set.getType() == OLAPNodeTypeEnum.MDX_SET && set.getNumberChildren() == 1;
    boolean TIND = false;
    if (checkTIND)
      {
        TIND = set.getChild(0).getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE;
      }
    
    // GENERATE({calculated member}, CURRENTMEMBER set) is just the first set, so it replaces the
    // node without the context insertion below.
    if (checkTIND && TIND)
    {
      // GENERATE( { member1 }, CURRENTMEMBER ) is the first set itself
      AbstractMDXNode secondChild = (AbstractMDXNode)targetNode.getChild(1);
      if (secondChild.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) && BuildXOLAPEdgeMappingUtilities.isCurrentMemberSet((AbstractMDXSet)secondChild))
      {
        set = targetNode.detachChild(0);
        targetNode.getParent().exchangeChildNode(targetNode, set, false);
        return;
      }
    }
    // projectsDuplicates on the GENERATE node reflects whether its result may hold duplicates; if
    // not, and the body may produce them, the body is wrapped in a DISTINCT node (type 1033).
    boolean distinct = ((AbstractMDXSet)targetNode).projectsDuplicates();
    
    // The member is detached before the body so that it can be attached to the body's context
    // afterwards.
    AbstractMDXMember member = (AbstractMDXMember)targetNode.getChild(0).detachChild(0);
    AbstractMDXNode expr = (AbstractMDXNode)targetNode.detachChild(1);
    
    if (!distinct && ((AbstractMDXSet)expr).projectsDuplicates())
    {
      // Avoid inserting a DISTINCT node whenever possible.
      
      AbstractMDXNode temp = expr;
      
      expr = (AbstractMDXNode)factory.createNode(OLAPNodeTypeEnum.MDX_DISTINCT);
      expr.addChild(temp);
    }
    
    // preserve DFSLAggrSet
    if (targetNode.getPropertyValue("DFSLAggrSet") != null)
    {
      expr.setPropertyValue("DFSLAggrSet", targetNode.getPropertyValue("DFSLAggrSet"));        
    }
    
    targetNode.getParent().exchangeChildNode(targetNode, expr, false);
    
    // calculated members record their replacement for this transformation
    if (member.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
    {
      // unless the expression is flagged as a non-detail group body value
      Boolean pprop = (Boolean)expr.getPropertyValue("nonDetailGroupBodyValue");
      // A null property counts as false, so recording applies unless the flag is explicitly TRUE.
      if ((pprop == null || !pprop.equals(Boolean.TRUE)))
        member.setRecordReplacementMembersForTransformation(OPTIMIZE_GENERATE_ON_SINGLE_MEMBER);
    }

    // default members always record their replacement
    if (member.getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER)
    {
      member.setRecordReplacementMembersForTransformation(OPTIMIZE_GENERATE_ON_SINGLE_MEMBER);
    }
    
    // Evaluates the body with the single member placed into context, in place of iterating
    // CURRENTMEMBER.
    MDXBuilder.insertTNodeAddMemberToContext(factory, expr, member);
    
    // Locks planning for node type 1140 after this rewrite.
    env.enableLockNodeQueryPlanning(OLAPNodeTypeEnum.TNODE_ADD_MEMBER_TO_CONTEXT_FOR_SET);
  }

  @Override
  public boolean passesNodeCondition(IXQEQueryNode targetNode, PlanningEnvironment env)
  {
    XQETrace trace = env.getTrace();

    // Throws instead of returning false, so malformed children abort planning.
    targetNode.throwOnInvalidChildCategories();
    
    boolean status = false;
    
    // Waits while any head-suppression node remains below; a later pass can retry once
    // ApplyHeadSuppression has removed it.
    IXQEQueryNode hs = targetNode.getFirstDescendantOfTypeOrdered(OLAPNodeTypeEnum.TNODE_APPLY_HEAD_SUPPRESSION, false); //we only need to check and see if we find it if there are HS node under the set expression.  
    if ( hs != null)
    {
      traceNodeCondition(status, "This transformation should wait that ApplyHeadSuppression resolves the head supression TNode", trace);
      return status;
    }
    
    IXQEQueryNode set = targetNode.getChild(0);
    
    boolean isSetOneChild = set.getType() == OLAPNodeTypeEnum.MDX_SET && set.getNumberChildren() == 1;
    boolean hasDM = false;
    if (isSetOneChild)
      {
        // Accepts a single child of type 1013, 1067 or 1077; any other single member is refused.
        hasDM = set.getChild(0).getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE || set.getChild(0).getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER || set.getChild(0).getType() == OLAPNodeTypeEnum.MDX_DEFAULTMEMBER;
      }
    // the first set must hold a single base, default or calculated member
    if ( isSetOneChild && hasDM)
      status = true;
    
    if (!status)
      traceNodeCondition(status, "The expression is not a valid one to optimize.", trace);
    
 
    return status;
  }
}
