/*
 * Feature context that adds only the name of a child feature to match.
 */
package com.ibm.datatools.dwe.emf.contextmap;

public interface ChildFeatureMatch extends EFeatureContext {
    String getChildFeatureName();
    void setChildFeatureName(String value);

}
