package com.ibm.datatools.dwe.emf.contextmap.impl;

import com.ibm.datatools.dwe.emf.contextmap.ContextmapPackage;
import com.ibm.datatools.dwe.emf.contextmap.FetchCriteria;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * <!-- begin-user-doc --> An implementation of the model object '<em><b>Fetch Criteria</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.FetchCriteriaImpl#getFeatureName <em>Feature Name</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.FetchCriteriaImpl#getOperator <em>Operator</em>}</li>
 * </ul>
 * </p>
 *
 */
public class FetchCriteriaImpl extends EObjectImpl implements FetchCriteria {
	/**
	 * The default value of the '{@link #getFeatureName() <em>Feature Name</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getFeatureName()
	 * @ordered
	 */
	protected static final String FEATURE_NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getFeatureName() <em>Feature Name</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getFeatureName()
	 * @ordered
	 */
	protected String featureName = FEATURE_NAME_EDEFAULT;

	/**
	 * The default value of the '{@link #getOperator() <em>Operator</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getOperator()
	 * @ordered
	 */
	protected static final String OPERATOR_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getOperator() <em>Operator</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getOperator()
	 * @ordered
	 */
	protected String operator = OPERATOR_EDEFAULT;

	/**
	 * Instances come from the package factory; the constructor is protected so callers go through
	 * it.
	 */
	protected FetchCriteriaImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ContextmapPackage.Literals.FETCH_CRITERIA;
	}

	public String getFeatureName() {
		return featureName;
	}

	/**
	 * Fires a SET notification with feature ID 0 only when adapters are listening; the old value
	 * is captured before the field changes.
	 */
	public void setFeatureName(String newFeatureName) {
		String oldFeatureName = featureName;
		featureName = newFeatureName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0, oldFeatureName, featureName));
	}

	public String getOperator() {
		return operator;
	}

	/**
	 * Notifies as feature ID 1, which must stay in step with the IDs used by eGet, eSet, eUnset
	 * and eIsSet below.
	 */
	public void setOperator(String newOperator) {
		String oldOperator = operator;
		operator = newOperator;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1, oldOperator, operator));
	}

	/**
	 * Feature IDs 0 and 1 are local to this class; any other ID is handed to the superclass.
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case ContextmapPackage.FETCH_CRITERIA__FEATURE_NAME: // featureName
				return getFeatureName();
			case ContextmapPackage.FETCH_CRITERIA__OPERATOR: // operator
				return getOperator();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * A value that is not a String throws ClassCastException here.
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case ContextmapPackage.FETCH_CRITERIA__FEATURE_NAME: // featureName
				setFeatureName((String)newValue);
				return;
			case ContextmapPackage.FETCH_CRITERIA__OPERATOR: // operator
				setOperator((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * Unsetting restores the null defaults through the setters, so listeners still receive a SET
	 * notification.
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case ContextmapPackage.FETCH_CRITERIA__FEATURE_NAME: // featureName
				setFeatureName(FEATURE_NAME_EDEFAULT);
				return;
			case ContextmapPackage.FETCH_CRITERIA__OPERATOR: // operator
				setOperator(OPERATOR_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * With a null default, a feature counts as set exactly when its field is non-null; an empty
	 * string therefore counts as set.
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case ContextmapPackage.FETCH_CRITERIA__FEATURE_NAME: // featureName
				return FEATURE_NAME_EDEFAULT == null ? featureName != null : !FEATURE_NAME_EDEFAULT.equals(featureName);
			case ContextmapPackage.FETCH_CRITERIA__OPERATOR: // operator
				return OPERATOR_EDEFAULT == null ? operator != null : !OPERATOR_EDEFAULT.equals(operator);
		}
		return super.eIsSet(featureID);
	}

	/**
	 * Keeps the generated debug format; for a proxy only the superclass text is returned.
	 */
	public String toStringGen() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (featureName: ");
		result.append(featureName);
		result.append(", operator: ");
		result.append(operator);
		result.append(')');
		return result.toString();
	}
	
	/**
	 * Renders feature name, operator and match value, each followed by two spaces; null fields
	 * print as "null", and the proxy check is not applied here.
	 */
	public String toString() {
		StringBuffer result = new StringBuffer("");
		result.append(featureName);
		result.append("  ");
		result.append(operator);
		result.append("  ");
		result.append(getMatchValue());
		result.append("  ");
		return result.toString();
		
		
	}

	/**
	 * matchValue is not a modelled feature: it has no feature ID, sends no notifications and is
	 * absent from eGet, eSet and eIsSet.
	 */
	protected Object matchValue = null;
	
	public Object getMatchValue() {
		return matchValue;
	}

	public void setMatchValue(Object objValue) {
		matchValue = objValue;
	}

	
} //FetchCriteriaImpl
