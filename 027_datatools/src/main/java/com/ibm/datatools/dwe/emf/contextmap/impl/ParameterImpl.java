/*
 * Plain data object with five String attributes: key, name, value, label and comments. Each setter
 * stores the new string and, when listeners are attached, sends a SET notification tagged with the
 * attribute's position 0 to 4. The reflective switches map the ContextmapPackage feature IDs onto
 * the same accessors, so generic EMF editing and the typed API behave alike. No setter compares
 * old and new values or checks its input, and null is the unset state of every attribute.
 */
package com.ibm.datatools.dwe.emf.contextmap.impl;

import com.ibm.datatools.dwe.emf.contextmap.ContextmapPackage;
import com.ibm.datatools.dwe.emf.contextmap.Parameter;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Parameter</b></em>': a keyed, named String value
 * with a label and comments (features 0 to 4 in that order).
 */
public class ParameterImpl extends EObjectImpl implements Parameter {
	protected String key = null;

	protected String name = null;

	protected String value = null;

	protected String label = null;

	protected String comments = null;

	protected ParameterImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ContextmapPackage.Literals.PARAMETER;
	}

	/**
	 * Reader for the key field under the name getKey_2; setKey writes it, and eGet reads it
	 * through this method.
	 */
	public String getKey_2() {
		return key;
	}

	public void setKey(String newKey) {
		String oldKey = key;
		key = newKey;
		// The notification tags the key as feature 0; name, value, label and comments follow as 1
		// to 4.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0, oldKey, key));
	}

	public String getName() {
		return name;
	}

	public void setName(String newName) {
		String oldName = name;
		name = newName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1, oldName, name));
	}

	/**
	 * getValue_2 reads the value field; setValue is its writer, and the reflective switches use
	 * both.
	 */
	public String getValue_2() {
		return value;
	}

	public void setValue(String newValue) {
		String oldValue = value;
		value = newValue;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2, oldValue, value));
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String newLabel) {
		String oldLabel = label;
		label = newLabel;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3, oldLabel, label));
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String newComments) {
		String oldComments = comments;
		comments = newComments;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 4, oldComments, comments));
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case ContextmapPackage.PARAMETER__KEY:
				return getKey_2();
			case ContextmapPackage.PARAMETER__NAME:
				return getName();
			case ContextmapPackage.PARAMETER__VALUE:
				return getValue_2();
			case ContextmapPackage.PARAMETER__LABEL:
				return getLabel();
			case ContextmapPackage.PARAMETER__COMMENTS:
				return getComments();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		// A non-String newValue fails its cast with ClassCastException before any field changes.
		switch (featureID) {
			case ContextmapPackage.PARAMETER__KEY:
				setKey((String)newValue);
				return;
			case ContextmapPackage.PARAMETER__NAME:
				setName((String)newValue);
				return;
			case ContextmapPackage.PARAMETER__VALUE:
				setValue((String)newValue);
				return;
			case ContextmapPackage.PARAMETER__LABEL:
				setLabel((String)newValue);
				return;
			case ContextmapPackage.PARAMETER__COMMENTS:
				setComments((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		// Unsetting goes through the setter with null, so listeners receive a SET notification to
		// null rather than an UNSET one.
		switch (featureID) {
			case ContextmapPackage.PARAMETER__KEY:
				setKey(null);
				return;
			case ContextmapPackage.PARAMETER__NAME:
				setName(null);
				return;
			case ContextmapPackage.PARAMETER__VALUE:
				setValue(null);
				return;
			case ContextmapPackage.PARAMETER__LABEL:
				setLabel(null);
				return;
			case ContextmapPackage.PARAMETER__COMMENTS:
				setComments(null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		// Each attribute is set exactly when it is non-null; an empty string counts as set.
		switch (featureID) {
			case ContextmapPackage.PARAMETER__KEY:
				return key != null;
			case ContextmapPackage.PARAMETER__NAME:
				return name != null;
			case ContextmapPackage.PARAMETER__VALUE:
				return value != null;
			case ContextmapPackage.PARAMETER__LABEL:
				return label != null;
			case ContextmapPackage.PARAMETER__COMMENTS:
				return comments != null;
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		// For a proxy, only the superclass form is printed, without the attribute list.
		if (eIsProxy()) return super.toString();
		// For key k, name n, value v and no label or comments, the suffix reads " (key: k, name:
		// n, value: v, label: null, comments: null)".
		return super.toString() + " (key: " + key + ", name: " + name + ", value: " + value //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ ", label: " + label + ", comments: " + comments + ')'; //$NON-NLS-1$ //$NON-NLS-2$
	}

} //ParameterImpl
