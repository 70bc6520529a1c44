/*
 * Default factory whose createPlanningEnvironment builds a new PlanningEnvironment on every call,
 * keeping no shared state.
 */
package com.ibm.cognos.aurora.core.expert.inference;

/**
 * Default environment factory implementation
 */
public class EnvironmentFactory implements IEnvironmentFactory {

    @Override
    public PlanningEnvironment createPlanningEnvironment() {
        return new PlanningEnvironment();
    }
}
