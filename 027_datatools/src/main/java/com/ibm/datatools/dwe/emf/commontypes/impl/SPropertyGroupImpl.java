/*
 * Adds a groupType string to an SObject, so a group has everything an SObject has: property
 * fields, a property list and a group list. setGroupType stores the value and notifies listeners.
 * Each reflective method handles only SPROPERTY_GROUP__GROUP_TYPE and defers every other feature
 * to SObjectImpl, which in turn defers to SPropertyImpl.
 */
package com.ibm.datatools.dwe.emf.commontypes.impl;

import com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage;
import com.ibm.datatools.dwe.emf.commontypes.SPropertyGroup;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * A named group of properties inside an SObject, with a group type (saved as "propertyGroup").
 */
public class SPropertyGroupImpl extends SObjectImpl implements SPropertyGroup {

	/**
	 * Null means unset. eIsSet and eUnset both treat null as the cleared state.
	 */
	protected String groupType = null;

	protected SPropertyGroupImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return CommontypesPackage.Literals.SPROPERTY_GROUP;
	}

	public String getGroupType() {
		return groupType;
	}

	public void setGroupType(String value) {
		String old = groupType;
		groupType = value;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, CommontypesPackage.SPROPERTY_GROUP__GROUP_TYPE, old, groupType));
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		// Any other feature falls through to SObjectImpl's lists, and then to SPropertyImpl's
		// fields.
		if (featureID == CommontypesPackage.SPROPERTY_GROUP__GROUP_TYPE)
			return getGroupType();
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		if (featureID == CommontypesPackage.SPROPERTY_GROUP__GROUP_TYPE) {
			setGroupType((String)newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		if (featureID == CommontypesPackage.SPROPERTY_GROUP__GROUP_TYPE) {
			setGroupType(null);
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		if (featureID == CommontypesPackage.SPROPERTY_GROUP__GROUP_TYPE)
			return groupType != null;
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();
		// The text builds on SPropertyImpl's; for example, a group of type "basic" ends with "...
		// type: null) (groupType: basic)".
		return super.toString() + " (groupType: " + groupType + ')';
	}

} //SPropertyGroupImpl
