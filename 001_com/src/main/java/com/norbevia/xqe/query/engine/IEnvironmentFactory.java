/*
 * Declares a factory whose one method produces a PlanningEnvironment.
 */
package com.norbevia.xqe.query.engine;

public interface IEnvironmentFactory
{
    PlanningEnvironment createPlanningEnvironment();
}
