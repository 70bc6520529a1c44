/*
 * Extends a property with two lazily created, ordered containment lists: properties and property
 * groups. Because the lists hold containment, adding an element moves it out of its former
 * container, and EMF's removal callback reaches eInverseRemove, which takes it out without further
 * inverse calls. eGet, eSet, eUnset and eIsSet handle the two list features and pass every other
 * feature on to SPropertyImpl, so an SObject also carries all of a property's fields. toXML
 * serializes a copy of the object with its contents.
 */
package com.ibm.datatools.dwe.emf.commontypes.impl;

import com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage;
import com.ibm.datatools.dwe.emf.commontypes.SObject;
import com.ibm.datatools.dwe.emf.commontypes.SProperty;
import com.ibm.datatools.dwe.emf.commontypes.SPropertyGroup;
import com.ibm.datatools.dwe.emf.util.EMFUtil;

import java.util.Collection;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * A property that holds an ordered list of properties and of property groups (saved as "object").
 */
public class SObjectImpl extends SPropertyImpl implements SObject {

	/**
	 * Stays null until getPropertyList is first called. eIsSet reads the field directly so that it
	 * never creates the list.
	 */
	protected EList propertyList = null;

	/**
	 * Created lazily in the same way as propertyList.
	 */
	protected EList groupList = null;

	protected SObjectImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return CommontypesPackage.Literals.SOBJECT;
	}

	public EList getPropertyList() {
		// The list is created on first access, with this object as owner and
		// SOBJECT__PROPERTY_LIST as the feature id, so its notifications and containment links
		// name the correct feature.
		if (propertyList == null)
			propertyList = new EObjectContainmentEList(SProperty.class, this, CommontypesPackage.SOBJECT__PROPERTY_LIST);
		return propertyList;
	}

	public EList getGroupList() {
		if (groupList == null)
			groupList = new EObjectContainmentEList(SPropertyGroup.class, this, CommontypesPackage.SOBJECT__GROUP_LIST);
		return groupList;
	}

	/**
	 * The XMI text of this object with all it contains. A copy is written, so this object stays in
	 * its own container and resource.
	 */
	public String toXML() {
		// Serializes the copy, so the live object is not detached from its place by the save.
		return EMFUtil.saveEObjectToXMIString(EcoreUtil.copy(this), null);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
		case CommontypesPackage.SOBJECT__PROPERTY_LIST:
			// basicRemove takes the element out without calling back into it, since the element
			// has already changed its own side.
			return ((InternalEList)getPropertyList()).basicRemove(otherEnd, msgs);
		case CommontypesPackage.SOBJECT__GROUP_LIST:
			return ((InternalEList)getGroupList()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case CommontypesPackage.SOBJECT__PROPERTY_LIST:
			return getPropertyList();
		case CommontypesPackage.SOBJECT__GROUP_LIST:
			return getGroupList();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case CommontypesPackage.SOBJECT__PROPERTY_LIST:
		case CommontypesPackage.SOBJECT__GROUP_LIST:
			// Going through eGet makes sure the list exists before it is cleared.
			EList list = (EList)eGet(featureID, true, true);
			list.clear();
			// The list's contents are replaced in order. newValue must be a Collection of the
			// list's element type.
			list.addAll((Collection)newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case CommontypesPackage.SOBJECT__PROPERTY_LIST:
			getPropertyList().clear();
			return;
		case CommontypesPackage.SOBJECT__GROUP_LIST:
			getGroupList().clear();
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case CommontypesPackage.SOBJECT__PROPERTY_LIST:
			// An empty list reports as unset, just like a list that was never created.
			return propertyList != null && !propertyList.isEmpty();
		case CommontypesPackage.SOBJECT__GROUP_LIST:
			return groupList != null && !groupList.isEmpty();
		}
		return super.eIsSet(featureID);
	}

} //SObjectImpl
