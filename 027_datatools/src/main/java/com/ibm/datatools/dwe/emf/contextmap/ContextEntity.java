/*
 * Base contract for the definition and feature context types: an ID, hidden and editable flags,
 * internationalized label and description, and a parameter list.
 */
package com.ibm.datatools.dwe.emf.contextmap;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface ContextEntity extends EObject {
    boolean isHidden();
    void setHidden(boolean value);

    String getEntityID();
    void setEntityID(String value);

    EList getParameterList();

    boolean isEditable();
    void setEditable(boolean value);

    String getI18nDesc();
    void setI18nDesc(String value);

    boolean isI18ned();
    void setI18ned(boolean value);

    String getI18nLabel();
    void setI18nLabel(String value);

    /**
     * The label and description keys have getters only; no setters are declared for them.
     */
    String getLabelKey();

    String getDescriptionKey();

}
