/*
 * Base for transformations limited to the "PC" and "TM" provider codes; the constructor hands both
 * codes to ProviderTransformation, and the node condition defers entirely to the superclass check.
 */
package com.norbevia.xqe.transformation.olap.provider.powercube;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.olap.provider.ProviderTransformation;

public abstract class PowerCubeTransformation extends ProviderTransformation
{

  public PowerCubeTransformation()
  {
    // Subclasses inherit these two codes as the data source types the superclass check accepts.
    super(new String[] { "PC", "TM" });
  }

  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
  {
    // Make sure the data source type is correct.
    if (!super.passesNodeCondition(node, environment))
    {
      return false;
    }
    
    return true;
  }
}
