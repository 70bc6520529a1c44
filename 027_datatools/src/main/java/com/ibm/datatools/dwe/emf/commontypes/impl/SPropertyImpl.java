/*
 * Models one property as nine scalar fields (id, name, current and updated value, type,
 * relationship type and three boolean flags) plus a lazily created containment list of SParameter
 * objects. Each setter stores the value and then passes the old and new values to notifySet, which
 * builds a SET notification only when adapters listen. eGet, eSet, eUnset and eIsSet map each
 * SPROPERTY__ feature id to these accessors. Unset strings become null and unset flags become
 * false, so eIsSet treats exactly those values as unset. Feature ids not listed go to EObjectImpl.
 */
package com.ibm.datatools.dwe.emf.commontypes.impl;

import com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage;
import com.ibm.datatools.dwe.emf.commontypes.SParameter;
import com.ibm.datatools.dwe.emf.commontypes.SProperty;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * One named property with its current and updated value, its type and flags, and the parameters
 * that qualify it (saved as "property", its parameters as "param").
 */
public class SPropertyImpl extends EObjectImpl implements SProperty {

	protected String id = null;

	protected String name = null;

	/**
	 * The current and updated values are held independently; no method here copies one into the
	 * other.
	 */
	protected String currentValue = null;

	protected String updatedValue = null;

	protected String type = null;

	/**
	 * The flags default to false. eIsSet treats false as unset and eUnset restores false.
	 */
	protected boolean editable = false;

	protected boolean hidden = false;

	protected boolean encrypted = false;

	protected String relationshipType = null;

	/**
	 * The cached value of the '{@link #getParameterList() <em>Parameter List</em>}' containment list.
	 */
	protected EList parameterList = null;

	protected SPropertyImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return CommontypesPackage.Literals.SPROPERTY;
	}

	/** Sends a SET notification for the given feature when someone listens. */
	private void notifySet(int featureID, Object oldValue, Object newValue) {
		// Skips building the notification object when no adapter listens.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, featureID, oldValue, newValue));
	}

	public String getId() {
		return id;
	}

	public void setId(String value) {
		String old = id;
		id = value;
		// The notification carries the stored value, which here is the same reference as the
		// argument.
		notifySet(CommontypesPackage.SPROPERTY__ID, old, id);
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		String old = name;
		name = value;
		notifySet(CommontypesPackage.SPROPERTY__NAME, old, name);
	}

	public String getCurrentValue() {
		return currentValue;
	}

	public void setCurrentValue(String value) {
		String old = currentValue;
		currentValue = value;
		notifySet(CommontypesPackage.SPROPERTY__CURRENT_VALUE, old, currentValue);
	}

	public String getUpdatedValue() {
		return updatedValue;
	}

	public void setUpdatedValue(String value) {
		String old = updatedValue;
		updatedValue = value;
		notifySet(CommontypesPackage.SPROPERTY__UPDATED_VALUE, old, updatedValue);
	}

	public String getType() {
		return type;
	}

	public void setType(String value) {
		String old = type;
		type = value;
		notifySet(CommontypesPackage.SPROPERTY__TYPE, old, type);
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean value) {
		boolean old = editable;
		editable = value;
		// Both booleans are autoboxed when they are handed to notifySet.
		notifySet(CommontypesPackage.SPROPERTY__EDITABLE, old, editable);
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean value) {
		boolean old = hidden;
		hidden = value;
		notifySet(CommontypesPackage.SPROPERTY__HIDDEN, old, hidden);
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean value) {
		boolean old = encrypted;
		encrypted = value;
		notifySet(CommontypesPackage.SPROPERTY__ENCRYPTED, old, encrypted);
	}

	public String getRelationshipType() {
		return relationshipType;
	}

	public void setRelationshipType(String value) {
		String old = relationshipType;
		relationshipType = value;
		notifySet(CommontypesPackage.SPROPERTY__RELATIONSHIP_TYPE, old, relationshipType);
	}

	public EList getParameterList() {
		if (parameterList == null)
			parameterList = new EObjectContainmentEList(SParameter.class, this, CommontypesPackage.SPROPERTY__PARAMETER_LIST);
		return parameterList;
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		// basicRemove drops the parameter without calling back into it, since it has already left
		// on its own side.
		if (featureID == CommontypesPackage.SPROPERTY__PARAMETER_LIST)
			return ((InternalEList)getParameterList()).basicRemove(otherEnd, msgs);
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case CommontypesPackage.SPROPERTY__ID:
			return getId();
		case CommontypesPackage.SPROPERTY__NAME:
			return getName();
		case CommontypesPackage.SPROPERTY__CURRENT_VALUE:
			return getCurrentValue();
		case CommontypesPackage.SPROPERTY__UPDATED_VALUE:
			return getUpdatedValue();
		case CommontypesPackage.SPROPERTY__TYPE:
			return getType();
		case CommontypesPackage.SPROPERTY__EDITABLE:
			// The flags are returned boxed, as reflective callers expect an Object.
			return isEditable() ? Boolean.TRUE : Boolean.FALSE;
		case CommontypesPackage.SPROPERTY__HIDDEN:
			return isHidden() ? Boolean.TRUE : Boolean.FALSE;
		case CommontypesPackage.SPROPERTY__ENCRYPTED:
			return isEncrypted() ? Boolean.TRUE : Boolean.FALSE;
		case CommontypesPackage.SPROPERTY__RELATIONSHIP_TYPE:
			return getRelationshipType();
		case CommontypesPackage.SPROPERTY__PARAMETER_LIST:
			return getParameterList();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case CommontypesPackage.SPROPERTY__ID:
			setId((String)newValue);
			return;
		case CommontypesPackage.SPROPERTY__NAME:
			setName((String)newValue);
			return;
		case CommontypesPackage.SPROPERTY__CURRENT_VALUE:
			setCurrentValue((String)newValue);
			return;
		case CommontypesPackage.SPROPERTY__UPDATED_VALUE:
			setUpdatedValue((String)newValue);
			return;
		case CommontypesPackage.SPROPERTY__TYPE:
			setType((String)newValue);
			return;
		case CommontypesPackage.SPROPERTY__EDITABLE:
			// For the three flags, newValue must be a non-null Boolean; null fails on unboxing.
			setEditable(((Boolean)newValue).booleanValue());
			return;
		case CommontypesPackage.SPROPERTY__HIDDEN:
			setHidden(((Boolean)newValue).booleanValue());
			return;
		case CommontypesPackage.SPROPERTY__ENCRYPTED:
			setEncrypted(((Boolean)newValue).booleanValue());
			return;
		case CommontypesPackage.SPROPERTY__RELATIONSHIP_TYPE:
			setRelationshipType((String)newValue);
			return;
		case CommontypesPackage.SPROPERTY__PARAMETER_LIST:
			getParameterList().clear();
			// The parameter list's contents are replaced in the given order. newValue must be a
			// Collection of SParameter.
			getParameterList().addAll((Collection)newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case CommontypesPackage.SPROPERTY__ID:
		case CommontypesPackage.SPROPERTY__NAME:
		case CommontypesPackage.SPROPERTY__CURRENT_VALUE:
		case CommontypesPackage.SPROPERTY__UPDATED_VALUE:
		case CommontypesPackage.SPROPERTY__TYPE:
		case CommontypesPackage.SPROPERTY__RELATIONSHIP_TYPE:
			// For the string features, unsetting goes through eSet with null, so listeners still
			// receive a SET notification.
			eSet(featureID, null);
			return;
		case CommontypesPackage.SPROPERTY__EDITABLE:
		case CommontypesPackage.SPROPERTY__HIDDEN:
		case CommontypesPackage.SPROPERTY__ENCRYPTED:
			// The flags are reset to false, their default, because null cannot be unboxed.
			eSet(featureID, Boolean.FALSE);
			return;
		case CommontypesPackage.SPROPERTY__PARAMETER_LIST:
			getParameterList().clear();
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case CommontypesPackage.SPROPERTY__ID:
			return id != null;
		case CommontypesPackage.SPROPERTY__NAME:
			return name != null;
		case CommontypesPackage.SPROPERTY__CURRENT_VALUE:
			return currentValue != null;
		case CommontypesPackage.SPROPERTY__UPDATED_VALUE:
			return updatedValue != null;
		case CommontypesPackage.SPROPERTY__TYPE:
			return type != null;
		case CommontypesPackage.SPROPERTY__EDITABLE:
			// A flag counts as set only when true, matching the false default that eUnset
			// restores.
			return editable;
		case CommontypesPackage.SPROPERTY__HIDDEN:
			return hidden;
		case CommontypesPackage.SPROPERTY__ENCRYPTED:
			return encrypted;
		case CommontypesPackage.SPROPERTY__RELATIONSHIP_TYPE:
			return relationshipType != null;
		case CommontypesPackage.SPROPERTY__PARAMETER_LIST:
			// An empty parameter list counts as unset, the same as a list that was never created.
			return parameterList != null && !parameterList.isEmpty();
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		// An unresolved proxy shows only the base text.
		if (eIsProxy()) return super.toString();
		// Lists five fields, e.g. " (id: p1, name: host, currentValue: a, updatedValue: b, type:
		// string)". The flags, the relationship type and the parameters are left out.
		return super.toString() + " (id: " + id + ", name: " + name + ", currentValue: " + currentValue
				+ ", updatedValue: " + updatedValue + ", type: " + type + ')';
	}

} //SPropertyImpl
