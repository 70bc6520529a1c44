package com.norbevia.xqe.transformation.olap.finalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXEmptySet;
import com.norbevia.xqe.ast.olap.MDXSetAliasReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/** 
 * This transformation replaces a MDXSetAliasReference with an MDXEmptySet
 * when there is no MDXSetAliasDefinition referenced by the MDXSetAliasReference.
 */

public class ReplaceMDXSetAliasReferenceWithoutDefinition extends Transformation
{
  /** Constructor
   * 
   */
  public ReplaceMDXSetAliasReferenceWithoutDefinition()
  {
    mName = "Replace with empty set a set alias without set alias definition.";
    mPassNumbers = new int[]{52};
    mTypes = new int[]{OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE};
    mMode = QTEAbstractTransformation.Mode.INDEXED;
  }
  
  /**
   * Replace the set alias reference with an empty set.
   * 
   * {@inheritDoc}
   */
  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment)
  {
    MDXSetAliasReference aliasRef = (MDXSetAliasReference)node;
    final IXQENodeFactory factory = environment.getNodeFactory();

    // The alias reference is passed to the builder so the empty set is built for that reference.
    CogMDXEmptySet emptySet = (CogMDXEmptySet) MDXBuilder.buildEmptySet(factory, aliasRef);

    node.exchange(emptySet); // replace the alias with an empty set
  }
  
  /**
   * Check if the MDXSetAliasReference has no definition.
   * 
   * {@inheritDoc}
   */  
  @Override
  public boolean passesQueryCondition(
    final IXQEQueryNode node, final PlanningEnvironment environment)
  {
    // Fetch the execution context and tracer
    final XQETrace trace = environment.getTrace();
    
    MDXSetAliasReference aliasRef = (MDXSetAliasReference)node;
    // A definition that is no longer under any MDXQuery counts as missing, so a reference to a
    // detached definition is replaced as well.
    if (aliasRef.getDefinition() == null||
        aliasRef.getDefinition().getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY) == null)
    {
      traceQueryCondition(true, "The MDX Set Alias reference has no definiton.", trace);
      return true;
    }
    else 
    {
      traceQueryCondition(false, "The MDX Set Alias reference has a definiton.", trace);
      return false;
    }
  }  
}
