package com.ibm.datatools.common.proprepos.propertyStore.impl;

import com.ibm.datatools.common.proprepos.propertyStore.PropertyGroup;
import com.ibm.datatools.common.proprepos.propertyStore.PropertyStorePackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Property Group</b></em>'.
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.datatools.common.proprepos.propertyStore.impl.PropertyGroupImpl#getCompId <em>Comp Id</em>}</li>
 *   <li>{@link com.ibm.datatools.common.proprepos.propertyStore.impl.PropertyGroupImpl#getGroupId <em>Group Id</em>}</li>
 * </ul>
 * </p>
 */
public class PropertyGroupImpl extends EObjectImpl implements PropertyGroup {
	/**
	 * The default value of the '{@link #getCompId() <em>Comp Id</em>}' attribute.
	 * @see #getCompId()
	 */
	protected static final String COMP_ID_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getCompId() <em>Comp Id</em>}' attribute.
	 * @see #getCompId()
	 */
	protected String compId = COMP_ID_EDEFAULT;

	/**
	 * The default value of the '{@link #getGroupId() <em>Group Id</em>}' attribute.
	 * @see #getGroupId()
	 */
	protected static final String GROUP_ID_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getGroupId() <em>Group Id</em>}' attribute.
	 * @see #getGroupId()
	 */
	protected String groupId = GROUP_ID_EDEFAULT;

	/**
	 * Instances are created only through the package or subclasses; both IDs start out null.
	 */
	protected PropertyGroupImpl() {
		super();
	}

	/**
	 * Ties this object to the PROPERTY_GROUP metaclass, whose feature IDs are 0 for compId and 1
	 * for groupId.
	 */
	@Override
	protected EClass eStaticClass() {
		return PropertyStorePackage.Literals.PROPERTY_GROUP;
	}

	public String getCompId() {
		return compId;
	}

	/**
	 * The old value is kept so listeners receive old and new values. Nothing is built unless an
	 * adapter is listening.
	 */
	public void setCompId(String newCompId) {
		String oldCompId = compId;
		compId = newCompId;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0, oldCompId, compId));
	}

	public String getGroupId() {
		return groupId;
	}

	/**
	 * Uses feature ID 1, which must match groupId's position in PROPERTY_GROUP and the switch
	 * cases below.
	 */
	public void setGroupId(String newGroupId) {
		String oldGroupId = groupId;
		groupId = newGroupId;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1, oldGroupId, groupId));
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case PropertyStorePackage.PROPERTY_GROUP__COMP_ID:
				return getCompId();
			case PropertyStorePackage.PROPERTY_GROUP__GROUP_ID:
				return getGroupId();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * newValue must be a String or null; any other type throws ClassCastException.
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case PropertyStorePackage.PROPERTY_GROUP__COMP_ID:
				setCompId((String)newValue);
				return;
			case PropertyStorePackage.PROPERTY_GROUP__GROUP_ID:
				setGroupId((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case PropertyStorePackage.PROPERTY_GROUP__COMP_ID:
				setCompId(COMP_ID_EDEFAULT);
				return;
			case PropertyStorePackage.PROPERTY_GROUP__GROUP_ID:
				setGroupId(GROUP_ID_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * With null defaults, a feature counts as set whenever it is non-null, and an empty string
	 * also counts as set.
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case PropertyStorePackage.PROPERTY_GROUP__COMP_ID:
				return COMP_ID_EDEFAULT == null ? compId != null : !COMP_ID_EDEFAULT.equals(compId);
			case PropertyStorePackage.PROPERTY_GROUP__GROUP_ID:
				return GROUP_ID_EDEFAULT == null ? groupId != null : !GROUP_ID_EDEFAULT.equals(groupId);
		}
		return super.eIsSet(featureID);
	}

	/**
	 * Output has the form "... (compId: X, groupId: Y)"; proxies print only the superclass text.
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (compId: ");
		result.append(compId);
		result.append(", groupId: ");
		result.append(groupId);
		result.append(')');
		return result.toString();
	}

} //PropertyGroupImpl
