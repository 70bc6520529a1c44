package com.ibm.datatools.dwe.emf.contextmap.impl;

import com.ibm.datatools.dwe.emf.contextmap.ContextmapPackage;
import com.ibm.datatools.dwe.emf.contextmap.EPackageContextDefinition;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EDataTypeUniqueEList;

/**
 * <!-- begin-user-doc --> An implementation of the model object '<em><b>EPackage Context Definition</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EPackageContextDefinitionImpl#getEPkgUri <em>EPkg Uri</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EPackageContextDefinitionImpl#getClassNameList <em>Class Name List</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EPackageContextDefinitionImpl#isSubClassesIncluded <em>Sub Classes Included</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EPackageContextDefinitionImpl#getExtendsContextTypesList <em>Extends Context Types List</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.EPackageContextDefinitionImpl#getTypeNamePrefix <em>Type Name Prefix</em>}</li>
 * </ul>
 * </p>
 *
 * @generated
 */
public class EPackageContextDefinitionImpl extends ContextEntityImpl implements EPackageContextDefinition {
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
     * The cached value of the '{@link #getClassNameList() <em>Class Name List</em>}' attribute list.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getClassNameList()
     * @generated
     * @ordered
     */
    protected EList classNameList = null;

    /**
     * The default value of the '{@link #isSubClassesIncluded() <em>Sub Classes Included</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #isSubClassesIncluded()
     * @generated
     * @ordered
     */
    protected static final boolean SUB_CLASSES_INCLUDED_EDEFAULT = false;

    /**
     * The cached value of the '{@link #isSubClassesIncluded() <em>Sub Classes Included</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #isSubClassesIncluded()
     * @generated
     * @ordered
     */
    protected boolean subClassesIncluded = SUB_CLASSES_INCLUDED_EDEFAULT;

    /**
     * The cached value of the '{@link #getExtendsContextTypesList() <em>Extends Context Types List</em>}' attribute list.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getExtendsContextTypesList()
     * @generated
     * @ordered
     */
    protected EList extendsContextTypesList = null;

    /**
     * The default value of the '{@link #getTypeNamePrefix() <em>Type Name Prefix</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getTypeNamePrefix()
     * @generated
     * @ordered
     */
    protected static final String TYPE_NAME_PREFIX_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getTypeNamePrefix() <em>Type Name Prefix</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getTypeNamePrefix()
     * @generated
     * @ordered
     */
    protected String typeNamePrefix = TYPE_NAME_PREFIX_EDEFAULT;

    /**
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    protected EPackageContextDefinitionImpl() {
        super();
    }

    /**
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    @Override
    protected EClass eStaticClass() {
        return ContextmapPackage.Literals.EPACKAGE_CONTEXT_DEFINITION;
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
            eNotify(new ENotificationImpl(this, Notification.SET, 4, oldEPkgUri, ePkgUri));
    }

    /**
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    public EList getClassNameList() {
        if (classNameList == null) {
            classNameList = new EDataTypeUniqueEList(String.class, this, 5);
        }
        return classNameList;
    }

    /**
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    public boolean isSubClassesIncluded() {
        return subClassesIncluded;
    }

    /**
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    public void setSubClassesIncluded(boolean newSubClassesIncluded) {
        boolean oldSubClassesIncluded = subClassesIncluded;
        subClassesIncluded = newSubClassesIncluded;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 6, oldSubClassesIncluded, subClassesIncluded));
    }

    /**
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    public EList getExtendsContextTypesList() {
        if (extendsContextTypesList == null) {
            extendsContextTypesList = new EDataTypeUniqueEList(String.class, this, 7);
        }
        return extendsContextTypesList;
    }

    /**
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    public String getTypeNamePrefix() {
        return typeNamePrefix;
    }

    /**
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    public void setTypeNamePrefix(String newTypeNamePrefix) {
        String oldTypeNamePrefix = typeNamePrefix;
        typeNamePrefix = newTypeNamePrefix;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 8, oldTypeNamePrefix, typeNamePrefix));
    }

    /**
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    @Override
    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        switch (featureID) {
            case ContextmapPackage.EPACKAGE_CONTEXT_DEFINITION__EPKG_URI:
                return getEPkgUri();
            case ContextmapPackage.EPACKAGE_CONTEXT_DEFINITION__CLASS_NAME_LIST:
                return getClassNameList();
            case ContextmapPackage.EPACKAGE_CONTEXT_DEFINITION__SUB_CLASSES_INCLUDED:
                return isSubClassesIncluded() ? Boolean.TRUE : Boolean.FALSE;
            case ContextmapPackage.EPACKAGE_CONTEXT_DEFINITION__EXTENDS_CONTEXT_TYPES_LIST:
                return getExtendsContextTypesList();
            case ContextmapPackage.EPACKAGE_CONTEXT_DEFINITION__TYPE_NAME_PREFIX:
                return getTypeNamePrefix();
        }
        return super.eGet(featureID, resolve, coreType);
    }

    /**
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    @Override
    public void eSet(int featureID, Object newValue) {
        switch (featureID) {
            case ContextmapPackage.EPACKAGE_CONTEXT_DEFINITION__EPKG_URI:
                setEPkgUri((String)newValue);
                return;
            case ContextmapPackage.EPACKAGE_CONTEXT_DEFINITION__CLASS_NAME_LIST:
                getClassNameList().clear();
                getClassNameList().addAll((Collection)newValue);
                return;
            case ContextmapPackage.EPACKAGE_CONTEXT_DEFINITION__SUB_CLASSES_INCLUDED:
                setSubClassesIncluded(((Boolean)newValue).booleanValue());
                return;
            case ContextmapPackage.EPACKAGE_CONTEXT_DEFINITION__EXTENDS_CONTEXT_TYPES_LIST:
                getExtendsContextTypesList().clear();
                getExtendsContextTypesList().addAll((Collection)newValue);
                return;
            case ContextmapPackage.EPACKAGE_CONTEXT_DEFINITION__TYPE_NAME_PREFIX:
                setTypeNamePrefix((String)newValue);
                return;
        }
        super.eSet(featureID, newValue);
    }

    /**
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    @Override
    public void eUnset(int featureID) {
        switch (featureID) {
            case ContextmapPackage.EPACKAGE_CONTEXT_DEFINITION__EPKG_URI:
                setEPkgUri(EPKG_URI_EDEFAULT);
                return;
            case ContextmapPackage.EPACKAGE_CONTEXT_DEFINITION__CLASS_NAME_LIST:
                getClassNameList().clear();
                return;
            case ContextmapPackage.EPACKAGE_CONTEXT_DEFINITION__SUB_CLASSES_INCLUDED:
                setSubClassesIncluded(SUB_CLASSES_INCLUDED_EDEFAULT);
                return;
            case ContextmapPackage.EPACKAGE_CONTEXT_DEFINITION__EXTENDS_CONTEXT_TYPES_LIST:
                getExtendsContextTypesList().clear();
                return;
            case ContextmapPackage.EPACKAGE_CONTEXT_DEFINITION__TYPE_NAME_PREFIX:
                setTypeNamePrefix(TYPE_NAME_PREFIX_EDEFAULT);
                return;
        }
        super.eUnset(featureID);
    }

    /**
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    @Override
    public boolean eIsSet(int featureID) {
        switch (featureID) {
            case ContextmapPackage.EPACKAGE_CONTEXT_DEFINITION__EPKG_URI:
                return EPKG_URI_EDEFAULT == null ? ePkgUri != null : !EPKG_URI_EDEFAULT.equals(ePkgUri);
            case ContextmapPackage.EPACKAGE_CONTEXT_DEFINITION__CLASS_NAME_LIST:
                return classNameList != null && !classNameList.isEmpty();
            case ContextmapPackage.EPACKAGE_CONTEXT_DEFINITION__SUB_CLASSES_INCLUDED:
                return subClassesIncluded != SUB_CLASSES_INCLUDED_EDEFAULT;
            case ContextmapPackage.EPACKAGE_CONTEXT_DEFINITION__EXTENDS_CONTEXT_TYPES_LIST:
                return extendsContextTypesList != null && !extendsContextTypesList.isEmpty();
            case ContextmapPackage.EPACKAGE_CONTEXT_DEFINITION__TYPE_NAME_PREFIX:
                return TYPE_NAME_PREFIX_EDEFAULT == null ? typeNamePrefix != null : !TYPE_NAME_PREFIX_EDEFAULT.equals(typeNamePrefix);
        }
        return super.eIsSet(featureID);
    }

    /**
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    @Override
    public String toString() {
        if (eIsProxy()) return super.toString();

        StringBuffer result = new StringBuffer(super.toString());
        result.append(" (ePkgUri: ");
        result.append(ePkgUri);
        result.append(", classNameList: ");
        result.append(classNameList);
        result.append(", subClassesIncluded: ");
        result.append(subClassesIncluded);
        result.append(", extendsContextTypesList: ");
        result.append(extendsContextTypesList);
        result.append(", typeNamePrefix: ");
        result.append(typeNamePrefix);
        result.append(')');
        return result.toString();
    }

} // EPackageContextDefinitionImpl
