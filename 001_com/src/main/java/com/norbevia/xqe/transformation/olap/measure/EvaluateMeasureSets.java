package com.norbevia.xqe.transformation.olap.measure;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;

/**
 * Evaluate measure sets. The node condition never passes, so this
 * transformation is never applied.
 * 
 * @lp.category olap
 * @lp.alias EvaluateMeasureSets
 * 
 */
public final class EvaluateMeasureSets extends Transformation 
{
  /**
   * Initialize this transformation.
   */
  public EvaluateMeasureSets() 
  {
    // Registered for pass 3 on node type 1067's query ancestor type 1002, but passesNodeCondition
    // always returns false, so apply is never reached.
    mName = "Evaluate Measure Sets";
    
    int[] passNumbers = 
    {
      3
    };
    mPassNumbers = passNumbers;
    
    int[] nodeTypes = 
    {
      OLAPNodeTypeEnum.MDX_QUERY
    };
    mTypes = nodeTypes;
  }
  
  /**
   * @see com.norbevia.xqe.query.engine.Transformation#apply
   */
  @Override
  public void apply( IXQEQueryNode node, PlanningEnvironment planningEnvironment ) 
  {
  }
  
  /**
   * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition
   */
  @Override
  public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment planningEnvironment ) 
  {
    // Always false: the transformation is effectively disabled and apply intentionally does
    // nothing.
    return false;
  }


}
