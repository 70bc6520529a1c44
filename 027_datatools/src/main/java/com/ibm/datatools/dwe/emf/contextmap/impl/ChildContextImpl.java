package com.ibm.datatools.dwe.emf.contextmap.impl;

import com.ibm.datatools.dwe.emf.contextmap.ChildContext;
import com.ibm.datatools.dwe.emf.contextmap.ChildFeatureMatch;
import com.ibm.datatools.dwe.emf.contextmap.ContextmapPackage;
import com.ibm.datatools.dwe.emf.contextmap.EClassToContextDefinition;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EDataTypeUniqueEList;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * 
 * An implementation of the model object '<em><b>Child Context</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.ChildContextImpl#getChildTypeName <em>Child Type Name</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.ChildContextImpl#getChildFeatureMatchList <em>Child Feature Match List</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.ChildContextImpl#getChildContextDefinition <em>Child Context Definition</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.ChildContextImpl#isCascadeDeleteByDefault <em>Cascade Delete By Default</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.ChildContextImpl#isCascadeRetrieveByDefault <em>Cascade Retrieve By Default</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.ChildContextImpl#isCascadeSaveByDefault <em>Cascade Save By Default</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.ChildContextImpl#isCascadeUpdateByDefault <em>Cascade Update By Default</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.ChildContextImpl#getGenerateSubTypesContextsFromPkgURI <em>Generate Sub Types Contexts From Pkg URI</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.ChildContextImpl#getGeneratedSubTypes <em>Generated Sub Types</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.ChildContextImpl#isChildByReference <em>Child By Reference</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.ChildContextImpl#getChildTypeLabel <em>Child Type Label</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.ChildContextImpl#getChildTypeImage <em>Child Type Image</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.ChildContextImpl#isAddVirtualFolder <em>Add Virtual Folder</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.ChildContextImpl#isAddChildEnabled <em>Add Child Enabled</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.ChildContextImpl#isDeleteChildEnabled <em>Delete Child Enabled</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.ChildContextImpl#getDefaultInstanceContextType <em>Default Instance Context Type</em>}</li>
 * </ul>
 * </p>
 *
 * @generated
 */
public class ChildContextImpl extends EFeatureContextImpl implements ChildContext {
	/**
	 * The default value of the '{@link #getChildTypeName() <em>Child Type Name</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getChildTypeName()
	 * @generated
	 * @ordered
	 */
	protected static final String CHILD_TYPE_NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getChildTypeName() <em>Child Type Name</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getChildTypeName()
	 * @generated
	 * @ordered
	 */
	protected String childTypeName = CHILD_TYPE_NAME_EDEFAULT;

	/**
	 * The cached value of the '{@link #getChildFeatureMatchList() <em>Child Feature Match List</em>}' containment reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getChildFeatureMatchList()
	 * @generated
	 * @ordered
	 */
	protected EList childFeatureMatchList = null;

	/**
	 * The cached value of the '{@link #getChildContextDefinition() <em>Child Context Definition</em>}' reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getChildContextDefinition()
	 * @generated
	 * @ordered
	 */
	protected EClassToContextDefinition childContextDefinition = null;

	/**
	 * The default value of the '{@link #isCascadeDeleteByDefault() <em>Cascade Delete By Default</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isCascadeDeleteByDefault()
	 * @generated
	 * @ordered
	 */
	protected static final boolean CASCADE_DELETE_BY_DEFAULT_EDEFAULT = true;

	/**
	 * The cached value of the '{@link #isCascadeDeleteByDefault() <em>Cascade Delete By Default</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isCascadeDeleteByDefault()
	 * @generated
	 * @ordered
	 */
	protected boolean cascadeDeleteByDefault = CASCADE_DELETE_BY_DEFAULT_EDEFAULT;

	/**
	 * The default value of the '{@link #isCascadeRetrieveByDefault() <em>Cascade Retrieve By Default</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isCascadeRetrieveByDefault()
	 * @generated
	 * @ordered
	 */
	protected static final boolean CASCADE_RETRIEVE_BY_DEFAULT_EDEFAULT = true;

	/**
	 * The cached value of the '{@link #isCascadeRetrieveByDefault() <em>Cascade Retrieve By Default</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isCascadeRetrieveByDefault()
	 * @generated
	 * @ordered
	 */
	protected boolean cascadeRetrieveByDefault = CASCADE_RETRIEVE_BY_DEFAULT_EDEFAULT;

	/**
	 * The default value of the '{@link #isCascadeSaveByDefault() <em>Cascade Save By Default</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isCascadeSaveByDefault()
	 * @generated
	 * @ordered
	 */
	protected static final boolean CASCADE_SAVE_BY_DEFAULT_EDEFAULT = true;

	/**
	 * The cached value of the '{@link #isCascadeSaveByDefault() <em>Cascade Save By Default</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isCascadeSaveByDefault()
	 * @generated
	 * @ordered
	 */
	protected boolean cascadeSaveByDefault = CASCADE_SAVE_BY_DEFAULT_EDEFAULT;

	/**
	 * The default value of the '{@link #isCascadeUpdateByDefault() <em>Cascade Update By Default</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isCascadeUpdateByDefault()
	 * @generated
	 * @ordered
	 */
	protected static final boolean CASCADE_UPDATE_BY_DEFAULT_EDEFAULT = true;

	/**
	 * The cached value of the '{@link #isCascadeUpdateByDefault() <em>Cascade Update By Default</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isCascadeUpdateByDefault()
	 * @generated
	 * @ordered
	 */
	protected boolean cascadeUpdateByDefault = CASCADE_UPDATE_BY_DEFAULT_EDEFAULT;

	/**
	 * The default value of the '{@link #getGenerateSubTypesContextsFromPkgURI() <em>Generate Sub Types Contexts From Pkg URI</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getGenerateSubTypesContextsFromPkgURI()
	 * @generated
	 * @ordered
	 */
	protected static final String GENERATE_SUB_TYPES_CONTEXTS_FROM_PKG_URI_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getGenerateSubTypesContextsFromPkgURI() <em>Generate Sub Types Contexts From Pkg URI</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getGenerateSubTypesContextsFromPkgURI()
	 * @generated
	 * @ordered
	 */
	protected String generateSubTypesContextsFromPkgURI = GENERATE_SUB_TYPES_CONTEXTS_FROM_PKG_URI_EDEFAULT;

	/**
	 * The cached value of the '{@link #getGeneratedSubTypes() <em>Generated Sub Types</em>}' attribute list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getGeneratedSubTypes()
	 * @generated
	 * @ordered
	 */
	protected EList generatedSubTypes = null;

	/**
	 * The default value of the '{@link #isChildByReference() <em>Child By Reference</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isChildByReference()
	 * @generated
	 * @ordered
	 */
	protected static final boolean CHILD_BY_REFERENCE_EDEFAULT = false;

	/**
	 * The cached value of the '{@link #isChildByReference() <em>Child By Reference</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isChildByReference()
	 * @generated
	 * @ordered
	 */
	protected boolean childByReference = CHILD_BY_REFERENCE_EDEFAULT;

	/**
	 * The default value of the '{@link #getChildTypeLabel() <em>Child Type Label</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getChildTypeLabel()
	 * @generated
	 * @ordered
	 */
	protected static final String CHILD_TYPE_LABEL_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getChildTypeLabel() <em>Child Type Label</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getChildTypeLabel()
	 * @generated
	 * @ordered
	 */
	protected String childTypeLabel = CHILD_TYPE_LABEL_EDEFAULT;

	/**
	 * The default value of the '{@link #getChildTypeImage() <em>Child Type Image</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getChildTypeImage()
	 * @generated
	 * @ordered
	 */
	protected static final String CHILD_TYPE_IMAGE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getChildTypeImage() <em>Child Type Image</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getChildTypeImage()
	 * @generated
	 * @ordered
	 */
	protected String childTypeImage = CHILD_TYPE_IMAGE_EDEFAULT;

	/**
	 * The default value of the '{@link #isAddVirtualFolder() <em>Add Virtual Folder</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isAddVirtualFolder()
	 * @generated
	 * @ordered
	 */
	protected static final boolean ADD_VIRTUAL_FOLDER_EDEFAULT = false;

	/**
	 * The cached value of the '{@link #isAddVirtualFolder() <em>Add Virtual Folder</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isAddVirtualFolder()
	 * @generated
	 * @ordered
	 */
	protected boolean addVirtualFolder = ADD_VIRTUAL_FOLDER_EDEFAULT;

	/**
	 * The default value of the '{@link #isAddChildEnabled() <em>Add Child Enabled</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isAddChildEnabled()
	 * @generated
	 * @ordered
	 */
	protected static final boolean ADD_CHILD_ENABLED_EDEFAULT = true;

	/**
	 * The cached value of the '{@link #isAddChildEnabled() <em>Add Child Enabled</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isAddChildEnabled()
	 * @generated
	 * @ordered
	 */
	protected boolean addChildEnabled = ADD_CHILD_ENABLED_EDEFAULT;

	/**
	 * The default value of the '{@link #isDeleteChildEnabled() <em>Delete Child Enabled</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isDeleteChildEnabled()
	 * @generated
	 * @ordered
	 */
	protected static final boolean DELETE_CHILD_ENABLED_EDEFAULT = true;

	/**
	 * The cached value of the '{@link #isDeleteChildEnabled() <em>Delete Child Enabled</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isDeleteChildEnabled()
	 * @generated
	 * @ordered
	 */
	protected boolean deleteChildEnabled = DELETE_CHILD_ENABLED_EDEFAULT;

	/**
	 * The default value of the '{@link #getDefaultInstanceContextType() <em>Default Instance Context Type</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getDefaultInstanceContextType()
	 * @generated
	 * @ordered
	 */
	protected static final String DEFAULT_INSTANCE_CONTEXT_TYPE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getDefaultInstanceContextType() <em>Default Instance Context Type</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getDefaultInstanceContextType()
	 * @generated
	 * @ordered
	 */
	protected String defaultInstanceContextType = DEFAULT_INSTANCE_CONTEXT_TYPE_EDEFAULT;

	protected ChildContextImpl() {
		super();
	}

	protected EClass eStaticClass() {
		return ContextmapPackage.Literals.CHILD_CONTEXT;
	}

	public String getChildTypeName() {
		return childTypeName;
	}

	public void setChildTypeName(String newChildTypeName) {
		String oldChildTypeName = childTypeName;
		childTypeName = newChildTypeName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 21, oldChildTypeName, childTypeName));
	}

	public EList getChildFeatureMatchList() {
		if (childFeatureMatchList == null) {
			childFeatureMatchList = new EObjectContainmentEList(ChildFeatureMatch.class, this, 22);
		}
		return childFeatureMatchList;
	}

	public EClassToContextDefinition getChildContextDefinition() {
		if (childContextDefinition != null && childContextDefinition.eIsProxy()) {
			InternalEObject oldChildContextDefinition = (InternalEObject)childContextDefinition;
			childContextDefinition = (EClassToContextDefinition)eResolveProxy(oldChildContextDefinition);
			if (childContextDefinition != oldChildContextDefinition) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 23, oldChildContextDefinition, childContextDefinition));
			}
		}
		return childContextDefinition;
	}

	public EClassToContextDefinition basicGetChildContextDefinition() {
		return childContextDefinition;
	}

	public void setChildContextDefinition(EClassToContextDefinition newChildContextDefinition) {
		EClassToContextDefinition oldChildContextDefinition = childContextDefinition;
		childContextDefinition = newChildContextDefinition;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 23, oldChildContextDefinition, childContextDefinition));
	}

	public boolean isCascadeDeleteByDefault() {
		return cascadeDeleteByDefault;
	}

	public void setCascadeDeleteByDefault(boolean newCascadeDeleteByDefault) {
		boolean oldCascadeDeleteByDefault = cascadeDeleteByDefault;
		cascadeDeleteByDefault = newCascadeDeleteByDefault;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 24, oldCascadeDeleteByDefault, cascadeDeleteByDefault));
	}

	public boolean isCascadeRetrieveByDefault() {
		return cascadeRetrieveByDefault;
	}

	public void setCascadeRetrieveByDefault(boolean newCascadeRetrieveByDefault) {
		boolean oldCascadeRetrieveByDefault = cascadeRetrieveByDefault;
		cascadeRetrieveByDefault = newCascadeRetrieveByDefault;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 25, oldCascadeRetrieveByDefault, cascadeRetrieveByDefault));
	}

	public boolean isCascadeSaveByDefault() {
		return cascadeSaveByDefault;
	}

	public void setCascadeSaveByDefault(boolean newCascadeSaveByDefault) {
		boolean oldCascadeSaveByDefault = cascadeSaveByDefault;
		cascadeSaveByDefault = newCascadeSaveByDefault;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 26, oldCascadeSaveByDefault, cascadeSaveByDefault));
	}

	public boolean isCascadeUpdateByDefault() {
		return cascadeUpdateByDefault;
	}

	public void setCascadeUpdateByDefault(boolean newCascadeUpdateByDefault) {
		boolean oldCascadeUpdateByDefault = cascadeUpdateByDefault;
		cascadeUpdateByDefault = newCascadeUpdateByDefault;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 27, oldCascadeUpdateByDefault, cascadeUpdateByDefault));
	}

	public String getGenerateSubTypesContextsFromPkgURI() {
		return generateSubTypesContextsFromPkgURI;
	}

	public void setGenerateSubTypesContextsFromPkgURI(String newGenerateSubTypesContextsFromPkgURI) {
		String oldGenerateSubTypesContextsFromPkgURI = generateSubTypesContextsFromPkgURI;
		generateSubTypesContextsFromPkgURI = newGenerateSubTypesContextsFromPkgURI;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 28, oldGenerateSubTypesContextsFromPkgURI, generateSubTypesContextsFromPkgURI));
	}

	public EList getGeneratedSubTypes() {
		if (generatedSubTypes == null) {
			generatedSubTypes = new EDataTypeUniqueEList(String.class, this, 29);
		}
		return generatedSubTypes;
	}

	public boolean isChildByReference() {
		return childByReference;
	}

	public void setChildByReference(boolean newChildByReference) {
		boolean oldChildByReference = childByReference;
		childByReference = newChildByReference;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 30, oldChildByReference, childByReference));
	}

	public String getChildTypeLabel() {
		return childTypeLabel;
	}

	public void setChildTypeLabel(String newChildTypeLabel) {
		String oldChildTypeLabel = childTypeLabel;
		childTypeLabel = newChildTypeLabel;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 31, oldChildTypeLabel, childTypeLabel));
	}

	public String getChildTypeImage() {
		return childTypeImage;
	}

	public void setChildTypeImage(String newChildTypeImage) {
		String oldChildTypeImage = childTypeImage;
		childTypeImage = newChildTypeImage;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 32, oldChildTypeImage, childTypeImage));
	}

	public boolean isAddVirtualFolder() {
		return addVirtualFolder;
	}

	public void setAddVirtualFolder(boolean newAddVirtualFolder) {
		boolean oldAddVirtualFolder = addVirtualFolder;
		addVirtualFolder = newAddVirtualFolder;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 33, oldAddVirtualFolder, addVirtualFolder));
	}

	public boolean isAddChildEnabled() {
		return addChildEnabled;
	}

	public void setAddChildEnabled(boolean newAddChildEnabled) {
		boolean oldAddChildEnabled = addChildEnabled;
		addChildEnabled = newAddChildEnabled;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 34, oldAddChildEnabled, addChildEnabled));
	}

	public boolean isDeleteChildEnabled() {
		return deleteChildEnabled;
	}

	public void setDeleteChildEnabled(boolean newDeleteChildEnabled) {
		boolean oldDeleteChildEnabled = deleteChildEnabled;
		deleteChildEnabled = newDeleteChildEnabled;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 35, oldDeleteChildEnabled, deleteChildEnabled));
	}

	public String getDefaultInstanceContextType() {
		return defaultInstanceContextType;
	}

	public void setDefaultInstanceContextType(String newDefaultInstanceContextType) {
		String oldDefaultInstanceContextType = defaultInstanceContextType;
		defaultInstanceContextType = newDefaultInstanceContextType;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 36, oldDefaultInstanceContextType, defaultInstanceContextType));
	}

	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case ContextmapPackage.CHILD_CONTEXT__CHILD_FEATURE_MATCH_LIST:
				return ((InternalEList)getChildFeatureMatchList()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case ContextmapPackage.CHILD_CONTEXT__CHILD_TYPE_NAME:
				return getChildTypeName();
			case ContextmapPackage.CHILD_CONTEXT__CHILD_FEATURE_MATCH_LIST:
				return getChildFeatureMatchList();
			case ContextmapPackage.CHILD_CONTEXT__CHILD_CONTEXT_DEFINITION:
				if (resolve) return getChildContextDefinition();
				return basicGetChildContextDefinition();
			case ContextmapPackage.CHILD_CONTEXT__CASCADE_DELETE_BY_DEFAULT:
				return isCascadeDeleteByDefault() ? Boolean.TRUE : Boolean.FALSE;
			case ContextmapPackage.CHILD_CONTEXT__CASCADE_RETRIEVE_BY_DEFAULT:
				return isCascadeRetrieveByDefault() ? Boolean.TRUE : Boolean.FALSE;
			case ContextmapPackage.CHILD_CONTEXT__CASCADE_SAVE_BY_DEFAULT:
				return isCascadeSaveByDefault() ? Boolean.TRUE : Boolean.FALSE;
			case ContextmapPackage.CHILD_CONTEXT__CASCADE_UPDATE_BY_DEFAULT:
				return isCascadeUpdateByDefault() ? Boolean.TRUE : Boolean.FALSE;
			case ContextmapPackage.CHILD_CONTEXT__GENERATE_SUB_TYPES_CONTEXTS_FROM_PKG_URI:
				return getGenerateSubTypesContextsFromPkgURI();
			case ContextmapPackage.CHILD_CONTEXT__GENERATED_SUB_TYPES:
				return getGeneratedSubTypes();
			case ContextmapPackage.CHILD_CONTEXT__CHILD_BY_REFERENCE:
				return isChildByReference() ? Boolean.TRUE : Boolean.FALSE;
			case ContextmapPackage.CHILD_CONTEXT__CHILD_TYPE_LABEL:
				return getChildTypeLabel();
			case ContextmapPackage.CHILD_CONTEXT__CHILD_TYPE_IMAGE:
				return getChildTypeImage();
			case ContextmapPackage.CHILD_CONTEXT__ADD_VIRTUAL_FOLDER:
				return isAddVirtualFolder() ? Boolean.TRUE : Boolean.FALSE;
			case ContextmapPackage.CHILD_CONTEXT__ADD_CHILD_ENABLED:
				return isAddChildEnabled() ? Boolean.TRUE : Boolean.FALSE;
			case ContextmapPackage.CHILD_CONTEXT__DELETE_CHILD_ENABLED:
				return isDeleteChildEnabled() ? Boolean.TRUE : Boolean.FALSE;
			case ContextmapPackage.CHILD_CONTEXT__DEFAULT_INSTANCE_CONTEXT_TYPE:
				return getDefaultInstanceContextType();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case ContextmapPackage.CHILD_CONTEXT__CHILD_TYPE_NAME:
				setChildTypeName((String)newValue);
				return;
			case ContextmapPackage.CHILD_CONTEXT__CHILD_FEATURE_MATCH_LIST:
				getChildFeatureMatchList().clear();
				getChildFeatureMatchList().addAll((Collection)newValue);
				return;
			case ContextmapPackage.CHILD_CONTEXT__CHILD_CONTEXT_DEFINITION:
				setChildContextDefinition((EClassToContextDefinition)newValue);
				return;
			case ContextmapPackage.CHILD_CONTEXT__CASCADE_DELETE_BY_DEFAULT:
				setCascadeDeleteByDefault(((Boolean)newValue).booleanValue());
				return;
			case ContextmapPackage.CHILD_CONTEXT__CASCADE_RETRIEVE_BY_DEFAULT:
				setCascadeRetrieveByDefault(((Boolean)newValue).booleanValue());
				return;
			case ContextmapPackage.CHILD_CONTEXT__CASCADE_SAVE_BY_DEFAULT:
				setCascadeSaveByDefault(((Boolean)newValue).booleanValue());
				return;
			case ContextmapPackage.CHILD_CONTEXT__CASCADE_UPDATE_BY_DEFAULT:
				setCascadeUpdateByDefault(((Boolean)newValue).booleanValue());
				return;
			case ContextmapPackage.CHILD_CONTEXT__GENERATE_SUB_TYPES_CONTEXTS_FROM_PKG_URI:
				setGenerateSubTypesContextsFromPkgURI((String)newValue);
				return;
			case ContextmapPackage.CHILD_CONTEXT__GENERATED_SUB_TYPES:
				getGeneratedSubTypes().clear();
				getGeneratedSubTypes().addAll((Collection)newValue);
				return;
			case ContextmapPackage.CHILD_CONTEXT__CHILD_BY_REFERENCE:
				setChildByReference(((Boolean)newValue).booleanValue());
				return;
			case ContextmapPackage.CHILD_CONTEXT__CHILD_TYPE_LABEL:
				setChildTypeLabel((String)newValue);
				return;
			case ContextmapPackage.CHILD_CONTEXT__CHILD_TYPE_IMAGE:
				setChildTypeImage((String)newValue);
				return;
			case ContextmapPackage.CHILD_CONTEXT__ADD_VIRTUAL_FOLDER:
				setAddVirtualFolder(((Boolean)newValue).booleanValue());
				return;
			case ContextmapPackage.CHILD_CONTEXT__ADD_CHILD_ENABLED:
				setAddChildEnabled(((Boolean)newValue).booleanValue());
				return;
			case ContextmapPackage.CHILD_CONTEXT__DELETE_CHILD_ENABLED:
				setDeleteChildEnabled(((Boolean)newValue).booleanValue());
				return;
			case ContextmapPackage.CHILD_CONTEXT__DEFAULT_INSTANCE_CONTEXT_TYPE:
				setDefaultInstanceContextType((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	public void eUnset(int featureID) {
		switch (featureID) {
			case ContextmapPackage.CHILD_CONTEXT__CHILD_TYPE_NAME:
				setChildTypeName(CHILD_TYPE_NAME_EDEFAULT);
				return;
			case ContextmapPackage.CHILD_CONTEXT__CHILD_FEATURE_MATCH_LIST:
				getChildFeatureMatchList().clear();
				return;
			case ContextmapPackage.CHILD_CONTEXT__CHILD_CONTEXT_DEFINITION:
				setChildContextDefinition((EClassToContextDefinition)null);
				return;
			case ContextmapPackage.CHILD_CONTEXT__CASCADE_DELETE_BY_DEFAULT:
				setCascadeDeleteByDefault(CASCADE_DELETE_BY_DEFAULT_EDEFAULT);
				return;
			case ContextmapPackage.CHILD_CONTEXT__CASCADE_RETRIEVE_BY_DEFAULT:
				setCascadeRetrieveByDefault(CASCADE_RETRIEVE_BY_DEFAULT_EDEFAULT);
				return;
			case ContextmapPackage.CHILD_CONTEXT__CASCADE_SAVE_BY_DEFAULT:
				setCascadeSaveByDefault(CASCADE_SAVE_BY_DEFAULT_EDEFAULT);
				return;
			case ContextmapPackage.CHILD_CONTEXT__CASCADE_UPDATE_BY_DEFAULT:
				setCascadeUpdateByDefault(CASCADE_UPDATE_BY_DEFAULT_EDEFAULT);
				return;
			case ContextmapPackage.CHILD_CONTEXT__GENERATE_SUB_TYPES_CONTEXTS_FROM_PKG_URI:
				setGenerateSubTypesContextsFromPkgURI(GENERATE_SUB_TYPES_CONTEXTS_FROM_PKG_URI_EDEFAULT);
				return;
			case ContextmapPackage.CHILD_CONTEXT__GENERATED_SUB_TYPES:
				getGeneratedSubTypes().clear();
				return;
			case ContextmapPackage.CHILD_CONTEXT__CHILD_BY_REFERENCE:
				setChildByReference(CHILD_BY_REFERENCE_EDEFAULT);
				return;
			case ContextmapPackage.CHILD_CONTEXT__CHILD_TYPE_LABEL:
				setChildTypeLabel(CHILD_TYPE_LABEL_EDEFAULT);
				return;
			case ContextmapPackage.CHILD_CONTEXT__CHILD_TYPE_IMAGE:
				setChildTypeImage(CHILD_TYPE_IMAGE_EDEFAULT);
				return;
			case ContextmapPackage.CHILD_CONTEXT__ADD_VIRTUAL_FOLDER:
				setAddVirtualFolder(ADD_VIRTUAL_FOLDER_EDEFAULT);
				return;
			case ContextmapPackage.CHILD_CONTEXT__ADD_CHILD_ENABLED:
				setAddChildEnabled(ADD_CHILD_ENABLED_EDEFAULT);
				return;
			case ContextmapPackage.CHILD_CONTEXT__DELETE_CHILD_ENABLED:
				setDeleteChildEnabled(DELETE_CHILD_ENABLED_EDEFAULT);
				return;
			case ContextmapPackage.CHILD_CONTEXT__DEFAULT_INSTANCE_CONTEXT_TYPE:
				setDefaultInstanceContextType(DEFAULT_INSTANCE_CONTEXT_TYPE_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case ContextmapPackage.CHILD_CONTEXT__CHILD_TYPE_NAME:
				return CHILD_TYPE_NAME_EDEFAULT == null ? childTypeName != null : !CHILD_TYPE_NAME_EDEFAULT.equals(childTypeName);
			case ContextmapPackage.CHILD_CONTEXT__CHILD_FEATURE_MATCH_LIST:
				return childFeatureMatchList != null && !childFeatureMatchList.isEmpty();
			case ContextmapPackage.CHILD_CONTEXT__CHILD_CONTEXT_DEFINITION:
				return childContextDefinition != null;
			case ContextmapPackage.CHILD_CONTEXT__CASCADE_DELETE_BY_DEFAULT:
				return cascadeDeleteByDefault != CASCADE_DELETE_BY_DEFAULT_EDEFAULT;
			case ContextmapPackage.CHILD_CONTEXT__CASCADE_RETRIEVE_BY_DEFAULT:
				return cascadeRetrieveByDefault != CASCADE_RETRIEVE_BY_DEFAULT_EDEFAULT;
			case ContextmapPackage.CHILD_CONTEXT__CASCADE_SAVE_BY_DEFAULT:
				return cascadeSaveByDefault != CASCADE_SAVE_BY_DEFAULT_EDEFAULT;
			case ContextmapPackage.CHILD_CONTEXT__CASCADE_UPDATE_BY_DEFAULT:
				return cascadeUpdateByDefault != CASCADE_UPDATE_BY_DEFAULT_EDEFAULT;
			case ContextmapPackage.CHILD_CONTEXT__GENERATE_SUB_TYPES_CONTEXTS_FROM_PKG_URI:
				return GENERATE_SUB_TYPES_CONTEXTS_FROM_PKG_URI_EDEFAULT == null ? generateSubTypesContextsFromPkgURI != null : !GENERATE_SUB_TYPES_CONTEXTS_FROM_PKG_URI_EDEFAULT.equals(generateSubTypesContextsFromPkgURI);
			case ContextmapPackage.CHILD_CONTEXT__GENERATED_SUB_TYPES:
				return generatedSubTypes != null && !generatedSubTypes.isEmpty();
			case ContextmapPackage.CHILD_CONTEXT__CHILD_BY_REFERENCE:
				return childByReference != CHILD_BY_REFERENCE_EDEFAULT;
			case ContextmapPackage.CHILD_CONTEXT__CHILD_TYPE_LABEL:
				return CHILD_TYPE_LABEL_EDEFAULT == null ? childTypeLabel != null : !CHILD_TYPE_LABEL_EDEFAULT.equals(childTypeLabel);
			case ContextmapPackage.CHILD_CONTEXT__CHILD_TYPE_IMAGE:
				return CHILD_TYPE_IMAGE_EDEFAULT == null ? childTypeImage != null : !CHILD_TYPE_IMAGE_EDEFAULT.equals(childTypeImage);
			case ContextmapPackage.CHILD_CONTEXT__ADD_VIRTUAL_FOLDER:
				return addVirtualFolder != ADD_VIRTUAL_FOLDER_EDEFAULT;
			case ContextmapPackage.CHILD_CONTEXT__ADD_CHILD_ENABLED:
				return addChildEnabled != ADD_CHILD_ENABLED_EDEFAULT;
			case ContextmapPackage.CHILD_CONTEXT__DELETE_CHILD_ENABLED:
				return deleteChildEnabled != DELETE_CHILD_ENABLED_EDEFAULT;
			case ContextmapPackage.CHILD_CONTEXT__DEFAULT_INSTANCE_CONTEXT_TYPE:
				return DEFAULT_INSTANCE_CONTEXT_TYPE_EDEFAULT == null ? defaultInstanceContextType != null : !DEFAULT_INSTANCE_CONTEXT_TYPE_EDEFAULT.equals(defaultInstanceContextType);
		}
		return super.eIsSet(featureID);
	}

	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (childTypeName: ");
		result.append(childTypeName);
		result.append(", cascadeDeleteByDefault: ");
		result.append(cascadeDeleteByDefault);
		result.append(", cascadeRetrieveByDefault: ");
		result.append(cascadeRetrieveByDefault);
		result.append(", cascadeSaveByDefault: ");
		result.append(cascadeSaveByDefault);
		result.append(", cascadeUpdateByDefault: ");
		result.append(cascadeUpdateByDefault);
		result.append(", generateSubTypesContextsFromPkgURI: ");
		result.append(generateSubTypesContextsFromPkgURI);
		result.append(", generatedSubTypes: ");
		result.append(generatedSubTypes);
		result.append(", childByReference: ");
		result.append(childByReference);
		result.append(", childTypeLabel: ");
		result.append(childTypeLabel);
		result.append(", childTypeImage: ");
		result.append(childTypeImage);
		result.append(", addVirtualFolder: ");
		result.append(addVirtualFolder);
		result.append(", addChildEnabled: ");
		result.append(addChildEnabled);
		result.append(", deleteChildEnabled: ");
		result.append(deleteChildEnabled);
		result.append(", defaultInstanceContextType: ");
		result.append(defaultInstanceContextType);
		result.append(')');
		return result.toString();
	}
	/**
	 * @generated NOT
	 */
	public String getLabelKey() {
		String label = getChildTypeLabel();
		if (label == null)
		{		
			label = getEFeatureName();
		}
		return label;
	}


} //ChildContextImpl
