/*
 * Rewrites a GENERATE node whose second operand is a set holding only the current member into its
 * first operand, since each member of that operand then yields just itself. passesNodeCondition
 * checks the shape, the projected hierarchies and the duplicate handling before apply runs, and
 * apply relies on those checks without repeating them.
 */
package com.norbevia.xqe.transformation.olap.optimization.generate;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXGenerate;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTESharedPassNumbers;

// MDXGenerate(A,MDXSet(MDXCurrentMember)) = A
// If A is not duplicate set and MDXGenerate is not ALL set; Or A does not project duplicates
public final class OptimizeGenerateCurrentMember extends Transformation
{
 
  public OptimizeGenerateCurrentMember(QTESharedPassNumbers sharedPassNumbers)
  {
    super(sharedPassNumbers);
    
    mName = "Optimize Generate Current Member.";
    
    int [] types = { OLAPNodeTypeEnum.MDX_GENERATE };
    mTypes = types;
  }
  
  @Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
  {
    // The first operand is detached before the swap so it no longer hangs under the GENERATE node
    // being dropped; the second operand is discarded along with that node.
    IXQEQueryNode set = node.detachChild(0);
    node.getParent().exchangeChildNode(node, set);
  }
  
  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
  {
    XQETrace trace = environment.getTrace();
    
    if (!node.validateChildCategories())
    {
      traceNodeCondition(false, "The child nodes of the MDXGenerate node are invalid.", trace);
      return false;
    }
        
    if (node.getChild(1).getType() != OLAPNodeTypeEnum.MDX_SET)
    {
      traceNodeCondition(false, "The second operand of the target MDXGenerate node is not an MDXSet node.", trace);
      return false;
    }
    
    // Checking the child count first matters: a set like {CurrentMember, X} would add X for each
    // member, so the result would no longer equal the first operand.
    if (node.getChild(1).getNumberChildren() != 1 || node.getChild(1).getChild(0).getType() != OLAPNodeTypeEnum.MDX_CURRENTMEMBER)
    {
      traceNodeCondition(false, "The second operand of the target MDXGenerate node is not an MDXSet node with a single MDXCurrentMember child node.", trace);
      return false;
    }
    
    MDXHierInfo setHierInfo = ((AbstractMDXSet)node.getChild(0)).getHierarchyInfo();
    MDXHierInfo currMemHierInfo = ((AbstractMDXSet)node.getChild(1)).getHierarchyInfo();
      
    // The current member must belong to the hierarchy the first set projects; otherwise each step
    // returns the current member of some other hierarchy rather than the iterated member.
    if (!setHierInfo.compareProjectedHierarchies(currMemHierInfo))
    {
      traceNodeCondition(false, "The first and second operands of the target MDXGenerate node do not project the same hierarchy.", trace);
      return false;
    }

    // Without ALL, GENERATE drops duplicates, so returning a first operand that projects
    // duplicates would change the result; with ALL, or with a duplicate-free first operand, the
    // two are equal.
    if (!((MDXGenerate)node).getAll() && ((AbstractMDXSet)node.getChild(0)).projectsDuplicates())
    {
      traceNodeCondition(false, "The target MDXGenerate node does not project duplicates and the first set operand does project duplicates.", trace);
      return false;
    }
          
    traceNodeCondition(false, "The transformation is applicable to the target node.", trace);    
        
    return true;
  }
}
