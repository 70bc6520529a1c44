package com.norbevia.xqe.transformation.olap.finalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXSetAliasDefinition;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/** 
 * This transformation removes the MDXSetAliasDefinition if there are no
 * MDXSetAliasReferences to the MDXSetAliasDefinition.
 */

public class RemoveUnreferencedMDXSetAliasDefinition extends Transformation
{
  /** Constructor
   * 
   */
  public RemoveUnreferencedMDXSetAliasDefinition()
  {
    mName = "Remove MDX Set Alias Definition when there are no references.";
    mPassNumbers = new int[]{52};
    mTypes = new int[]{OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION};
    // This runs in indexed mode, so definitions are visited by type index rather than by walking
    // the tree.
    mMode = QTEAbstractTransformation.Mode.INDEXED;
  }
  
  /** 
   * 
   * {@inheritDoc}
   * @see com.norbevia.xqe.query.engine.Transformation#apply(IXQEQueryNode, PlanningEnvironment)
   */
  @Override
  public void apply(IXQEQueryNode node, 
                    PlanningEnvironment environment)
  {
    // It runs only when the reference list is empty, so no reference is left pointing at the
    // removed node.
    node.extract();
  }
  
  /** Test for the case when the MDXSetAliasDefinition has no 
   *  references anymore
   * 
   * {@inheritDoc}
   * @see com.norbevia.xqe.query.engine.Transformation#passesQueryCondition(IXQEQueryNode, PlanningEnvironment)
   * 
   * @return true if there are no references
   */
  @Override
  public boolean passesQueryCondition(final IXQEQueryNode node,
                           final PlanningEnvironment environment)
  {
    boolean status = false;

    final XQETrace trace = environment.getTrace();
    
    MDXSetAliasDefinition aliasDef = (MDXSetAliasDefinition) node;

    // A single remaining reference is enough to keep the definition.
    if (aliasDef.getSetAliasRefs().size() > 0) 
    {
      traceQueryCondition(status, "The MDX Set Alias Definition still has references.", trace);
    } 
    else 
    {
      status = true;
      traceQueryCondition(status, "The definition has no references. Set Alias Definition will be removed.", trace);  
    }
    return status;
  }
  
}
