/*
 * EMF factory contract with one create method for each context map model type, plus access to the
 * package. Callers use the shared eINSTANCE instead of building an implementation themselves.
 */
package com.ibm.datatools.dwe.emf.contextmap;

import com.ibm.datatools.dwe.emf.contextmap.impl.ContextmapFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

public interface ContextmapFactory extends EFactory {
    /**
     * Set once, when the interface is first initialized, by ContextmapFactoryImpl.init(). As an
     * interface field it is implicitly public, static and final.
     */
    ContextmapFactory eINSTANCE = ContextmapFactoryImpl.init();

    SerializationDefinition createSerializationDefinition();
    ContextEntity createContextEntity();
    EClassToContextDefinition createEClassToContextDefinition();
    EClassifierContextDefinition createEClassifierContextDefinition();
    EFeatureContext createEFeatureContext();
    IDFeatureContext createIDFeatureContext();
    EmbeddedChildContext createEmbeddedChildContext();
    EDataTypeToContextDefinition createEDataTypeToContextDefinition();
    EPackageContextDefinition createEPackageContextDefinition();
    ChildContext createChildContext();
    ChildFeatureMatch createChildFeatureMatch();
    DynamicEFeatureContext createDynamicEFeatureContext();
    Parameter createParameter();
    FetchCriteria createFetchCriteria();
    ContextRegistry createContextRegistry();
    SortCriteria createSortCriteria();
    ContextmapPackage getContextmapPackage();

}
