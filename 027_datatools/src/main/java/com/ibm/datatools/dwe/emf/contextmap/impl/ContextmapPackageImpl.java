package com.ibm.datatools.dwe.emf.contextmap.impl;

import com.ibm.datatools.dwe.emf.contextmap.ChildContext;
import com.ibm.datatools.dwe.emf.contextmap.ChildFeatureMatch;
import com.ibm.datatools.dwe.emf.contextmap.ContextEntity;
import com.ibm.datatools.dwe.emf.contextmap.ContextRegistry;
import com.ibm.datatools.dwe.emf.contextmap.ContextmapFactory;
import com.ibm.datatools.dwe.emf.contextmap.ContextmapPackage;
import com.ibm.datatools.dwe.emf.contextmap.DynamicEFeatureContext;
import com.ibm.datatools.dwe.emf.contextmap.EClassToContextDefinition;
import com.ibm.datatools.dwe.emf.contextmap.EClassifierContextDefinition;
import com.ibm.datatools.dwe.emf.contextmap.EDataTypeToContextDefinition;
import com.ibm.datatools.dwe.emf.contextmap.EFeatureContext;
import com.ibm.datatools.dwe.emf.contextmap.EPackageContextDefinition;
import com.ibm.datatools.dwe.emf.contextmap.EmbeddedChildContext;
import com.ibm.datatools.dwe.emf.contextmap.FetchCriteria;
import com.ibm.datatools.dwe.emf.contextmap.IDFeatureContext;
import com.ibm.datatools.dwe.emf.contextmap.Parameter;
import com.ibm.datatools.dwe.emf.contextmap.SerializationDefinition;
import com.ibm.datatools.dwe.emf.contextmap.SortCriteria;

import java.util.Map;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * <!-- begin-user-doc --> An implementation of the model <b>Package</b>. <!--
 * end-user-doc -->
 * @generated
 */
public class ContextmapPackageImpl extends EPackageImpl implements
        ContextmapPackage
{

    /**
     * @generated
     */
    private EClass serializationDefinitionEClass = null;

    /**
     * @generated
     */
    private EClass contextEntityEClass = null;

    /**
     * @generated
     */
    private EClass eClassToContextDefinitionEClass = null;

    /**
     * @generated
     */
    private EClass eClassifierContextDefinitionEClass = null;

    /**
     * @generated
     */
    private EClass eFeatureContextEClass = null;

    /**
     * @generated
     */
    private EClass featureContextMapEntryEClass = null;

    /**
     * @generated
     */
    private EClass dynamicEFeatureContextEClass = null;

    /**
     * @generated
     */
    private EClass childContextEClass = null;

    /**
     * @generated
     */
    private EClass childFeatureMatchEClass = null;

    /**
     * @generated
     */
    private EClass parameterEClass = null;

    /**
     * @generated
     */
    private EClass idFeatureContextEClass = null;

    /**
     * @generated
     */
    private EClass embeddedChildContextEClass = null;

    /**
     * @generated
     */
    private EClass contextDefinitionMapEntryEClass = null;

    /**
     * @generated
     */
    private EClass parameterMapEntryEClass = null;

    /**
     * @generated
     */
    private EClass eDataTypeToContextDefinitionEClass = null;

    /**
     * @generated
     */
    private EClass ePackageContextDefinitionEClass = null;

    /**
     * @generated
     */
    private EClass fetchCriteriaEClass = null;

    /**
     * @generated
     */
    private EClass contextRegistryEClass = null;

    /**
     * @generated
     */
    private EClass serializationDefinitionMapEntryEClass = null;

    /**
     * @generated
     */
    private EClass sortCriteriaEClass = null;

    /**
     * Creates an instance of the model <b>Package</b>.
     * <p>
     * Note: the correct way to create the package is via the static factory
     * method {@link #init init()}, which also performs initialization of the
     * package, or returns the registered package, if one already exists. <!--
     * begin-user-doc --> <!-- end-user-doc -->
     * 
     * @see org.eclipse.emf.ecore.EPackage.Registry
     * @see #init()
     * @generated
     */
    private ContextmapPackageImpl()
    {
        super("com.ibm.datatools.dwe.emf.nsuri", ContextmapFactory.eINSTANCE);
    }

    /**
     * Guards {@link #init()} so that the package is initialized only once.
     * 
     * @generated
     */
    private static boolean isInited = false;

    public static ContextmapPackage init()
    {
        if (isInited)
            return (ContextmapPackage) EPackage.Registry.INSTANCE
                    .getEPackage("com.ibm.datatools.dwe.emf.nsuri");

        // Obtain or create and register package
        ContextmapPackageImpl theContextmapPackage = (ContextmapPackageImpl) (EPackage.Registry.INSTANCE
                .getEPackage("com.ibm.datatools.dwe.emf.nsuri") instanceof ContextmapPackageImpl
                ? EPackage.Registry.INSTANCE
                        .getEPackage("com.ibm.datatools.dwe.emf.nsuri")
                : new ContextmapPackageImpl());

        isInited = true;

        // Create package meta-data objects
        theContextmapPackage.createPackageContents();

        // Initialize created meta-data
        theContextmapPackage.initializePackageContents();

        // Mark meta-data to indicate it can't be changed
        theContextmapPackage.freeze();

        return theContextmapPackage;
    }

    /**
     * @generated
     */
    public EClass getSerializationDefinition()
    {
        return serializationDefinitionEClass;
    }

    /**
     * @generated
     */
    public EAttribute getSerializationDefinition_DefaultPropertiesFile()
    {
        return (EAttribute) serializationDefinitionEClass
                .getEStructuralFeatures().get(0);
    }

    /**
     * @generated
     */
    public EReference getSerializationDefinition_ContextDefinitionList()
    {
        return (EReference) serializationDefinitionEClass
                .getEStructuralFeatures().get(1);
    }

    /**
     * @generated
     */
    public EReference getSerializationDefinition_DataTypeContextDefinitionMap()
    {
        return (EReference) serializationDefinitionEClass
                .getEStructuralFeatures().get(2);
    }

    /**
     * @generated
     */
    public EReference getSerializationDefinition_TypeContextDefinitionMap()
    {
        return (EReference) serializationDefinitionEClass
                .getEStructuralFeatures().get(6);
    }

    /**
     * @generated
     */
    public EReference getSerializationDefinition_DatatypeClassifierIDDefinitionMap()
    {
        return (EReference) serializationDefinitionEClass
                .getEStructuralFeatures().get(7);
    }

    /**
     * @generated
     */
    public EReference getSerializationDefinition_PkgContextDefinitionList()
    {
        return (EReference) serializationDefinitionEClass
                .getEStructuralFeatures().get(8);
    }

    /**
     * @generated
     */
    public EAttribute getSerializationDefinition_Id()
    {
        return (EAttribute) serializationDefinitionEClass
                .getEStructuralFeatures().get(9);
    }

    /**
     * @generated
     */
    public EClass getContextEntity()
    {
        return contextEntityEClass;
    }

    /**
     * @generated
     */
    public EAttribute getContextEntity_Hidden()
    {
        return (EAttribute) contextEntityEClass.getEStructuralFeatures().get(0);
    }

    /**
     * @generated
     */
    public EAttribute getContextEntity_EntityID()
    {
        return (EAttribute) contextEntityEClass.getEStructuralFeatures().get(1);
    }

    /**
     * @generated
     */
    public EReference getContextEntity_ParameterList()
    {
        return (EReference) contextEntityEClass.getEStructuralFeatures().get(2);
    }

    /**
     * @generated
     */
    public EAttribute getContextEntity_Editable()
    {
        return (EAttribute) contextEntityEClass.getEStructuralFeatures().get(3);
    }

    /**
     * @generated
     */
    public EReference getSerializationDefinition_EClassIDDefinitionMap()
    {
        return (EReference) serializationDefinitionEClass
                .getEStructuralFeatures().get(3);
    }

    /**
     * @generated
     */
    public EReference getSerializationDefinition_ParamMap()
    {
        return (EReference) serializationDefinitionEClass
                .getEStructuralFeatures().get(4);
    }

    /**
     * @generated
     */
    public EReference getSerializationDefinition_DataTypeContextDefinitionList()
    {
        return (EReference) serializationDefinitionEClass
                .getEStructuralFeatures().get(5);
    }

    /**
     * @generated
     */
    public EClass getEClassToContextDefinition()
    {
        return eClassToContextDefinitionEClass;
    }

    /**
     * @generated
     */
    public EAttribute getEClassToContextDefinition_CtxItemProviderAdapterClass()
    {
        return (EAttribute) eClassToContextDefinitionEClass
                .getEStructuralFeatures().get(0);
    }

    /**
     * @generated
     */
    public EAttribute getEClassToContextDefinition_CtxObjectChangeListenerClass()
    {
        return (EAttribute) eClassToContextDefinitionEClass
                .getEStructuralFeatures().get(1);
    }

    /**
     * @generated
     */
    public EClass getEClassifierContextDefinition()
    {
        return eClassifierContextDefinitionEClass;
    }

    /**
     * @generated
     */
    public EAttribute getEClassifierContextDefinition_ContextAdapterClass()
    {
        return (EAttribute) eClassifierContextDefinitionEClass
                .getEStructuralFeatures().get(1);
    }

    /**
     * @generated
     */
    public EAttribute getEClassifierContextDefinition_DefaultCriteriaString()
    {
        return (EAttribute) eClassifierContextDefinitionEClass
                .getEStructuralFeatures().get(2);
    }

    /**
     * @generated
     */
    public EAttribute getEClassifierContextDefinition_DefaultSelectCriteriaString()
    {
        return (EAttribute) eClassifierContextDefinitionEClass
                .getEStructuralFeatures().get(3);
    }

    /**
     * @generated
     */
    public EAttribute getEClassifierContextDefinition_DefaultSortCriteriaString()
    {
        return (EAttribute) eClassifierContextDefinitionEClass
                .getEStructuralFeatures().get(4);
    }

    /**
     * @generated
     */
    public EAttribute getEClassifierContextDefinition_TypeName()
    {
        return (EAttribute) eClassifierContextDefinitionEClass
                .getEStructuralFeatures().get(0);
    }

    /**
     * @generated
     */
    public EAttribute getEClassifierContextDefinition_AllFeatureNamesList()
    {
        return (EAttribute) eClassifierContextDefinitionEClass
                .getEStructuralFeatures().get(5);
    }

    /**
     * @generated
     */
    public EReference getEClassifierContextDefinition_ChildContextList()
    {
        return (EReference) eClassifierContextDefinitionEClass
                .getEStructuralFeatures().get(6);
    }

    public EReference getEClassifierContextDefinition_ChildContextLookup()
    {
        return (EReference) eClassifierContextDefinitionEClass
                .getEStructuralFeatures().get(7);
    }

    /**
     * @generated
     */
    public EAttribute getEClassifierContextDefinition_ContextName()
    {
        return (EAttribute) eClassifierContextDefinitionEClass
                .getEStructuralFeatures().get(8);
    }

    /**
     * @generated
     */
    public EReference getEClassifierContextDefinition_DynamicFeatureList()
    {
        return (EReference) eClassifierContextDefinitionEClass
                .getEStructuralFeatures().get(9);
    }

    /**
     * @generated
     */
    public EAttribute getEClassifierContextDefinition_EClassName()
    {
        return (EAttribute) eClassifierContextDefinitionEClass
                .getEStructuralFeatures().get(10);
    }

    /**
     * @generated
     */
    public EAttribute getEClassifierContextDefinition_EPkgUri()
    {
        return (EAttribute) eClassifierContextDefinitionEClass
                .getEStructuralFeatures().get(11);
    }

    /**
     * @generated
     */
    public EReference getEClassifierContextDefinition_FeatLookup()
    {
        return (EReference) eClassifierContextDefinitionEClass
                .getEStructuralFeatures().get(12);
    }

    /**
     * @generated
     */
    public EReference getEClassifierContextDefinition_FeatureContextList()
    {
        return (EReference) eClassifierContextDefinitionEClass
                .getEStructuralFeatures().get(13);
    }

    /**
     * @generated
     */
    public EAttribute getEClassifierContextDefinition_GeneratedIDFeatureName()
    {
        return (EAttribute) eClassifierContextDefinitionEClass
                .getEStructuralFeatures().get(14);
    }

    /**
     * @generated
     */
    public EReference getEClassifierContextDefinition_IdFeatLookup()
    {
        return (EReference) eClassifierContextDefinitionEClass
                .getEStructuralFeatures().get(15);
    }

    /**
     * @generated
     */
    public EReference getEClassifierContextDefinition_IdFeatureContextList()
    {
        return (EReference) eClassifierContextDefinitionEClass
                .getEStructuralFeatures().get(16);
    }

    /**
     * @generated
     */
    public EAttribute getEClassifierContextDefinition_LabelFeatureName()
    {
        return (EAttribute) eClassifierContextDefinitionEClass
                .getEStructuralFeatures().get(17);
    }

    /**
     * @generated
     */
    public EReference getEClassifierContextDefinition_OrderedChildCtxHierarchyList()
    {
        return (EReference) eClassifierContextDefinitionEClass
                .getEStructuralFeatures().get(18);
    }

    /**
     * @generated
     */
    public EAttribute getEClassifierContextDefinition_Resolved()
    {
        return (EAttribute) eClassifierContextDefinitionEClass
                .getEStructuralFeatures().get(19);
    }

    /**
     * @generated
     */
    public EAttribute getEClassifierContextDefinition_TypeDescription()
    {
        return (EAttribute) eClassifierContextDefinitionEClass
                .getEStructuralFeatures().get(20);
    }

    /**
     * @generated
     */
    public EAttribute getEClassifierContextDefinition_TypeImage()
    {
        return (EAttribute) eClassifierContextDefinitionEClass
                .getEStructuralFeatures().get(21);
    }

    /**
     * @generated
     */
    public EAttribute getEClassifierContextDefinition_TypeLabel()
    {
        return (EAttribute) eClassifierContextDefinitionEClass
                .getEStructuralFeatures().get(22);
    }

    /**
     * @generated
     */
    public EAttribute getEClassifierContextDefinition_ExtendsList()
    {
        return (EAttribute) eClassifierContextDefinitionEClass
                .getEStructuralFeatures().get(23);
    }

    /**
     * @generated
     */
    public EAttribute getEClassifierContextDefinition_ItemProviderAdapterClass()
    {
        return (EAttribute) eClassifierContextDefinitionEClass
                .getEStructuralFeatures().get(24);
    }

    /**
     * @generated
     */
    public EReference getEClassifierContextDefinition_EmbeddedContainmentList()
    {
        return (EReference) eClassifierContextDefinitionEClass
                .getEStructuralFeatures().get(25);
    }

    /**
     * @generated
     */
    public EClass getEFeatureContext()
    {
        return eFeatureContextEClass;
    }

    /**
     * @generated
     */
    public EAttribute getEFeatureContext_EFeatureName()
    {
        return (EAttribute) eFeatureContextEClass.getEStructuralFeatures()
                .get(0);
    }

    /**
     * @generated
     */
    public EAttribute getEFeatureContext_ContextPropertyName()
    {
        return (EAttribute) eFeatureContextEClass.getEStructuralFeatures()
                .get(1);
    }

    /**
     * @generated
     */
    public EAttribute getEFeatureContext_Encrypted()
    {
        return (EAttribute) eFeatureContextEClass.getEStructuralFeatures()
                .get(2);
    }

    /**
     * @generated
     */
    public EAttribute getEFeatureContext_TreatTransient()
    {
        return (EAttribute) eFeatureContextEClass.getEStructuralFeatures()
                .get(3);
    }

    /**
     * @generated
     */
    public EAttribute getEFeatureContext_EType()
    {
        return (EAttribute) eFeatureContextEClass.getEStructuralFeatures()
                .get(4);
    }

    /**
     * @generated
     */
    public EAttribute getEFeatureContext_ETypePkg()
    {
        return (EAttribute) eFeatureContextEClass.getEStructuralFeatures()
                .get(5);
    }

    /**
     * @generated
     */
    public EAttribute getEFeatureContext_DefaultValueLiteral()
    {
        return (EAttribute) eFeatureContextEClass.getEStructuralFeatures()
                .get(6);
    }

    /**
     * @generated
     */
    public EAttribute getEFeatureContext_Multiple()
    {
        return (EAttribute) eFeatureContextEClass.getEStructuralFeatures()
                .get(7);
    }

    /**
     * @generated
     */
    public EAttribute getEFeatureContext_Containment()
    {
        return (EAttribute) eFeatureContextEClass.getEStructuralFeatures()
                .get(8);
    }

    /**
     * @generated
     */
    public EAttribute getEFeatureContext_Transient()
    {
        return (EAttribute) eFeatureContextEClass.getEStructuralFeatures()
                .get(9);
    }

    /**
     * @generated
     */
    public EAttribute getEFeatureContext_UpperBound()
    {
        return (EAttribute) eFeatureContextEClass.getEStructuralFeatures()
                .get(10);
    }

    /**
     * @generated
     */
    public EAttribute getEFeatureContext_LowerBound()
    {
        return (EAttribute) eFeatureContextEClass.getEStructuralFeatures()
                .get(11);
    }

    /**
     * @generated
     */
    public EAttribute getEFeatureContext_ContextType()
    {
        return (EAttribute) eFeatureContextEClass.getEStructuralFeatures()
                .get(12);
    }

    /**
     * @generated
     */
    public EAttribute getEFeatureContext_TypeImage()
    {
        return (EAttribute) eFeatureContextEClass.getEStructuralFeatures()
                .get(13);
    }

    /**
     * @generated
     */
    public EAttribute getEFeatureContext_TypeLabel()
    {
        return (EAttribute) eFeatureContextEClass.getEStructuralFeatures()
                .get(14);
    }

    /**
     * @generated
     */
    public EAttribute getEFeatureContext_TypeDescription()
    {
        return (EAttribute) eFeatureContextEClass.getEStructuralFeatures()
                .get(15);
    }

    /**
     * @generated
     */
    public EAttribute getEFeatureContext_FeatureSequenceNumber()
    {
        return (EAttribute) eFeatureContextEClass.getEStructuralFeatures()
                .get(16);
    }

    /**
     * @generated
     */
    public EClass getFeatureContextMapEntry()
    {
        return featureContextMapEntryEClass;
    }

    /**
     * @generated
     */
    public EAttribute getFeatureContextMapEntry_Key()
    {
        return (EAttribute) featureContextMapEntryEClass.getEStructuralFeatures()
                .get(0);
    }

    /**
     * @generated
     */
    public EReference getFeatureContextMapEntry_Value()
    {
        return (EReference) featureContextMapEntryEClass.getEStructuralFeatures()
                .get(1);
    }

    /**
     * @generated
     */
    public EClass getDynamicEFeatureContext()
    {
        return dynamicEFeatureContextEClass;
    }

    /**
     * @generated
     */
    public EClass getChildContext()
    {
        return childContextEClass;
    }

    /**
     * @generated
     */
    public EAttribute getChildContext_ChildTypeName()
    {
        return (EAttribute) childContextEClass.getEStructuralFeatures().get(0);
    }

    /**
     * @generated
     */
    public EReference getChildContext_ChildFeatureMatchList()
    {
        return (EReference) childContextEClass.getEStructuralFeatures().get(1);
    }

    /**
     * @generated
     */
    public EReference getChildContext_ChildContextDefinition()
    {
        return (EReference) childContextEClass.getEStructuralFeatures().get(2);
    }

    /**
     * @generated
     */
    public EAttribute getChildContext_CascadeDeleteByDefault()
    {
        return (EAttribute) childContextEClass.getEStructuralFeatures().get(3);
    }

    /**
     * @generated
     */
    public EAttribute getChildContext_CascadeRetrieveByDefault()
    {
        return (EAttribute) childContextEClass.getEStructuralFeatures().get(4);
    }

    /**
     * @generated
     */
    public EAttribute getChildContext_CascadeSaveByDefault()
    {
        return (EAttribute) childContextEClass.getEStructuralFeatures().get(5);
    }

    /**
     * @generated
     */
    public EAttribute getChildContext_CascadeUpdateByDefault()
    {
        return (EAttribute) childContextEClass.getEStructuralFeatures().get(6);
    }

    public EAttribute getChildContext_GenerateSubTypesContextsFromPkgURI()
    {
        return (EAttribute) childContextEClass.getEStructuralFeatures().get(7);
    }

    public EAttribute getChildContext_GeneratedSubTypes()
    {
        return (EAttribute) childContextEClass.getEStructuralFeatures().get(8);
    }

    public EAttribute getChildContext_ChildByReference()
    {
        return (EAttribute) childContextEClass.getEStructuralFeatures().get(9);
    }

    public EAttribute getChildContext_ChildTypeLabel()
    {
        return (EAttribute) childContextEClass.getEStructuralFeatures().get(10);
    }

    public EAttribute getChildContext_ChildTypeImage()
    {
        return (EAttribute) childContextEClass.getEStructuralFeatures().get(11);
    }

    public EAttribute getChildContext_AddVirtualFolder()
    {
        return (EAttribute) childContextEClass.getEStructuralFeatures().get(12);
    }

    public EAttribute getChildContext_AddChildEnabled()
    {
        return (EAttribute) childContextEClass.getEStructuralFeatures().get(13);
    }

    public EAttribute getChildContext_DeleteChildEnabled()
    {
        return (EAttribute) childContextEClass.getEStructuralFeatures().get(14);
    }

    public EAttribute getChildContext_DefaultInstanceContextType()
    {
        return (EAttribute) childContextEClass.getEStructuralFeatures().get(15);
    }

    /**
     * @generated
     */
    public EClass getChildFeatureMatch()
    {
        return childFeatureMatchEClass;
    }

    /**
     * @generated
     */
    public EAttribute getChildFeatureMatch_ChildFeatureName()
    {
        return (EAttribute) childFeatureMatchEClass.getEStructuralFeatures()
                .get(0);
    }

    /**
     * @generated
     */
    public EClass getParameter()
    {
        return parameterEClass;
    }

    /**
     * @generated
     */
    public EAttribute getParameter_Key()
    {
        return (EAttribute) parameterEClass.getEStructuralFeatures().get(0);
    }

    /**
     * @generated
     */
    public EAttribute getParameter_Name()
    {
        return (EAttribute) parameterEClass.getEStructuralFeatures().get(1);
    }

    /**
     * @generated
     */
    public EAttribute getParameter_Value()
    {
        return (EAttribute) parameterEClass.getEStructuralFeatures().get(2);
    }

    /**
     * @generated
     */
    public EAttribute getParameter_Label()
    {
        return (EAttribute) parameterEClass.getEStructuralFeatures().get(3);
    }

    /**
     * @generated
     */
    public EAttribute getParameter_Comments()
    {
        return (EAttribute) parameterEClass.getEStructuralFeatures().get(4);
    }

    /**
     * @generated
     */
    public EClass getIDFeatureContext()
    {
        return idFeatureContextEClass;
    }

    /**
     * @generated
     */
    public EAttribute getIDFeatureContext_ParentTypeName()
    {
        return (EAttribute) idFeatureContextEClass.getEStructuralFeatures()
                .get(0);
    }

    /**
     * @generated
     */
    public EClass getEmbeddedChildContext()
    {
        return embeddedChildContextEClass;
    }

    /**
     * @generated
     */
    public EClass getContextDefinitionMapEntry()
    {
        return contextDefinitionMapEntryEClass;
    }

    /**
     * @generated
     */
    public EAttribute getContextDefinitionMapEntry_Key()
    {
        return (EAttribute) contextDefinitionMapEntryEClass
                .getEStructuralFeatures().get(0);
    }

    /**
     * @generated
     */
    public EReference getContextDefinitionMapEntry_Value()
    {
        return (EReference) contextDefinitionMapEntryEClass
                .getEStructuralFeatures().get(1);
    }

    /**
     * @generated
     */
    public EClass getParameterMapEntry()
    {
        return parameterMapEntryEClass;
    }

    /**
     * @generated
     */
    public EAttribute getParameterMapEntry_Key()
    {
        return (EAttribute) parameterMapEntryEClass.getEStructuralFeatures()
                .get(0);
    }

    /**
     * @generated
     */
    public EReference getParameterMapEntry_Value()
    {
        return (EReference) parameterMapEntryEClass.getEStructuralFeatures()
                .get(1);
    }

    /**
     * @generated
     */
    public EClass getEDataTypeToContextDefinition()
    {
        return eDataTypeToContextDefinitionEClass;
    }

    /**
     * @generated
     */
    public EClass getEPackageContextDefinition()
    {
        return ePackageContextDefinitionEClass;
    }

    /**
     * @generated
     */
    public EAttribute getEPackageContextDefinition_EPkgUri()
    {
        return (EAttribute) ePackageContextDefinitionEClass
                .getEStructuralFeatures().get(0);
    }

    /**
     * @generated
     */
    public EAttribute getEPackageContextDefinition_ClassNameList()
    {
        return (EAttribute) ePackageContextDefinitionEClass
                .getEStructuralFeatures().get(1);
    }

    /**
     * @generated
     */
    public EAttribute getEPackageContextDefinition_SubClassesIncluded()
    {
        return (EAttribute) ePackageContextDefinitionEClass
                .getEStructuralFeatures().get(2);
    }

    /**
     * @generated
     */
    public EAttribute getEPackageContextDefinition_ExtendsContextTypesList()
    {
        return (EAttribute) ePackageContextDefinitionEClass
                .getEStructuralFeatures().get(3);
    }

    /**
     * @generated
     */
    public EAttribute getEPackageContextDefinition_TypeNamePrefix()
    {
        return (EAttribute) ePackageContextDefinitionEClass
                .getEStructuralFeatures().get(4);
    }

    /**
     * @generated
     */
    public EClass getFetchCriteria()
    {
        return fetchCriteriaEClass;
    }

    /**
     * @generated
     */
    public EAttribute getFetchCriteria_FeatureName()
    {
        return (EAttribute) fetchCriteriaEClass.getEStructuralFeatures().get(0);
    }

    /**
     * @generated
     */
    public EAttribute getFetchCriteria_Operator()
    {
        return (EAttribute) fetchCriteriaEClass.getEStructuralFeatures().get(1);
    }

    /**
     * @generated
     */
    public EClass getContextRegistry()
    {
        return contextRegistryEClass;
    }

    /**
     * @generated
     */
    public EReference getContextRegistry_DefinitionMap()
    {
        return (EReference) contextRegistryEClass.getEStructuralFeatures()
                .get(0);
    }

    /**
     * @generated
     */
    public EClass getSerializationDefinitionMapEntry()
    {
        return serializationDefinitionMapEntryEClass;
    }

    /**
     * @generated
     */
    public EAttribute getSerializationDefinitionMapEntry_Key()
    {
        return (EAttribute) serializationDefinitionMapEntryEClass
                .getEStructuralFeatures().get(0);
    }

    /**
     * @generated
     */
    public EReference getSerializationDefinitionMapEntry_Value()
    {
        return (EReference) serializationDefinitionMapEntryEClass
                .getEStructuralFeatures().get(1);
    }

    /**
     * @generated
     */
    public EClass getSortCriteria()
    {
        return sortCriteriaEClass;
    }

    /**
     * @generated
     */
    public EAttribute getSortCriteria_FeatureName()
    {
        return (EAttribute) sortCriteriaEClass.getEStructuralFeatures().get(0);
    }

    /**
     * @generated
     */
    public EAttribute getSortCriteria_OrderOption()
    {
        return (EAttribute) sortCriteriaEClass.getEStructuralFeatures().get(1);
    }

    /**
     * @generated
     */
    public ContextmapFactory getContextmapFactory()
    {
        return (ContextmapFactory) getEFactoryInstance();
    }

    /**
     * <!-- begin-user-doc --> This is guarded by a flag so that it is not
     * called more than once. <!-- end-user-doc -->
     * 
     * @generated
     */
    private boolean isCreated = false;

    public void createPackageContents()
    {
        if (isCreated)
            return;
        isCreated = true;

        // Create classes and their features
        serializationDefinitionEClass = createEClass(0);
        createEAttribute(serializationDefinitionEClass, 4);
        createEReference(serializationDefinitionEClass, 5);
        createEReference(serializationDefinitionEClass, 6);
        createEReference(serializationDefinitionEClass, 7);
        createEReference(serializationDefinitionEClass, 8);
        createEReference(serializationDefinitionEClass, 9);
        createEReference(serializationDefinitionEClass, 10);
        createEReference(serializationDefinitionEClass, 11);
        createEReference(serializationDefinitionEClass, 12);
        createEAttribute(serializationDefinitionEClass, 13);

        contextEntityEClass = createEClass(1);
        createEAttribute(contextEntityEClass, 0);
        createEAttribute(contextEntityEClass, 1);
        createEReference(contextEntityEClass, 2);
        createEAttribute(contextEntityEClass, 3);

        parameterEClass = createEClass(2);
        createEAttribute(parameterEClass, 0);
        createEAttribute(parameterEClass, 1);
        createEAttribute(parameterEClass, 2);
        createEAttribute(parameterEClass, 3);
        createEAttribute(parameterEClass, 4);

        eClassToContextDefinitionEClass = createEClass(3);
        createEAttribute(eClassToContextDefinitionEClass, 30);
        createEAttribute(eClassToContextDefinitionEClass, 31);

        eClassifierContextDefinitionEClass = createEClass(4);
        createEAttribute(eClassifierContextDefinitionEClass, 4);
        createEAttribute(eClassifierContextDefinitionEClass, 5);
        createEAttribute(eClassifierContextDefinitionEClass, 6);
        createEAttribute(eClassifierContextDefinitionEClass, 7);
        createEAttribute(eClassifierContextDefinitionEClass, 8);
        createEAttribute(eClassifierContextDefinitionEClass, 9);
        createEReference(eClassifierContextDefinitionEClass, 10);
        createEReference(eClassifierContextDefinitionEClass, 11);
        createEAttribute(eClassifierContextDefinitionEClass, 12);
        createEReference(eClassifierContextDefinitionEClass, 13);
        createEAttribute(eClassifierContextDefinitionEClass, 14);
        createEAttribute(eClassifierContextDefinitionEClass, 15);
        createEReference(eClassifierContextDefinitionEClass, 16);
        createEReference(eClassifierContextDefinitionEClass, 17);
        createEAttribute(eClassifierContextDefinitionEClass, 18);
        createEReference(eClassifierContextDefinitionEClass, 19);
        createEReference(eClassifierContextDefinitionEClass, 20);
        createEAttribute(eClassifierContextDefinitionEClass, 21);
        createEReference(eClassifierContextDefinitionEClass, 22);
        createEAttribute(eClassifierContextDefinitionEClass, 23);
        createEAttribute(eClassifierContextDefinitionEClass, 24);
        createEAttribute(eClassifierContextDefinitionEClass, 25);
        createEAttribute(eClassifierContextDefinitionEClass, 26);
        createEAttribute(eClassifierContextDefinitionEClass, 27);
        createEAttribute(eClassifierContextDefinitionEClass, 28);
        createEReference(eClassifierContextDefinitionEClass, 29);

        childContextEClass = createEClass(5);
        createEAttribute(childContextEClass, 21);
        createEReference(childContextEClass, 22);
        createEReference(childContextEClass, 23);
        createEAttribute(childContextEClass, 24);
        createEAttribute(childContextEClass, 25);
        createEAttribute(childContextEClass, 26);
        createEAttribute(childContextEClass, 27);
        createEAttribute(childContextEClass, 28);
        createEAttribute(childContextEClass, 29);
        createEAttribute(childContextEClass, 30);
        createEAttribute(childContextEClass, 31);
        createEAttribute(childContextEClass, 32);
        createEAttribute(childContextEClass, 33);
        createEAttribute(childContextEClass, 34);
        createEAttribute(childContextEClass, 35);
        createEAttribute(childContextEClass, 36);

        eFeatureContextEClass = createEClass(6);
        createEAttribute(eFeatureContextEClass, 4);
        createEAttribute(eFeatureContextEClass, 5);
        createEAttribute(eFeatureContextEClass, 6);
        createEAttribute(eFeatureContextEClass, 7);
        createEAttribute(eFeatureContextEClass, 8);
        createEAttribute(eFeatureContextEClass, 9);
        createEAttribute(eFeatureContextEClass, 10);
        createEAttribute(eFeatureContextEClass, 11);
        createEAttribute(eFeatureContextEClass, 12);
        createEAttribute(eFeatureContextEClass, 13);
        createEAttribute(eFeatureContextEClass, 14);
        createEAttribute(eFeatureContextEClass, 15);
        createEAttribute(eFeatureContextEClass, 16);
        createEAttribute(eFeatureContextEClass, 17);
        createEAttribute(eFeatureContextEClass, 18);
        createEAttribute(eFeatureContextEClass, 19);
        createEAttribute(eFeatureContextEClass, 20);

        childFeatureMatchEClass = createEClass(7);
        createEAttribute(childFeatureMatchEClass, 21);

        featureContextMapEntryEClass = createEClass(8);
        createEAttribute(featureContextMapEntryEClass, 0);
        createEReference(featureContextMapEntryEClass, 1);

        dynamicEFeatureContextEClass = createEClass(9);

        idFeatureContextEClass = createEClass(10);
        createEAttribute(idFeatureContextEClass, 21);

        embeddedChildContextEClass = createEClass(11);

        contextDefinitionMapEntryEClass = createEClass(12);
        createEAttribute(contextDefinitionMapEntryEClass, 0);
        createEReference(contextDefinitionMapEntryEClass, 1);

        parameterMapEntryEClass = createEClass(13);
        createEAttribute(parameterMapEntryEClass, 0);
        createEReference(parameterMapEntryEClass, 1);

        eDataTypeToContextDefinitionEClass = createEClass(14);

        ePackageContextDefinitionEClass = createEClass(15);
        createEAttribute(ePackageContextDefinitionEClass, 4);
        createEAttribute(ePackageContextDefinitionEClass, 5);
        createEAttribute(ePackageContextDefinitionEClass, 6);
        createEAttribute(ePackageContextDefinitionEClass, 7);
        createEAttribute(ePackageContextDefinitionEClass, 8);

        fetchCriteriaEClass = createEClass(16);
        createEAttribute(fetchCriteriaEClass, 0);
        createEAttribute(fetchCriteriaEClass, 1);

        contextRegistryEClass = createEClass(17);
        createEReference(contextRegistryEClass, 0);

        serializationDefinitionMapEntryEClass = createEClass(18);
        createEAttribute(serializationDefinitionMapEntryEClass, 0);
        createEReference(serializationDefinitionMapEntryEClass, 1);

        sortCriteriaEClass = createEClass(19);
        createEAttribute(sortCriteriaEClass, 0);
        createEAttribute(sortCriteriaEClass, 1);
    }

    /**
     * <!-- begin-user-doc --> This is guarded by a flag so that it is not
     * called more than once. <!-- end-user-doc -->
     * 
     * @generated
     */
    private boolean isInitialized = false;

    public void initializePackageContents()
    {
        if (isInitialized)
            return;
        isInitialized = true;

        // Initialize package
        setName("contextmap");
        setNsPrefix("contextmap");
        setNsURI("com.ibm.datatools.dwe.emf.nsuri");

        // Add supertypes to classes
        serializationDefinitionEClass.getESuperTypes().add(getContextEntity());
        eClassToContextDefinitionEClass.getESuperTypes().add(
                getEClassifierContextDefinition());
        eClassifierContextDefinitionEClass.getESuperTypes().add(
                getContextEntity());
        childContextEClass.getESuperTypes().add(getEFeatureContext());
        eFeatureContextEClass.getESuperTypes().add(getContextEntity());
        childFeatureMatchEClass.getESuperTypes().add(getEFeatureContext());
        dynamicEFeatureContextEClass.getESuperTypes().add(getEFeatureContext());
        idFeatureContextEClass.getESuperTypes().add(getEFeatureContext());
        embeddedChildContextEClass.getESuperTypes().add(getChildContext());
        eDataTypeToContextDefinitionEClass.getESuperTypes().add(
                getEClassifierContextDefinition());
        ePackageContextDefinitionEClass.getESuperTypes().add(getContextEntity());

        // Initialize classes and features
        initEClass(serializationDefinitionEClass,
                SerializationDefinition.class, "SerializationDefinition",
                !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getSerializationDefinition_DefaultPropertiesFile(),
                ecorePackage.getEString(), "defaultPropertiesFile", null, 1, 1,
                SerializationDefinition.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
                !IS_DERIVED, !IS_ORDERED);
        initEReference(getSerializationDefinition_ContextDefinitionList(),
                getEClassToContextDefinition(), null,
                "contextDefinitionList", null, 0, -1,
                SerializationDefinition.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE,
                IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEReference(
                getSerializationDefinition_DataTypeContextDefinitionMap(),
                getContextDefinitionMapEntry(), null,
                "dataTypeContextDefinitionMap", null, 0, -1,
                SerializationDefinition.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE,
                IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEReference(getSerializationDefinition_EClassIDDefinitionMap(),
                getContextDefinitionMapEntry(), null, "eClassIDDefinitionMap",
                null, 0, -1, SerializationDefinition.class, !IS_TRANSIENT,
                !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE,
                !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEReference(getSerializationDefinition_ParamMap(),
                getParameterMapEntry(), null, "paramMap", null, 0, -1,
                SerializationDefinition.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE,
                IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEReference(
                getSerializationDefinition_DataTypeContextDefinitionList(),
                getEDataTypeToContextDefinition(), null,
                "dataTypeContextDefinitionList", null, 0, -1,
                SerializationDefinition.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE,
                IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEReference(getSerializationDefinition_TypeContextDefinitionMap(),
                getContextDefinitionMapEntry(), null,
                "typeContextDefinitionMap", null, 0, -1,
                SerializationDefinition.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE,
                IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEReference(
                getSerializationDefinition_DatatypeClassifierIDDefinitionMap(),
                getContextDefinitionMapEntry(), null,
                "datatypeClassifierIDDefinitionMap", null, 0, -1,
                SerializationDefinition.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE,
                IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEReference(getSerializationDefinition_PkgContextDefinitionList(),
                getEPackageContextDefinition(), null,
                "pkgContextDefinitionList", null, 0, -1,
                SerializationDefinition.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE,
                IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEAttribute(getSerializationDefinition_Id(),
                ecorePackage.getEString(), "id", null, 1, 1,
                SerializationDefinition.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
                !IS_DERIVED, !IS_ORDERED);

        initEClass(contextEntityEClass, ContextEntity.class, "ContextEntity",
                !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getContextEntity_Hidden(), ecorePackage.getEBoolean(),
                "hidden", null, 1, 1, ContextEntity.class, !IS_TRANSIENT,
                !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
                !IS_DERIVED, !IS_ORDERED);
        initEAttribute(getContextEntity_EntityID(),
                ecorePackage.getEString(), "entityID", null, 1, 1,
                ContextEntity.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEReference(getContextEntity_ParameterList(), getParameter(), null,
                "parameterList", null, 0, -1, ContextEntity.class,
                !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE,
                !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getContextEntity_Editable(),
                ecorePackage.getEBoolean(), "editable", "true", 1, 1,
                ContextEntity.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);

        initEClass(parameterEClass, Parameter.class, "Parameter",
                !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getParameter_Key(), ecorePackage.getEString(), "key",
                null, 1, 1, Parameter.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getParameter_Name(), ecorePackage.getEString(), "name",
                null, 1, 1, Parameter.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getParameter_Value(), ecorePackage.getEString(),
                "value", null, 1, 1, Parameter.class, !IS_TRANSIENT,
                !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
                !IS_DERIVED, !IS_ORDERED);
        initEAttribute(getParameter_Label(), ecorePackage.getEString(),
                "label", null, 1, 1, Parameter.class, !IS_TRANSIENT,
                !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
                !IS_DERIVED, !IS_ORDERED);
        initEAttribute(getParameter_Comments(), ecorePackage.getEString(),
                "comments", null, 1, 1, Parameter.class, !IS_TRANSIENT,
                !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
                !IS_DERIVED, !IS_ORDERED);

        initEClass(eClassToContextDefinitionEClass, EClassToContextDefinition.class,
                "EClassToContextDefinition", !IS_ABSTRACT, !IS_INTERFACE,
                IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getEClassToContextDefinition_CtxItemProviderAdapterClass(),
                ecorePackage.getEString(), "ctxItemProviderAdapterClass",
                "com.ibm.datatools.dwe.emf.util.CtxEItemProviderAdapter", 1, 1,
                EClassToContextDefinition.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getEClassToContextDefinition_CtxObjectChangeListenerClass(),
                ecorePackage.getEString(), "ctxObjectChangeListenerClass", null,
                1, 1, EClassToContextDefinition.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);

        initEClass(eClassifierContextDefinitionEClass,
                EClassifierContextDefinition.class,
                "EClassifierContextDefinition", !IS_ABSTRACT, !IS_INTERFACE,
                IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getEClassifierContextDefinition_TypeName(),
                ecorePackage.getEString(), "typeName", null, 1, 1,
                EClassifierContextDefinition.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getEClassifierContextDefinition_ContextAdapterClass(),
                ecorePackage.getEString(), "contextAdapterClass", null, 1, 1,
                EClassifierContextDefinition.class, !IS_TRANSIENT,
                !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
                !IS_DERIVED, !IS_ORDERED);
        initEAttribute(getEClassifierContextDefinition_DefaultCriteriaString(),
                ecorePackage.getEString(), "defaultCriteriaString", null, 1, 1,
                EClassifierContextDefinition.class, !IS_TRANSIENT,
                !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
                !IS_DERIVED, !IS_ORDERED);
        initEAttribute(
                getEClassifierContextDefinition_DefaultSelectCriteriaString(),
                ecorePackage.getEString(), "defaultSelectCriteriaString", null, 1, 1,
                EClassifierContextDefinition.class, !IS_TRANSIENT,
                !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
                !IS_DERIVED, !IS_ORDERED);
        initEAttribute(
                getEClassifierContextDefinition_DefaultSortCriteriaString(),
                ecorePackage.getEString(), "defaultSortCriteriaString", null, 1, 1,
                EClassifierContextDefinition.class, !IS_TRANSIENT,
                !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
                !IS_DERIVED, !IS_ORDERED);
        initEAttribute(getEClassifierContextDefinition_AllFeatureNamesList(),
                ecorePackage.getEString(), "allFeatureNamesList", null, 1, -1,
                EClassifierContextDefinition.class, !IS_TRANSIENT,
                !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
                !IS_DERIVED, !IS_ORDERED);
        initEReference(getEClassifierContextDefinition_ChildContextList(),
                getChildContext(), null, "childContextList", null, 0, -1,
                EClassifierContextDefinition.class, !IS_TRANSIENT,
                !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES,
                !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEReference(getEClassifierContextDefinition_ChildContextLookup(),
                getFeatureContextMapEntry(), null, "childContextLookup", null, 0,
                -1, EClassifierContextDefinition.class, !IS_TRANSIENT,
                !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES,
                !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEAttribute(getEClassifierContextDefinition_ContextName(),
                ecorePackage.getEString(), "contextName", null, 1, 1,
                EClassifierContextDefinition.class, !IS_TRANSIENT,
                !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
                !IS_DERIVED, !IS_ORDERED);
        initEReference(getEClassifierContextDefinition_DynamicFeatureList(),
                getDynamicEFeatureContext(), null, "dynamicFeatureList", null, 0,
                -1, EClassifierContextDefinition.class, !IS_TRANSIENT,
                !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES,
                !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEAttribute(getEClassifierContextDefinition_EClassName(),
                ecorePackage.getEString(), "eClassName", null, 1, 1,
                EClassifierContextDefinition.class, !IS_TRANSIENT,
                !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
                !IS_DERIVED, !IS_ORDERED);
        initEAttribute(getEClassifierContextDefinition_EPkgUri(),
                ecorePackage.getEString(), "ePkgUri", null, 1, 1,
                EClassifierContextDefinition.class, !IS_TRANSIENT,
                !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
                !IS_DERIVED, !IS_ORDERED);
        initEReference(getEClassifierContextDefinition_FeatLookup(),
                getFeatureContextMapEntry(), null, "featLookup", null, 0,
                -1, EClassifierContextDefinition.class, !IS_TRANSIENT,
                !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES,
                !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEReference(getEClassifierContextDefinition_FeatureContextList(),
                getEFeatureContext(), null, "featureContextList", null, 0,
                -1, EClassifierContextDefinition.class, !IS_TRANSIENT,
                !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES,
                !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEAttribute(
                getEClassifierContextDefinition_GeneratedIDFeatureName(),
                ecorePackage.getEString(), "generatedIDFeatureName", null, 1, 1,
                EClassifierContextDefinition.class, !IS_TRANSIENT,
                !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
                !IS_DERIVED, !IS_ORDERED);
        initEReference(getEClassifierContextDefinition_IdFeatLookup(),
                getFeatureContextMapEntry(), null, "idFeatLookup", null, 0,
                -1, EClassifierContextDefinition.class, !IS_TRANSIENT,
                !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES,
                !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEReference(getEClassifierContextDefinition_IdFeatureContextList(),
                getIDFeatureContext(), null, "idFeatureContextList", null, 1,
                -1, EClassifierContextDefinition.class, !IS_TRANSIENT,
                !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES,
                !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEAttribute(getEClassifierContextDefinition_LabelFeatureName(),
                ecorePackage.getEString(), "labelFeatureName", null, 1, 1,
                EClassifierContextDefinition.class, !IS_TRANSIENT,
                !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
                !IS_DERIVED, !IS_ORDERED);
        initEReference(
                getEClassifierContextDefinition_OrderedChildCtxHierarchyList(),
                getEClassToContextDefinition(), null,
                "orderedChildCtxHierarchyList", null, 0, -1,
                EClassifierContextDefinition.class, !IS_TRANSIENT,
                !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES,
                !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEAttribute(getEClassifierContextDefinition_Resolved(),
                ecorePackage.getEBoolean(), "resolved", "false", 1, 1,
                EClassifierContextDefinition.class, !IS_TRANSIENT,
                !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
                !IS_DERIVED, !IS_ORDERED);
        initEAttribute(getEClassifierContextDefinition_TypeDescription(),
                ecorePackage.getEString(), "typeDescription", null, 1, 1,
                EClassifierContextDefinition.class, !IS_TRANSIENT,
                !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
                !IS_DERIVED, !IS_ORDERED);
        initEAttribute(getEClassifierContextDefinition_TypeImage(),
                ecorePackage.getEString(), "typeImage", null, 1, 1,
                EClassifierContextDefinition.class, !IS_TRANSIENT,
                !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
                !IS_DERIVED, !IS_ORDERED);
        initEAttribute(getEClassifierContextDefinition_TypeLabel(),
                ecorePackage.getEString(), "typeLabel", null, 1, 1,
                EClassifierContextDefinition.class, !IS_TRANSIENT,
                !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
                !IS_DERIVED, !IS_ORDERED);
        initEAttribute(getEClassifierContextDefinition_ExtendsList(),
                ecorePackage.getEString(), "extendsList", null, 0, -1,
                EClassifierContextDefinition.class, !IS_TRANSIENT,
                !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
                !IS_DERIVED, !IS_ORDERED);
        initEAttribute(getEClassifierContextDefinition_ItemProviderAdapterClass(),
                ecorePackage.getEString(), "itemProviderAdapterClass", null, 1, 1,
                EClassifierContextDefinition.class, !IS_TRANSIENT,
                !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
                !IS_DERIVED, !IS_ORDERED);
        initEReference(
                getEClassifierContextDefinition_EmbeddedContainmentList(),
                getEmbeddedChildContext(), null, "embeddedContainmentList", null,
                0, -1, EClassifierContextDefinition.class, !IS_TRANSIENT,
                !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES,
                !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

        initEClass(childContextEClass, ChildContext.class, "ChildContext",
                !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getChildContext_ChildTypeName(),
                ecorePackage.getEString(), "childTypeName", null, 1, 1,
                ChildContext.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEReference(getChildContext_ChildFeatureMatchList(),
                getChildFeatureMatch(), null, "childFeatureMatchList", null, 0,
                -1, ChildContext.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES,
                !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEReference(getChildContext_ChildContextDefinition(),
                getEClassToContextDefinition(), null,
                "childContextDefinition", null, 1, 1, ChildContext.class,
                !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE,
                IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getChildContext_CascadeDeleteByDefault(),
                ecorePackage.getEBoolean(), "cascadeDeleteByDefault",
                "true", 1, 1, ChildContext.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getChildContext_CascadeRetrieveByDefault(),
                ecorePackage.getEBoolean(), "cascadeRetrieveByDefault",
                "true", 1, 1, ChildContext.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getChildContext_CascadeSaveByDefault(),
                ecorePackage.getEBoolean(), "cascadeSaveByDefault", "true",
                1, 1, ChildContext.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getChildContext_CascadeUpdateByDefault(),
                ecorePackage.getEBoolean(), "cascadeUpdateByDefault",
                "true", 1, 1, ChildContext.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getChildContext_GenerateSubTypesContextsFromPkgURI(),
                ecorePackage.getEString(),
                "generateSubTypesContextsFromPkgURI", null, 1, 1,
                ChildContext.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getChildContext_GeneratedSubTypes(),
                ecorePackage.getEString(), "generatedSubTypes", null, 1, -1,
                ChildContext.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getChildContext_ChildByReference(),
                ecorePackage.getEBoolean(), "childByReference", "false", 1,
                1, ChildContext.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getChildContext_ChildTypeLabel(),
                ecorePackage.getEString(), "childTypeLabel", null, 1, 1,
                ChildContext.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getChildContext_ChildTypeImage(),
                ecorePackage.getEString(), "childTypeImage", null, 1, 1,
                ChildContext.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getChildContext_AddVirtualFolder(),
                ecorePackage.getEBoolean(), "addVirtualFolder", null, 1, 1,
                ChildContext.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getChildContext_AddChildEnabled(),
                ecorePackage.getEBoolean(), "addChildEnabled", "true", 1, 1,
                ChildContext.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getChildContext_DeleteChildEnabled(),
                ecorePackage.getEBoolean(), "deleteChildEnabled", "true", 1,
                1, ChildContext.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getChildContext_DefaultInstanceContextType(),
                ecorePackage.getEString(), "defaultInstanceContextType",null, 1, 1,
                ChildContext.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);

        initEClass(eFeatureContextEClass, EFeatureContext.class,
                "EFeatureContext", !IS_ABSTRACT, !IS_INTERFACE,
                IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getEFeatureContext_EFeatureName(),
                ecorePackage.getEString(), "eFeatureName", null, 1, 1,
                EFeatureContext.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getEFeatureContext_ContextPropertyName(),
                ecorePackage.getEString(), "contextPropertyName", null, 1,
                1, EFeatureContext.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getEFeatureContext_Encrypted(),
                ecorePackage.getEBoolean(), "encrypted", "false", 1, 1,
                EFeatureContext.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getEFeatureContext_TreatTransient(),
                ecorePackage.getEBoolean(), "treatTransient", "false", 1, 1,
                EFeatureContext.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getEFeatureContext_EType(),
                ecorePackage.getEString(), "eType", null, 1, 1,
                EFeatureContext.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getEFeatureContext_ETypePkg(),
                ecorePackage.getEString(), "eTypePkg", "http://www.eclipse.org/emf/2002/Ecore", 1, 1,
                EFeatureContext.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getEFeatureContext_DefaultValueLiteral(),
                ecorePackage.getEString(), "defaultValueLiteral", null,
                1, 1, EFeatureContext.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getEFeatureContext_Multiple(),
                ecorePackage.getEBoolean(), "multiple", "false", 1, 1,
                EFeatureContext.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getEFeatureContext_Containment(),
                ecorePackage.getEBoolean(), "containment", "false", 1, 1,
                EFeatureContext.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getEFeatureContext_Transient(),
                ecorePackage.getEBoolean(), "transient", "false", 1, 1,
                EFeatureContext.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getEFeatureContext_UpperBound(),
                ecorePackage.getEInt(), "upperBound", "1", 1, 1,
                EFeatureContext.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getEFeatureContext_LowerBound(),
                ecorePackage.getEInt(), "lowerBound", "1", 1, 1,
                EFeatureContext.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getEFeatureContext_ContextType(),
                ecorePackage.getEString(), "contextType", null, 1, 1,
                EFeatureContext.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getEFeatureContext_TypeImage(),
                ecorePackage.getEString(), "typeImage", null, 1, 1,
                EFeatureContext.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getEFeatureContext_TypeLabel(),
                ecorePackage.getEString(), "typeLabel", null, 1, 1,
                EFeatureContext.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getEFeatureContext_TypeDescription(),
                ecorePackage.getEString(), "typeDescription", null, 1, 1,
                EFeatureContext.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getEFeatureContext_FeatureSequenceNumber(),
                ecorePackage.getEInt(), "featureSequenceNumber", "-1", 1, 1,
                EFeatureContext.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);

        initEClass(childFeatureMatchEClass, ChildFeatureMatch.class,
                "ChildFeatureMatch", !IS_ABSTRACT, !IS_INTERFACE,
                IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getChildFeatureMatch_ChildFeatureName(),
                ecorePackage.getEString(), "childFeatureName", null, 1, 1,
                ChildFeatureMatch.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);

        initEClass(featureContextMapEntryEClass, Map.Entry.class, "FeatureContextMapEntry", !IS_ABSTRACT,
                !IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getFeatureContextMapEntry_Key(),
                ecorePackage.getEString(), "key", null, 1, 1, Map.Entry.class,
                !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE,
                !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEReference(getFeatureContextMapEntry_Value(),
                getEFeatureContext(), null, "value", null, 1, 1, Map.Entry.class,
                !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE,
                IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);

        initEClass(dynamicEFeatureContextEClass, DynamicEFeatureContext.class,
                "DynamicEFeatureContext", !IS_ABSTRACT, !IS_INTERFACE,
                IS_GENERATED_INSTANCE_CLASS);

        initEClass(idFeatureContextEClass, IDFeatureContext.class,
                "IDFeatureContext", !IS_ABSTRACT, !IS_INTERFACE,
                IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getIDFeatureContext_ParentTypeName(),
                ecorePackage.getEString(), "parentTypeName", null, 1, 1,
                IDFeatureContext.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);

        initEClass(embeddedChildContextEClass, EmbeddedChildContext.class,
                "EmbeddedChildContext", !IS_ABSTRACT, !IS_INTERFACE,
                IS_GENERATED_INSTANCE_CLASS);

        initEClass(contextDefinitionMapEntryEClass, Map.Entry.class, "ContextDefinitionMapEntry",
                !IS_ABSTRACT, !IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getContextDefinitionMapEntry_Key(),
                ecorePackage.getEString(), "key", null, 1, 1, Map.Entry.class,
                !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE,
                !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEReference(getContextDefinitionMapEntry_Value(),
                getEClassifierContextDefinition(), null, "value", null, 1, 1,
                Map.Entry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE,
                !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE,
                !IS_DERIVED, !IS_ORDERED);

        initEClass(parameterMapEntryEClass, Map.Entry.class, "ParameterMapEntry",
                !IS_ABSTRACT, !IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getParameterMapEntry_Key(),
                ecorePackage.getEString(), "key", null, 1, 1, Map.Entry.class,
                !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE,
                !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEReference(getParameterMapEntry_Value(), getParameter(), null,
                "value", null, 1, 1, Map.Entry.class, !IS_TRANSIENT,
                !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES,
                !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

        initEClass(eDataTypeToContextDefinitionEClass,
                EDataTypeToContextDefinition.class, "EDataTypeToContextDefinition",
                !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

        initEClass(ePackageContextDefinitionEClass,
                EPackageContextDefinition.class, "EPackageContextDefinition",
                !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getEPackageContextDefinition_EPkgUri(),
                ecorePackage.getEString(), "ePkgUri", null, 1, 1,
                EPackageContextDefinition.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getEPackageContextDefinition_ClassNameList(),
                ecorePackage.getEString(), "classNameList", null, 1, -1,
                EPackageContextDefinition.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
                !IS_DERIVED, !IS_ORDERED);
        initEAttribute(getEPackageContextDefinition_SubClassesIncluded(),
                ecorePackage.getEBoolean(), "subClassesIncluded",null, 1, 1,
                EPackageContextDefinition.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
                !IS_DERIVED, !IS_ORDERED);
        initEAttribute(getEPackageContextDefinition_ExtendsContextTypesList(),
                ecorePackage.getEString(), "extendsContextTypesList", null, 1, -1,
                EPackageContextDefinition.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
                !IS_DERIVED, !IS_ORDERED);
        initEAttribute(getEPackageContextDefinition_TypeNamePrefix(),
                ecorePackage.getEString(), "typeNamePrefix", null, 1, 1,
                EPackageContextDefinition.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
                !IS_DERIVED, !IS_ORDERED);

        initEClass(fetchCriteriaEClass, FetchCriteria.class, "FetchCriteria",
                !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getFetchCriteria_FeatureName(),
                ecorePackage.getEString(), "featureName", null, 1, 1,
                FetchCriteria.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getFetchCriteria_Operator(),
                ecorePackage.getEString(), "operator", null, 1, 1,
                FetchCriteria.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);

        initEClass(contextRegistryEClass, ContextRegistry.class,
                "ContextRegistry", !IS_ABSTRACT, !IS_INTERFACE,
                IS_GENERATED_INSTANCE_CLASS);
        initEReference(getContextRegistry_DefinitionMap(),
                getSerializationDefinitionMapEntry(), null, "definitionMap",
                null, 0, -1, ContextRegistry.class, !IS_TRANSIENT,
                !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES,
                !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

        initEClass(serializationDefinitionMapEntryEClass, Map.Entry.class, "SerializationDefinitionMapEntry",
                !IS_ABSTRACT, !IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getSerializationDefinitionMapEntry_Key(),
                ecorePackage.getEString(), "key", null, 1, 1, Map.Entry.class,
                !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE,
                !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        initEReference(getSerializationDefinitionMapEntry_Value(),
                getSerializationDefinition(), null, "value", null, 1, 1,
                Map.Entry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE,
                IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE,
                !IS_DERIVED, !IS_ORDERED);

        initEClass(sortCriteriaEClass, SortCriteria.class, "SortCriteria",
                !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getSortCriteria_FeatureName(),
                ecorePackage.getEString(), "featureName", null, 1, 1,
                SortCriteria.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);
        initEAttribute(getSortCriteria_OrderOption(),
                ecorePackage.getEString(), "orderOption", "ASCENDING", 1, 1,
                SortCriteria.class, !IS_TRANSIENT, !IS_VOLATILE,
                IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
                !IS_ORDERED);

        // Create resource
        createResource("com.ibm.datatools.dwe.emf.nsuri");
    }

} //ContextmapPackageImpl
