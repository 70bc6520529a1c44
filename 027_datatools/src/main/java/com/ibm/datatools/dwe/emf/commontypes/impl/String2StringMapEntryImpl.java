/*
 * Map entry whose value is a plain String. The key, the hash cache and reflective handling of the
 * key come from the superclass; this class adds the value as feature VALUE. Both the reflective
 * switches and the Map.Entry methods go through getTypedValue and setTypedValue.
 */
package com.ibm.datatools.dwe.emf.commontypes.impl;

import com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>String2 String Map Entry</b></em>': a String key
 * mapped to a String value.
 */
public class String2StringMapEntryImpl extends StringKeyMapEntryImpl {

	protected String value = null;

	protected String2StringMapEntryImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return CommontypesPackage.Literals.STRING2_STRING_MAP_ENTRY;
	}

	public String getTypedValue() {
		return value;
	}

	/**
	 * There is no equality check, so storing the same string again still fires a SET notification.
	 */
	public void setTypedValue(String newValue) {
		String oldValue = value;
		value = newValue;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, VALUE, oldValue, value));
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		if (featureID == VALUE)
			return getTypedValue();
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		if (featureID == VALUE) {
			setTypedValue((String)newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		if (featureID == VALUE) {
			// Unsetting stores null, which eIsSet then reports as not set.
			setTypedValue(null);
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		if (featureID == VALUE)
			return value != null;
		return super.eIsSet(featureID);
	}

	public Object getValue() {
		return getTypedValue();
	}

	/**
	 * Returns the previous value, as Map.Entry requires. A non-String argument fails the cast with
	 * ClassCastException before the field changes.
	 */
	public Object setValue(Object value) {
		Object oldValue = getValue();
		setTypedValue((String)value);
		return oldValue;
	}

} //String2StringMapEntryImpl
