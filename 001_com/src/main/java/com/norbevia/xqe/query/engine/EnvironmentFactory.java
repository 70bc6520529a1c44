/*
 * Returns a fresh PlanningEnvironment, built with its no-argument constructor, on every call.
 */
package com.norbevia.xqe.query.engine;

public class EnvironmentFactory
  implements IEnvironmentFactory
{

    public EnvironmentFactory()
    {
    }   
  
  public PlanningEnvironment createPlanningEnvironment()
  {
     return new PlanningEnvironment();
  }
}
