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

import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc -->
 * The <b>Switch</b> for the model's inheritance hierarchy.
 * It supports the call {@link #doSwitch(EObject) doSwitch(object)}
 * to invoke the <code>caseXXX</code> method for each class of the model,
 * starting with the actual class of the object
 * and proceeding up the inheritance hierarchy
 * until a non-null result is returned,
 * which is the result of the switch.
 * <!-- end-user-doc -->
 * @see com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage
 * @generated
 */
public class CommontypesSwitch {
	/**
	 * The cached model package
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected static CommontypesPackage modelPackage;

	/**
	 * Creates an instance of the switch.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public CommontypesSwitch() {
		if (modelPackage == null) {
			modelPackage = CommontypesPackage.eINSTANCE;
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
		}
		else {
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
		// classifier IDs of the classes in CommontypesPackage
		switch (classifierID) {
			case CommontypesPackage.STRING_EOBJECT_LIST: {
				StringEObjectList stringEObjectList = (StringEObjectList)theEObject;
				Object result = caseStringEObjectList(stringEObjectList);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case CommontypesPackage.STRING2_STRING_MAP_ENTRY: {
				java.util.Map.Entry string2StringMapEntry = (java.util.Map.Entry)theEObject;
				Object result = caseString2StringMapEntry(string2StringMapEntry);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case CommontypesPackage.SNODE: {
				SNode sNode = (SNode)theEObject;
				Object result = caseSNode(sNode);
				if (result == null) result = caseSInitializable(sNode);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case CommontypesPackage.SINITIALIZABLE: {
				SInitializable sInitializable = (SInitializable)theEObject;
				Object result = caseSInitializable(sInitializable);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case CommontypesPackage.SEDGE: {
				SEdge sEdge = (SEdge)theEObject;
				Object result = caseSEdge(sEdge);
				if (result == null) result = caseSInitializable(sEdge);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case CommontypesPackage.SNODES_MAP_ENTRY: {
				java.util.Map.Entry sNodesMapEntry = (java.util.Map.Entry)theEObject;
				Object result = caseSNodesMapEntry(sNodesMapEntry);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case CommontypesPackage.SNODE_REFERENCES_MAP_ENTRY: {
				java.util.Map.Entry sNodeReferencesMapEntry = (java.util.Map.Entry)theEObject;
				Object result = caseSNodeReferencesMapEntry(sNodeReferencesMapEntry);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case CommontypesPackage.SNODE_REF_MAP_ENTRY: {
				java.util.Map.Entry sNodeRefMapEntry = (java.util.Map.Entry)theEObject;
				Object result = caseSNodeRefMapEntry(sNodeRefMapEntry);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case CommontypesPackage.SNODE_MAP_ENTRY: {
				java.util.Map.Entry sNodeMapEntry = (java.util.Map.Entry)theEObject;
				Object result = caseSNodeMapEntry(sNodeMapEntry);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case CommontypesPackage.STREE_NODE: {
				STreeNode sTreeNode = (STreeNode)theEObject;
				Object result = caseSTreeNode(sTreeNode);
				if (result == null) result = caseSNode(sTreeNode);
				if (result == null) result = caseSInitializable(sTreeNode);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case CommontypesPackage.STREE: {
				STree sTree = (STree)theEObject;
				Object result = caseSTree(sTree);
				if (result == null) result = caseSNode(sTree);
				if (result == null) result = caseSInitializable(sTree);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case CommontypesPackage.SGRAPH_NODE: {
				SGraphNode sGraphNode = (SGraphNode)theEObject;
				Object result = caseSGraphNode(sGraphNode);
				if (result == null) result = caseSNode(sGraphNode);
				if (result == null) result = caseSInitializable(sGraphNode);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case CommontypesPackage.SGRAPH: {
				SGraph sGraph = (SGraph)theEObject;
				Object result = caseSGraph(sGraph);
				if (result == null) result = caseSNode(sGraph);
				if (result == null) result = caseSInitializable(sGraph);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case CommontypesPackage.SEDGE_MAP_ENTRY: {
				java.util.Map.Entry sEdgeMapEntry = (java.util.Map.Entry)theEObject;
				Object result = caseSEdgeMapEntry(sEdgeMapEntry);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case CommontypesPackage.SE_OBJECT_CONTAINMENT_LIST: {
				SEObjectContainmentList seObjectContainmentList = (SEObjectContainmentList)theEObject;
				Object result = caseSEObjectContainmentList(seObjectContainmentList);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case CommontypesPackage.SE_OBJECT_REFERENCE_LIST: {
				SEObjectReferenceList seObjectReferenceList = (SEObjectReferenceList)theEObject;
				Object result = caseSEObjectReferenceList(seObjectReferenceList);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case CommontypesPackage.STRING2_EOBJECT_CONTAINMENT_MAP_ENTRY: {
				java.util.Map.Entry string2EObjectContainmentMapEntry = (java.util.Map.Entry)theEObject;
				Object result = caseString2EObjectContainmentMapEntry(string2EObjectContainmentMapEntry);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case CommontypesPackage.STRING2_EOBJECT_REFERENCE_MAP_ENTRY: {
				java.util.Map.Entry string2EObjectReferenceMapEntry = (java.util.Map.Entry)theEObject;
				Object result = caseString2EObjectReferenceMapEntry(string2EObjectReferenceMapEntry);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case CommontypesPackage.SE_OBJECT_CONTAINMENT_MAP: {
				SEObjectContainmentMap seObjectContainmentMap = (SEObjectContainmentMap)theEObject;
				Object result = caseSEObjectContainmentMap(seObjectContainmentMap);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case CommontypesPackage.SE_OBJECT_REFERENCE_MAP: {
				SEObjectReferenceMap seObjectReferenceMap = (SEObjectReferenceMap)theEObject;
				Object result = caseSEObjectReferenceMap(seObjectReferenceMap);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case CommontypesPackage.STRING2_STRING_MAP: {
				String2StringMap string2StringMap = (String2StringMap)theEObject;
				Object result = caseString2StringMap(string2StringMap);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case CommontypesPackage.SOBJECT: {
				SObject sObject = (SObject)theEObject;
				Object result = caseSObject(sObject);
				if (result == null) result = caseSProperty(sObject);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case CommontypesPackage.SPROPERTY: {
				SProperty sProperty = (SProperty)theEObject;
				Object result = caseSProperty(sProperty);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case CommontypesPackage.SPARAMETER: {
				SParameter sParameter = (SParameter)theEObject;
				Object result = caseSParameter(sParameter);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case CommontypesPackage.SPROPERTY_GROUP: {
				SPropertyGroup sPropertyGroup = (SPropertyGroup)theEObject;
				Object result = caseSPropertyGroup(sPropertyGroup);
				if (result == null) result = caseSObject(sPropertyGroup);
				if (result == null) result = caseSProperty(sPropertyGroup);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			default: return defaultCase(theEObject);
		}
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>String EObject List</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>String EObject List</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseStringEObjectList(StringEObjectList object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>EMF EObject</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>EMF EObject</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseEMF_EObject(EObject object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>String2 String Map Entry</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>String2 String Map Entry</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseString2StringMapEntry(java.util.Map.Entry object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>SNode</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>SNode</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseSNode(SNode object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>SInitializable</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>SInitializable</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseSInitializable(SInitializable object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>SNodes Map Entry</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>SNodes Map Entry</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseSNodesMapEntry(java.util.Map.Entry object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>SNode References Map Entry</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>SNode References Map Entry</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseSNodeReferencesMapEntry(java.util.Map.Entry object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>SNode Ref Map Entry</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>SNode Ref Map Entry</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseSNodeRefMapEntry(java.util.Map.Entry object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>SNode Map Entry</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>SNode Map Entry</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseSNodeMapEntry(java.util.Map.Entry object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>STree Node</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>STree Node</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseSTreeNode(STreeNode object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>STree</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>STree</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseSTree(STree object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>SGraph Node</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>SGraph Node</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseSGraphNode(SGraphNode object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>SGraph</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>SGraph</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseSGraph(SGraph object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>SEdge Map Entry</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>SEdge Map Entry</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseSEdgeMapEntry(java.util.Map.Entry object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>SEdge</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>SEdge</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseSEdge(SEdge object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>SE Object Containment List</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>SE Object Containment List</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseSEObjectContainmentList(SEObjectContainmentList object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>SE Object Reference List</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>SE Object Reference List</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseSEObjectReferenceList(SEObjectReferenceList object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>String2 EObject Containment Map Entry</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>String2 EObject Containment Map Entry</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseString2EObjectContainmentMapEntry(java.util.Map.Entry object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>String2 EObject Reference Map Entry</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>String2 EObject Reference Map Entry</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseString2EObjectReferenceMapEntry(java.util.Map.Entry object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>SE Object Containment Map</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>SE Object Containment Map</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseSEObjectContainmentMap(SEObjectContainmentMap object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>SE Object Reference Map</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>SE Object Reference Map</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseSEObjectReferenceMap(SEObjectReferenceMap object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>String2 String Map</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>String2 String Map</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseString2StringMap(String2StringMap object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>SObject</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>SObject</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseSObject(SObject object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>SPropertyGroup</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>SPropertyGroup</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseSPropertyGroup(SPropertyGroup object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>SProperty</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>SProperty</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseSProperty(SProperty object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>SParameter</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>SParameter</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public Object caseSParameter(SParameter object) {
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

} //CommontypesSwitch
