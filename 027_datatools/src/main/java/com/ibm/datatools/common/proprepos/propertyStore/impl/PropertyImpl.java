package com.ibm.datatools.common.proprepos.propertyStore.impl;

import com.ibm.datatools.common.proprepos.propertyStore.Property;
import com.ibm.datatools.common.proprepos.propertyStore.PropertyStorePackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Property</b></em>'.
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.datatools.common.proprepos.propertyStore.impl.PropertyImpl#getCompId <em>Comp Id</em>}</li>
 *   <li>{@link com.ibm.datatools.common.proprepos.propertyStore.impl.PropertyImpl#getGroupId <em>Group Id</em>}</li>
 *   <li>{@link com.ibm.datatools.common.proprepos.propertyStore.impl.PropertyImpl#getKey <em>Key</em>}</li>
 *   <li>{@link com.ibm.datatools.common.proprepos.propertyStore.impl.PropertyImpl#getSequence <em>Sequence</em>}</li>
 *   <li>{@link com.ibm.datatools.common.proprepos.propertyStore.impl.PropertyImpl#getValue <em>Value</em>}</li>
 * </ul>
 * </p>
 */
public class PropertyImpl extends EObjectImpl implements Property {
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
	 * The default value of the '{@link #getKey() <em>Key</em>}' attribute.
	 * @see #getKey()
	 */
	protected static final String KEY_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getKey() <em>Key</em>}' attribute.
	 * @see #getKey()
	 */
	protected String key = KEY_EDEFAULT;

	/**
	 * The default value of the '{@link #getSequence() <em>Sequence</em>}' attribute.
	 * @see #getSequence()
	 */
	protected static final int SEQUENCE_EDEFAULT = 0;

	/**
	 * The cached value of the '{@link #getSequence() <em>Sequence</em>}' attribute.
	 * @see #getSequence()
	 */
	protected int sequence = SEQUENCE_EDEFAULT;

	/**
	 * The default value of the '{@link #getValue() <em>Value</em>}' attribute.
	 * @see #getValue()
	 */
	protected static final String VALUE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getValue() <em>Value</em>}' attribute.
	 * @see #getValue()
	 */
	protected String value = VALUE_EDEFAULT;

	/**
	 * Instances are created only through the package or subclasses; strings start out null and
	 * sequence starts at 0.
	 */
	protected PropertyImpl() {
		super();
	}

	/**
	 * Ties this object to the PROPERTY metaclass, whose feature IDs 0 to 4 are compId, groupId,
	 * key, sequence and value.
	 */
	@Override
	protected EClass eStaticClass() {
		return PropertyStorePackage.Literals.PROPERTY;
	}

	public String getCompId() {
		return compId;
	}

	public void setCompId(String newCompId) {
		String oldCompId = compId;
		compId = newCompId;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0, oldCompId, compId));
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String newGroupId) {
		String oldGroupId = groupId;
		groupId = newGroupId;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1, oldGroupId, groupId));
	}

	public String getKey() {
		return key;
	}

	public void setKey(String newKey) {
		String oldKey = key;
		key = newKey;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2, oldKey, key));
	}

	public int getSequence() {
		return sequence;
	}

	/**
	 * An int feature; a sequence of 0 is indistinguishable from unset in eIsSet.
	 */
	public void setSequence(int newSequence) {
		int oldSequence = sequence;
		sequence = newSequence;
		// Notifications are built only when an adapter is listening, and are sent even if the
		// value did not change.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3, oldSequence, sequence));
	}

	public String getKey_2() {
		return getKey();
	}

	public String getValue_2() {
		return getValue();
	}

	public String getValue() {
		return value;
	}

	public void setValue(String newValue) {
		String oldValue = value;
		value = newValue;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 4, oldValue, value));
	}

	/**
	 * Reflective getter; sequence is boxed as Integer to match the cast used in eSet.
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case PropertyStorePackage.PROPERTY__COMP_ID:
				return getCompId();
			case PropertyStorePackage.PROPERTY__GROUP_ID:
				return getGroupId();
			case PropertyStorePackage.PROPERTY__KEY:
				return getKey();
			case PropertyStorePackage.PROPERTY__SEQUENCE:
				return new Integer(getSequence());
			case PropertyStorePackage.PROPERTY__VALUE:
				return getValue();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * For sequence, newValue must be a non-null Integer. A null causes NullPointerException, and a
	 * Long causes ClassCastException.
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case PropertyStorePackage.PROPERTY__COMP_ID:
				setCompId((String)newValue);
				return;
			case PropertyStorePackage.PROPERTY__GROUP_ID:
				setGroupId((String)newValue);
				return;
			case PropertyStorePackage.PROPERTY__KEY:
				setKey((String)newValue);
				return;
			case PropertyStorePackage.PROPERTY__SEQUENCE:
				setSequence(((Integer)newValue).intValue());
				return;
			case PropertyStorePackage.PROPERTY__VALUE:
				setValue((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * Resets through the setters, so each reset sends a normal SET notification.
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case PropertyStorePackage.PROPERTY__COMP_ID:
				setCompId(COMP_ID_EDEFAULT);
				return;
			case PropertyStorePackage.PROPERTY__GROUP_ID:
				setGroupId(GROUP_ID_EDEFAULT);
				return;
			case PropertyStorePackage.PROPERTY__KEY:
				setKey(KEY_EDEFAULT);
				return;
			case PropertyStorePackage.PROPERTY__SEQUENCE:
				setSequence(SEQUENCE_EDEFAULT);
				return;
			case PropertyStorePackage.PROPERTY__VALUE:
				setValue(VALUE_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * Set means different from default. For example, sequence 0 or a null value reports false.
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case PropertyStorePackage.PROPERTY__COMP_ID:
				return COMP_ID_EDEFAULT == null ? compId != null : !COMP_ID_EDEFAULT.equals(compId);
			case PropertyStorePackage.PROPERTY__GROUP_ID:
				return GROUP_ID_EDEFAULT == null ? groupId != null : !GROUP_ID_EDEFAULT.equals(groupId);
			case PropertyStorePackage.PROPERTY__KEY:
				return KEY_EDEFAULT == null ? key != null : !KEY_EDEFAULT.equals(key);
			case PropertyStorePackage.PROPERTY__SEQUENCE:
				return sequence != SEQUENCE_EDEFAULT;
			case PropertyStorePackage.PROPERTY__VALUE:
				return VALUE_EDEFAULT == null ? value != null : !VALUE_EDEFAULT.equals(value);
		}
		return super.eIsSet(featureID);
	}

	/**
	 * Output has the form "... (compId: A, groupId: B, key: K, sequence: 0, value: V)"; proxies
	 * print only the superclass text.
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (compId: ");
		result.append(compId);
		result.append(", groupId: ");
		result.append(groupId);
		result.append(", key: ");
		result.append(key);
		result.append(", sequence: ");
		result.append(sequence);
		result.append(", value: ");
		result.append(value);
		result.append(')');
		return result.toString();
	}

} //PropertyImpl
