package com.ibm.datatools.dwe.emf.contextmap.impl;

import com.ibm.datatools.dwe.emf.contextmap.ChildFeatureMatch;
import com.ibm.datatools.dwe.emf.contextmap.ContextmapPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * 
 * An implementation of the model object '<em><b>Child Feature Match</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.ChildFeatureMatchImpl#getChildFeatureName <em>Child Feature Name</em>}</li>
 * </ul>
 * </p>
 *
 * @generated
 */
public class ChildFeatureMatchImpl extends EFeatureContextImpl implements ChildFeatureMatch {
	/**
	 * The default value of the '{@link #getChildFeatureName() <em>Child Feature Name</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getChildFeatureName()
	 * @generated
	 * @ordered
	 */
	protected static final String CHILD_FEATURE_NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getChildFeatureName() <em>Child Feature Name</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getChildFeatureName()
	 * @generated
	 * @ordered
	 */
	protected String childFeatureName = CHILD_FEATURE_NAME_EDEFAULT;

	protected ChildFeatureMatchImpl() {
		super();
	}

	protected EClass eStaticClass() {
		return ContextmapPackage.Literals.CHILD_FEATURE_MATCH;
	}

	public String getChildFeatureName() {
		return childFeatureName;
	}

	public void setChildFeatureName(String newChildFeatureName) {
		String oldChildFeatureName = childFeatureName;
		childFeatureName = newChildFeatureName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 21, oldChildFeatureName, childFeatureName));
	}

	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case ContextmapPackage.CHILD_FEATURE_MATCH__CHILD_FEATURE_NAME:
				return getChildFeatureName();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case ContextmapPackage.CHILD_FEATURE_MATCH__CHILD_FEATURE_NAME:
				setChildFeatureName((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	public void eUnset(int featureID) {
		switch (featureID) {
			case ContextmapPackage.CHILD_FEATURE_MATCH__CHILD_FEATURE_NAME:
				setChildFeatureName(CHILD_FEATURE_NAME_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case ContextmapPackage.CHILD_FEATURE_MATCH__CHILD_FEATURE_NAME:
				return CHILD_FEATURE_NAME_EDEFAULT == null ? childFeatureName != null : !CHILD_FEATURE_NAME_EDEFAULT.equals(childFeatureName);
		}
		return super.eIsSet(featureID);
	}

	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (childFeatureName: ");
		result.append(childFeatureName);
		result.append(')');
		return result.toString();
	}

} //ChildFeatureMatchImpl
