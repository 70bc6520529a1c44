package com.ibm.datatools.dwe.emf.contextmap.impl;

import com.ibm.datatools.dwe.emf.contextmap.ChildContext;
import com.ibm.datatools.dwe.emf.contextmap.ContextmapPackage;
import com.ibm.datatools.dwe.emf.contextmap.DynamicEFeatureContext;
import com.ibm.datatools.dwe.emf.contextmap.EClassToContextDefinition;
import com.ibm.datatools.dwe.emf.contextmap.EClassifierContextDefinition;
import com.ibm.datatools.dwe.emf.contextmap.EFeatureContext;
import com.ibm.datatools.dwe.emf.contextmap.EmbeddedChildContext;
import com.ibm.datatools.dwe.emf.contextmap.IDFeatureContext;
import com.ibm.datatools.dwe.emf.contextmap.SerializationDefinition;
import com.ibm.datatools.dwe.emf.util.EMFUtil;
import com.ibm.datatools.dwe.emf.util.EclipseUtil;
import com.ibm.datatools.dwe.emf.util.IContextAdapter;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EDataTypeUniqueEList;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.util.EcoreEMap;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>EClassifier Context Definition</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EClassifierContextDefinitionImpl#getTypeName <em>Type Name</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EClassifierContextDefinitionImpl#getContextAdapterClass <em>Context Adapter Class</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EClassifierContextDefinitionImpl#getDefaultCriteriaString <em>Default Criteria String</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EClassifierContextDefinitionImpl#getDefaultSelectCriteriaString <em>Default Select Criteria String</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EClassifierContextDefinitionImpl#getDefaultSortCriteriaString <em>Default Sort Criteria String</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EClassifierContextDefinitionImpl#getAllFeatureNamesList <em>All Feature Names List</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EClassifierContextDefinitionImpl#getChildContextList <em>Child Context List</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EClassifierContextDefinitionImpl#getChildContextLookup <em>Child Context Lookup</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EClassifierContextDefinitionImpl#getContextName <em>Context Name</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EClassifierContextDefinitionImpl#getDynamicFeatureList <em>Dynamic Feature List</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EClassifierContextDefinitionImpl#getEClassName <em>EClass Name</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EClassifierContextDefinitionImpl#getEPkgUri <em>EPkg Uri</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EClassifierContextDefinitionImpl#getFeatLookup <em>Feat Lookup</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EClassifierContextDefinitionImpl#getFeatureContextList <em>Feature Context List</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EClassifierContextDefinitionImpl#getGeneratedIDFeatureName <em>Generated ID Feature Name</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EClassifierContextDefinitionImpl#getIdFeatLookup <em>Id Feat Lookup</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EClassifierContextDefinitionImpl#getIdFeatureContextList <em>Id Feature Context List</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EClassifierContextDefinitionImpl#getLabelFeatureName <em>Label Feature Name</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EClassifierContextDefinitionImpl#getOrderedChildCtxHierarchyList <em>Ordered Child Ctx Hierarchy List</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EClassifierContextDefinitionImpl#isResolved <em>Resolved</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EClassifierContextDefinitionImpl#getTypeDescription <em>Type Description</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EClassifierContextDefinitionImpl#getTypeImage <em>Type Image</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EClassifierContextDefinitionImpl#getTypeLabel <em>Type Label</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EClassifierContextDefinitionImpl#getExtendsList <em>Extends List</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EClassifierContextDefinitionImpl#getItemProviderAdapterClass <em>Item Provider Adapter Class</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EClassifierContextDefinitionImpl#getEmbeddedContainmentList <em>Embedded Containment List</em>}</li>
 * </ul>
 * </p>
 *
 * @generated
 */
public class EClassifierContextDefinitionImpl extends ContextEntityImpl implements EClassifierContextDefinition {
	/**
	 * The default value of the '{@link #getTypeName() <em>Type Name</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getTypeName()
	 * @generated
	 * @ordered
	 */
	protected static final String TYPE_NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getTypeName() <em>Type Name</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getTypeName()
	 * @generated
	 * @ordered
	 */
	protected String typeName = TYPE_NAME_EDEFAULT;

	/**
	 * The default value of the '{@link #getContextAdapterClass() <em>Context Adapter Class</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getContextAdapterClass()
	 * @generated
	 * @ordered
	 */
	protected static final String CONTEXT_ADAPTER_CLASS_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getContextAdapterClass() <em>Context Adapter Class</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getContextAdapterClass()
	 * @generated
	 * @ordered
	 */
	protected String contextAdapterClass = CONTEXT_ADAPTER_CLASS_EDEFAULT;

	/**
	 * The default value of the '{@link #getDefaultCriteriaString() <em>Default Criteria String</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getDefaultCriteriaString()
	 * @generated
	 * @ordered
	 */
	protected static final String DEFAULT_CRITERIA_STRING_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getDefaultCriteriaString() <em>Default Criteria String</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getDefaultCriteriaString()
	 * @generated
	 * @ordered
	 */
	protected String defaultCriteriaString = DEFAULT_CRITERIA_STRING_EDEFAULT;

	/**
	 * The default value of the '{@link #getDefaultSelectCriteriaString() <em>Default Select Criteria String</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getDefaultSelectCriteriaString()
	 * @generated
	 * @ordered
	 */
	protected static final String DEFAULT_SELECT_CRITERIA_STRING_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getDefaultSelectCriteriaString() <em>Default Select Criteria String</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getDefaultSelectCriteriaString()
	 * @generated
	 * @ordered
	 */
	protected String defaultSelectCriteriaString = DEFAULT_SELECT_CRITERIA_STRING_EDEFAULT;

	/**
	 * The default value of the '{@link #getDefaultSortCriteriaString() <em>Default Sort Criteria String</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getDefaultSortCriteriaString()
	 * @generated
	 * @ordered
	 */
	protected static final String DEFAULT_SORT_CRITERIA_STRING_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getDefaultSortCriteriaString() <em>Default Sort Criteria String</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getDefaultSortCriteriaString()
	 * @generated
	 * @ordered
	 */
	protected String defaultSortCriteriaString = DEFAULT_SORT_CRITERIA_STRING_EDEFAULT;

	/**
	 * The cached value of the '{@link #getAllFeatureNamesList() <em>All Feature Names List</em>}' attribute list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getAllFeatureNamesList()
	 * @generated
	 * @ordered
	 */
	protected EList allFeatureNamesList;

	/**
	 * The cached value of the '{@link #getChildContextList() <em>Child Context List</em>}' containment reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getChildContextList()
	 * @generated
	 * @ordered
	 */
	protected EList childContextList;

	/**
	 * The cached value of the '{@link #getChildContextLookup() <em>Child Context Lookup</em>}' map.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getChildContextLookup()
	 * @generated
	 * @ordered
	 */
	protected EMap childContextLookup;

	/**
	 * The default value of the '{@link #getContextName() <em>Context Name</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getContextName()
	 * @generated
	 * @ordered
	 */
	protected static final String CONTEXT_NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getContextName() <em>Context Name</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getContextName()
	 * @generated
	 * @ordered
	 */
	protected String contextName = CONTEXT_NAME_EDEFAULT;

	/**
	 * The cached value of the '{@link #getDynamicFeatureList() <em>Dynamic Feature List</em>}' containment reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getDynamicFeatureList()
	 * @generated
	 * @ordered
	 */
	protected EList dynamicFeatureList;

	/**
	 * The default value of the '{@link #getEClassName() <em>EClass Name</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getEClassName()
	 * @generated
	 * @ordered
	 */
	protected static final String ECLASS_NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getEClassName() <em>EClass Name</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getEClassName()
	 * @generated
	 * @ordered
	 */
	protected String eClassName = ECLASS_NAME_EDEFAULT;

	/**
	 * The default value of the '{@link #getEPkgUri() <em>EPkg Uri</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getEPkgUri()
	 * @generated
	 * @ordered
	 */
	protected static final String EPKG_URI_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getEPkgUri() <em>EPkg Uri</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getEPkgUri()
	 * @generated
	 * @ordered
	 */
	protected String ePkgUri = EPKG_URI_EDEFAULT;

	/**
	 * The cached value of the '{@link #getFeatLookup() <em>Feat Lookup</em>}' map.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getFeatLookup()
	 * @generated
	 * @ordered
	 */
	protected EMap featLookup;

	/**
	 * The cached value of the '{@link #getFeatureContextList() <em>Feature Context List</em>}' containment reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getFeatureContextList()
	 * @generated
	 * @ordered
	 */
	protected EList featureContextList;

	/**
	 * The default value of the '{@link #getGeneratedIDFeatureName() <em>Generated ID Feature Name</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getGeneratedIDFeatureName()
	 * @generated
	 * @ordered
	 */
	protected static final String GENERATED_ID_FEATURE_NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getGeneratedIDFeatureName() <em>Generated ID Feature Name</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getGeneratedIDFeatureName()
	 * @generated
	 * @ordered
	 */
	protected String generatedIDFeatureName = GENERATED_ID_FEATURE_NAME_EDEFAULT;

	/**
	 * The cached value of the '{@link #getIdFeatLookup() <em>Id Feat Lookup</em>}' map.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getIdFeatLookup()
	 * @generated
	 * @ordered
	 */
	protected EMap idFeatLookup;

	/**
	 * The cached value of the '{@link #getIdFeatureContextList() <em>Id Feature Context List</em>}' containment reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getIdFeatureContextList()
	 * @generated
	 * @ordered
	 */
	protected EList idFeatureContextList;

	/**
	 * The default value of the '{@link #getLabelFeatureName() <em>Label Feature Name</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getLabelFeatureName()
	 * @generated
	 * @ordered
	 */
	protected static final String LABEL_FEATURE_NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getLabelFeatureName() <em>Label Feature Name</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getLabelFeatureName()
	 * @generated
	 * @ordered
	 */
	protected String labelFeatureName = LABEL_FEATURE_NAME_EDEFAULT;

	/**
	 * The cached value of the '{@link #getOrderedChildCtxHierarchyList() <em>Ordered Child Ctx Hierarchy List</em>}' reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getOrderedChildCtxHierarchyList()
	 * @generated
	 * @ordered
	 */
	protected EList orderedChildCtxHierarchyList;

	/**
	 * The default value of the '{@link #isResolved() <em>Resolved</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isResolved()
	 * @generated
	 * @ordered
	 */
	protected static final boolean RESOLVED_EDEFAULT = false;

	/**
	 * The cached value of the '{@link #isResolved() <em>Resolved</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isResolved()
	 * @generated
	 * @ordered
	 */
	protected boolean resolved = RESOLVED_EDEFAULT;

	/**
	 * The default value of the '{@link #getTypeDescription() <em>Type Description</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getTypeDescription()
	 * @generated
	 * @ordered
	 */
	protected static final String TYPE_DESCRIPTION_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getTypeDescription() <em>Type Description</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getTypeDescription()
	 * @generated
	 * @ordered
	 */
	protected String typeDescription = TYPE_DESCRIPTION_EDEFAULT;

	/**
	 * The default value of the '{@link #getTypeImage() <em>Type Image</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getTypeImage()
	 * @generated
	 * @ordered
	 */
	protected static final String TYPE_IMAGE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getTypeImage() <em>Type Image</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getTypeImage()
	 * @generated
	 * @ordered
	 */
	protected String typeImage = TYPE_IMAGE_EDEFAULT;

	/**
	 * The default value of the '{@link #getTypeLabel() <em>Type Label</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getTypeLabel()
	 * @generated
	 * @ordered
	 */
	protected static final String TYPE_LABEL_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getTypeLabel() <em>Type Label</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getTypeLabel()
	 * @generated
	 * @ordered
	 */
	protected String typeLabel = TYPE_LABEL_EDEFAULT;

	/**
	 * The cached value of the '{@link #getExtendsList() <em>Extends List</em>}' attribute list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getExtendsList()
	 * @generated
	 * @ordered
	 */
	protected EList extendsList;

	/**
	 * The default value of the '{@link #getItemProviderAdapterClass() <em>Item Provider Adapter Class</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getItemProviderAdapterClass()
	 * @generated
	 * @ordered
	 */
	protected static final String ITEM_PROVIDER_ADAPTER_CLASS_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getItemProviderAdapterClass() <em>Item Provider Adapter Class</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getItemProviderAdapterClass()
	 * @generated
	 * @ordered
	 */
	protected String itemProviderAdapterClass = ITEM_PROVIDER_ADAPTER_CLASS_EDEFAULT;

	/**
	 * The cached value of the '{@link #getEmbeddedContainmentList() <em>Embedded Containment List</em>}' containment reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getEmbeddedContainmentList()
	 * @generated
	 * @ordered
	 */
	protected EList embeddedContainmentList;

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected EClassifierContextDefinitionImpl() {
		super();
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected EClass eStaticClass() {
		return ContextmapPackage.Literals.ECLASSIFIER_CONTEXT_DEFINITION;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getContextAdapterClass() {
		return contextAdapterClass;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setContextAdapterClass(String newContextAdapterClass) {
		String oldContextAdapterClass = contextAdapterClass;
		contextAdapterClass = newContextAdapterClass;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 5, oldContextAdapterClass, contextAdapterClass));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getDefaultCriteriaString() {
		return defaultCriteriaString;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setDefaultCriteriaString(String newDefaultCriteriaString) {
		String oldDefaultCriteriaString = defaultCriteriaString;
		defaultCriteriaString = newDefaultCriteriaString;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 6, oldDefaultCriteriaString, defaultCriteriaString));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getDefaultSelectCriteriaString() {
		return defaultSelectCriteriaString;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setDefaultSelectCriteriaString(String newDefaultSelectCriteriaString) {
		String oldDefaultSelectCriteriaString = defaultSelectCriteriaString;
		defaultSelectCriteriaString = newDefaultSelectCriteriaString;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 7, oldDefaultSelectCriteriaString, defaultSelectCriteriaString));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getDefaultSortCriteriaString() {
		return defaultSortCriteriaString;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setDefaultSortCriteriaString(String newDefaultSortCriteriaString) {
		String oldDefaultSortCriteriaString = defaultSortCriteriaString;
		defaultSortCriteriaString = newDefaultSortCriteriaString;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 8, oldDefaultSortCriteriaString, defaultSortCriteriaString));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getTypeName() {
		return typeName;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setTypeName(String newTypeName) {
		String oldTypeName = typeName;
		typeName = newTypeName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 4, oldTypeName, typeName));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EList getAllFeatureNamesList() {
		if (allFeatureNamesList == null) {
			allFeatureNamesList = new EDataTypeUniqueEList(String.class, this, 9);
		}
		return allFeatureNamesList;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EList getChildContextList() {
		if (childContextList == null) {
			childContextList = new EObjectContainmentEList(ChildContext.class, this, 10);
		}
		return childContextList;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EMap getChildContextLookup() {
		if (childContextLookup == null) {
			childContextLookup = new EcoreEMap(ContextmapPackage.Literals.FEATURE_CONTEXT_MAP_ENTRY, FeatureContextMapEntryImpl.class, this, 11);
		}
		return childContextLookup;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getContextName() {
		return contextName;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setContextName(String newContextName) {
		String oldContextName = contextName;
		contextName = newContextName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 12, oldContextName, contextName));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EList getDynamicFeatureList() {
		if (dynamicFeatureList == null) {
			dynamicFeatureList = new EObjectContainmentEList(DynamicEFeatureContext.class, this, 13);
		}
		return dynamicFeatureList;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getEClassName() {
		return eClassName;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setEClassName(String newEClassName) {
		String oldEClassName = eClassName;
		eClassName = newEClassName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 14, oldEClassName, eClassName));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getEPkgUri() {
		return ePkgUri;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setEPkgUri(String newEPkgUri) {
		String oldEPkgUri = ePkgUri;
		ePkgUri = newEPkgUri;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 15, oldEPkgUri, ePkgUri));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EMap getFeatLookup() {
		if (featLookup == null) {
			featLookup = new EcoreEMap(ContextmapPackage.Literals.FEATURE_CONTEXT_MAP_ENTRY, FeatureContextMapEntryImpl.class, this, 16);
		}
		return featLookup;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EList getFeatureContextList() {
		if (featureContextList == null) {
			featureContextList = new EObjectContainmentEList(EFeatureContext.class, this, 17);
		}
		return featureContextList;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getGeneratedIDFeatureName() {
		return generatedIDFeatureName;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setGeneratedIDFeatureName(String newGeneratedIDFeatureName) {
		String oldGeneratedIDFeatureName = generatedIDFeatureName;
		generatedIDFeatureName = newGeneratedIDFeatureName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 18, oldGeneratedIDFeatureName, generatedIDFeatureName));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EMap getIdFeatLookup() {
		if (idFeatLookup == null) {
			idFeatLookup = new EcoreEMap(ContextmapPackage.Literals.FEATURE_CONTEXT_MAP_ENTRY, FeatureContextMapEntryImpl.class, this, 19);
		}
		return idFeatLookup;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EList getIdFeatureContextList() {
		if (idFeatureContextList == null) {
			idFeatureContextList = new EObjectContainmentEList(IDFeatureContext.class, this, 20);
		}
		return idFeatureContextList;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getLabelFeatureName() {
		return labelFeatureName;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setLabelFeatureName(String newLabelFeatureName) {
		String oldLabelFeatureName = labelFeatureName;
		labelFeatureName = newLabelFeatureName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 21, oldLabelFeatureName, labelFeatureName));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EList getOrderedChildCtxHierarchyList() {
		if (orderedChildCtxHierarchyList == null) {
			orderedChildCtxHierarchyList = new EObjectResolvingEList(EClassToContextDefinition.class, this, 22);
		}
		return orderedChildCtxHierarchyList;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public boolean isResolved() {
		return resolved;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setResolved(boolean newResolved) {
		boolean oldResolved = resolved;
		resolved = newResolved;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 23, oldResolved, resolved));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getTypeDescription() {
		return typeDescription;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setTypeDescription(String newTypeDescription) {
		String oldTypeDescription = typeDescription;
		typeDescription = newTypeDescription;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 24, oldTypeDescription, typeDescription));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getTypeImage() {
		return typeImage;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setTypeImage(String newTypeImage) {
		String oldTypeImage = typeImage;
		typeImage = newTypeImage;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 25, oldTypeImage, typeImage));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getTypeLabel() {
		return typeLabel;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setTypeLabel(String newTypeLabel) {
		String oldTypeLabel = typeLabel;
		typeLabel = newTypeLabel;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 26, oldTypeLabel, typeLabel));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EList getExtendsList() {
		if (extendsList == null) {
			extendsList = new EDataTypeUniqueEList(String.class, this, 27);
		}
		return extendsList;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getItemProviderAdapterClass() {
		return itemProviderAdapterClass;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setItemProviderAdapterClass(String newItemProviderAdapterClass) {
		String oldItemProviderAdapterClass = itemProviderAdapterClass;
		itemProviderAdapterClass = newItemProviderAdapterClass;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 28, oldItemProviderAdapterClass, itemProviderAdapterClass));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EList getEmbeddedContainmentList() {
		if (embeddedContainmentList == null) {
			embeddedContainmentList = new EObjectContainmentEList(EmbeddedChildContext.class, this, 29);
		}
		return embeddedContainmentList;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 10:
				return ((InternalEList)getChildContextList()).basicRemove(otherEnd, msgs);
			case 13:
				return ((InternalEList)getDynamicFeatureList()).basicRemove(otherEnd, msgs);
			case 17:
				return ((InternalEList)getFeatureContextList()).basicRemove(otherEnd, msgs);
			case 20:
				return ((InternalEList)getIdFeatureContextList()).basicRemove(otherEnd, msgs);
			case 29:
				return ((InternalEList)getEmbeddedContainmentList()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 4:
				return getTypeName();
			case 5:
				return getContextAdapterClass();
			case 6:
				return getDefaultCriteriaString();
			case 7:
				return getDefaultSelectCriteriaString();
			case 8:
				return getDefaultSortCriteriaString();
			case 9:
				return getAllFeatureNamesList();
			case 10:
				return getChildContextList();
			case 11:
				if (coreType) return getChildContextLookup();
				else return getChildContextLookup().map();
			case 12:
				return getContextName();
			case 13:
				return getDynamicFeatureList();
			case 14:
				return getEClassName();
			case 15:
				return getEPkgUri();
			case 16:
				if (coreType) return getFeatLookup();
				else return getFeatLookup().map();
			case 17:
				return getFeatureContextList();
			case 18:
				return getGeneratedIDFeatureName();
			case 19:
				if (coreType) return getIdFeatLookup();
				else return getIdFeatLookup().map();
			case 20:
				return getIdFeatureContextList();
			case 21:
				return getLabelFeatureName();
			case 22:
				return getOrderedChildCtxHierarchyList();
			case 23:
				return isResolved() ? Boolean.TRUE : Boolean.FALSE;
			case 24:
				return getTypeDescription();
			case 25:
				return getTypeImage();
			case 26:
				return getTypeLabel();
			case 27:
				return getExtendsList();
			case 28:
				return getItemProviderAdapterClass();
			case 29:
				return getEmbeddedContainmentList();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 4:
				setTypeName((String)newValue);
				return;
			case 5:
				setContextAdapterClass((String)newValue);
				return;
			case 6:
				setDefaultCriteriaString((String)newValue);
				return;
			case 7:
				setDefaultSelectCriteriaString((String)newValue);
				return;
			case 8:
				setDefaultSortCriteriaString((String)newValue);
				return;
			case 9:
				getAllFeatureNamesList().clear();
				getAllFeatureNamesList().addAll((Collection)newValue);
				return;
			case 10:
				getChildContextList().clear();
				getChildContextList().addAll((Collection)newValue);
				return;
			case 11:
				((EStructuralFeature.Setting)getChildContextLookup()).set(newValue);
				return;
			case 12:
				setContextName((String)newValue);
				return;
			case 13:
				getDynamicFeatureList().clear();
				getDynamicFeatureList().addAll((Collection)newValue);
				return;
			case 14:
				setEClassName((String)newValue);
				return;
			case 15:
				setEPkgUri((String)newValue);
				return;
			case 16:
				((EStructuralFeature.Setting)getFeatLookup()).set(newValue);
				return;
			case 17:
				getFeatureContextList().clear();
				getFeatureContextList().addAll((Collection)newValue);
				return;
			case 18:
				setGeneratedIDFeatureName((String)newValue);
				return;
			case 19:
				((EStructuralFeature.Setting)getIdFeatLookup()).set(newValue);
				return;
			case 20:
				getIdFeatureContextList().clear();
				getIdFeatureContextList().addAll((Collection)newValue);
				return;
			case 21:
				setLabelFeatureName((String)newValue);
				return;
			case 22:
				getOrderedChildCtxHierarchyList().clear();
				getOrderedChildCtxHierarchyList().addAll((Collection)newValue);
				return;
			case 23:
				setResolved(((Boolean)newValue).booleanValue());
				return;
			case 24:
				setTypeDescription((String)newValue);
				return;
			case 25:
				setTypeImage((String)newValue);
				return;
			case 26:
				setTypeLabel((String)newValue);
				return;
			case 27:
				getExtendsList().clear();
				getExtendsList().addAll((Collection)newValue);
				return;
			case 28:
				setItemProviderAdapterClass((String)newValue);
				return;
			case 29:
				getEmbeddedContainmentList().clear();
				getEmbeddedContainmentList().addAll((Collection)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void eUnset(int featureID) {
		switch (featureID) {
			case 4:
				setTypeName(TYPE_NAME_EDEFAULT);
				return;
			case 5:
				setContextAdapterClass(CONTEXT_ADAPTER_CLASS_EDEFAULT);
				return;
			case 6:
				setDefaultCriteriaString(DEFAULT_CRITERIA_STRING_EDEFAULT);
				return;
			case 7:
				setDefaultSelectCriteriaString(DEFAULT_SELECT_CRITERIA_STRING_EDEFAULT);
				return;
			case 8:
				setDefaultSortCriteriaString(DEFAULT_SORT_CRITERIA_STRING_EDEFAULT);
				return;
			case 9:
				getAllFeatureNamesList().clear();
				return;
			case 10:
				getChildContextList().clear();
				return;
			case 11:
				getChildContextLookup().clear();
				return;
			case 12:
				setContextName(CONTEXT_NAME_EDEFAULT);
				return;
			case 13:
				getDynamicFeatureList().clear();
				return;
			case 14:
				setEClassName(ECLASS_NAME_EDEFAULT);
				return;
			case 15:
				setEPkgUri(EPKG_URI_EDEFAULT);
				return;
			case 16:
				getFeatLookup().clear();
				return;
			case 17:
				getFeatureContextList().clear();
				return;
			case 18:
				setGeneratedIDFeatureName(GENERATED_ID_FEATURE_NAME_EDEFAULT);
				return;
			case 19:
				getIdFeatLookup().clear();
				return;
			case 20:
				getIdFeatureContextList().clear();
				return;
			case 21:
				setLabelFeatureName(LABEL_FEATURE_NAME_EDEFAULT);
				return;
			case 22:
				getOrderedChildCtxHierarchyList().clear();
				return;
			case 23:
				setResolved(RESOLVED_EDEFAULT);
				return;
			case 24:
				setTypeDescription(TYPE_DESCRIPTION_EDEFAULT);
				return;
			case 25:
				setTypeImage(TYPE_IMAGE_EDEFAULT);
				return;
			case 26:
				setTypeLabel(TYPE_LABEL_EDEFAULT);
				return;
			case 27:
				getExtendsList().clear();
				return;
			case 28:
				setItemProviderAdapterClass(ITEM_PROVIDER_ADAPTER_CLASS_EDEFAULT);
				return;
			case 29:
				getEmbeddedContainmentList().clear();
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 4:
				return TYPE_NAME_EDEFAULT == null ? typeName != null : !TYPE_NAME_EDEFAULT.equals(typeName);
			case 5:
				return CONTEXT_ADAPTER_CLASS_EDEFAULT == null ? contextAdapterClass != null : !CONTEXT_ADAPTER_CLASS_EDEFAULT.equals(contextAdapterClass);
			case 6:
				return DEFAULT_CRITERIA_STRING_EDEFAULT == null ? defaultCriteriaString != null : !DEFAULT_CRITERIA_STRING_EDEFAULT.equals(defaultCriteriaString);
			case 7:
				return DEFAULT_SELECT_CRITERIA_STRING_EDEFAULT == null ? defaultSelectCriteriaString != null : !DEFAULT_SELECT_CRITERIA_STRING_EDEFAULT.equals(defaultSelectCriteriaString);
			case 8:
				return DEFAULT_SORT_CRITERIA_STRING_EDEFAULT == null ? defaultSortCriteriaString != null : !DEFAULT_SORT_CRITERIA_STRING_EDEFAULT.equals(defaultSortCriteriaString);
			case 9:
				return allFeatureNamesList != null && !allFeatureNamesList.isEmpty();
			case 10:
				return childContextList != null && !childContextList.isEmpty();
			case 11:
				return childContextLookup != null && !childContextLookup.isEmpty();
			case 12:
				return CONTEXT_NAME_EDEFAULT == null ? contextName != null : !CONTEXT_NAME_EDEFAULT.equals(contextName);
			case 13:
				return dynamicFeatureList != null && !dynamicFeatureList.isEmpty();
			case 14:
				return ECLASS_NAME_EDEFAULT == null ? eClassName != null : !ECLASS_NAME_EDEFAULT.equals(eClassName);
			case 15:
				return EPKG_URI_EDEFAULT == null ? ePkgUri != null : !EPKG_URI_EDEFAULT.equals(ePkgUri);
			case 16:
				return featLookup != null && !featLookup.isEmpty();
			case 17:
				return featureContextList != null && !featureContextList.isEmpty();
			case 18:
				return GENERATED_ID_FEATURE_NAME_EDEFAULT == null ? generatedIDFeatureName != null : !GENERATED_ID_FEATURE_NAME_EDEFAULT.equals(generatedIDFeatureName);
			case 19:
				return idFeatLookup != null && !idFeatLookup.isEmpty();
			case 20:
				return idFeatureContextList != null && !idFeatureContextList.isEmpty();
			case 21:
				return LABEL_FEATURE_NAME_EDEFAULT == null ? labelFeatureName != null : !LABEL_FEATURE_NAME_EDEFAULT.equals(labelFeatureName);
			case 22:
				return orderedChildCtxHierarchyList != null && !orderedChildCtxHierarchyList.isEmpty();
			case 23:
				return resolved != RESOLVED_EDEFAULT;
			case 24:
				return TYPE_DESCRIPTION_EDEFAULT == null ? typeDescription != null : !TYPE_DESCRIPTION_EDEFAULT.equals(typeDescription);
			case 25:
				return TYPE_IMAGE_EDEFAULT == null ? typeImage != null : !TYPE_IMAGE_EDEFAULT.equals(typeImage);
			case 26:
				return TYPE_LABEL_EDEFAULT == null ? typeLabel != null : !TYPE_LABEL_EDEFAULT.equals(typeLabel);
			case 27:
				return extendsList != null && !extendsList.isEmpty();
			case 28:
				return ITEM_PROVIDER_ADAPTER_CLASS_EDEFAULT == null ? itemProviderAdapterClass != null : !ITEM_PROVIDER_ADAPTER_CLASS_EDEFAULT.equals(itemProviderAdapterClass);
			case 29:
				return embeddedContainmentList != null && !embeddedContainmentList.isEmpty();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (typeName: ");
		result.append(typeName);
		result.append(", contextAdapterClass: ");
		result.append(contextAdapterClass);
		result.append(", defaultCriteriaString: ");
		result.append(defaultCriteriaString);
		result.append(", defaultSelectCriteriaString: ");
		result.append(defaultSelectCriteriaString);
		result.append(", defaultSortCriteriaString: ");
		result.append(defaultSortCriteriaString);
		result.append(", allFeatureNamesList: ");
		result.append(allFeatureNamesList);
		result.append(", contextName: ");
		result.append(contextName);
		result.append(", eClassName: ");
		result.append(eClassName);
		result.append(", ePkgUri: ");
		result.append(ePkgUri);
		result.append(", generatedIDFeatureName: ");
		result.append(generatedIDFeatureName);
		result.append(", labelFeatureName: ");
		result.append(labelFeatureName);
		result.append(", resolved: ");
		result.append(resolved);
		result.append(", typeDescription: ");
		result.append(typeDescription);
		result.append(", typeImage: ");
		result.append(typeImage);
		result.append(", typeLabel: ");
		result.append(typeLabel);
		result.append(", extendsList: ");
		result.append(extendsList);
		result.append(", itemProviderAdapterClass: ");
		result.append(itemProviderAdapterClass);
		result.append(')');
		return result.toString();
	}

	protected EClassifier originalEClass = null;
	public SerializationDefinition getContainingDefinition() {
	  SerializationDefinition sd = (SerializationDefinition)eContainer;
	  return sd;
	}
	public EClassifier getOriginalEClass() {
	  if(originalEClass == null) {
	    String cName = getEClassName();
	    if(cName != null) {
	      originalEClass = EMFUtil.getEClassfier(getEPkgUri(), cName);	      
	    }
	  }
     return originalEClass;
   }

	/**
	 * Get the context adapter - the class which implements IContextAdapter & is specific to this 
	 * EClassifier type.
	 */
	protected IContextAdapter adapter = null;
	public IContextAdapter getAdapter() {
		if (adapter == null) {
			String adapterCName = getContextAdapterClass();
			if (adapterCName != null) {
				SerializationDefinition sd = getContainingDefinition();
				ClassLoader cl = sd.getResourceClassLoader();
				adapter = (IContextAdapter)EclipseUtil
						.instantiateObject(cl, adapterCName);						
			}
		}
		return adapter;
	}
	public String getDescriptionKey() {
		return getTypeDescription();
	}

	public String getLabelKey() {
		String label = getTypeLabel();
		if(label==null) {
			label = getTypeName();
		}
		return label;
	}


} // EClassifierContextDefinitionImpl
