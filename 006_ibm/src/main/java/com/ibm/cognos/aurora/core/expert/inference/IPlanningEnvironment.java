/*
 * Exposes a planning environment's settings as a map from string names to values.
 */
package com.ibm.cognos.aurora.core.expert.inference;

import java.util.Map;

public interface IPlanningEnvironment {
    public Map<String, Object> getProperties();

}
