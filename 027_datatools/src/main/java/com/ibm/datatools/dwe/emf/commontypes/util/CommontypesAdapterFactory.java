package com.ibm.datatools.dwe.emf.commontypes.util;

import com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage;
import com.ibm.datatools.dwe.emf.commontypes.SEObjectContainmentList;
import com.ibm.datatools.dwe.emf.commontypes.SEObjectContainmentMap;
import com.ibm.datatools.dwe.emf.commontypes.SEObjectReferenceList;
import com.ibm.datatools.dwe.emf.commontypes.SEObjectReferenceMap;
import com.ibm.datatools.dwe.emf.commontypes.SEdge;
import com.ibm.datatools.dwe.emf.commontypes.SGraph;
import com.ibm.datatools.dwe.emf.commontypes.SGraphNode;
import com.ibm.datatools.dwe.emf.commontypes.SInitializable;
import com.ibm.datatools.dwe.emf.commontypes.SNode;
import com.ibm.datatools.dwe.emf.commontypes.SObject;
import com.ibm.datatools.dwe.emf.commontypes.SParameter;
import com.ibm.datatools.dwe.emf.commontypes.SProperty;
import com.ibm.datatools.dwe.emf.commontypes.SPropertyGroup;
import com.ibm.datatools.dwe.emf.commontypes.STree;
import com.ibm.datatools.dwe.emf.commontypes.STreeNode;
import com.ibm.datatools.dwe.emf.commontypes.String2StringMap;
import com.ibm.datatools.dwe.emf.commontypes.StringEObjectList;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc -->
 * The <b>Adapter Factory</b> for the model.
 * It provides an adapter <code>createXXX</code> method for each class of the model.
 * <!-- end-user-doc -->
 * @see com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage
 * @generated
 */
public class CommontypesAdapterFactory extends AdapterFactoryImpl {
	/**
	 * The cached model package.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected static CommontypesPackage modelPackage;

	/**
	 * Creates an instance of the adapter factory.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public CommontypesAdapterFactory() {
		if (modelPackage == null) {
			modelPackage = CommontypesPackage.eINSTANCE;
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
			if (((EObject)object).eClass().getEPackage() == modelPackage) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * The switch that delegates to the <code>createXXX</code> methods.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected CommontypesSwitch modelSwitch =
		new CommontypesSwitch() {
			public Object caseStringEObjectList(StringEObjectList object) {
				return createStringEObjectListAdapter();
			}
			public Object caseEMF_EObject(org.eclipse.emf.ecore.EObject object) {
				return createEMF_EObjectAdapter();
			}
			public Object caseString2StringMapEntry(java.util.Map.Entry object) {
				return createString2StringMapEntryAdapter();
			}
			public Object caseSNode(SNode object) {
				return createSNodeAdapter();
			}
			public Object caseSInitializable(SInitializable object) {
				return createSInitializableAdapter();
			}
			public Object caseSEdge(SEdge object) {
				return createSEdgeAdapter();
			}
			public Object caseSNodesMapEntry(java.util.Map.Entry object) {
				return createSNodesMapEntryAdapter();
			}
			public Object caseSNodeReferencesMapEntry(java.util.Map.Entry object) {
				return createSNodeReferencesMapEntryAdapter();
			}
			public Object caseSNodeRefMapEntry(java.util.Map.Entry object) {
				return createSNodeRefMapEntryAdapter();
			}
			public Object caseSNodeMapEntry(java.util.Map.Entry object) {
				return createSNodeMapEntryAdapter();
			}
			public Object caseSTreeNode(STreeNode object) {
				return createSTreeNodeAdapter();
			}
			public Object caseSTree(STree object) {
				return createSTreeAdapter();
			}
			public Object caseSGraphNode(SGraphNode object) {
				return createSGraphNodeAdapter();
			}
			public Object caseSGraph(SGraph object) {
				return createSGraphAdapter();
			}
			public Object caseSEdgeMapEntry(java.util.Map.Entry object) {
				return createSEdgeMapEntryAdapter();
			}
			public Object caseSEObjectContainmentList(SEObjectContainmentList object) {
				return createSEObjectContainmentListAdapter();
			}
			public Object caseSEObjectReferenceList(SEObjectReferenceList object) {
				return createSEObjectReferenceListAdapter();
			}
			public Object caseString2EObjectContainmentMapEntry(java.util.Map.Entry object) {
				return createString2EObjectContainmentMapEntryAdapter();
			}
			public Object caseString2EObjectReferenceMapEntry(java.util.Map.Entry object) {
				return createString2EObjectReferenceMapEntryAdapter();
			}
			public Object caseSEObjectContainmentMap(SEObjectContainmentMap object) {
				return createSEObjectContainmentMapAdapter();
			}
			public Object caseSEObjectReferenceMap(SEObjectReferenceMap object) {
				return createSEObjectReferenceMapAdapter();
			}
			public Object caseString2StringMap(String2StringMap object) {
				return createString2StringMapAdapter();
			}
			public Object caseSObject(SObject object) {
				return createSObjectAdapter();
			}
			public Object caseSProperty(SProperty object) {
				return createSPropertyAdapter();
			}
			public Object caseSParameter(SParameter object) {
				return createSParameterAdapter();
			}
			public Object caseSPropertyGroup(SPropertyGroup object) {
				return createSPropertyGroupAdapter();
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
		return (Adapter)modelSwitch.doSwitch((EObject)target);
	}


	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.datatools.dwe.emf.commontypes.StringEObjectList <em>String EObject List</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.datatools.dwe.emf.commontypes.StringEObjectList
	 * @generated
	 */
	public Adapter createStringEObjectListAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '<em>EMF EObject</em>'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @generated
	 */
	public Adapter createEMF_EObjectAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link java.util.Map.Entry <em>String2 String Map Entry</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see java.util.Map.Entry
	 * @generated
	 */
	public Adapter createString2StringMapEntryAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.datatools.dwe.emf.commontypes.SNode <em>SNode</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.datatools.dwe.emf.commontypes.SNode
	 * @generated
	 */
	public Adapter createSNodeAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.datatools.dwe.emf.commontypes.SInitializable <em>SInitializable</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.datatools.dwe.emf.commontypes.SInitializable
	 * @generated
	 */
	public Adapter createSInitializableAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.datatools.dwe.emf.commontypes.SEdge <em>SEdge</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.datatools.dwe.emf.commontypes.SEdge
	 * @generated
	 */
	public Adapter createSEdgeAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link java.util.Map.Entry <em>SNodes Map Entry</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see java.util.Map.Entry
	 * @generated
	 */
	public Adapter createSNodesMapEntryAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link java.util.Map.Entry <em>SNode References Map Entry</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see java.util.Map.Entry
	 * @generated
	 */
	public Adapter createSNodeReferencesMapEntryAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link java.util.Map.Entry <em>SNode Ref Map Entry</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see java.util.Map.Entry
	 * @generated
	 */
	public Adapter createSNodeRefMapEntryAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link java.util.Map.Entry <em>SNode Map Entry</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see java.util.Map.Entry
	 * @generated
	 */
	public Adapter createSNodeMapEntryAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.datatools.dwe.emf.commontypes.STreeNode <em>STree Node</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.datatools.dwe.emf.commontypes.STreeNode
	 * @generated
	 */
	public Adapter createSTreeNodeAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.datatools.dwe.emf.commontypes.STree <em>STree</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.datatools.dwe.emf.commontypes.STree
	 * @generated
	 */
	public Adapter createSTreeAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.datatools.dwe.emf.commontypes.SGraphNode <em>SGraph Node</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.datatools.dwe.emf.commontypes.SGraphNode
	 * @generated
	 */
	public Adapter createSGraphNodeAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.datatools.dwe.emf.commontypes.SGraph <em>SGraph</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.datatools.dwe.emf.commontypes.SGraph
	 * @generated
	 */
	public Adapter createSGraphAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link java.util.Map.Entry <em>SEdge Map Entry</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see java.util.Map.Entry
	 * @generated
	 */
	public Adapter createSEdgeMapEntryAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.datatools.dwe.emf.commontypes.SEObjectContainmentList <em>SE Object Containment List</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.datatools.dwe.emf.commontypes.SEObjectContainmentList
	 * @generated
	 */
	public Adapter createSEObjectContainmentListAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.datatools.dwe.emf.commontypes.SEObjectReferenceList <em>SE Object Reference List</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.datatools.dwe.emf.commontypes.SEObjectReferenceList
	 * @generated
	 */
	public Adapter createSEObjectReferenceListAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link java.util.Map.Entry <em>String2 EObject Containment Map Entry</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see java.util.Map.Entry
	 * @generated
	 */
	public Adapter createString2EObjectContainmentMapEntryAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link java.util.Map.Entry <em>String2 EObject Reference Map Entry</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see java.util.Map.Entry
	 * @generated
	 */
	public Adapter createString2EObjectReferenceMapEntryAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.datatools.dwe.emf.commontypes.SEObjectContainmentMap <em>SE Object Containment Map</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.datatools.dwe.emf.commontypes.SEObjectContainmentMap
	 * @generated
	 */
	public Adapter createSEObjectContainmentMapAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.datatools.dwe.emf.commontypes.SEObjectReferenceMap <em>SE Object Reference Map</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.datatools.dwe.emf.commontypes.SEObjectReferenceMap
	 * @generated
	 */
	public Adapter createSEObjectReferenceMapAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.datatools.dwe.emf.commontypes.String2StringMap <em>String2 String Map</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.datatools.dwe.emf.commontypes.String2StringMap
	 * @generated
	 */
	public Adapter createString2StringMapAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.datatools.dwe.emf.commontypes.SObject <em>SObject</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.datatools.dwe.emf.commontypes.SObject
	 * @generated
	 */
	public Adapter createSObjectAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.datatools.dwe.emf.commontypes.SPropertyGroup <em>SPropertyGroup</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.datatools.dwe.emf.commontypes.SPropertyGroup
	 * @generated
	 */
	public Adapter createSPropertyGroupAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.datatools.dwe.emf.commontypes.SProperty <em>SProperty</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.datatools.dwe.emf.commontypes.SProperty
	 * @generated
	 */
	public Adapter createSPropertyAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.datatools.dwe.emf.commontypes.SParameter <em>SParameter</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.datatools.dwe.emf.commontypes.SParameter
	 * @generated
	 */
	public Adapter createSParameterAdapter() {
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

} //CommontypesAdapterFactory
