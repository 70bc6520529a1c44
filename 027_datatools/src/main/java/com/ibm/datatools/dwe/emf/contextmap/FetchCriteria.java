/*
 * One fetch condition: a feature name, an operator string and a match value that may be any
 * Object.
 */
package com.ibm.datatools.dwe.emf.contextmap;

import org.eclipse.emf.ecore.EObject;

public interface FetchCriteria extends EObject {
    String getFeatureName();
    void setFeatureName(String value);

    String getOperator();
    void setOperator(String value);

    Object getMatchValue();
    void setMatchValue(Object value);

}
