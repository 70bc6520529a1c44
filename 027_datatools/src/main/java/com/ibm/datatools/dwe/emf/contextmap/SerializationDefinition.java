package com.ibm.datatools.dwe.emf.contextmap;

import java.util.Map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EPackage;

public interface SerializationDefinition extends ContextEntity {
    String getDefaultPropertiesFile();
    void setDefaultPropertiesFile(String value);

    /**
     * Context Definitions are stored here. The cross reference is used to identify
     * an EClass, EDataTypeClass or EPackage that is used to define a context.This may
     * be a Java interface, class or data type or it may be a structural EClass or EDataType
     * or an EPackage declaration
     */
    EList getContextDefinitionList();

    EMap getDataTypeContextDefinitionMap();

    EMap getTypeContextDefinitionMap();

    EMap getDatatypeClassifierIDDefinitionMap();

    EList getPkgContextDefinitionList();

    String getId();
    void setId(String value);

    EMap getEClassIDDefinitionMap();

    EMap getParamMap();

    EList getDataTypeContextDefinitionList();

    /**
     * Read-only and typed as a single EPackage, not as a map.
     */
    EPackage getPackageRegistry();

    void setResourceClassLoader(ClassLoader value);

    ClassLoader getResourceClassLoader();

    /**
     * A plain raw java.util.Map rather than an EMap, and unlike the maps above it can be replaced
     * whole through its setter.
     */
    Map getUserDataMap();
    void setUserDataMap(Map value);

}
