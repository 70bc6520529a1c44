/*
 * Feature context that also records the name of its parent type.
 */
package com.ibm.datatools.dwe.emf.contextmap;

public interface IDFeatureContext extends EFeatureContext {
    String getParentTypeName();
    void setParentTypeName(String value);

}
