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

import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc --> The <b>Switch</b> for the model's inheritance
 * hierarchy. It supports the call {@link #doSwitch(EObject) doSwitch(object)}
 * to invoke the <code>caseXXX</code> method for each class of the model,
 * starting with the actual class of the object and proceeding up the inheritance
 * hierarchy until a non-null result is returned, which is the result of the
 * switch. <!-- end-user-doc -->
 * 
 * @see com.ibm.datatools.dwe.emf.contextmap.ContextmapPackage
 * @generated
 */
public class ContextmapSwitch {
	/**
	 * The cached model package.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected static ContextmapPackage modelPackage;

	/**
	 * Creates an instance of the switch.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public ContextmapSwitch() {
		if (modelPackage == null) {
			modelPackage = ContextmapPackage.eINSTANCE;
		}
	}

	/**
	 * Calls <code>caseXXX</code> for each class of the model until one returns a non null result; it yields that result.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the first non-null result returned by a <code>caseXXX</code> call.
	 * @generated
	 */
	public Object doSwitch(EObject theEObject) {
		return doSwitch(theEObject.eClass(), theEObject);
	}

	/**
	 * Calls <code>caseXXX</code> for each class of the model until one returns a non null result; it yields that result.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the first non-null result returned by a <code>caseXXX</code> call.
	 * @generated
	 */
	protected Object doSwitch(EClass theEClass, EObject theEObject) {
		if (theEClass.eContainer() == modelPackage) {
			return doSwitch(theEClass.getClassifierID(), theEObject);
		} else {
			List eSuperTypes = theEClass.getESuperTypes();
			return
				eSuperTypes.isEmpty() ?
					defaultCase(theEObject) :
					doSwitch((EClass)eSuperTypes.get(0), theEObject);
		}
	}

	/**
	 * Calls <code>caseXXX</code> for each class of the model until one returns a non null result; it yields that result.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the first non-null result returned by a <code>caseXXX</code> call.
	 * @generated
	 */
	protected Object doSwitch(int classifierID, EObject theEObject) {
		switch (classifierID) {
			case ContextmapPackage.SERIALIZATION_DEFINITION: {
				SerializationDefinition serializationDefinition = (SerializationDefinition)theEObject;
				Object result = caseSerializationDefinition(serializationDefinition);
				if (result == null) result = caseContextEntity(serializationDefinition);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case ContextmapPackage.CONTEXT_ENTITY: {
				ContextEntity contextEntity = (ContextEntity)theEObject;
				Object result = caseContextEntity(contextEntity);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case ContextmapPackage.PARAMETER: {
				Parameter parameter = (Parameter)theEObject;
				Object result = caseParameter(parameter);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case ContextmapPackage.ECLASS_TO_CONTEXT_DEFINITION: {
				EClassToContextDefinition eClassToContextDefinition = (EClassToContextDefinition)theEObject;
				Object result = caseEClassToContextDefinition(eClassToContextDefinition);
				if (result == null) result = caseEClassifierContextDefinition(eClassToContextDefinition);
				if (result == null) result = caseContextEntity(eClassToContextDefinition);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION: {
				EClassifierContextDefinition eClassifierContextDefinition = (EClassifierContextDefinition)theEObject;
				Object result = caseEClassifierContextDefinition(eClassifierContextDefinition);
				if (result == null) result = caseContextEntity(eClassifierContextDefinition);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case ContextmapPackage.CHILD_CONTEXT: {
				ChildContext childContext = (ChildContext)theEObject;
				Object result = caseChildContext(childContext);
				if (result == null) result = caseEFeatureContext(childContext);
				if (result == null) result = caseContextEntity(childContext);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case ContextmapPackage.EFEATURE_CONTEXT: {
				EFeatureContext eFeatureContext = (EFeatureContext)theEObject;
				Object result = caseEFeatureContext(eFeatureContext);
				if (result == null) result = caseContextEntity(eFeatureContext);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case ContextmapPackage.CHILD_FEATURE_MATCH: {
				ChildFeatureMatch childFeatureMatch = (ChildFeatureMatch)theEObject;
				Object result = caseChildFeatureMatch(childFeatureMatch);
				if (result == null) result = caseEFeatureContext(childFeatureMatch);
				if (result == null) result = caseContextEntity(childFeatureMatch);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case ContextmapPackage.FEATURE_CONTEXT_MAP_ENTRY: {
				Map.Entry featureContextMapEntry = (Map.Entry)theEObject;
				Object result = caseFeatureContextMapEntry(featureContextMapEntry);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case ContextmapPackage.DYNAMIC_EFEATURE_CONTEXT: {
				DynamicEFeatureContext dynamicEFeatureContext = (DynamicEFeatureContext)theEObject;
				Object result = caseDynamicEFeatureContext(dynamicEFeatureContext);
				if (result == null) result = caseEFeatureContext(dynamicEFeatureContext);
				if (result == null) result = caseContextEntity(dynamicEFeatureContext);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case ContextmapPackage.ID_FEATURE_CONTEXT: {
				IDFeatureContext idFeatureContext = (IDFeatureContext)theEObject;
				Object result = caseIDFeatureContext(idFeatureContext);
				if (result == null) result = caseEFeatureContext(idFeatureContext);
				if (result == null) result = caseContextEntity(idFeatureContext);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case ContextmapPackage.EMBEDDED_CHILD_CONTEXT: {
				EmbeddedChildContext embeddedChildContext = (EmbeddedChildContext)theEObject;
				Object result = caseEmbeddedChildContext(embeddedChildContext);
				if (result == null) result = caseChildContext(embeddedChildContext);
				if (result == null) result = caseEFeatureContext(embeddedChildContext);
				if (result == null) result = caseContextEntity(embeddedChildContext);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case ContextmapPackage.CONTEXT_DEFINITION_MAP_ENTRY: {
				Map.Entry contextDefinitionMapEntry = (Map.Entry)theEObject;
				Object result = caseContextDefinitionMapEntry(contextDefinitionMapEntry);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case ContextmapPackage.PARAMETER_MAP_ENTRY: {
				Map.Entry parameterMapEntry = (Map.Entry)theEObject;
				Object result = caseParameterMapEntry(parameterMapEntry);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case ContextmapPackage.EDATA_TYPE_TO_CONTEXT_DEFINITION: {
				EDataTypeToContextDefinition eDataTypeToContextDefinition = (EDataTypeToContextDefinition)theEObject;
				Object result = caseEDataTypeToContextDefinition(eDataTypeToContextDefinition);
				if (result == null) result = caseEClassifierContextDefinition(eDataTypeToContextDefinition);
				if (result == null) result = caseContextEntity(eDataTypeToContextDefinition);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case ContextmapPackage.EPACKAGE_CONTEXT_DEFINITION: {
				EPackageContextDefinition ePackageContextDefinition = (EPackageContextDefinition)theEObject;
				Object result = caseEPackageContextDefinition(ePackageContextDefinition);
				if (result == null) result = caseContextEntity(ePackageContextDefinition);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case ContextmapPackage.FETCH_CRITERIA: {
				FetchCriteria fetchCriteria = (FetchCriteria)theEObject;
				Object result = caseFetchCriteria(fetchCriteria);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case ContextmapPackage.CONTEXT_REGISTRY: {
				ContextRegistry contextRegistry = (ContextRegistry)theEObject;
				Object result = caseContextRegistry(contextRegistry);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case ContextmapPackage.SERIALIZATION_DEFINITION_MAP_ENTRY: {
				Map.Entry serializationDefinitionMapEntry = (Map.Entry)theEObject;
				Object result = caseSerializationDefinitionMapEntry(serializationDefinitionMapEntry);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case ContextmapPackage.SORT_CRITERIA: {
				SortCriteria sortCriteria = (SortCriteria)theEObject;
				Object result = caseSortCriteria(sortCriteria);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			default: return defaultCase(theEObject);
		}
	}

	/**
	 * Returns the result of interpreting the object as an instance of '{@link com.ibm.datatools.dwe.emf.contextmap.SerializationDefinition <em>Serialization Definition</em>}'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Serialization Definition</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseSerializationDefinition(SerializationDefinition object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '{@link com.ibm.datatools.dwe.emf.contextmap.ContextEntity <em>Context Entity</em>}'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Context Entity</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseContextEntity(ContextEntity object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '{@link com.ibm.datatools.dwe.emf.contextmap.EClassToContextDefinition <em>EClass To Context Definition</em>}'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>EClass To Context Definition</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseEClassToContextDefinition(EClassToContextDefinition object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '{@link com.ibm.datatools.dwe.emf.contextmap.EClassifierContextDefinition <em>EClassifier Context Definition</em>}'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>EClassifier Context Definition</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseEClassifierContextDefinition(EClassifierContextDefinition object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '{@link com.ibm.datatools.dwe.emf.contextmap.EFeatureContext <em>EFeature Context</em>}'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>EFeature Context</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseEFeatureContext(EFeatureContext object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '{@link java.util.Map.Entry <em>Feature Context Map Entry</em>}'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Feature Context Map Entry</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseFeatureContextMapEntry(Map.Entry object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '{@link com.ibm.datatools.dwe.emf.contextmap.DynamicEFeatureContext <em>Dynamic EFeature Context</em>}'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Dynamic EFeature Context</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseDynamicEFeatureContext(DynamicEFeatureContext object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '{@link com.ibm.datatools.dwe.emf.contextmap.ChildContext <em>Child Context</em>}'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Child Context</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseChildContext(ChildContext object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '{@link com.ibm.datatools.dwe.emf.contextmap.ChildFeatureMatch <em>Child Feature Match</em>}'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Child Feature Match</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseChildFeatureMatch(ChildFeatureMatch object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '{@link com.ibm.datatools.dwe.emf.contextmap.Parameter <em>Parameter</em>}'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Parameter</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseParameter(Parameter object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '{@link com.ibm.datatools.dwe.emf.contextmap.IDFeatureContext <em>ID Feature Context</em>}'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>ID Feature Context</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseIDFeatureContext(IDFeatureContext object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '{@link com.ibm.datatools.dwe.emf.contextmap.EmbeddedChildContext <em>Embedded Child Context</em>}'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Embedded Child Context</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseEmbeddedChildContext(EmbeddedChildContext object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '{@link java.util.Map.Entry <em>Context Definition Map Entry</em>}'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Context Definition Map Entry</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseContextDefinitionMapEntry(Map.Entry object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '{@link java.util.Map.Entry <em>Parameter Map Entry</em>}'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Parameter Map Entry</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseParameterMapEntry(Map.Entry object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '{@link com.ibm.datatools.dwe.emf.contextmap.EDataTypeToContextDefinition <em>EData Type To Context Definition</em>}'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>EData Type To Context Definition</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseEDataTypeToContextDefinition(EDataTypeToContextDefinition object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '{@link com.ibm.datatools.dwe.emf.contextmap.EPackageContextDefinition <em>EPackage Context Definition</em>}'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>EPackage Context Definition</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseEPackageContextDefinition(EPackageContextDefinition object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '{@link com.ibm.datatools.dwe.emf.contextmap.FetchCriteria <em>Fetch Criteria</em>}'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Fetch Criteria</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseFetchCriteria(FetchCriteria object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '{@link com.ibm.datatools.dwe.emf.contextmap.ContextRegistry <em>Registry</em>}'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Registry</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseContextRegistry(ContextRegistry object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '{@link java.util.Map.Entry <em>Serialization Definition Map Entry</em>}'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Serialization Definition Map Entry</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseSerializationDefinitionMapEntry(Map.Entry object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '{@link com.ibm.datatools.dwe.emf.contextmap.SortCriteria <em>Sort Criteria</em>}'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Sort Criteria</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseSortCriteria(SortCriteria object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>EObject</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch, but this is the last case anyway.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>EObject</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject)
	 * @generated
	 */
	public Object defaultCase(EObject object) {
		return null;
	}

}
