package com.ibm.datatools.dwe.emf.commontypes.impl;

import com.ibm.datatools.dwe.emf.commontypes.CommontypesFactory;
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

import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model <b>Factory</b>.
 * <!-- end-user-doc -->
 * @generated NOT
 */
public class CommontypesFactoryImpl extends EFactoryImpl implements CommontypesFactory
{
  /**
   * Creates the default factory implementation.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated NOT
   */
  public static CommontypesFactory init()
  {
		try
		{
			CommontypesFactory theCommontypesFactory = (CommontypesFactory)EPackage.Registry.INSTANCE.getEFactory("com.ibm.datatools.dwe.emf.commontypes.nsuri"); 
			if (theCommontypesFactory != null)
			{
				return theCommontypesFactory;
			}
		}
		catch (Exception exception)
		{
			EcorePlugin.INSTANCE.log(exception);
		}
		return new CommontypesFactoryImpl();
  }

  /**
   * Creates an instance of the factory.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated NOT
   */
  public CommontypesFactoryImpl()
  {
    super();
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated NOT
   */
  public EObject create(EClass eClass)
  {
    switch (eClass.getClassifierID())
    {
      case CommontypesPackage.STRING_EOBJECT_LIST: return createStringEObjectList();
      case CommontypesPackage.EMF_EOBJECT: return createEMF_EObject();
      case CommontypesPackage.STRING2_STRING_MAP_ENTRY: return (EObject)createString2StringMapEntry();
      case CommontypesPackage.SNODE: return createSNode();
      case CommontypesPackage.SINITIALIZABLE: return createSInitializable();
      case CommontypesPackage.SEDGE: return createSEdge();
      case CommontypesPackage.SNODES_MAP_ENTRY: return (EObject)createSNodesMapEntry();
      case CommontypesPackage.SNODE_REFERENCES_MAP_ENTRY: return (EObject)createSNodeReferencesMapEntry();
      case CommontypesPackage.SNODE_REF_MAP_ENTRY: return (EObject)createSNodeRefMapEntry();
      case CommontypesPackage.SNODE_MAP_ENTRY: return (EObject)createSNodeMapEntry();
      case CommontypesPackage.STREE_NODE: return createSTreeNode();
      case CommontypesPackage.STREE: return createSTree();
      case CommontypesPackage.SGRAPH_NODE: return createSGraphNode();
      case CommontypesPackage.SGRAPH: return createSGraph();
      case CommontypesPackage.SEDGE_MAP_ENTRY: return (EObject)createSEdgeMapEntry();
      case CommontypesPackage.SE_OBJECT_CONTAINMENT_LIST: return createSEObjectContainmentList();
      case CommontypesPackage.SE_OBJECT_REFERENCE_LIST: return createSEObjectReferenceList();
      case CommontypesPackage.STRING2_EOBJECT_CONTAINMENT_MAP_ENTRY: return (EObject)createString2EObjectContainmentMapEntry();
      case CommontypesPackage.STRING2_EOBJECT_REFERENCE_MAP_ENTRY: return (EObject)createString2EObjectReferenceMapEntry();
      case CommontypesPackage.SE_OBJECT_CONTAINMENT_MAP: return createSEObjectContainmentMap();
      case CommontypesPackage.SE_OBJECT_REFERENCE_MAP: return createSEObjectReferenceMap();
      case CommontypesPackage.STRING2_STRING_MAP: return createString2StringMap();
      case CommontypesPackage.SOBJECT: return createSObject();
      case CommontypesPackage.SPROPERTY: return createSProperty();
      case CommontypesPackage.SPARAMETER: return createSParameter();
      case CommontypesPackage.SPROPERTY_GROUP: return createSPropertyGroup();
      default:
        throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
    }
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated NOT
   */
  @Override
  public Object createFromString(EDataType eDataType, String initialValue)
  {
    switch (eDataType.getClassifierID())
    {
      case CommontypesPackage.LONG:
        return createlongFromString(eDataType, initialValue);
      case CommontypesPackage.DOUBLE:
        return createdoubleFromString(eDataType, initialValue);
      case CommontypesPackage.BYTE:
        return createbyteFromString(eDataType, initialValue);
      default:
        throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
    }
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated NOT
   */
  @Override
  public String convertToString(EDataType eDataType, Object instanceValue)
  {
    switch (eDataType.getClassifierID())
    {
      case CommontypesPackage.LONG:
        return convertlongToString(eDataType, instanceValue);
      case CommontypesPackage.DOUBLE:
        return convertdoubleToString(eDataType, instanceValue);
      case CommontypesPackage.BYTE:
        return convertbyteToString(eDataType, instanceValue);
      default:
        throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
    }
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated NOT
   */
  public StringEObjectList createStringEObjectList()
  {
    StringEObjectListImpl stringEObjectList = new StringEObjectListImpl();
    return stringEObjectList;
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated NOT
   */
  public EObject createEMF_EObject()
  {
    EMF_EObjectImpl emf_eObject = new EMF_EObjectImpl();
    return emf_eObject;
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated NOT
   */
  public Map.Entry createString2StringMapEntry()
  {
    String2StringMapEntryImpl string2StringMapEntry = new String2StringMapEntryImpl();
    return string2StringMapEntry;
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated NOT
   */
  public SNode createSNode()
  {
    SNodeImpl sNode = new SNodeImpl();
    return sNode;
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated NOT
   */
  public SInitializable createSInitializable()
  {
    SInitializableImpl sInitializable = new SInitializableImpl();
    return sInitializable;
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated NOT
   */
  public Map.Entry createSNodesMapEntry()
  {
    SNodesMapEntryImpl sNodesMapEntry = new SNodesMapEntryImpl();
    return sNodesMapEntry;
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated NOT
   */
  public Map.Entry createSNodeReferencesMapEntry()
  {
    SNodeReferencesMapEntryImpl sNodeReferencesMapEntry = new SNodeReferencesMapEntryImpl();
    return sNodeReferencesMapEntry;
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated NOT
   */
  public Map.Entry createSNodeRefMapEntry()
  {
    SNodeRefMapEntryImpl sNodeRefMapEntry = new SNodeRefMapEntryImpl();
    return sNodeRefMapEntry;
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated NOT
   */
  public Map.Entry createSNodeMapEntry()
  {
    SNodeMapEntryImpl sNodeMapEntry = new SNodeMapEntryImpl();
    return sNodeMapEntry;
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated NOT
   */
  public STreeNode createSTreeNode()
  {
    STreeNodeImpl sTreeNode = new STreeNodeImpl();
    return sTreeNode;
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated NOT
   */
  public STree createSTree()
  {
    STreeImpl sTree = new STreeImpl();
    return sTree;
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated NOT
   */
  public SGraphNode createSGraphNode()
  {
    SGraphNodeImpl sGraphNode = new SGraphNodeImpl();
    return sGraphNode;
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated NOT
   */
  public SGraph createSGraph()
  {
    SGraphImpl sGraph = new SGraphImpl();
    return sGraph;
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated NOT
   */
  public Map.Entry createSEdgeMapEntry()
  {
    SEdgeMapEntryImpl sEdgeMapEntry = new SEdgeMapEntryImpl();
    return sEdgeMapEntry;
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated NOT
   */
  public SEdge createSEdge()
  {
    SEdgeImpl sEdge = new SEdgeImpl();
    return sEdge;
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated NOT
   */
  public SEObjectContainmentList createSEObjectContainmentList()
  {
    SEObjectContainmentListImpl seObjectContainmentList = new SEObjectContainmentListImpl();
    return seObjectContainmentList;
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated NOT
   */
  public SEObjectReferenceList createSEObjectReferenceList()
  {
    SEObjectReferenceListImpl seObjectReferenceList = new SEObjectReferenceListImpl();
    return seObjectReferenceList;
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated NOT
   */
  public Map.Entry createString2EObjectContainmentMapEntry()
  {
    String2EObjectContainmentMapEntryImpl string2EObjectContainmentMapEntry = new String2EObjectContainmentMapEntryImpl();
    return string2EObjectContainmentMapEntry;
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated NOT
   */
  public Map.Entry createString2EObjectReferenceMapEntry()
  {
    String2EObjectReferenceMapEntryImpl string2EObjectReferenceMapEntry = new String2EObjectReferenceMapEntryImpl();
    return string2EObjectReferenceMapEntry;
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated NOT
   */
  public SEObjectContainmentMap createSEObjectContainmentMap()
  {
    SEObjectContainmentMapImpl seObjectContainmentMap = new SEObjectContainmentMapImpl();
    return seObjectContainmentMap;
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated NOT
   */
  public SEObjectReferenceMap createSEObjectReferenceMap()
  {
    SEObjectReferenceMapImpl seObjectReferenceMap = new SEObjectReferenceMapImpl();
    return seObjectReferenceMap;
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated NOT
   */
  public String2StringMap createString2StringMap()
  {
    String2StringMapImpl string2StringMap = new String2StringMapImpl();
    return string2StringMap;
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated NOT
   */
  public SObject createSObject()
  {
    SObjectImpl sObject = new SObjectImpl();
    return sObject;
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated NOT
   */   
  public SPropertyGroup createSPropertyGroup()
  {
	    SPropertyGroupImpl sPropertyGroup = new SPropertyGroupImpl();
	    return sPropertyGroup;
  }
  
  public SProperty createSProperty()
  {
	    SPropertyImpl sProperty = new SPropertyImpl();
	    return sProperty;
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated NOT
   */  
  public SParameter createSParameter()
  {
	  SParameterImpl sParameter = new SParameterImpl();
	  return sParameter;
  }
  
  /**
   * <!-- begin-user-doc --><!-- end-user-doc -->
   * @generated
   */
  public Long createlongFromString(EDataType eDataType, String initialValue)
  {
    return (Long)super.createFromString(eDataType, initialValue);
  }

  /**
   * <!-- begin-user-doc --><!-- end-user-doc -->
   * @generated
   */
  public String convertlongToString(EDataType eDataType, Object instanceValue)
  {
    return super.convertToString(eDataType, instanceValue);
  }

/**
   * <!-- begin-user-doc --><!-- end-user-doc -->
   * @generated
   */
  public Double createdoubleFromString(EDataType eDataType, String initialValue)
  {
    return (Double)super.createFromString(eDataType, initialValue);
  }

  /**
   * <!-- begin-user-doc --><!-- end-user-doc -->
   * @generated
   */
  public String convertdoubleToString(EDataType eDataType, Object instanceValue)
  {
    return super.convertToString(eDataType, instanceValue);
  }

  /**
   * <!-- begin-user-doc --><!-- end-user-doc -->
   * @generated
   */
  public Byte createbyteFromString(EDataType eDataType, String initialValue)
  {
    return (Byte)super.createFromString(eDataType, initialValue);
  }
  
  /**
   * <!-- begin-user-doc --><!-- end-user-doc -->
   * @generated
   */
  public String convertbyteToString(EDataType eDataType, Object instanceValue)
  {
    return super.convertToString(eDataType, instanceValue);
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   */
  public CommontypesPackage getCommontypesPackage()
  {
    return (CommontypesPackage)getEPackage();
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated NOT
   */
  public static CommontypesPackage getPackage()
  {
    return CommontypesPackage.eINSTANCE;
  }

} // CommontypesFactoryImpl
