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
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__CHILD_CONTEXT_LIST:
				return ((InternalEList)getChildContextList()).basicRemove(otherEnd, msgs);
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__DYNAMIC_FEATURE_LIST:
				return ((InternalEList)getDynamicFeatureList()).basicRemove(otherEnd, msgs);
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__FEATURE_CONTEXT_LIST:
				return ((InternalEList)getFeatureContextList()).basicRemove(otherEnd, msgs);
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__ID_FEATURE_CONTEXT_LIST:
				return ((InternalEList)getIdFeatureContextList()).basicRemove(otherEnd, msgs);
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__EMBEDDED_CONTAINMENT_LIST:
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
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__TYPE_NAME:
				return getTypeName();
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__CONTEXT_ADAPTER_CLASS:
				return getContextAdapterClass();
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__DEFAULT_CRITERIA_STRING:
				return getDefaultCriteriaString();
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__DEFAULT_SELECT_CRITERIA_STRING:
				return getDefaultSelectCriteriaString();
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__DEFAULT_SORT_CRITERIA_STRING:
				return getDefaultSortCriteriaString();
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__ALL_FEATURE_NAMES_LIST:
				return getAllFeatureNamesList();
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__CHILD_CONTEXT_LIST:
				return getChildContextList();
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__CHILD_CONTEXT_LOOKUP:
				if (coreType) return getChildContextLookup();
				else return getChildContextLookup().map();
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__CONTEXT_NAME:
				return getContextName();
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__DYNAMIC_FEATURE_LIST:
				return getDynamicFeatureList();
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__ECLASS_NAME:
				return getEClassName();
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__EPKG_URI:
				return getEPkgUri();
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__FEAT_LOOKUP:
				if (coreType) return getFeatLookup();
				else return getFeatLookup().map();
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__FEATURE_CONTEXT_LIST:
				return getFeatureContextList();
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__GENERATED_ID_FEATURE_NAME:
				return getGeneratedIDFeatureName();
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__ID_FEAT_LOOKUP:
				if (coreType) return getIdFeatLookup();
				else return getIdFeatLookup().map();
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__ID_FEATURE_CONTEXT_LIST:
				return getIdFeatureContextList();
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__LABEL_FEATURE_NAME:
				return getLabelFeatureName();
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__ORDERED_CHILD_CTX_HIERARCHY_LIST:
				return getOrderedChildCtxHierarchyList();
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__RESOLVED:
				return isResolved() ? Boolean.TRUE : Boolean.FALSE;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__TYPE_DESCRIPTION:
				return getTypeDescription();
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__TYPE_IMAGE:
				return getTypeImage();
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__TYPE_LABEL:
				return getTypeLabel();
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__EXTENDS_LIST:
				return getExtendsList();
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__ITEM_PROVIDER_ADAPTER_CLASS:
				return getItemProviderAdapterClass();
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__EMBEDDED_CONTAINMENT_LIST:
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
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__TYPE_NAME:
				setTypeName((String)newValue);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__CONTEXT_ADAPTER_CLASS:
				setContextAdapterClass((String)newValue);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__DEFAULT_CRITERIA_STRING:
				setDefaultCriteriaString((String)newValue);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__DEFAULT_SELECT_CRITERIA_STRING:
				setDefaultSelectCriteriaString((String)newValue);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__DEFAULT_SORT_CRITERIA_STRING:
				setDefaultSortCriteriaString((String)newValue);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__ALL_FEATURE_NAMES_LIST:
				getAllFeatureNamesList().clear();
				getAllFeatureNamesList().addAll((Collection)newValue);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__CHILD_CONTEXT_LIST:
				getChildContextList().clear();
				getChildContextList().addAll((Collection)newValue);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__CHILD_CONTEXT_LOOKUP:
				((EStructuralFeature.Setting)getChildContextLookup()).set(newValue);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__CONTEXT_NAME:
				setContextName((String)newValue);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__DYNAMIC_FEATURE_LIST:
				getDynamicFeatureList().clear();
				getDynamicFeatureList().addAll((Collection)newValue);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__ECLASS_NAME:
				setEClassName((String)newValue);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__EPKG_URI:
				setEPkgUri((String)newValue);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__FEAT_LOOKUP:
				((EStructuralFeature.Setting)getFeatLookup()).set(newValue);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__FEATURE_CONTEXT_LIST:
				getFeatureContextList().clear();
				getFeatureContextList().addAll((Collection)newValue);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__GENERATED_ID_FEATURE_NAME:
				setGeneratedIDFeatureName((String)newValue);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__ID_FEAT_LOOKUP:
				((EStructuralFeature.Setting)getIdFeatLookup()).set(newValue);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__ID_FEATURE_CONTEXT_LIST:
				getIdFeatureContextList().clear();
				getIdFeatureContextList().addAll((Collection)newValue);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__LABEL_FEATURE_NAME:
				setLabelFeatureName((String)newValue);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__ORDERED_CHILD_CTX_HIERARCHY_LIST:
				getOrderedChildCtxHierarchyList().clear();
				getOrderedChildCtxHierarchyList().addAll((Collection)newValue);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__RESOLVED:
				setResolved(((Boolean)newValue).booleanValue());
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__TYPE_DESCRIPTION:
				setTypeDescription((String)newValue);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__TYPE_IMAGE:
				setTypeImage((String)newValue);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__TYPE_LABEL:
				setTypeLabel((String)newValue);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__EXTENDS_LIST:
				getExtendsList().clear();
				getExtendsList().addAll((Collection)newValue);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__ITEM_PROVIDER_ADAPTER_CLASS:
				setItemProviderAdapterClass((String)newValue);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__EMBEDDED_CONTAINMENT_LIST:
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
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__TYPE_NAME:
				setTypeName(TYPE_NAME_EDEFAULT);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__CONTEXT_ADAPTER_CLASS:
				setContextAdapterClass(CONTEXT_ADAPTER_CLASS_EDEFAULT);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__DEFAULT_CRITERIA_STRING:
				setDefaultCriteriaString(DEFAULT_CRITERIA_STRING_EDEFAULT);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__DEFAULT_SELECT_CRITERIA_STRING:
				setDefaultSelectCriteriaString(DEFAULT_SELECT_CRITERIA_STRING_EDEFAULT);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__DEFAULT_SORT_CRITERIA_STRING:
				setDefaultSortCriteriaString(DEFAULT_SORT_CRITERIA_STRING_EDEFAULT);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__ALL_FEATURE_NAMES_LIST:
				getAllFeatureNamesList().clear();
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__CHILD_CONTEXT_LIST:
				getChildContextList().clear();
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__CHILD_CONTEXT_LOOKUP:
				getChildContextLookup().clear();
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__CONTEXT_NAME:
				setContextName(CONTEXT_NAME_EDEFAULT);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__DYNAMIC_FEATURE_LIST:
				getDynamicFeatureList().clear();
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__ECLASS_NAME:
				setEClassName(ECLASS_NAME_EDEFAULT);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__EPKG_URI:
				setEPkgUri(EPKG_URI_EDEFAULT);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__FEAT_LOOKUP:
				getFeatLookup().clear();
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__FEATURE_CONTEXT_LIST:
				getFeatureContextList().clear();
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__GENERATED_ID_FEATURE_NAME:
				setGeneratedIDFeatureName(GENERATED_ID_FEATURE_NAME_EDEFAULT);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__ID_FEAT_LOOKUP:
				getIdFeatLookup().clear();
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__ID_FEATURE_CONTEXT_LIST:
				getIdFeatureContextList().clear();
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__LABEL_FEATURE_NAME:
				setLabelFeatureName(LABEL_FEATURE_NAME_EDEFAULT);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__ORDERED_CHILD_CTX_HIERARCHY_LIST:
				getOrderedChildCtxHierarchyList().clear();
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__RESOLVED:
				setResolved(RESOLVED_EDEFAULT);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__TYPE_DESCRIPTION:
				setTypeDescription(TYPE_DESCRIPTION_EDEFAULT);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__TYPE_IMAGE:
				setTypeImage(TYPE_IMAGE_EDEFAULT);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__TYPE_LABEL:
				setTypeLabel(TYPE_LABEL_EDEFAULT);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__EXTENDS_LIST:
				getExtendsList().clear();
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__ITEM_PROVIDER_ADAPTER_CLASS:
				setItemProviderAdapterClass(ITEM_PROVIDER_ADAPTER_CLASS_EDEFAULT);
				return;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__EMBEDDED_CONTAINMENT_LIST:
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
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__TYPE_NAME:
				return TYPE_NAME_EDEFAULT == null ? typeName != null : !TYPE_NAME_EDEFAULT.equals(typeName);
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__CONTEXT_ADAPTER_CLASS:
				return CONTEXT_ADAPTER_CLASS_EDEFAULT == null ? contextAdapterClass != null : !CONTEXT_ADAPTER_CLASS_EDEFAULT.equals(contextAdapterClass);
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__DEFAULT_CRITERIA_STRING:
				return DEFAULT_CRITERIA_STRING_EDEFAULT == null ? defaultCriteriaString != null : !DEFAULT_CRITERIA_STRING_EDEFAULT.equals(defaultCriteriaString);
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__DEFAULT_SELECT_CRITERIA_STRING:
				return DEFAULT_SELECT_CRITERIA_STRING_EDEFAULT == null ? defaultSelectCriteriaString != null : !DEFAULT_SELECT_CRITERIA_STRING_EDEFAULT.equals(defaultSelectCriteriaString);
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__DEFAULT_SORT_CRITERIA_STRING:
				return DEFAULT_SORT_CRITERIA_STRING_EDEFAULT == null ? defaultSortCriteriaString != null : !DEFAULT_SORT_CRITERIA_STRING_EDEFAULT.equals(defaultSortCriteriaString);
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__ALL_FEATURE_NAMES_LIST:
				return allFeatureNamesList != null && !allFeatureNamesList.isEmpty();
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__CHILD_CONTEXT_LIST:
				return childContextList != null && !childContextList.isEmpty();
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__CHILD_CONTEXT_LOOKUP:
				return childContextLookup != null && !childContextLookup.isEmpty();
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__CONTEXT_NAME:
				return CONTEXT_NAME_EDEFAULT == null ? contextName != null : !CONTEXT_NAME_EDEFAULT.equals(contextName);
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__DYNAMIC_FEATURE_LIST:
				return dynamicFeatureList != null && !dynamicFeatureList.isEmpty();
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__ECLASS_NAME:
				return ECLASS_NAME_EDEFAULT == null ? eClassName != null : !ECLASS_NAME_EDEFAULT.equals(eClassName);
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__EPKG_URI:
				return EPKG_URI_EDEFAULT == null ? ePkgUri != null : !EPKG_URI_EDEFAULT.equals(ePkgUri);
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__FEAT_LOOKUP:
				return featLookup != null && !featLookup.isEmpty();
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__FEATURE_CONTEXT_LIST:
				return featureContextList != null && !featureContextList.isEmpty();
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__GENERATED_ID_FEATURE_NAME:
				return GENERATED_ID_FEATURE_NAME_EDEFAULT == null ? generatedIDFeatureName != null : !GENERATED_ID_FEATURE_NAME_EDEFAULT.equals(generatedIDFeatureName);
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__ID_FEAT_LOOKUP:
				return idFeatLookup != null && !idFeatLookup.isEmpty();
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__ID_FEATURE_CONTEXT_LIST:
				return idFeatureContextList != null && !idFeatureContextList.isEmpty();
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__LABEL_FEATURE_NAME:
				return LABEL_FEATURE_NAME_EDEFAULT == null ? labelFeatureName != null : !LABEL_FEATURE_NAME_EDEFAULT.equals(labelFeatureName);
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__ORDERED_CHILD_CTX_HIERARCHY_LIST:
				return orderedChildCtxHierarchyList != null && !orderedChildCtxHierarchyList.isEmpty();
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__RESOLVED:
				return resolved != RESOLVED_EDEFAULT;
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__TYPE_DESCRIPTION:
				return TYPE_DESCRIPTION_EDEFAULT == null ? typeDescription != null : !TYPE_DESCRIPTION_EDEFAULT.equals(typeDescription);
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__TYPE_IMAGE:
				return TYPE_IMAGE_EDEFAULT == null ? typeImage != null : !TYPE_IMAGE_EDEFAULT.equals(typeImage);
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__TYPE_LABEL:
				return TYPE_LABEL_EDEFAULT == null ? typeLabel != null : !TYPE_LABEL_EDEFAULT.equals(typeLabel);
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__EXTENDS_LIST:
				return extendsList != null && !extendsList.isEmpty();
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__ITEM_PROVIDER_ADAPTER_CLASS:
				return ITEM_PROVIDER_ADAPTER_CLASS_EDEFAULT == null ? itemProviderAdapterClass != null : !ITEM_PROVIDER_ADAPTER_CLASS_EDEFAULT.equals(itemProviderAdapterClass);
			case ContextmapPackage.ECLASSIFIER_CONTEXT_DEFINITION__EMBEDDED_CONTAINMENT_LIST:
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
