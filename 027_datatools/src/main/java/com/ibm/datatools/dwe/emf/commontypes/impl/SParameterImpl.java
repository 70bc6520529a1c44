/*
 * Models a parameter as a name/value pair of strings attached to a property. Each setter stores
 * the new string and sends a SET notification when something listens. eGet, eSet, eUnset and
 * eIsSet route the two feature ids to those accessors and pass anything else to EObjectImpl.
 * toString appends both fields unless the object is an unresolved proxy.
 */
package com.ibm.datatools.dwe.emf.commontypes.impl;

import com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage;
import com.ibm.datatools.dwe.emf.commontypes.SParameter;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * A name/value pair attached to an SProperty (saved as "param").
 */
public class SParameterImpl extends EObjectImpl implements SParameter {

	protected String name = null;

	/**
	 * This field is read through getValue_2, not a getValue.
	 */
	protected String value = null;

	protected SParameterImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return CommontypesPackage.Literals.SPARAMETER;
	}

	public String getName() {
		return name;
	}

	/**
	 * Any string, including null or an empty one, is stored. Unsetting passes null.
	 */
	public void setName(String newName) {
		String oldName = name;
		name = newName;
		// The notification is built only when adapters listen, which keeps unobserved objects
		// cheap to change.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, CommontypesPackage.SPARAMETER__NAME, oldName, name));
	}

	/**
	 * This is the read path for SPARAMETER__VALUE; eGet calls it for that feature.
	 */
	public String getValue_2() {
		return value;
	}

	public void setValue(String newValue) {
		String oldValue = value;
		value = newValue;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, CommontypesPackage.SPARAMETER__VALUE, oldValue, value));
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case CommontypesPackage.SPARAMETER__NAME:
			return getName();
		case CommontypesPackage.SPARAMETER__VALUE:
			return getValue_2();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case CommontypesPackage.SPARAMETER__NAME:
			setName((String)newValue);
			return;
		case CommontypesPackage.SPARAMETER__VALUE:
			setValue((String)newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case CommontypesPackage.SPARAMETER__NAME:
			setName(null);
			return;
		case CommontypesPackage.SPARAMETER__VALUE:
			// The cast makes the null argument bind to the String setter.
			setValue((String)null);
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case CommontypesPackage.SPARAMETER__NAME:
			// Only null counts as unset, so an empty string is still reported as set.
			return name != null;
		case CommontypesPackage.SPARAMETER__VALUE:
			return value != null;
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		// An unresolved proxy reports only the base text, since its fields hold no loaded data.
		if (eIsProxy()) return super.toString();
		// For example, a parameter with name "port" and value "5000" gets " (name: port, value:
		// 5000)" appended to the base text.
		return super.toString() + " (name: " + name + ", value: " + value + ')';
	}

} //SParameterImpl
