package com.ibm.datatools.dwe.emf.contextmap.impl;

import com.ibm.datatools.dwe.emf.contextmap.ContextmapPackage;
import com.ibm.datatools.dwe.emf.contextmap.SortCriteria;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * <!-- begin-user-doc --> An implementation of the model object '<em><b>Sort Criteria</b></em>'. <!--
 * end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.SortCriteriaImpl#getFeatureName <em>Feature Name</em>}</li>
 *   <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.SortCriteriaImpl#getOrderOption <em>Order Option</em>}</li>
 * </ul>
 * </p>
 * 
 */
public class SortCriteriaImpl extends EObjectImpl implements SortCriteria 
{
    
    
    
	/**
     * The default value of the '{@link #getFeatureName() <em>Feature Name</em>}' attribute. <!--
     * begin-user-doc --> <!-- end-user-doc -->
     * 
     * @see #getFeatureName()
     * @ordered
     */
	protected static final String FEATURE_NAME_EDEFAULT = null;

	/**
     * The cached value of the '{@link #getFeatureName() <em>Feature Name</em>}' attribute. <!--
     * begin-user-doc --> <!-- end-user-doc -->
     * 
     * @see #getFeatureName()
     * @ordered
     */
	protected String featureName = FEATURE_NAME_EDEFAULT;

	/**
     * The default value of the '{@link #getOrderOption() <em>Order Option</em>}' attribute. <!--
     * begin-user-doc --> <!-- end-user-doc -->
     * 
     * @see #getOrderOption()
     * @ordered
     */
	protected static final String ORDER_OPTION_EDEFAULT = "ASCENDING";

	/**
     * The cached value of the '{@link #getOrderOption() <em>Order Option</em>}' attribute. <!--
     * begin-user-doc --> <!-- end-user-doc -->
     * 
     * @see #getOrderOption()
     * @ordered
     */
	protected String orderOption = ORDER_OPTION_EDEFAULT;

	/**
	 * The order option defaults to "ASCENDING" rather than null, which changes the meaning of
	 * eIsSet and eUnset for it.
	 */
	protected SortCriteriaImpl() 
    {
		super();
	}

	@Override
	protected EClass eStaticClass() 
    {
		return ContextmapPackage.Literals.SORT_CRITERIA;
	}

	public String getFeatureName() 
    {
		return featureName;
	}

	/**
	 * Uses feature ID 0, local to this class because it extends EObjectImpl directly.
	 */
	public void setFeatureName(String newFeatureName) 
    {
		String oldFeatureName = featureName;
		featureName = newFeatureName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0, oldFeatureName, featureName));
	}

	public String getOrderOption() 
    {
		return orderOption;
	}

	/**
	 * Accepts any string, including null; no check ties the value to a fixed set of options.
	 */
	public void setOrderOption(String newOrderOption) 
    {
		String oldOrderOption = orderOption;
		orderOption = newOrderOption;
		if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 1, oldOrderOption, orderOption));
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) 
    {
		switch (featureID) 
        {
			case ContextmapPackage.SORT_CRITERIA__FEATURE_NAME: // featureName
				return getFeatureName();
			case ContextmapPackage.SORT_CRITERIA__ORDER_OPTION: // orderOption
				return getOrderOption();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) 
    {
		switch (featureID) 
        {
			case ContextmapPackage.SORT_CRITERIA__FEATURE_NAME: // featureName
				setFeatureName((String)newValue);
				return;
			case ContextmapPackage.SORT_CRITERIA__ORDER_OPTION: // orderOption
				setOrderOption((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) 
    {
		switch (featureID) 
        {
			case ContextmapPackage.SORT_CRITERIA__FEATURE_NAME: // featureName
				setFeatureName(FEATURE_NAME_EDEFAULT);
				return;
			case ContextmapPackage.SORT_CRITERIA__ORDER_OPTION: // orderOption
				// Unsetting restores "ASCENDING", not null.
				setOrderOption(ORDER_OPTION_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) 
    {
		switch (featureID) 
        {
			case ContextmapPackage.SORT_CRITERIA__FEATURE_NAME: // featureName
				// With a null default, any non-null feature name reports as set.
				return FEATURE_NAME_EDEFAULT == null ? featureName != null : !FEATURE_NAME_EDEFAULT.equals(featureName);
			case ContextmapPackage.SORT_CRITERIA__ORDER_OPTION: // orderOption
				// With the non-null default, only a value equal to "ASCENDING" is unset; null
				// counts as set, because equals returns false for it.
				return ORDER_OPTION_EDEFAULT == null ? orderOption != null : !ORDER_OPTION_EDEFAULT.equals(orderOption);
		}
		return super.eIsSet(featureID);
	}

	/**
	 * The proxy check returns only the superclass text, because a proxy's fields have not been
	 * resolved.
	 */
	@Override
	public String toString() 
    {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (featureName: ");
		result.append(featureName);
		result.append(", orderOption: ");
		result.append(orderOption);
		result.append(')');
		return result.toString();
	}

}
