/*
 * Adds one string attribute, parentTypeName, to the inherited feature context model object and
 * wires it into the EMF reflective protocol. The typed setter stores the value and notifies
 * listeners. The reflective eGet, eSet, eUnset and eIsSet methods handle this one feature ID and
 * pass every other ID to the superclass, so inherited features keep working.
 */
package com.ibm.datatools.dwe.emf.contextmap.impl;

import com.ibm.datatools.dwe.emf.contextmap.ContextmapPackage;
import com.ibm.datatools.dwe.emf.contextmap.IDFeatureContext;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>ID Feature Context</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.IDFeatureContextImpl#getParentTypeName <em>Parent Type Name</em>}</li>
 * </ul>
 * </p>
 *
 */
public class IDFeatureContextImpl extends EFeatureContextImpl implements IDFeatureContext 
{
    
    
    
	/**
     * The default value of the '{@link #getParentTypeName() <em>Parent Type Name</em>}'
     * attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * 

     * @ordered
     */
	protected static final String PARENT_TYPE_NAME_EDEFAULT = null;

	/**
     * The cached value of the '{@link #getParentTypeName() <em>Parent Type Name</em>}'
     * attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * 

     * @ordered
     */
	protected String parentTypeName = PARENT_TYPE_NAME_EDEFAULT;

	protected IDFeatureContextImpl() 
    {
		super();
	}

	@Override
    protected EClass eStaticClass() 
    {
		return ContextmapPackage.Literals.ID_FEATURE_CONTEXT;
	}

	public String getParentTypeName() 
    {
		return parentTypeName;
	}

	public void setParentTypeName(String newParentTypeName) 
    {
		// The old value is captured before assignment so the SET notification can carry both the
		// old and the new value; the notification is built only when eNotificationRequired reports
		// that someone is listening.
		String oldParentTypeName = parentTypeName;
		parentTypeName = newParentTypeName;
		if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 21, oldParentTypeName, parentTypeName));
	}

	@Override
    public Object eGet(int featureID, boolean resolve, boolean coreType) 
    {
		switch (featureID) 
        {
			// Any feature ID other than this one falls through to the superclass, which resolves
			// the inherited features.
			case ContextmapPackage.ID_FEATURE_CONTEXT__PARENT_TYPE_NAME: // parentTypeName
				return getParentTypeName();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
    public void eSet(int featureID, Object newValue) 
    {
		switch (featureID) 
        {
			case ContextmapPackage.ID_FEATURE_CONTEXT__PARENT_TYPE_NAME: // parentTypeName
				// A value that is not a String fails this cast with a ClassCastException before
				// anything is assigned.
				setParentTypeName((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
    public void eUnset(int featureID) 
    {
		switch (featureID) {
			case ContextmapPackage.ID_FEATURE_CONTEXT__PARENT_TYPE_NAME: // parentTypeName
				// Unsetting goes through the setter, so it resets the value to the null default
				// and still fires a SET notification.
				setParentTypeName(PARENT_TYPE_NAME_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
    public boolean eIsSet(int featureID) 
    {
		switch (featureID) 
        {
			case ContextmapPackage.ID_FEATURE_CONTEXT__PARENT_TYPE_NAME: // parentTypeName
				// Because the default is null, this reduces to a null check, so any non-null name
				// counts as set.
				return PARENT_TYPE_NAME_EDEFAULT == null ? parentTypeName != null : !PARENT_TYPE_NAME_EDEFAULT.equals(parentTypeName);
		}
		return super.eIsSet(featureID);
	}

	@Override
    public String toString() 
    {
       // Proxies print only the superclass form and skip the attribute.
       if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (parentTypeName: ");
		result.append(parentTypeName);
		result.append(')');
		return result.toString();
	}

} //IDFeatureContextImpl
