/*
 * Contract for a context definition tied to an EMF classifier, named by package URI, class name
 * and type name. It holds lists of feature contexts, ID feature contexts, dynamic features and
 * child contexts, alongside EMap lookups for features, ID features and child contexts. It also
 * keeps default criteria strings, label and ID feature names, and a resolved flag.
 */
package com.ibm.datatools.dwe.emf.contextmap;

import com.ibm.datatools.dwe.emf.util.IContextAdapter;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClassifier;

public interface EClassifierContextDefinition extends ContextEntity {
    String getContextAdapterClass();
    void setContextAdapterClass(String value);

    /**
     * Three separate default strings are kept: general, select and sort criteria, each with its
     * own setter.
     */
    String getDefaultCriteriaString();
    void setDefaultCriteriaString(String value);

    String getDefaultSelectCriteriaString();
    void setDefaultSelectCriteriaString(String value);

    String getDefaultSortCriteriaString();
    void setDefaultSortCriteriaString(String value);

    String getTypeName();
    void setTypeName(String value);

    /**
     * None of the list and map accessors here has a setter, so their contents change only through
     * the returned EList or EMap.
     */
    EList getAllFeatureNamesList();

    EList getChildContextList();

    EMap getChildContextLookup();

    String getContextName();
    void setContextName(String value);

    EList getDynamicFeatureList();

    String getEClassName();
    void setEClassName(String value);

    String getEPkgUri();
    void setEPkgUri(String value);

    EMap getFeatLookup();

    EList getFeatureContextList();

    String getGeneratedIDFeatureName();
    void setGeneratedIDFeatureName(String value);

    EMap getIdFeatLookup();

    EList getIdFeatureContextList();

    String getLabelFeatureName();
    void setLabelFeatureName(String value);

    EList getOrderedChildCtxHierarchyList();

    boolean isResolved();
    void setResolved(boolean value);

    String getTypeDescription();
    void setTypeDescription(String value);

    String getTypeImage();
    void setTypeImage(String value);

    String getTypeLabel();
    void setTypeLabel(String value);

    EList getExtendsList();

    String getItemProviderAdapterClass();
    void setItemProviderAdapterClass(String value);

    EList getEmbeddedContainmentList();

    /**
     * The original classifier and the adapter have getters only, so neither can be assigned
     * through this interface.
     */
    EClassifier getOriginalEClass();

    IContextAdapter getAdapter();

}
