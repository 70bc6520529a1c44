package com.ibm.cognos.aurora.core.expert.inference;

/**
 * Environment factory for creating environment objects
 */
public interface IEnvironmentFactory {
    /**
     * Create a new instance of the planning environment
     */
    public PlanningEnvironment createPlanningEnvironment();
}
