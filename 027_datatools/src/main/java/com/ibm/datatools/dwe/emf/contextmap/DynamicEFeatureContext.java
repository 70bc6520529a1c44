package com.ibm.datatools.dwe.emf.contextmap;

/**
 * A Feature Context may be either be created by reflecting on a specified EClass's feature
 * (static Feature Context) or may be dynamically created to deal with a feature set in dynamic instances
 * of an EClass (Dynamic Feature Context). 
 */
public interface DynamicEFeatureContext extends EFeatureContext {
}
