package com.ibm.datatools.dwe.emf.contextmap;

import com.ibm.datatools.dwe.emf.util.ICtxObjectChangeListener;

import org.eclipse.emf.ecore.EClass;

/**
 * An EClass context describes the context used by the serializers, deserializers and data access
 * classes.  These contexts can be used to guide I18n/User Experience providers.
 * It can also be used to provide geenric access to feature names and 
 * other metadata for an EClass's attributes. Also can be used to guide an editor/viewer
 * (user experience provider) with respect to validation. 
 * 
 */
public interface EClassToContextDefinition extends EClassifierContextDefinition {
    String getCtxItemProviderAdapterClass();
    void setCtxItemProviderAdapterClass(String value);

    String getCtxObjectChangeListenerClass();
    void setCtxObjectChangeListenerClass(String value);

    /**
     * The generated EClass can be set here, whereas the inherited getOriginalEClass returns an
     * EClassifier and has no setter.
     */
    EClass getGeneratedEClass();
    void setGeneratedEClass(EClass value);

    /**
     * Has no setter, unlike the listener class name held as a String above.
     */
    ICtxObjectChangeListener getChangeListener();

}
