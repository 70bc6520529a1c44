/*
 * Holds a key, name, value, label and comments as strings; the key and value are read through
 * getKey_2 and getValue_2.
 */
package com.ibm.datatools.dwe.emf.contextmap;

import org.eclipse.emf.ecore.EObject;

public interface Parameter extends EObject {
    String getKey_2();
    void setKey(String value);

    String getName();
    void setName(String value);

    String getValue_2();
    void setValue(String value);

    String getLabel();
    void setLabel(String value);

    String getComments();
    void setComments(String value);

}
