/*
 * Builds and exposes the Ecore metadata for a model of property objects, trees, graphs with edges,
 * and string-keyed lists and maps. A caller gets the singleton through init(), which reuses or
 * constructs the package. It then runs createPackageContents to create every metaclass, feature
 * and data type by numeric id, and initializePackageContents to set supertypes, types, bounds,
 * opposites and annotations, and finally freezes the package. The two setup steps must run in that
 * order, because the second reads the fields and feature lists that the first fills. The accessor
 * methods return these cached objects and look up features by their position in each class's own
 * feature list.
 */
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

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * An implementation of the model <b>Package</b>.
 */
public class CommontypesPackageImpl extends EPackageImpl implements
		CommontypesPackage {
	/**
	 * Each EClass and EDataType field stays null until createPackageContents assigns it. The
	 * getters below read these fields directly, so calling them earlier returns null, or for the
	 * feature getters throws a NullPointerException.
	 */
	private EClass stringEObjectListEClass = null;

	/**
	 * Metaclass whose instance class is EObject itself. The data, contents and value references of
	 * several classes below are typed by it.
	 */
	private EClass emF_EObjectEClass = null;

	/**
	 * Map-entry metaclass with a String key and a String value; String2StringMap.contentMap holds
	 * entries of this class.
	 */
	private EClass string2StringMapEntryEClass = null;

	private EClass sNodeEClass = null;

	private EClass sInitializableEClass = null;

	/**
	 * Entry whose value is a many-valued containment of SNode, unlike SNodeMapEntry, whose value
	 * is a single contained SNode.
	 */
	private EClass sNodesMapEntryEClass = null;

	/**
	 * Entry whose value is many-valued like SNodesMapEntry, but it is a non-containment reference
	 * that resolves proxies.
	 */
	private EClass sNodeReferencesMapEntryEClass = null;

	/**
	 * Entry with a single, required, non-containment SNode value; SGraphNode's child and parent
	 * maps are typed by it.
	 */
	private EClass sNodeRefMapEntryEClass = null;

	/**
	 * Entry with a single, required, contained SNode value; STreeNode.childNodesMap and
	 * SGraph.nodesMap are typed by it.
	 */
	private EClass sNodeMapEntryEClass = null;

	private EClass sTreeNodeEClass = null;

	private EClass sTreeEClass = null;

	private EClass sGraphNodeEClass = null;

	private EClass sGraphEClass = null;

	private EClass sEdgeMapEntryEClass = null;

	private EClass sEdgeEClass = null;

	private EClass seObjectContainmentListEClass = null;

	private EClass seObjectReferenceListEClass = null;

	private EClass string2EObjectContainmentMapEntryEClass = null;

	private EClass string2EObjectReferenceMapEntryEClass = null;

	private EClass seObjectContainmentMapEClass = null;

	private EClass seObjectReferenceMapEClass = null;

	private EClass string2StringMapEClass = null;

	private EClass sObjectEClass = null;

	private EClass sPropertyGroupEClass = null;

	private EClass sPropertyEClass = null;

	private EClass sParameterEClass = null;

	/**
	 * Data types with primitive instance classes; SNode.lastGenID is typed by longEDataType.
	 */
	private EDataType longEDataType = null;

	private EDataType doubleEDataType = null;

	private EDataType byteEDataType = null;

	/**
	 * Private, so instances come only from init(). It passes the namespace URI and the shared
	 * factory instance to EPackageImpl. The same URI string is used for the registry lookups in
	 * init, for setNsURI and for createResource, so all of them must change together.
	 */
	private CommontypesPackageImpl() {
		super("com.ibm.datatools.dwe.emf.commontypes.nsuri", CommontypesFactory.eINSTANCE);
	}

	/**
	 * Static guard for the whole class. Once it is set, later init calls skip construction and
	 * setup and return whatever the global package registry holds under the namespace URI.
	 */
	private static boolean isInited = false;

	/**
	 * Returns the package: on a first call it obtains an instance, builds and initializes its
	 * contents, and freezes it; on later calls it only looks the package up in the registry.
	 */
	public static CommontypesPackage init() {
		if (isInited)
			return (CommontypesPackage) EPackage.Registry.INSTANCE
					.getEPackage("com.ibm.datatools.dwe.emf.commontypes.nsuri");

		// Reuses the object registered under the URI only if it is this implementation class. A
		// missing entry, or any other registered object, leads to a new instance. The registry is
		// queried twice, once for the instanceof test and once for the value.
		CommontypesPackageImpl theCommontypesPackage = (CommontypesPackageImpl) (EPackage.Registry.INSTANCE
				.getEPackage("com.ibm.datatools.dwe.emf.commontypes.nsuri") instanceof CommontypesPackageImpl ? EPackage.Registry.INSTANCE
				.getEPackage("com.ibm.datatools.dwe.emf.commontypes.nsuri") : new CommontypesPackageImpl());

		// The flag is set before the contents are built, so an init call made while setup is still
		// running takes the early return instead of starting a second build.
		isInited = true;

		// Creation must come first: initializePackageContents calls the getters, which need the
		// EClass fields and the feature lists created here.
		theCommontypesPackage.createPackageContents();

		theCommontypesPackage.initializePackageContents();

		// Freezes the package metadata; every change to it has to happen before this point, since
		// the frozen package is what callers get back.
		theCommontypesPackage.freeze();

		return theCommontypesPackage;
	}

	public EClass getStringEObjectList() {
		return stringEObjectListEClass;
	}

	/**
	 * Features are fetched by their position in the class's locally declared feature list. That
	 * position matches the order of the create calls in createPackageContents. Reordering those
	 * calls would make this cast and the ones below return the wrong feature or fail with a
	 * ClassCastException.
	 */
	public EAttribute getStringEObjectList_Contents() {
		return (EAttribute) stringEObjectListEClass.getEStructuralFeatures()
				.get(0);
	}

	public EClass getEMF_EObject() {
		return emF_EObjectEClass;
	}

	public EClass getString2StringMapEntry() {
		return string2StringMapEntryEClass;
	}

	public EAttribute getString2StringMapEntry_Key() {
		return (EAttribute) string2StringMapEntryEClass.getEStructuralFeatures()
				.get(0);
	}

	/**
	 * Index 1 is the value attribute because the key attribute was created first, at index 0.
	 */
	public EAttribute getString2StringMapEntry_Value() {
		return (EAttribute) string2StringMapEntryEClass.getEStructuralFeatures()
				.get(1);
	}

	public EClass getSNode() {
		return sNodeEClass;
	}

	/**
	 * SNode's five local features are two attributes at indices 0 and 1, followed by three
	 * references at indices 2 to 4, matching the creation order.
	 */
	public EAttribute getSNode_NodeID() {
		return (EAttribute) sNodeEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getSNode_LastGenID() {
		return (EAttribute) sNodeEClass.getEStructuralFeatures().get(1);
	}

	public EReference getSNode_Data() {
		return (EReference) sNodeEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * outEdgeList and inEdgeList are declared as the opposites of SEdge.from and SEdge.to in
	 * initializePackageContents. EMF therefore keeps an edge's endpoint and the node's edge list
	 * in step when either side is set.
	 */
	public EReference getSNode_OutEdgeList() {
		return (EReference) sNodeEClass.getEStructuralFeatures().get(3);
	}

	public EReference getSNode_InEdgeList() {
		return (EReference) sNodeEClass.getEStructuralFeatures().get(4);
	}

	/**
	 * SInitializable declares no features; it serves only as the supertype of SNode and SEdge, so
	 * it adds nothing to their feature ids.
	 */
	public EClass getSInitializable() {
		return sInitializableEClass;
	}

	public EClass getSNodesMapEntry() {
		return sNodesMapEntryEClass;
	}

	/**
	 * The map-entry accessors here and below all place the String key attribute at index 0 and the
	 * value feature at index 1.
	 */
	public EAttribute getSNodesMapEntry_Key() {
		return (EAttribute) sNodesMapEntryEClass.getEStructuralFeatures()
				.get(0);
	}

	public EReference getSNodesMapEntry_Value() {
		return (EReference) sNodesMapEntryEClass.getEStructuralFeatures()
				.get(1);
	}

	public EClass getSNodeReferencesMapEntry() {
		return sNodeReferencesMapEntryEClass;
	}

	public EAttribute getSNodeReferencesMapEntry_Key() {
		return (EAttribute) sNodeReferencesMapEntryEClass
				.getEStructuralFeatures().get(0);
	}

	public EReference getSNodeReferencesMapEntry_Value() {
		return (EReference) sNodeReferencesMapEntryEClass
				.getEStructuralFeatures().get(1);
	}

	public EClass getSNodeRefMapEntry() {
		return sNodeRefMapEntryEClass;
	}

	public EAttribute getSNodeRefMapEntry_Key() {
		return (EAttribute) sNodeRefMapEntryEClass.getEStructuralFeatures()
				.get(0);
	}

	public EReference getSNodeRefMapEntry_Value() {
		return (EReference) sNodeRefMapEntryEClass.getEStructuralFeatures()
				.get(1);
	}

	public EClass getSNodeMapEntry() {
		return sNodeMapEntryEClass;
	}

	public EAttribute getSNodeMapEntry_Key() {
		return (EAttribute) sNodeMapEntryEClass.getEStructuralFeatures().get(0);
	}

	public EReference getSNodeMapEntry_Value() {
		return (EReference) sNodeMapEntryEClass.getEStructuralFeatures().get(1);
	}

	public EClass getSTreeNode() {
		return sTreeNodeEClass;
	}

	/**
	 * Returns index 0 even though the reference was created with feature id 5. The id counts on
	 * past SNode's inherited features 0 to 4, while getEStructuralFeatures lists only the features
	 * STreeNode declares itself.
	 */
	public EReference getSTreeNode_ChildNodesMap() {
		return (EReference) sTreeNodeEClass.getEStructuralFeatures().get(0);
	}

	public EClass getSTree() {
		return sTreeEClass;
	}

	/**
	 * Same pattern: root has feature id 5 but local index 0, because STree inherits SNode's five
	 * features.
	 */
	public EReference getSTree_Root() {
		return (EReference) sTreeEClass.getEStructuralFeatures().get(0);
	}

	public EClass getSGraphNode() {
		return sGraphNodeEClass;
	}

	/**
	 * SGraphNode's three references carry feature ids 5, 6 and 7 but sit at local indices 0, 1 and
	 * 2.
	 */
	public EReference getSGraphNode_ChildNodesMap() {
		return (EReference) sGraphNodeEClass.getEStructuralFeatures().get(0);
	}

	public EReference getSGraphNode_Graph() {
		return (EReference) sGraphNodeEClass.getEStructuralFeatures().get(1);
	}

	public EReference getSGraphNode_ParentNodesMap() {
		return (EReference) sGraphNodeEClass.getEStructuralFeatures().get(2);
	}

	public EClass getSGraph() {
		return sGraphEClass;
	}

	/**
	 * SGraph follows the same mapping: nodesMap, root and edgesMap are feature ids 5 to 7 and
	 * local indices 0 to 2.
	 */
	public EReference getSGraph_NodesMap() {
		return (EReference) sGraphEClass.getEStructuralFeatures().get(0);
	}

	public EReference getSGraph_Root() {
		return (EReference) sGraphEClass.getEStructuralFeatures().get(1);
	}

	public EReference getSGraph_EdgesMap() {
		return (EReference) sGraphEClass.getEStructuralFeatures().get(2);
	}

	public EClass getSEdgeMapEntry() {
		return sEdgeMapEntryEClass;
	}

	public EAttribute getSEdgeMapEntry_Key() {
		return (EAttribute) sEdgeMapEntryEClass.getEStructuralFeatures().get(0);
	}

	public EReference getSEdgeMapEntry_Value() {
		return (EReference) sEdgeMapEntryEClass.getEStructuralFeatures().get(1);
	}

	public EClass getSEdge() {
		return sEdgeEClass;
	}

	/**
	 * SEdge's ids 0 to 3 equal its local indices, because its only supertype, SInitializable,
	 * contributes no features.
	 */
	public EAttribute getSEdge_EdgeID() {
		return (EAttribute) sEdgeEClass.getEStructuralFeatures().get(0);
	}

	public EReference getSEdge_Data() {
		return (EReference) sEdgeEClass.getEStructuralFeatures().get(1);
	}

	public EReference getSEdge_To() {
		return (EReference) sEdgeEClass.getEStructuralFeatures().get(2);
	}

	public EReference getSEdge_From() {
		return (EReference) sEdgeEClass.getEStructuralFeatures().get(3);
	}

	public EClass getSEObjectContainmentList() {
		return seObjectContainmentListEClass;
	}

	public EReference getSEObjectContainmentList_Contents() {
		return (EReference) seObjectContainmentListEClass
				.getEStructuralFeatures().get(0);
	}

	public EClass getSEObjectReferenceList() {
		return seObjectReferenceListEClass;
	}

	public EReference getSEObjectReferenceList_Contents() {
		return (EReference) seObjectReferenceListEClass
				.getEStructuralFeatures().get(0);
	}

	public EClass getString2EObjectContainmentMapEntry() {
		return string2EObjectContainmentMapEntryEClass;
	}

	public EAttribute getString2EObjectContainmentMapEntry_Key() {
		return (EAttribute) string2EObjectContainmentMapEntryEClass
				.getEStructuralFeatures().get(0);
	}

	public EReference getString2EObjectContainmentMapEntry_Value() {
		return (EReference) string2EObjectContainmentMapEntryEClass
				.getEStructuralFeatures().get(1);
	}

	public EClass getString2EObjectReferenceMapEntry() {
		return string2EObjectReferenceMapEntryEClass;
	}

	public EAttribute getString2EObjectReferenceMapEntry_Key() {
		return (EAttribute) string2EObjectReferenceMapEntryEClass
				.getEStructuralFeatures().get(0);
	}

	public EReference getString2EObjectReferenceMapEntry_Value() {
		return (EReference) string2EObjectReferenceMapEntryEClass
				.getEStructuralFeatures().get(1);
	}

	public EClass getSEObjectContainmentMap() {
		return seObjectContainmentMapEClass;
	}

	public EReference getSEObjectContainmentMap_ContentMap() {
		return (EReference) seObjectContainmentMapEClass
				.getEStructuralFeatures().get(0);
	}

	public EClass getSEObjectReferenceMap() {
		return seObjectReferenceMapEClass;
	}

	public EReference getSEObjectReferenceMap_ContentMap() {
		return (EReference) seObjectReferenceMapEClass.getEStructuralFeatures()
				.get(0);
	}

	public EClass getString2StringMap() {
		return string2StringMapEClass;
	}

	public EReference getString2StringMap_ContentMap() {
		return (EReference) string2StringMapEClass.getEStructuralFeatures()
				.get(0);
	}

	public EClass getSObject() {
		return sObjectEClass;
	}

	/**
	 * SObject's references carry feature ids 10 and 11 because SObject extends SProperty, whose
	 * ten features take ids 0 to 9. Locally they are indices 0 and 1.
	 */
	public EReference getSObject_PropertyList() {
		return (EReference) sObjectEClass.getEStructuralFeatures().get(0);
	}

	public EReference getSObject_GroupList() {
		return (EReference) sObjectEClass.getEStructuralFeatures().get(1);
	}

	public EClass getSPropertyGroup() {
		return sPropertyGroupEClass;
	}

	/**
	 * groupType was created with id 12, after the ten SProperty ids and the two SObject ids that
	 * SPropertyGroup inherits. It is the only local feature, hence index 0.
	 */
	public EAttribute getSPropertyGroup_GroupType() {
		return (EAttribute) sPropertyGroupEClass.getEStructuralFeatures().get(0);
	}

	public EClass getSProperty() {
		return sPropertyEClass;
	}

	/**
	 * SProperty declares nine attributes at indices 0 to 8 and then parameterList, a reference, at
	 * index 9.
	 */
	public EAttribute getSProperty_Id() {
		return (EAttribute) sPropertyEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getSProperty_Name() {
		return (EAttribute) sPropertyEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getSProperty_CurrentValue() {
		return (EAttribute) sPropertyEClass.getEStructuralFeatures().get(2);
	}

	public EAttribute getSProperty_UpdatedValue() {
		return (EAttribute) sPropertyEClass.getEStructuralFeatures().get(3);
	}

	public EAttribute getSProperty_Type() {
		return (EAttribute) sPropertyEClass.getEStructuralFeatures().get(4);
	}

	public EAttribute getSProperty_Editable() {
		return (EAttribute) sPropertyEClass.getEStructuralFeatures().get(5);
	}

	public EAttribute getSProperty_Hidden() {
		return (EAttribute) sPropertyEClass.getEStructuralFeatures().get(6);
	}

	public EAttribute getSProperty_Encrypted() {
		return (EAttribute) sPropertyEClass.getEStructuralFeatures().get(7);
	}

	public EAttribute getSProperty_RelationshipType() {
		return (EAttribute) sPropertyEClass.getEStructuralFeatures().get(8);
	}

	public EReference getSProperty_ParameterList() {
		return (EReference) sPropertyEClass.getEStructuralFeatures().get(9);
	}

	public EClass getSParameter() {
		return sParameterEClass;
	}

	public EAttribute getSParameter_Name() {
		return (EAttribute) sParameterEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getSParameter_Value() {
		return (EAttribute) sParameterEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * The lower-case getter names follow the names given to the data types ("long", "double",
	 * "byte") in initializePackageContents.
	 */
	public EDataType getlong() {
		return longEDataType;
	}

	public EDataType getdouble() {
		return doubleEDataType;
	}

	public EDataType getbyte() {
		return byteEDataType;
	}

	/**
	 * Returns the factory handed to the constructor, cast to the model's factory interface.
	 */
	public CommontypesFactory getCommontypesFactory() {
		return (CommontypesFactory) getEFactoryInstance();
	}

	/**
	 * Per-instance guard that makes createPackageContents run its body at most once.
	 */
	private boolean isCreated = false;

	/**
	 * Creates the metaclasses with classifier ids 0 to 25 and the data types with ids 26 to 28.
	 * Each class gets its own features, with feature ids that continue after the ones it inherits.
	 * Only the objects are created here; names, types, bounds and supertypes are left to
	 * initializePackageContents. A second call returns at once.
	 */
	public void createPackageContents() {
		if (isCreated)
			return;
		isCreated = true;

		// Each createEClass call appends to the package's classifier list in call order. Here the
		// order follows the ids, so SEdge (id 5) is created ahead of the map entries even though
		// its field is declared later.
		stringEObjectListEClass = createEClass(0);
		createEAttribute(stringEObjectListEClass, 0);

		emF_EObjectEClass = createEClass(1);

		string2StringMapEntryEClass = createEClass(2);
		createEAttribute(string2StringMapEntryEClass, 0);
		createEAttribute(string2StringMapEntryEClass, 1);

		// SNode gets two attributes and then three references. That order fixes the indices the
		// SNode getters use.
		sNodeEClass = createEClass(3);
		createEAttribute(sNodeEClass, 0);
		createEAttribute(sNodeEClass, 1);
		createEReference(sNodeEClass, 2);
		createEReference(sNodeEClass, 3);
		createEReference(sNodeEClass, 4);

		sInitializableEClass = createEClass(4);

		sEdgeEClass = createEClass(5);
		createEAttribute(sEdgeEClass, 0);
		createEReference(sEdgeEClass, 1);
		createEReference(sEdgeEClass, 2);
		createEReference(sEdgeEClass, 3);

		sNodesMapEntryEClass = createEClass(6);
		createEAttribute(sNodesMapEntryEClass, 0);
		createEReference(sNodesMapEntryEClass, 1);

		sNodeReferencesMapEntryEClass = createEClass(7);
		createEAttribute(sNodeReferencesMapEntryEClass, 0);
		createEReference(sNodeReferencesMapEntryEClass, 1);

		sNodeRefMapEntryEClass = createEClass(8);
		createEAttribute(sNodeRefMapEntryEClass, 0);
		createEReference(sNodeRefMapEntryEClass, 1);

		sNodeMapEntryEClass = createEClass(9);
		createEAttribute(sNodeMapEntryEClass, 0);
		createEReference(sNodeMapEntryEClass, 1);

		// STreeNode starts at feature id 5 because it will inherit SNode's five features once its
		// supertype is set.
		sTreeNodeEClass = createEClass(10);
		createEReference(sTreeNodeEClass, 5);

		sTreeEClass = createEClass(11);
		createEReference(sTreeEClass, 5);

		sGraphNodeEClass = createEClass(12);
		createEReference(sGraphNodeEClass, 5);
		createEReference(sGraphNodeEClass, 6);
		createEReference(sGraphNodeEClass, 7);

		sGraphEClass = createEClass(13);
		createEReference(sGraphEClass, 5);
		createEReference(sGraphEClass, 6);
		createEReference(sGraphEClass, 7);

		sEdgeMapEntryEClass = createEClass(14);
		createEAttribute(sEdgeMapEntryEClass, 0);
		createEReference(sEdgeMapEntryEClass, 1);

		seObjectContainmentListEClass = createEClass(15);
		createEReference(seObjectContainmentListEClass, 0);

		seObjectReferenceListEClass = createEClass(16);
		createEReference(seObjectReferenceListEClass, 0);

		string2EObjectContainmentMapEntryEClass = createEClass(17);
		createEAttribute(string2EObjectContainmentMapEntryEClass, 0);
		createEReference(string2EObjectContainmentMapEntryEClass, 1);

		string2EObjectReferenceMapEntryEClass = createEClass(18);
		createEAttribute(string2EObjectReferenceMapEntryEClass, 0);
		createEReference(string2EObjectReferenceMapEntryEClass, 1);

		seObjectContainmentMapEClass = createEClass(19);
		createEReference(seObjectContainmentMapEClass, 0);

		seObjectReferenceMapEClass = createEClass(20);
		createEReference(seObjectReferenceMapEClass, 0);

		string2StringMapEClass = createEClass(21);
		createEReference(string2StringMapEClass, 0);

		// SObject's ids begin at 10 because its supertype, SProperty, declares ten features (ids 0
		// to 9).
		sObjectEClass = createEClass(22);
		createEReference(sObjectEClass, 10);
		createEReference(sObjectEClass, 11);

		sPropertyEClass = createEClass(23);
		createEAttribute(sPropertyEClass, 0);
		createEAttribute(sPropertyEClass, 1);
		createEAttribute(sPropertyEClass, 2);
		createEAttribute(sPropertyEClass, 3);
		createEAttribute(sPropertyEClass, 4);
		createEAttribute(sPropertyEClass, 5);
		createEAttribute(sPropertyEClass, 6);
		createEAttribute(sPropertyEClass, 7);
		createEAttribute(sPropertyEClass, 8);
		createEReference(sPropertyEClass, 9);

		sParameterEClass = createEClass(24);
		createEAttribute(sParameterEClass, 0);
		createEAttribute(sParameterEClass, 1);

		// Created last among the classes although its field is declared earlier. Id 12 follows the
		// twelve features it inherits through SObject and SProperty.
		sPropertyGroupEClass = createEClass(25);
		createEAttribute(sPropertyGroupEClass, 12);

		// Create data types
		longEDataType = createEDataType(26);
		// Data-type ids continue after the last class id, 25.
		doubleEDataType = createEDataType(27);
		byteEDataType = createEDataType(28);
	}

	/**
	 * Per-instance guard that makes initializePackageContents run its body at most once.
	 */
	private boolean isInitialized = false;

	/**
	 * Fills in the objects made by createPackageContents: package name, prefix and URI;
	 * supertypes; then for each class its instance class, name and flags, and for each feature its
	 * type, opposite, name, default and bounds; then the data types, the resource and the
	 * annotations. Calling it before createPackageContents fails on the null class fields.
	 */
	public void initializePackageContents() {
		if (isInitialized)
			return;
		isInitialized = true;

		// Initialize package
		setName("commontypes");
		setNsPrefix("commontypes");
		// The namespace URI set here is the same string init uses for its registry lookups.
		setNsURI("com.ibm.datatools.dwe.emf.commontypes.nsuri");

		// Add supertypes to classes
		sNodeEClass.getESuperTypes().add(getSInitializable());
		sEdgeEClass.getESuperTypes().add(getSInitializable());
		// STreeNode, STree, SGraphNode and SGraph all inherit SNode's nodeID, lastGenID, data and
		// edge lists, which is why their own feature ids start at 5.
		sTreeNodeEClass.getESuperTypes().add(getSNode());
		sTreeEClass.getESuperTypes().add(getSNode());
		sGraphNodeEClass.getESuperTypes().add(getSNode());
		sGraphEClass.getESuperTypes().add(getSNode());
		// SObject extends SProperty and SPropertyGroup extends SObject. A property group therefore
		// carries every SProperty attribute, the property and group lists, and its own groupType.
		sObjectEClass.getESuperTypes().add(getSProperty());
		sPropertyGroupEClass.getESuperTypes().add(getSObject());

		// Initialize classes and features; add operations and parameters
		initEClass(stringEObjectListEClass, StringEObjectList.class,
				"StringEObjectList", !IS_ABSTRACT, !IS_INTERFACE,
				IS_GENERATED_INSTANCE_CLASS);
		// An upper bound of -1 means unbounded, so contents is a many-valued String attribute,
		// declared unique and unordered.
		initEAttribute(getStringEObjectList_Contents(), ecorePackage
				.getEString(), "contents", null, 0, -1,
				StringEObjectList.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE,
				!IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		// Not a generated instance class: EMF_EObject maps onto the existing EObject interface
		// rather than onto a class of this model.
		initEClass(emF_EObjectEClass, EObject.class, "EMF_EObject",
				!IS_ABSTRACT, !IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);

		// An EClass whose instance class is Map.Entry, with features named key and value, is
		// treated by EMF as a map entry. References typed by it, such as
		// String2StringMap.contentMap, therefore behave as string-keyed maps.
		initEClass(string2StringMapEntryEClass, Map.Entry.class,
				"String2StringMapEntry", !IS_ABSTRACT, !IS_INTERFACE,
				!IS_GENERATED_INSTANCE_CLASS);
		// Key and value both have bounds 1..1, so each entry is declared to hold exactly one key
		// and one value.
		initEAttribute(getString2StringMapEntry_Key(), ecorePackage
				.getEString(), "key", null, 1, 1, Map.Entry.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE,
				!IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getString2StringMapEntry_Value(), ecorePackage
				.getEString(), "value", null, 1, 1, Map.Entry.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE,
				!IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(sNodeEClass, SNode.class, "SNode", !IS_ABSTRACT,
				!IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getSNode_NodeID(), ecorePackage.getEString(), "nodeID",
				null, 1, 1, SNode.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
				!IS_ORDERED);
		// Typed by this package's own long data type rather than an Ecore built-in, so
		// longEDataType must already exist when this line runs.
		initEAttribute(getSNode_LastGenID(), this.getlong(), "lastGenID", null,
				1, 1, SNode.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE,
				!IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		// A containment with proxy resolution off: an SNode owns its optional data object, with
		// bounds 0..1.
		initEReference(getSNode_Data(), this.getEMF_EObject(), null, "data",
				null, 0, 1, SNode.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE,
				!IS_DERIVED, !IS_ORDERED);
		// getSEdge_From() can be passed as the opposite before SEdge's features are initialized,
		// because createPackageContents already made the EReference objects. This pairs
		// outEdgeList with SEdge.from. The lower bound of 1 declares at least one out edge per
		// node.
		initEReference(getSNode_OutEdgeList(), this.getSEdge(), this
				.getSEdge_From(), "outEdgeList", null, 1, -1, SNode.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE,
				IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED,
				!IS_ORDERED);
		initEReference(getSNode_InEdgeList(), this.getSEdge(), this
				.getSEdge_To(), "inEdgeList", null, 1, -1, SNode.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE,
				IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED,
				!IS_ORDERED);

		initEClass(sInitializableEClass, SInitializable.class,
				"SInitializable", !IS_ABSTRACT, !IS_INTERFACE,
				IS_GENERATED_INSTANCE_CLASS);

		initEClass(sEdgeEClass, SEdge.class, "SEdge", !IS_ABSTRACT,
				!IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getSEdge_EdgeID(), ecorePackage.getEString(), "edgeID",
				null, 1, 1, SEdge.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
				!IS_ORDERED);
		initEReference(getSEdge_Data(), this.getEMF_EObject(), null, "data",
				null, 0, 1, SEdge.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE,
				IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		// to and from are single-valued, required, non-containment references back to SNode, each
		// the inverse of the matching edge list on the node.
		initEReference(getSEdge_To(), this.getSNode(), this
				.getSNode_InEdgeList(), "to", null, 1, 1, SEdge.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE,
				IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED,
				!IS_ORDERED);
		initEReference(getSEdge_From(), this.getSNode(), this
				.getSNode_OutEdgeList(), "from", null, 1, 1, SEdge.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE,
				IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED,
				!IS_ORDERED);

		initEClass(sNodesMapEntryEClass, Map.Entry.class, "SNodesMapEntry",
				!IS_ABSTRACT, !IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getSNodesMapEntry_Key(), ecorePackage.getEString(),
				"key", null, 1, 1, Map.Entry.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
				!IS_ORDERED);
		// The value is a many-valued containment, so one key maps to a contained list of nodes.
		initEReference(getSNodesMapEntry_Value(), this.getSNode(), null,
				"value", null, 0, -1, Map.Entry.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES,
				!IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(sNodeReferencesMapEntryEClass, Map.Entry.class,
				"SNodeReferencesMapEntry", !IS_ABSTRACT, !IS_INTERFACE,
				!IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getSNodeReferencesMapEntry_Key(),
				ecorePackage.getEString(), "key", null, 1, 1, Map.Entry.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE,
				!IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		// Same key and value shape as SNodesMapEntry, but not a containment and resolving proxies,
		// so it only refers to nodes held elsewhere.
		initEReference(getSNodeReferencesMapEntry_Value(), this.getSNode(),
				null, "value", null, 0, -1, Map.Entry.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES,
				!IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(sNodeRefMapEntryEClass, Map.Entry.class, "SNodeRefMapEntry",
				!IS_ABSTRACT, !IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getSNodeRefMapEntry_Key(), ecorePackage.getEString(),
				"key", null, 1, 1, Map.Entry.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
				!IS_ORDERED);
		initEReference(getSNodeRefMapEntry_Value(), this.getSNode(), null,
				"value", null, 1, 1, Map.Entry.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES,
				!IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(sNodeMapEntryEClass, Map.Entry.class, "SNodeMapEntry",
				!IS_ABSTRACT, !IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getSNodeMapEntry_Key(), ecorePackage.getEString(),
				"key", null, 1, 1, Map.Entry.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
				!IS_ORDERED);
		// One contained SNode per key. Tree children and graph nodes are owned through maps of
		// these entries.
		initEReference(getSNodeMapEntry_Value(), this.getSNode(), null,
				"value", null, 1, 1, Map.Entry.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES,
				!IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(sTreeNodeEClass, STreeNode.class, "STreeNode", !IS_ABSTRACT,
				!IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Containing SNodeMapEntry entries gives each tree node a string-keyed map of owned child
		// nodes.
		initEReference(getSTreeNode_ChildNodesMap(),
				this.getSNodeMapEntry(), null, "childNodesMap",
				null, 0, -1, STreeNode.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE,
				!IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE,
				!IS_DERIVED, !IS_ORDERED);

		initEClass(sTreeEClass, STree.class, "STree", !IS_ABSTRACT,
				!IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getSTree_Root(), this.getSTreeNode(),
				null, "root", null, 1, 1, STree.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE,
				!IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE,
				!IS_DERIVED, !IS_ORDERED);

		initEClass(sGraphNodeEClass, SGraphNode.class, "SGraphNode",
				!IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// The child and parent maps both contain their entries, but each entry's value is a
		// non-containment reference, so a graph node does not own its neighbours; they can be
		// owned through SGraph.nodesMap.
		initEReference(getSGraphNode_ChildNodesMap(),
				this.getSNodeRefMapEntry(), null, "childNodesMap", null,
				0, -1, SGraphNode.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE,
				!IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE,
				!IS_DERIVED, !IS_ORDERED);
		// A required back-reference to the graph. It declares no opposite, so EMF does not keep it
		// in step with SGraph.nodesMap.
		initEReference(getSGraphNode_Graph(), this.getSGraph(), null, "graph",
				null, 1, 1, SGraphNode.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE,
				IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE,
				!IS_DERIVED, !IS_ORDERED);
		initEReference(getSGraphNode_ParentNodesMap(), this
				.getSNodeRefMapEntry(), null, "parentNodesMap", null,
				0, -1, SGraphNode.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE,
				!IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE,
				!IS_DERIVED, !IS_ORDERED);

		initEClass(sGraphEClass, SGraph.class, "SGraph", !IS_ABSTRACT,
				!IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getSGraph_NodesMap(), this.getSNodeMapEntry(),
				null, "nodesMap", null, 0, -1, SGraph.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE,
				IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE,
				!IS_DERIVED, !IS_ORDERED);
		// Unlike STree.root, which is a containment, the graph's root is a plain resolving
		// reference, so the graph does not own its root node through this feature.
		initEReference(getSGraph_Root(), this.getSGraphNode(), null, "root",
				null, 1, 1, SGraph.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE,
				IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE,
				!IS_DERIVED, !IS_ORDERED);
		// edgesMap owns its entries, and each SEdgeMapEntry in turn contains its single SEdge, so
		// the graph owns its edges.
		initEReference(getSGraph_EdgesMap(), this.getSEdgeMapEntry(),
				null, "edgesMap", null, 0, -1, SGraph.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE,
				IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE,
				!IS_DERIVED, !IS_ORDERED);

		initEClass(sEdgeMapEntryEClass, Map.Entry.class, "SEdgeMapEntry",
				!IS_ABSTRACT, !IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getSEdgeMapEntry_Key(), ecorePackage.getEString(),
				"key", null, 1, 1, Map.Entry.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
				!IS_ORDERED);
		initEReference(getSEdgeMapEntry_Value(), this.getSEdge(), null,
				"value", null, 1, 1, Map.Entry.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES,
				!IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(seObjectContainmentListEClass, SEObjectContainmentList.class,
				"SEObjectContainmentList", !IS_ABSTRACT, !IS_INTERFACE,
				IS_GENERATED_INSTANCE_CLASS);
		// The containment list owns its EObjects, while SEObjectReferenceList below only refers to
		// them and resolves proxies.
		initEReference(getSEObjectContainmentList_Contents(), this
				.getEMF_EObject(), null, "contents", null, 0, -1,
				SEObjectContainmentList.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE,
				IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(seObjectReferenceListEClass, SEObjectReferenceList.class,
				"SEObjectReferenceList", !IS_ABSTRACT, !IS_INTERFACE,
				IS_GENERATED_INSTANCE_CLASS);
		initEReference(getSEObjectReferenceList_Contents(), this
				.getEMF_EObject(), null, "contents", null, 0, -1,
				SEObjectReferenceList.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES,
				!IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(string2EObjectContainmentMapEntryEClass, Map.Entry.class,
				"String2EObjectContainmentMapEntry", !IS_ABSTRACT,
				!IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getString2EObjectContainmentMapEntry_Key(),
				ecorePackage.getEString(), "key", null, 1, 1, Map.Entry.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE,
				!IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		// The containment map entry owns its value; the reference map entry below only points to
		// one, resolving proxies.
		initEReference(getString2EObjectContainmentMapEntry_Value(), this
				.getEMF_EObject(), null, "value", null, 1, 1, Map.Entry.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE,
				!IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED,
				!IS_ORDERED);

		initEClass(string2EObjectReferenceMapEntryEClass, Map.Entry.class,
				"String2EObjectReferenceMapEntry", !IS_ABSTRACT,
				!IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getString2EObjectReferenceMapEntry_Key(), ecorePackage
				.getEString(), "key", null, 1, 1, Map.Entry.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE,
				!IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEReference(getString2EObjectReferenceMapEntry_Value(), this
				.getEMF_EObject(), null, "value", null, 1, 1, Map.Entry.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE,
				IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED,
				!IS_ORDERED);

		initEClass(seObjectContainmentMapEClass, SEObjectContainmentMap.class,
				"SEObjectContainmentMap", !IS_ABSTRACT, !IS_INTERFACE,
				IS_GENERATED_INSTANCE_CLASS);
		// Both map classes contain their entry objects; they differ only in whether each entry's
		// value is contained.
		initEReference(getSEObjectContainmentMap_ContentMap(), this
				.getString2EObjectContainmentMapEntry(), null, "contentMap",
				null, 0, -1, SEObjectContainmentMap.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES,
				!IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(seObjectReferenceMapEClass, SEObjectReferenceMap.class,
				"SEObjectReferenceMap", !IS_ABSTRACT, !IS_INTERFACE,
				IS_GENERATED_INSTANCE_CLASS);
		initEReference(getSEObjectReferenceMap_ContentMap(), this
				.getString2EObjectReferenceMapEntry(), null, "contentMap",
				null, 0, -1, SEObjectReferenceMap.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES,
				!IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(string2StringMapEClass, String2StringMap.class,
				"String2StringMap", !IS_ABSTRACT, !IS_INTERFACE,
				IS_GENERATED_INSTANCE_CLASS);
		initEReference(getString2StringMap_ContentMap(), this
				.getString2StringMapEntry(), null, "contentMap", null, 0, -1,
				String2StringMap.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE,
				IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(sObjectEClass, SObject.class, "SObject", !IS_ABSTRACT,
				!IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Properties and property groups are both contained by the SObject that lists them.
		initEReference(getSObject_PropertyList(), this.getSProperty(), null,
				"propertyList", null, 0, -1, SObject.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE,
				IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE,
				!IS_DERIVED, !IS_ORDERED);
		initEReference(getSObject_GroupList(), this
				.getSPropertyGroup(), null, "groupList", null, 0,
				-1, SObject.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES,
				!IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(sPropertyEClass, SProperty.class, "SProperty", !IS_ABSTRACT,
				!IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getSProperty_Id(), ecorePackage.getEString(), "id",
				null, 1, 1, SProperty.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
				!IS_ORDERED);
		initEAttribute(getSProperty_Name(), ecorePackage.getEString(), "name",
				null, 1, 1, SProperty.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
				!IS_ORDERED);
		initEAttribute(getSProperty_CurrentValue(), ecorePackage.getEString(),
				"currentValue", null, 1, 1, SProperty.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID,
				IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getSProperty_UpdatedValue(), ecorePackage.getEString(),
				"updatedValue", null, 1, 1, SProperty.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID,
				IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getSProperty_Type(), ecorePackage.getEString(), "type",
				null, 1, 1, SProperty.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
				!IS_ORDERED);
		// The flags editable, hidden and encrypted use Ecore's EBoolean type, while the other
		// SProperty attributes are strings.
		initEAttribute(getSProperty_Editable(), ecorePackage.getEBoolean(),
				"editable", null, 1, 1, SProperty.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID,
				IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getSProperty_Hidden(), ecorePackage.getEBoolean(),
				"hidden", null, 1, 1, SProperty.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID,
				IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getSProperty_Encrypted(), ecorePackage.getEBoolean(),
				"encrypted", null, 1, 1, SProperty.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID,
				IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getSProperty_RelationshipType(), ecorePackage
				.getEString(), "relationshipType", null, 1, 1,
				SProperty.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
				!IS_ORDERED);
		// Parameters are contained by their property, with bounds 0 to unbounded.
		initEReference(getSProperty_ParameterList(), this.getSParameter(),
				null, "parameterList", null, 0, -1, SProperty.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE,
				!IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED,
				!IS_ORDERED);

		initEClass(sParameterEClass, SParameter.class, "SParameter",
				!IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getSParameter_Name(), ecorePackage.getEString(), "name",
				null, 1, 1, SParameter.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
				!IS_ORDERED);
		initEAttribute(getSParameter_Value(), ecorePackage.getEString(),
				"value", null, 1, 1, SParameter.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID,
				IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(sPropertyGroupEClass, SPropertyGroup.class,
				"SPropertyGroup", !IS_ABSTRACT, !IS_INTERFACE,
				IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getSPropertyGroup_GroupType(), ecorePackage
				.getEString(), "groupType", null, 1, 1,
				SPropertyGroup.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
				!IS_ORDERED);

		// Initialize data types
		initEDataType(longEDataType, long.class, "long", IS_SERIALIZABLE,
				!IS_GENERATED_INSTANCE_CLASS);
		// IS_SERIALIZABLE marks these primitive data types as convertible to and from strings when
		// a model is saved or loaded.
		initEDataType(doubleEDataType, double.class, "double", IS_SERIALIZABLE,
				!IS_GENERATED_INSTANCE_CLASS);
		initEDataType(byteEDataType, byte.class, "byte", IS_SERIALIZABLE,
				!IS_GENERATED_INSTANCE_CLASS);

		// Create resource
		createResource("com.ibm.datatools.dwe.emf.commontypes.nsuri");

		// Create annotations
		// http:///org/eclipse/emf/ecore/util/ExtendedMetaData
		createExtendedMetaDataAnnotations();
	}

	/**
	 * Initializes the annotations for <b>http:///org/eclipse/emf/ecore/util/ExtendedMetaData</b>.
	 */
	protected void createExtendedMetaDataAnnotations() {
		// Adds ExtendedMetaData name details, which set the XML names used when the model is
		// serialized with extended metadata: SObject becomes object, SProperty and propertyList
		// become property, SPropertyGroup and groupList become propertyGroup, and parameterList
		// becomes param.
		String source = "http:///org/eclipse/emf/ecore/util/ExtendedMetaData";
		// Each string array is a flat list of detail key/value pairs; here every array holds the
		// single pair name to XML name.
		addAnnotation(sObjectEClass, source, new String[] { "name", "object" });
		addAnnotation(getSObject_PropertyList(), source, new String[] {
				"name", "property" });
		addAnnotation(getSObject_GroupList(), source, new String[] { "name",
				"propertyGroup" });
		addAnnotation(sPropertyEClass, source, new String[] { "name",
				"property" });
		addAnnotation(getSProperty_ParameterList(), source, new String[] {
				"name", "param" });
		addAnnotation(sPropertyGroupEClass, source, new String[] { "name",
				"propertyGroup" });
	}

} //CommontypesPackageImpl
