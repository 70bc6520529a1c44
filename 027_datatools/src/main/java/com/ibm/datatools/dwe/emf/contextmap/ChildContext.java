/*
 * Declares a feature context that describes a child type under a parent. It holds the child's type
 * name, label and image, and the context definition for the child. It also holds the child
 * features to match, default cascade flags for delete, retrieve, save and update, and flags that
 * enable adding and deleting children. As an EFeatureContext it also carries every feature and
 * entity attribute.
 */
package com.ibm.datatools.dwe.emf.contextmap;

import org.eclipse.emf.common.util.EList;

public interface ChildContext extends EFeatureContext {
    String getChildTypeName();
    void setChildTypeName(String value);

    /**
     * No setter is declared, so the match list is changed only through the returned EList.
     */
    EList getChildFeatureMatchList();

    /**
     * Typed as EClassToContextDefinition, so the child's definition is EClass-based rather than a
     * data type definition.
     */
    EClassToContextDefinition getChildContextDefinition();
    void setChildContextDefinition(EClassToContextDefinition value);

    boolean isCascadeDeleteByDefault();
    void setCascadeDeleteByDefault(boolean value);

    boolean isCascadeRetrieveByDefault();
    void setCascadeRetrieveByDefault(boolean value);

    boolean isCascadeSaveByDefault();
    void setCascadeSaveByDefault(boolean value);

    boolean isCascadeUpdateByDefault();
    void setCascadeUpdateByDefault(boolean value);

    String getGenerateSubTypesContextsFromPkgURI();
    void setGenerateSubTypesContextsFromPkgURI(String value);

    EList getGeneratedSubTypes();

    boolean isChildByReference();
    void setChildByReference(boolean value);

    String getChildTypeLabel();
    void setChildTypeLabel(String value);

    String getChildTypeImage();
    void setChildTypeImage(String value);

    boolean isAddVirtualFolder();
    void setAddVirtualFolder(boolean value);

    boolean isAddChildEnabled();
    void setAddChildEnabled(boolean value);

    boolean isDeleteChildEnabled();
    void setDeleteChildEnabled(boolean value);

    String getDefaultInstanceContextType();
    void setDefaultInstanceContextType(String value);

}
