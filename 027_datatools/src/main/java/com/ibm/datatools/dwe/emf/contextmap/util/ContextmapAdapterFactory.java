package com.ibm.datatools.dwe.emf.contextmap.util;

import com.ibm.datatools.dwe.emf.contextmap.ChildContext;
import com.ibm.datatools.dwe.emf.contextmap.ChildFeatureMatch;
import com.ibm.datatools.dwe.emf.contextmap.ContextEntity;
import com.ibm.datatools.dwe.emf.contextmap.ContextRegistry;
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

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc --> The <b>Adapter Factory</b> for the model. It provides
 * an adapter <code>createXXX</code> method for each class of the model. <!--
 * end-user-doc -->
 * 
 * @see com.ibm.datatools.dwe.emf.contextmap.ContextmapPackage
 * @generated
 */
public class ContextmapAdapterFactory extends AdapterFactoryImpl {
	/**
	 * The cached model package.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected static ContextmapPackage modelPackage;

	/**
	 * Creates an instance of the adapter factory.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public ContextmapAdapterFactory() {
		if (modelPackage == null) {
			modelPackage = ContextmapPackage.eINSTANCE;
		}
	}

	/**
	 * Returns whether this factory is applicable for the type of the object.
	 * <!-- begin-user-doc -->
	 * This implementation returns <code>true</code> if the object is either the model's package or is an instance object of the model.
	 * <!-- end-user-doc -->
	 * @return whether this factory is applicable for the type of the object.
	 * @generated
	 */
	public boolean isFactoryForType(Object object) {
		if (object == modelPackage) {
			return true;
		}
		if (object instanceof EObject) {
			return ((EObject) object).eClass().getEPackage() == modelPackage;
		}
		return false;
	}

	/**
	 * The switch the delegates to the <code>createXXX</code> methods.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected ContextmapSwitch modelSwitch =
		new ContextmapSwitch() {
			public Object caseSerializationDefinition(SerializationDefinition object) {
				return createSerializationDefinitionAdapter();
			}
			public Object caseContextEntity(ContextEntity object) {
				return createContextEntityAdapter();
			}
			public Object caseParameter(Parameter object) {
				return createParameterAdapter();
			}
			public Object caseEClassToContextDefinition(EClassToContextDefinition object) {
				return createEClassToContextDefinitionAdapter();
			}
			public Object caseEClassifierContextDefinition(EClassifierContextDefinition object) {
				return createEClassifierContextDefinitionAdapter();
			}
			public Object caseChildContext(ChildContext object) {
				return createChildContextAdapter();
			}
			public Object caseEFeatureContext(EFeatureContext object) {
				return createEFeatureContextAdapter();
			}
			public Object caseChildFeatureMatch(ChildFeatureMatch object) {
				return createChildFeatureMatchAdapter();
			}
			public Object caseFeatureContextMapEntry(Map.Entry object) {
				return createFeatureContextMapEntryAdapter();
			}
			public Object caseDynamicEFeatureContext(DynamicEFeatureContext object) {
				return createDynamicEFeatureContextAdapter();
			}
			public Object caseIDFeatureContext(IDFeatureContext object) {
				return createIDFeatureContextAdapter();
			}
			public Object caseEmbeddedChildContext(EmbeddedChildContext object) {
				return createEmbeddedChildContextAdapter();
			}
			public Object caseContextDefinitionMapEntry(Map.Entry object) {
				return createContextDefinitionMapEntryAdapter();
			}
			public Object caseParameterMapEntry(Map.Entry object) {
				return createParameterMapEntryAdapter();
			}
			public Object caseEDataTypeToContextDefinition(EDataTypeToContextDefinition object) {
				return createEDataTypeToContextDefinitionAdapter();
			}
			public Object caseEPackageContextDefinition(EPackageContextDefinition object) {
				return createEPackageContextDefinitionAdapter();
			}
			public Object caseFetchCriteria(FetchCriteria object) {
				return createFetchCriteriaAdapter();
			}
			public Object caseContextRegistry(ContextRegistry object) {
				return createContextRegistryAdapter();
			}
			public Object caseSerializationDefinitionMapEntry(Map.Entry object) {
				return createSerializationDefinitionMapEntryAdapter();
			}
			public Object caseSortCriteria(SortCriteria object) {
				return createSortCriteriaAdapter();
			}
			public Object defaultCase(EObject object) {
				return createEObjectAdapter();
			}
		};

	/**
	 * Creates an adapter for the <code>target</code>.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param target the object to adapt.
	 * @return the adapter for the <code>target</code>.
	 * @generated
	 */
	public Adapter createAdapter(Notifier target) {
		return (Adapter) modelSwitch.doSwitch((EObject) target);
	}


	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.datatools.dwe.emf.contextmap.SerializationDefinition <em>Serialization Definition</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.datatools.dwe.emf.contextmap.SerializationDefinition
	 * @generated
	 */
	public Adapter createSerializationDefinitionAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.datatools.dwe.emf.contextmap.ContextEntity <em>Context Entity</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.datatools.dwe.emf.contextmap.ContextEntity
	 * @generated
	 */
	public Adapter createContextEntityAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.datatools.dwe.emf.contextmap.EClassToContextDefinition <em>EClass To Context Definition</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.datatools.dwe.emf.contextmap.EClassToContextDefinition
	 * @generated
	 */
	public Adapter createEClassToContextDefinitionAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.datatools.dwe.emf.contextmap.EClassifierContextDefinition <em>EClassifier Context Definition</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.datatools.dwe.emf.contextmap.EClassifierContextDefinition
	 * @generated
	 */
	public Adapter createEClassifierContextDefinitionAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.datatools.dwe.emf.contextmap.EFeatureContext <em>EFeature Context</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.datatools.dwe.emf.contextmap.EFeatureContext
	 * @generated
	 */
	public Adapter createEFeatureContextAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link java.util.Map.Entry <em>Feature Context Map Entry</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see java.util.Map.Entry
	 * @generated
	 */
	public Adapter createFeatureContextMapEntryAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.datatools.dwe.emf.contextmap.DynamicEFeatureContext <em>Dynamic EFeature Context</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.datatools.dwe.emf.contextmap.DynamicEFeatureContext
	 * @generated
	 */
	public Adapter createDynamicEFeatureContextAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.datatools.dwe.emf.contextmap.ChildContext <em>Child Context</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.datatools.dwe.emf.contextmap.ChildContext
	 * @generated
	 */
	public Adapter createChildContextAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.datatools.dwe.emf.contextmap.ChildFeatureMatch <em>Child Feature Match</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.datatools.dwe.emf.contextmap.ChildFeatureMatch
	 * @generated
	 */
	public Adapter createChildFeatureMatchAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.datatools.dwe.emf.contextmap.Parameter <em>Parameter</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.datatools.dwe.emf.contextmap.Parameter
	 * @generated
	 */
	public Adapter createParameterAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.datatools.dwe.emf.contextmap.IDFeatureContext <em>ID Feature Context</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.datatools.dwe.emf.contextmap.IDFeatureContext
	 * @generated
	 */
	public Adapter createIDFeatureContextAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.datatools.dwe.emf.contextmap.EmbeddedChildContext <em>Embedded Child Context</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.datatools.dwe.emf.contextmap.EmbeddedChildContext
	 * @generated
	 */
	public Adapter createEmbeddedChildContextAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link java.util.Map.Entry <em>Context Definition Map Entry</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see java.util.Map.Entry
	 * @generated
	 */
	public Adapter createContextDefinitionMapEntryAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link java.util.Map.Entry <em>Parameter Map Entry</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see java.util.Map.Entry
	 * @generated
	 */
	public Adapter createParameterMapEntryAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.datatools.dwe.emf.contextmap.EDataTypeToContextDefinition <em>EData Type To Context Definition</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.datatools.dwe.emf.contextmap.EDataTypeToContextDefinition
	 * @generated
	 */
	public Adapter createEDataTypeToContextDefinitionAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.datatools.dwe.emf.contextmap.EPackageContextDefinition <em>EPackage Context Definition</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.datatools.dwe.emf.contextmap.EPackageContextDefinition
	 * @generated
	 */
	public Adapter createEPackageContextDefinitionAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.datatools.dwe.emf.contextmap.FetchCriteria <em>Fetch Criteria</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.datatools.dwe.emf.contextmap.FetchCriteria
	 * @generated
	 */
	public Adapter createFetchCriteriaAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.datatools.dwe.emf.contextmap.ContextRegistry <em>Registry</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.datatools.dwe.emf.contextmap.ContextRegistry
	 * @generated
	 */
	public Adapter createContextRegistryAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link java.util.Map.Entry <em>Serialization Definition Map Entry</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see java.util.Map.Entry
	 * @generated
	 */
	public Adapter createSerializationDefinitionMapEntryAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.datatools.dwe.emf.contextmap.SortCriteria <em>Sort Criteria</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.datatools.dwe.emf.contextmap.SortCriteria
	 * @generated
	 */
	public Adapter createSortCriteriaAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for the default case.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @generated
	 */
	public Adapter createEObjectAdapter() {
		return null;
	}

}
