/*
 * Sort entry that pairs a feature name with an order option string.
 */
package com.ibm.datatools.dwe.emf.contextmap;

import org.eclipse.emf.ecore.EObject;

public interface SortCriteria extends EObject {
    String getFeatureName();
    void setFeatureName(String value);

    String getOrderOption();
    void setOrderOption(String value);

}
