package com.norbevia.xqe.transformation.olap.finalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;

/**
 * This transformation removes the ROLAP relative time node, along with the
 * MDXCalculatedMemberDefinition of its calculated member reference when that
 * reference is the only one to the definition.
 *
 */
public class RemoveROLAPCalculatedMember extends Transformation 
{
  
  /** Constructor
   * 
   */
  public RemoveROLAPCalculatedMember()
  {
    mName = "Remove ROLAP relative time members.";
    mPassNumbers = new int[]{52};
    mTypes = new int[]{OLAPNodeTypeEnum.COGMDX_ROLAP_RELATIVE_TIME_MEMBER};
    
  }
  
  
  /* (non-Javadoc)
   * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
   */
  @Override
  public void apply(final IXQEQueryNode node, 
                    final PlanningEnvironment environment)
  {
    // The child categories are validated first, so a malformed node fails here before anything is
    // detached.
    node.throwOnInvalidChildCategories();
    // The definition is considered only when the node has exactly one child, which is cast as a
    // calculated member reference.
    if (node.getNumberChildren() == 1){
      MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference) node.getChild(0);
      MDXCalculatedMemberDefinition calcDef = calcRef.getDefinition();
      // The definition is removed only when this reference is its sole user; shared definitions
      // stay for the other references.
      if (calcDef.getCalcMemberRefs().size() ==1){
        calcDef.detach();
      }      
    }
    // The relative time node itself is always detached, whether or not its definition was removed.
    node.detach();
  }
}
