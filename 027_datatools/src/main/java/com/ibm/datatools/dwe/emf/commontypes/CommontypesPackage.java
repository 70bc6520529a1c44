/*
 * Describes a model package through the EMF EPackage API: integer IDs for 29 classifiers (0 to
 * 28), feature IDs and feature counts for each class, and getters that return the EClass,
 * EAttribute, EReference and EDataType objects behind those IDs. The single package object
 * eINSTANCE comes from CommontypesPackageImpl.init() when this interface is first initialized.
 * Every field of the nested Literals interface is read from that object, so Literals is only
 * filled once init() has returned. The model covers lists and maps keyed by strings, node, tree,
 * graph and edge types, and property objects with parameters and groups.
 */
package com.ibm.datatools.dwe.emf.commontypes;

import com.ibm.datatools.dwe.emf.commontypes.impl.CommontypesPackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

public interface CommontypesPackage extends EPackage
{
  /**
   * eNAME, eNS_URI and eNS_PREFIX are the standard EPackage identity constants; EMF package
   * registries are keyed by the namespace URI, so changing eNS_URI changes which package a model
   * refers to.
   */
  String eNAME = "commontypes";

  String eNS_URI = "com.ibm.datatools.dwe.emf.commontypes.nsuri";

  String eNS_PREFIX = "commontypes";

  /**
   * Evaluated once, while this interface is initialized; because Literals reads eINSTANCE, reading
   * any Literals field first forces this call to have run.
   */
  CommontypesPackage eINSTANCE = CommontypesPackageImpl.init();

  /**
   * Classifier IDs do not follow declaration order: SNODE is 3 and SINITIALIZABLE is 4 though
   * declared the other way round, and SEDGE is 5 though declared after IDs 6 to 14, so look each
   * value up rather than counting lines.
   */
  int STRING_EOBJECT_LIST = 0;

  /**
   * Feature IDs start at 0 within each class, so one number names different features in different
   * classes; STRING_EOBJECT_LIST__CONTENTS and SNODE__NODE_ID are both 0 and only mean something
   * together with their class.
   */
  int STRING_EOBJECT_LIST__CONTENTS = 0;

  /**
   * A feature count is one past the highest feature ID of its class: the single CONTENTS feature
   * at 0 gives 0 + 1 = 1.
   */
  int STRING_EOBJECT_LIST_FEATURE_COUNT = 0 + 1;

  int EMF_EOBJECT = 1;

  /**
   * EMF_EOBJECT declares no features, so its count is 0 + 0 = 0; SINITIALIZABLE below has the same
   * zero count.
   */
  int EMF_EOBJECT_FEATURE_COUNT = 0 + 0;

  /**
   * Map-entry classes such as this one use the fixed pair KEY = 0 and VALUE = 1, for a count of 1
   * + 1 = 2; the SNodes, SNodeReferences, SNodeRef, SNode, SEdge and String2EObject map entries
   * below follow the same layout.
   */
  int STRING2_STRING_MAP_ENTRY = 2;

  int STRING2_STRING_MAP_ENTRY__KEY = 0;

  int STRING2_STRING_MAP_ENTRY__VALUE = 1;

  int STRING2_STRING_MAP_ENTRY_FEATURE_COUNT = 1 + 1;

  int SINITIALIZABLE = 4;

  int SINITIALIZABLE_FEATURE_COUNT = 0 + 0;

  int SNODE = 3;

  int SNODE__NODE_ID = 0;

  int SNODE__LAST_GEN_ID = 1;

  int SNODE__DATA = 2;

  int SNODE__OUT_EDGE_LIST = 3;

  int SNODE__IN_EDGE_LIST = 4;

  /**
   * SNode's five features run from NODE_ID at 0 to IN_EDGE_LIST at 4, so the count is 4 + 1 = 5.
   */
  int SNODE_FEATURE_COUNT = 4 + 1;

  /**
   * Classifier IDs 6 to 14 are declared here, ahead of their feature IDs further down; SEDGE, at
   * 5, sits between SINITIALIZABLE (4) and this block.
   */
  int SNODES_MAP_ENTRY = 6;

  int SNODE_REFERENCES_MAP_ENTRY = 7;

  int SNODE_REF_MAP_ENTRY = 8;

  int SNODE_MAP_ENTRY = 9;

  int STREE_NODE = 10;

  int STREE = 11;

  int SGRAPH_NODE = 12;

  int SGRAPH = 13;

  int SEDGE_MAP_ENTRY = 14;

  int SEDGE = 5;

  int SEDGE__EDGE_ID = 0;

  int SEDGE__DATA = 1;

  int SEDGE__TO = 2;

  int SEDGE__FROM = 3;

  /**
   * SEdge has EDGE_ID, DATA, TO and FROM at 0 to 3, so its count is 3 + 1 = 4; TO comes before
   * FROM in this numbering.
   */
  int SEDGE_FEATURE_COUNT = 3 + 1;

  int SNODES_MAP_ENTRY__KEY = 0;

  int SNODES_MAP_ENTRY__VALUE = 1;

  int SNODES_MAP_ENTRY_FEATURE_COUNT = 1 + 1;

  int SNODE_REFERENCES_MAP_ENTRY__KEY = 0;

  int SNODE_REFERENCES_MAP_ENTRY__VALUE = 1;

  int SNODE_REFERENCES_MAP_ENTRY_FEATURE_COUNT = 1 + 1;

  int SNODE_REF_MAP_ENTRY__KEY = 0;

  int SNODE_REF_MAP_ENTRY__VALUE = 1;

  int SNODE_REF_MAP_ENTRY_FEATURE_COUNT = 1 + 1;

  int SNODE_MAP_ENTRY__KEY = 0;

  int SNODE_MAP_ENTRY__VALUE = 1;

  int SNODE_MAP_ENTRY_FEATURE_COUNT = 1 + 1;

  /**
   * STreeNode's IDs 0 to 4 repeat SNode's NODE_ID to IN_EDGE_LIST layout exactly, so shared
   * features keep the same numbers (DATA is 2 in both), and CHILD_NODES_MAP takes the next slot,
   * 5, for a count of 0 + 6 = 6.
   */
  int STREE_NODE__NODE_ID = 0 + 0;

  int STREE_NODE__LAST_GEN_ID = 0 + 1;

  int STREE_NODE__DATA = 0 + 2;

  int STREE_NODE__OUT_EDGE_LIST = 0 + 3;

  int STREE_NODE__IN_EDGE_LIST = 0 + 4;

  int STREE_NODE__CHILD_NODES_MAP = 0 + 5;

  int STREE_NODE_FEATURE_COUNT = 0 + 6;

  /**
   * STree shares the same first five IDs and puts ROOT at 5, so STREE_NODE__CHILD_NODES_MAP and
   * STREE__ROOT are both 5 yet name different features.
   */
  int STREE__NODE_ID = 0 + 0;

  int STREE__LAST_GEN_ID = 0 + 1;

  int STREE__DATA = 0 + 2;

  int STREE__OUT_EDGE_LIST = 0 + 3;

  int STREE__IN_EDGE_LIST = 0 + 4;

  int STREE__ROOT = 0 + 5;

  int STREE_FEATURE_COUNT = 0 + 6;

  /**
   * SGraphNode keeps the five SNode IDs, puts CHILD_NODES_MAP at 5 as STreeNode does, then GRAPH
   * at 6 and PARENT_NODES_MAP at 7, for a count of 0 + 8 = 8.
   */
  int SGRAPH_NODE__NODE_ID = 0 + 0;

  int SGRAPH_NODE__LAST_GEN_ID = 0 + 1;

  int SGRAPH_NODE__DATA = 0 + 2;

  int SGRAPH_NODE__OUT_EDGE_LIST = 0 + 3;

  int SGRAPH_NODE__IN_EDGE_LIST = 0 + 4;

  int SGRAPH_NODE__CHILD_NODES_MAP = 0 + 5;

  int SGRAPH_NODE__GRAPH = 0 + 6;

  int SGRAPH_NODE__PARENT_NODES_MAP = 0 + 7;

  int SGRAPH_NODE_FEATURE_COUNT = 0 + 8;

  /**
   * SGraph also has eight features, but its slots 5 to 7 are NODES_MAP, ROOT and EDGES_MAP; ROOT
   * is 6 here and 5 in STree, so the two root IDs are not interchangeable.
   */
  int SGRAPH__NODE_ID = 0 + 0;

  int SGRAPH__LAST_GEN_ID = 0 + 1;

  int SGRAPH__DATA = 0 + 2;

  int SGRAPH__OUT_EDGE_LIST = 0 + 3;

  int SGRAPH__IN_EDGE_LIST = 0 + 4;

  int SGRAPH__NODES_MAP = 0 + 5;

  int SGRAPH__ROOT = 0 + 6;

  int SGRAPH__EDGES_MAP = 0 + 7;

  int SGRAPH_FEATURE_COUNT = 0 + 8;

  int SEDGE_MAP_ENTRY__KEY = 0;

  int SEDGE_MAP_ENTRY__VALUE = 1;

  int SEDGE_MAP_ENTRY_FEATURE_COUNT = 1 + 1;

  /**
   * The containment and reference lists (15, 16) and the containment, reference and string maps
   * (19 to 21) each have one feature at 0, CONTENTS or CONTENT_MAP, with count 0 + 1 = 1.
   */
  int SE_OBJECT_CONTAINMENT_LIST = 15;

  int SE_OBJECT_CONTAINMENT_LIST__CONTENTS = 0;

  int SE_OBJECT_CONTAINMENT_LIST_FEATURE_COUNT = 0 + 1;

  int SE_OBJECT_REFERENCE_LIST = 16;

  int SE_OBJECT_REFERENCE_LIST__CONTENTS = 0;

  int SE_OBJECT_REFERENCE_LIST_FEATURE_COUNT = 0 + 1;

  /**
   * The String2EObject containment (17) and reference (18) map entries use the same KEY 0, VALUE 1
   * pair as the other map entries.
   */
  int STRING2_EOBJECT_CONTAINMENT_MAP_ENTRY = 17;

  int STRING2_EOBJECT_CONTAINMENT_MAP_ENTRY__KEY = 0;

  int STRING2_EOBJECT_CONTAINMENT_MAP_ENTRY__VALUE = 1;

  int STRING2_EOBJECT_CONTAINMENT_MAP_ENTRY_FEATURE_COUNT = 1 + 1;

  int STRING2_EOBJECT_REFERENCE_MAP_ENTRY = 18;

  int STRING2_EOBJECT_REFERENCE_MAP_ENTRY__KEY = 0;

  int STRING2_EOBJECT_REFERENCE_MAP_ENTRY__VALUE = 1;

  int STRING2_EOBJECT_REFERENCE_MAP_ENTRY_FEATURE_COUNT = 1 + 1;

  int SE_OBJECT_CONTAINMENT_MAP = 19;

  int SE_OBJECT_CONTAINMENT_MAP__CONTENT_MAP = 0;

  int SE_OBJECT_CONTAINMENT_MAP_FEATURE_COUNT = 0 + 1;

  int SE_OBJECT_REFERENCE_MAP = 20;

  int SE_OBJECT_REFERENCE_MAP__CONTENT_MAP = 0;

  int SE_OBJECT_REFERENCE_MAP_FEATURE_COUNT = 0 + 1;

  int STRING2_STRING_MAP = 21;

  int STRING2_STRING_MAP__CONTENT_MAP = 0;

  int STRING2_STRING_MAP_FEATURE_COUNT = 0 + 1;

  /**
   * SOBJECT (22) is declared before SPARAMETER (24) and SPROPERTY_GROUP (25), yet SPROPERTY,
   * declared after them, has 23, so declaration order again differs from ID order.
   */
  int SOBJECT = 22;

  int SPARAMETER = 24;

  int SPROPERTY_GROUP = 25;

  int SPROPERTY = 23;

  int SPROPERTY__ID = 0;

  int SPROPERTY__NAME = 1;

  int SPROPERTY__CURRENT_VALUE = 2;

  int SPROPERTY__UPDATED_VALUE = 3;

  int SPROPERTY__TYPE = 4;

  int SPROPERTY__EDITABLE = 5;

  int SPROPERTY__HIDDEN = 6;

  int SPROPERTY__ENCRYPTED = 7;

  int SPROPERTY__RELATIONSHIP_TYPE = 8;

  int SPROPERTY__PARAMETER_LIST = 9;

  /**
   * SProperty has ten features, ID at 0 through PARAMETER_LIST at 9, so the count is 9 + 1 = 10.
   */
  int SPROPERTY_FEATURE_COUNT = 9 + 1;

  /**
   * SObject's IDs 0 to 9 repeat SProperty's list in the same order, then PROPERTY_LIST is 10 and
   * GROUP_LIST is 11, for a count of 0 + 12 = 12.
   */
  int SOBJECT__ID = 0 + 0;

  int SOBJECT__NAME = 0 + 1;

  int SOBJECT__CURRENT_VALUE = 0 + 2;

  int SOBJECT__UPDATED_VALUE = 0 + 3;

  int SOBJECT__TYPE = 0 + 4;

  int SOBJECT__EDITABLE = 0 + 5;

  int SOBJECT__HIDDEN = 0 + 6;

  int SOBJECT__ENCRYPTED = 0 + 7;

  int SOBJECT__RELATIONSHIP_TYPE = 0 + 8;

  int SOBJECT__PARAMETER_LIST = 0 + 9;

  int SOBJECT__PROPERTY_LIST = 0 + 10;

  int SOBJECT__GROUP_LIST = 0 + 11;

  int SOBJECT_FEATURE_COUNT = 0 + 12;

  int SPARAMETER__NAME = 0;

  int SPARAMETER__VALUE = 1;

  int SPARAMETER_FEATURE_COUNT = 1 + 1;

  /**
   * SPropertyGroup repeats all twelve SObject IDs unchanged, 0 through 11.
   */
  int SPROPERTY_GROUP__ID = 0 + 0;

  int SPROPERTY_GROUP__NAME = 0 + 1;

  int SPROPERTY_GROUP__CURRENT_VALUE = 0 + 2;

  int SPROPERTY_GROUP__UPDATED_VALUE = 0 + 3;

  int SPROPERTY_GROUP__TYPE = 0 + 4;

  int SPROPERTY_GROUP__EDITABLE = 0 + 5;

  int SPROPERTY_GROUP__HIDDEN = 0 + 6;

  int SPROPERTY_GROUP__ENCRYPTED = 0 + 7;

  int SPROPERTY_GROUP__RELATIONSHIP_TYPE = 0 + 8;

  int SPROPERTY_GROUP__PARAMETER_LIST = 0 + 9;

  int SPROPERTY_GROUP__PROPERTY_LIST = 0 + 10;

  int SPROPERTY_GROUP__GROUP_LIST = 0 + 11;

  /**
   * GROUP_TYPE is the one extra SPropertyGroup feature, placed right after GROUP_LIST: 1 + 11 =
   * 12, which makes the count 1 + 12 = 13.
   */
  int SPROPERTY_GROUP__GROUP_TYPE = 1 + 11;

  int SPROPERTY_GROUP_FEATURE_COUNT = 1 + 12;

  /**
   * The three data-type classifiers take the last IDs, 26 to 28, after the 26 classes at 0 to 25.
   */
  int LONG = 26;

  int DOUBLE = 27;

  int BYTE = 28;

  /**
   * Getters return the meta-objects behind the integer IDs above; each class getter is followed
   * only by getters for the features that class declares itself, so there is no
   * getSTreeNode_NodeID and NODE_ID is offered only as getSNode_NodeID.
   */
  EClass getStringEObjectList();

  EAttribute getStringEObjectList_Contents();

  EClass getEMF_EObject();

  EClass getString2StringMapEntry();

  EAttribute getString2StringMapEntry_Key();

  EAttribute getString2StringMapEntry_Value();

  EClass getSNode();

  EAttribute getSNode_NodeID();

  EAttribute getSNode_LastGenID();

  EReference getSNode_Data();

  EReference getSNode_OutEdgeList();

  EReference getSNode_InEdgeList();

  EClass getSInitializable();

  EClass getSNodesMapEntry();

  EAttribute getSNodesMapEntry_Key();

  EReference getSNodesMapEntry_Value();

  EClass getSNodeReferencesMapEntry();

  EAttribute getSNodeReferencesMapEntry_Key();

  EReference getSNodeReferencesMapEntry_Value();

  EClass getSNodeRefMapEntry();

  EAttribute getSNodeRefMapEntry_Key();

  EReference getSNodeRefMapEntry_Value();

  EClass getSNodeMapEntry();

  EAttribute getSNodeMapEntry_Key();

  EReference getSNodeMapEntry_Value();

  EClass getSTreeNode();

  EReference getSTreeNode_ChildNodesMap();

  EClass getSTree();

  EReference getSTree_Root();

  EClass getSGraphNode();

  EReference getSGraphNode_ChildNodesMap();

  EReference getSGraphNode_Graph();

  EReference getSGraphNode_ParentNodesMap();

  EClass getSGraph();

  EReference getSGraph_NodesMap();

  EReference getSGraph_Root();

  EReference getSGraph_EdgesMap();

  EClass getSEdgeMapEntry();

  EAttribute getSEdgeMapEntry_Key();

  EReference getSEdgeMapEntry_Value();

  EClass getSEdge();

  EAttribute getSEdge_EdgeID();

  EReference getSEdge_Data();

  EReference getSEdge_To();

  EReference getSEdge_From();

  EClass getSEObjectContainmentList();

  EReference getSEObjectContainmentList_Contents();

  EClass getSEObjectReferenceList();

  EReference getSEObjectReferenceList_Contents();

  EClass getString2EObjectContainmentMapEntry();

  EAttribute getString2EObjectContainmentMapEntry_Key();

  EReference getString2EObjectContainmentMapEntry_Value();

  EClass getString2EObjectReferenceMapEntry();

  EAttribute getString2EObjectReferenceMapEntry_Key();

  EReference getString2EObjectReferenceMapEntry_Value();

  EClass getSEObjectContainmentMap();

  EReference getSEObjectContainmentMap_ContentMap();

  EClass getSEObjectReferenceMap();

  EReference getSEObjectReferenceMap_ContentMap();

  EClass getString2StringMap();

  EReference getString2StringMap_ContentMap();

  EClass getSObject();

  EReference getSObject_PropertyList();

  EReference getSObject_GroupList();

  EClass getSPropertyGroup();

  EAttribute getSPropertyGroup_GroupType();

  EClass getSProperty();

  EAttribute getSProperty_Id();

  EAttribute getSProperty_Name();

  EAttribute getSProperty_CurrentValue();

  EAttribute getSProperty_UpdatedValue();

  EAttribute getSProperty_Type();

  EAttribute getSProperty_Editable();

  EAttribute getSProperty_Hidden();

  EAttribute getSProperty_Encrypted();

  EAttribute getSProperty_RelationshipType();

  EReference getSProperty_ParameterList();

  EClass getSParameter();

  EAttribute getSParameter_Name();

  EAttribute getSParameter_Value();

  /**
   * The lowercase getlong, getdouble and getbyte return the EDataType objects whose classifier IDs
   * are LONG, DOUBLE and BYTE.
   */
  EDataType getlong();

  EDataType getdouble();

  EDataType getbyte();

  /**
   * Returns the factory paired with this package, typed as CommontypesFactory.
   */
  CommontypesFactory getCommontypesFactory();

  /**
   * Literals holds the same meta-objects as the getters, as constants named like the integer IDs;
   * each field is the result of the matching getter on eINSTANCE at the moment Literals is
   * initialized.
   */
  public interface Literals
  {
    /**
     * Inside Literals, names such as STRING_EOBJECT_LIST and LONG refer to these object fields and
     * hide the outer int constants of the same name, so CommontypesPackage.LONG is the int 26
     * while CommontypesPackage.Literals.LONG is an EDataType.
     */
    EClass STRING_EOBJECT_LIST = eINSTANCE.getStringEObjectList();

    EAttribute STRING_EOBJECT_LIST__CONTENTS = eINSTANCE.getStringEObjectList_Contents();

    EClass EMF_EOBJECT = eINSTANCE.getEMF_EObject();

    EClass STRING2_STRING_MAP_ENTRY = eINSTANCE.getString2StringMapEntry();

    EAttribute STRING2_STRING_MAP_ENTRY__KEY = eINSTANCE.getString2StringMapEntry_Key();

    EAttribute STRING2_STRING_MAP_ENTRY__VALUE = eINSTANCE.getString2StringMapEntry_Value();

    EClass SNODE = eINSTANCE.getSNode();

    EAttribute SNODE__NODE_ID = eINSTANCE.getSNode_NodeID();

    EAttribute SNODE__LAST_GEN_ID = eINSTANCE.getSNode_LastGenID();

    EReference SNODE__DATA = eINSTANCE.getSNode_Data();

    EReference SNODE__OUT_EDGE_LIST = eINSTANCE.getSNode_OutEdgeList();

    EReference SNODE__IN_EDGE_LIST = eINSTANCE.getSNode_InEdgeList();

    EClass SINITIALIZABLE = eINSTANCE.getSInitializable();

    EClass SNODES_MAP_ENTRY = eINSTANCE.getSNodesMapEntry();

    EAttribute SNODES_MAP_ENTRY__KEY = eINSTANCE.getSNodesMapEntry_Key();

    EReference SNODES_MAP_ENTRY__VALUE = eINSTANCE.getSNodesMapEntry_Value();

    EClass SNODE_REFERENCES_MAP_ENTRY = eINSTANCE.getSNodeReferencesMapEntry();

    EAttribute SNODE_REFERENCES_MAP_ENTRY__KEY = eINSTANCE.getSNodeReferencesMapEntry_Key();

    EReference SNODE_REFERENCES_MAP_ENTRY__VALUE = eINSTANCE.getSNodeReferencesMapEntry_Value();

    EClass SNODE_REF_MAP_ENTRY = eINSTANCE.getSNodeRefMapEntry();

    EAttribute SNODE_REF_MAP_ENTRY__KEY = eINSTANCE.getSNodeRefMapEntry_Key();

    EReference SNODE_REF_MAP_ENTRY__VALUE = eINSTANCE.getSNodeRefMapEntry_Value();

    EClass SNODE_MAP_ENTRY = eINSTANCE.getSNodeMapEntry();

    EAttribute SNODE_MAP_ENTRY__KEY = eINSTANCE.getSNodeMapEntry_Key();

    EReference SNODE_MAP_ENTRY__VALUE = eINSTANCE.getSNodeMapEntry_Value();

    EClass STREE_NODE = eINSTANCE.getSTreeNode();

    /**
     * Like the getters, Literals lists only the features each class declares itself, so STREE_NODE
     * gets CHILD_NODES_MAP here while its NODE_ID feature appears only as SNODE__NODE_ID.
     */
    EReference STREE_NODE__CHILD_NODES_MAP = eINSTANCE.getSTreeNode_ChildNodesMap();

    EClass STREE = eINSTANCE.getSTree();

    EReference STREE__ROOT = eINSTANCE.getSTree_Root();

    EClass SGRAPH_NODE = eINSTANCE.getSGraphNode();

    EReference SGRAPH_NODE__CHILD_NODES_MAP = eINSTANCE.getSGraphNode_ChildNodesMap();

    EReference SGRAPH_NODE__GRAPH = eINSTANCE.getSGraphNode_Graph();

    EReference SGRAPH_NODE__PARENT_NODES_MAP = eINSTANCE.getSGraphNode_ParentNodesMap();

    EClass SGRAPH = eINSTANCE.getSGraph();

    EReference SGRAPH__NODES_MAP = eINSTANCE.getSGraph_NodesMap();

    EReference SGRAPH__ROOT = eINSTANCE.getSGraph_Root();

    EReference SGRAPH__EDGES_MAP = eINSTANCE.getSGraph_EdgesMap();

    EClass SEDGE_MAP_ENTRY = eINSTANCE.getSEdgeMapEntry();

    EAttribute SEDGE_MAP_ENTRY__KEY = eINSTANCE.getSEdgeMapEntry_Key();

    EReference SEDGE_MAP_ENTRY__VALUE = eINSTANCE.getSEdgeMapEntry_Value();

    EClass SEDGE = eINSTANCE.getSEdge();

    EAttribute SEDGE__EDGE_ID = eINSTANCE.getSEdge_EdgeID();

    EReference SEDGE__DATA = eINSTANCE.getSEdge_Data();

    EReference SEDGE__TO = eINSTANCE.getSEdge_To();

    EReference SEDGE__FROM = eINSTANCE.getSEdge_From();

    EClass SE_OBJECT_CONTAINMENT_LIST = eINSTANCE.getSEObjectContainmentList();

    EReference SE_OBJECT_CONTAINMENT_LIST__CONTENTS = eINSTANCE.getSEObjectContainmentList_Contents();

    EClass SE_OBJECT_REFERENCE_LIST = eINSTANCE.getSEObjectReferenceList();

    EReference SE_OBJECT_REFERENCE_LIST__CONTENTS = eINSTANCE.getSEObjectReferenceList_Contents();

    EClass STRING2_EOBJECT_CONTAINMENT_MAP_ENTRY = eINSTANCE.getString2EObjectContainmentMapEntry();

    EAttribute STRING2_EOBJECT_CONTAINMENT_MAP_ENTRY__KEY = eINSTANCE.getString2EObjectContainmentMapEntry_Key();

    EReference STRING2_EOBJECT_CONTAINMENT_MAP_ENTRY__VALUE = eINSTANCE.getString2EObjectContainmentMapEntry_Value();

    EClass STRING2_EOBJECT_REFERENCE_MAP_ENTRY = eINSTANCE.getString2EObjectReferenceMapEntry();

    EAttribute STRING2_EOBJECT_REFERENCE_MAP_ENTRY__KEY = eINSTANCE.getString2EObjectReferenceMapEntry_Key();

    EReference STRING2_EOBJECT_REFERENCE_MAP_ENTRY__VALUE = eINSTANCE.getString2EObjectReferenceMapEntry_Value();

    EClass SE_OBJECT_CONTAINMENT_MAP = eINSTANCE.getSEObjectContainmentMap();

    EReference SE_OBJECT_CONTAINMENT_MAP__CONTENT_MAP = eINSTANCE.getSEObjectContainmentMap_ContentMap();

    EClass SE_OBJECT_REFERENCE_MAP = eINSTANCE.getSEObjectReferenceMap();

    EReference SE_OBJECT_REFERENCE_MAP__CONTENT_MAP = eINSTANCE.getSEObjectReferenceMap_ContentMap();

    EClass STRING2_STRING_MAP = eINSTANCE.getString2StringMap();

    EReference STRING2_STRING_MAP__CONTENT_MAP = eINSTANCE.getString2StringMap_ContentMap();

    EClass SOBJECT = eINSTANCE.getSObject();

    EReference SOBJECT__PROPERTY_LIST = eINSTANCE.getSObject_PropertyList();

    EReference SOBJECT__GROUP_LIST = eINSTANCE.getSObject_GroupList();

    EClass SPROPERTY_GROUP = eINSTANCE.getSPropertyGroup();

    EAttribute SPROPERTY_GROUP__GROUP_TYPE = eINSTANCE.getSPropertyGroup_GroupType();

    EClass SPROPERTY = eINSTANCE.getSProperty();

    EAttribute SPROPERTY__ID = eINSTANCE.getSProperty_Id();

    EAttribute SPROPERTY__NAME = eINSTANCE.getSProperty_Name();

    EAttribute SPROPERTY__CURRENT_VALUE = eINSTANCE.getSProperty_CurrentValue();

    EAttribute SPROPERTY__UPDATED_VALUE = eINSTANCE.getSProperty_UpdatedValue();

    EAttribute SPROPERTY__TYPE = eINSTANCE.getSProperty_Type();

    EAttribute SPROPERTY__EDITABLE = eINSTANCE.getSProperty_Editable();

    EAttribute SPROPERTY__HIDDEN = eINSTANCE.getSProperty_Hidden();

    EAttribute SPROPERTY__ENCRYPTED = eINSTANCE.getSProperty_Encrypted();

    EAttribute SPROPERTY__RELATIONSHIP_TYPE = eINSTANCE.getSProperty_RelationshipType();

    EReference SPROPERTY__PARAMETER_LIST = eINSTANCE.getSProperty_ParameterList();

    EClass SPARAMETER = eINSTANCE.getSParameter();

    EAttribute SPARAMETER__NAME = eINSTANCE.getSParameter_Name();

    EAttribute SPARAMETER__VALUE = eINSTANCE.getSParameter_Value();

    /**
     * These three are EDataType rather than EClass, matching getlong, getdouble and getbyte.
     */
    EDataType LONG = eINSTANCE.getlong();

    EDataType DOUBLE = eINSTANCE.getdouble();

    EDataType BYTE = eINSTANCE.getbyte();
  }
}
