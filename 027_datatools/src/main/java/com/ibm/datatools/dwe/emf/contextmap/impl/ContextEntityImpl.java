/*
 * Holds one context-map entity's state: a hidden flag, an entity ID string, an editable flag, a
 * contained list of Parameter objects, and localized label and description strings. The typed
 * setters keep the old value and notify listeners only when some are attached. The reflective
 * eGet, eSet, eUnset and eIsSet methods route feature IDs onto those same getters and setters, so
 * both paths share one set of fields. The parameter list is built on first access and owns its
 * members. The localized getters run ContextMapUtil.doi18n on this entity before each read.
 */
package com.ibm.datatools.dwe.emf.contextmap.impl;

import com.ibm.datatools.dwe.emf.contextmap.ContextEntity;
import com.ibm.datatools.dwe.emf.contextmap.ContextmapPackage;
import com.ibm.datatools.dwe.emf.contextmap.Parameter;
import com.ibm.datatools.dwe.emf.util.ContextMapUtil;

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
 * An implementation of the model object '
 * <em><b>Context Entity</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 * <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.ContextEntityImpl#isHidden
 * <em>Hidden</em>}</li>
 * <li>
 * {@link com.ibm.datatools.dwe.emf.contextmap.impl.ContextEntityImpl#getEntityID
 * <em>Entity ID</em>}</li>
 * <li>
 * {@link com.ibm.datatools.dwe.emf.contextmap.impl.ContextEntityImpl#getParameterList
 * <em>Parameter List</em>}</li>
 * <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.ContextEntityImpl#isEditable
 * <em>Editable</em>}</li>
 * </ul>
 * 
 */
public class ContextEntityImpl extends EObjectImpl implements ContextEntity {

	/**
	 * The constructor is protected, so instances come from the package's factory or from
	 * subclasses. A new entity starts with hidden false, a null entityID, editable true and no
	 * parameter list.
	 */
	protected ContextEntityImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ContextmapPackage.Literals.CONTEXT_ENTITY;
	}

	/**
	 * The default value of the '{@link #isHidden() <em>Hidden</em> }
	 * 
	 * @see #isHidden()
	 */
	protected static final boolean HIDDEN_EDEFAULT = false;

	/**
	 * The cached value of the '{@link #isHidden() <em>Hidden</em> }
	 * 
	 * @see #isHidden()
	 */
	protected boolean hidden = HIDDEN_EDEFAULT;

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean newHidden) {
		// The old value is captured before the assignment so the SET notification carries both
		// values. With no listeners attached, eNotificationRequired is false and no notification
		// object is built.
		boolean oldHidden = hidden;
		hidden = newHidden;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0, oldHidden, hidden));
	}

	/**
	 * The default value of the '{@link #getEntityID() <em>Entity ID</em> }
	 * 
	 * @see #getEntityID()
	 */
	protected static final String ENTITY_ID_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getEntityID() <em>Entity ID</em> }
	 * 
	 * @see #getEntityID()
	 */
	protected String entityID = ENTITY_ID_EDEFAULT;

	public String getEntityID() {
		return entityID;
	}

	public void setEntityID(String newEntityID) {
		String oldEntityID = entityID;
		entityID = newEntityID;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1, oldEntityID, entityID));
	}

	/**
	 * The cached value of the '{@link #getParameterList() <em>Parameter List</em> }
	 * 
	 * @see #getParameterList()
	 */
	protected EList parameterList = null;

	public EList getParameterList() {
		if (parameterList == null) {
			// The list is created lazily, so this field stays null until the first call. Because
			// it is a containment list, adding a Parameter makes this entity its container, and
			// the number 2 is the feature ID the list reports for itself.
			parameterList = new EObjectContainmentEList(Parameter.class, this, 2);
		}
		return parameterList;
	}

	/**
	 * The default value of the '{@link #isEditable() <em>Editable</em> }
	 * 
	 * @see #isEditable()
	 */
	protected static final boolean EDITABLE_EDEFAULT = true;

	/**
	 * The cached value of the '{@link #isEditable() <em>Editable</em> }
	 * 
	 * @see #isEditable()
	 */
	protected boolean editable = EDITABLE_EDEFAULT;

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean newEditable) {
		boolean oldEditable = editable;
		editable = newEditable;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3, oldEditable, editable));
	}

	/**
	 * This runs when a contained parameter is detached from the other side. basicRemove takes it
	 * out of the list without another inverse call. Other feature IDs fall through to the
	 * superclass.
	 */
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case ContextmapPackage.CONTEXT_ENTITY__PARAMETER_LIST:
				return ((InternalEList) getParameterList()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case ContextmapPackage.CONTEXT_ENTITY__HIDDEN:
				// eGet returns Object, so boolean features come back as the shared Boolean
				// constants.
				return isHidden() ? Boolean.TRUE : Boolean.FALSE;
			case ContextmapPackage.CONTEXT_ENTITY__ENTITY_ID:
				return getEntityID();
			case ContextmapPackage.CONTEXT_ENTITY__PARAMETER_LIST:
				return getParameterList();
			case ContextmapPackage.CONTEXT_ENTITY__EDITABLE:
				return isEditable() ? Boolean.TRUE : Boolean.FALSE;
		}
		return super.eGet(featureID, resolve, coreType);
	}

	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case ContextmapPackage.CONTEXT_ENTITY__HIDDEN:
				// A null newValue fails here with a NullPointerException when it is unboxed, and a
				// non-Boolean value fails the cast.
				setHidden(((Boolean) newValue).booleanValue());
				return;
			case ContextmapPackage.CONTEXT_ENTITY__ENTITY_ID:
				setEntityID((String) newValue);
				return;
			case ContextmapPackage.CONTEXT_ENTITY__PARAMETER_LIST:
				// Replacing the list means clear and then addAll, so the old parameters leave this
				// container first. newValue must be a Collection or the cast throws
				// ClassCastException.
				getParameterList().clear();
				getParameterList().addAll((Collection) newValue);
				return;
			case ContextmapPackage.CONTEXT_ENTITY__EDITABLE:
				setEditable(((Boolean) newValue).booleanValue());
				return;
		}
		super.eSet(featureID, newValue);
	}

	public void eUnset(int featureID) {
		switch (featureID) {
			case ContextmapPackage.CONTEXT_ENTITY__HIDDEN:
				setHidden(HIDDEN_EDEFAULT);
				return;
			case ContextmapPackage.CONTEXT_ENTITY__ENTITY_ID:
				setEntityID(ENTITY_ID_EDEFAULT);
				return;
			case ContextmapPackage.CONTEXT_ENTITY__PARAMETER_LIST:
				// Unset empties the list but keeps the list object, and eIsSet then reports it as
				// not set.
				getParameterList().clear();
				return;
			case ContextmapPackage.CONTEXT_ENTITY__EDITABLE:
				setEditable(EDITABLE_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case ContextmapPackage.CONTEXT_ENTITY__HIDDEN:
				// A flag counts as set only when it differs from its default. For example, hidden
				// true reports set, editable false reports set, and editable true reports unset.
				return hidden != HIDDEN_EDEFAULT;
			case ContextmapPackage.CONTEXT_ENTITY__ENTITY_ID:
				// With a null default this reduces to entityID != null. The equals branch applies
				// only to a non-null default.
				return ENTITY_ID_EDEFAULT == null ? entityID != null : !ENTITY_ID_EDEFAULT.equals(entityID);
			case ContextmapPackage.CONTEXT_ENTITY__PARAMETER_LIST:
				// The field is read directly, so a list never created and a list created but empty
				// both count as unset, and nothing gets allocated by the check.
				return parameterList != null && !parameterList.isEmpty();
			case ContextmapPackage.CONTEXT_ENTITY__EDITABLE:
				return editable != EDITABLE_EDEFAULT;
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		// A proxy prints only the base description. A fresh entity prints its base text followed
		// by " (hidden: false, entityID: null, editable: true)", and the parameter list is never
		// included.
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (hidden: ");
		result.append(hidden);
		result.append(", entityID: ");
		result.append(entityID);
		result.append(", editable: ");
		result.append(editable);
		result.append(')');
		return result.toString();
	}

	protected String i18nLabel = null;

	protected String i18nDesc = null;

	protected boolean i18ned = false;

	/**
	 * Both i18n getters call this before reading their field, so they return whatever i18nLabel or
	 * i18nDesc hold after ContextMapUtil.doi18n has run on this entity.
	 */
	protected void doI18n() {
		ContextMapUtil.doi18n(this);
	}

	public String getI18nDesc() {
		doI18n();
		return i18nDesc;
	}

	public void setI18nDesc(String desc) {
		this.i18nDesc = desc;
	}

	/**
	 * Within this class only setI18ned changes this flag, and doI18n does not consult it here.
	 */
	public boolean isI18ned() {
		return i18ned;
	}

	public void setI18ned(boolean i18ned) {
		this.i18ned = i18ned;
	}

	public String getI18nLabel() {
		doI18n();
		return i18nLabel;
	}

	public void setI18nLabel(String label) {
		this.i18nLabel = label;
	}

	/**
	 * Both key getters return null in this class.
	 */
	public String getDescriptionKey() {
		return null;
	}

	public String getLabelKey() {
		return null;
	}

} //ContextEntityImpl
