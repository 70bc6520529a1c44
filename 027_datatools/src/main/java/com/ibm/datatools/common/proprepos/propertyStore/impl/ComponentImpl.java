package com.ibm.datatools.common.proprepos.propertyStore.impl;

import com.ibm.datatools.common.proprepos.propertyStore.Component;
import com.ibm.datatools.common.proprepos.propertyStore.PropertyStorePackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Component</b></em>'.
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.datatools.common.proprepos.propertyStore.impl.ComponentImpl#getCompId <em>Comp Id</em>}</li>
 *   <li>{@link com.ibm.datatools.common.proprepos.propertyStore.impl.ComponentImpl#isConfigured <em>Configured</em>}</li>
 *   <li>{@link com.ibm.datatools.common.proprepos.propertyStore.impl.ComponentImpl#getConfigurerURL <em>Configurer URL</em>}</li>
 *   <li>{@link com.ibm.datatools.common.proprepos.propertyStore.impl.ComponentImpl#getConfigUser <em>Config User</em>}</li>
 *   <li>{@link com.ibm.datatools.common.proprepos.propertyStore.impl.ComponentImpl#getConfigTime <em>Config Time</em>}</li>
 *   <li>{@link com.ibm.datatools.common.proprepos.propertyStore.impl.ComponentImpl#getUpdateUser <em>Update User</em>}</li>
 *   <li>{@link com.ibm.datatools.common.proprepos.propertyStore.impl.ComponentImpl#getUpdateTime <em>Update Time</em>}</li>
 *   <li>{@link com.ibm.datatools.common.proprepos.propertyStore.impl.ComponentImpl#getVersion <em>Version</em>}</li>
 * </ul>
 * </p>
 */
public class ComponentImpl extends EObjectImpl implements Component {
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
	 * The default value of the '{@link #isConfigured() <em>Configured</em>}' attribute.
	 * @see #isConfigured()
	 */
	protected static final boolean CONFIGURED_EDEFAULT = false;

	/**
	 * The cached value of the '{@link #isConfigured() <em>Configured</em>}' attribute.
	 * @see #isConfigured()
	 */
	protected boolean configured = CONFIGURED_EDEFAULT;

	/**
	 * The default value of the '{@link #getConfigurerURL() <em>Configurer URL</em>}' attribute.
	 * @see #getConfigurerURL()
	 */
	protected static final String CONFIGURER_URL_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getConfigurerURL() <em>Configurer URL</em>}' attribute.
	 * @see #getConfigurerURL()
	 */
	protected String configurerURL = CONFIGURER_URL_EDEFAULT;

	/**
	 * The default value of the '{@link #getConfigUser() <em>Config User</em>}' attribute.
	 * @see #getConfigUser()
	 */
	protected static final String CONFIG_USER_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getConfigUser() <em>Config User</em>}' attribute.
	 * @see #getConfigUser()
	 */
	protected String configUser = CONFIG_USER_EDEFAULT;

	/**
	 * The default value of the '{@link #getConfigTime() <em>Config Time</em>}' attribute.
	 * @see #getConfigTime()
	 */
	protected static final long CONFIG_TIME_EDEFAULT = 0L;

	/**
	 * The cached value of the '{@link #getConfigTime() <em>Config Time</em>}' attribute.
	 * @see #getConfigTime()
	 */
	protected long configTime = CONFIG_TIME_EDEFAULT;

	/**
	 * The default value of the '{@link #getUpdateUser() <em>Update User</em>}' attribute.
	 * @see #getUpdateUser()
	 */
	protected static final String UPDATE_USER_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getUpdateUser() <em>Update User</em>}' attribute.
	 * @see #getUpdateUser()
	 */
	protected String updateUser = UPDATE_USER_EDEFAULT;

	/**
	 * The default value of the '{@link #getUpdateTime() <em>Update Time</em>}' attribute.
	 * @see #getUpdateTime()
	 */
	protected static final long UPDATE_TIME_EDEFAULT = 0L;

	/**
	 * The cached value of the '{@link #getUpdateTime() <em>Update Time</em>}' attribute.
	 * @see #getUpdateTime()
	 */
	protected long updateTime = UPDATE_TIME_EDEFAULT;

	/**
	 * The default value of the '{@link #getVersion() <em>Version</em>}' attribute.
	 * @see #getVersion()
	 */
	protected static final String VERSION_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getVersion() <em>Version</em>}' attribute.
	 * @see #getVersion()
	 */
	protected String version = VERSION_EDEFAULT;

	/**
	 * Instances are created only through this package or subclasses, as the constructor is
	 * protected; all attributes start at their EDEFAULT values.
	 */
	protected ComponentImpl() {
		super();
	}

	/**
	 * Ties this object to the COMPONENT metaclass, so reflective access and serialization use its
	 * feature IDs 0 to 7.
	 */
	@Override
	protected EClass eStaticClass() {
		return PropertyStorePackage.Literals.COMPONENT;
	}

	public String getCompId() {
		return compId;
	}

	/**
	 * The old value is captured before assignment so the SET notification carries both old and new
	 * values.
	 */
	public void setCompId(String newCompId) {
		String oldCompId = compId;
		compId = newCompId;
		// Notifications are built only when an adapter is listening, so setting a value costs
		// nothing extra otherwise. A notification is sent even when the new value equals the old
		// one.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0, oldCompId, compId));
	}

	public boolean isConfigured() {
		return configured;
	}

	/**
	 * A boolean feature; its notification carries primitive old and new values, and it reads back
	 * as Boolean through eGet.
	 */
	public void setConfigured(boolean newConfigured) {
		boolean oldConfigured = configured;
		configured = newConfigured;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1, oldConfigured, configured));
	}

	public String getConfigurerURL() {
		return configurerURL;
	}

	public void setConfigurerURL(String newConfigurerURL) {
		String oldConfigurerURL = configurerURL;
		configurerURL = newConfigurerURL;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2, oldConfigurerURL, configurerURL));
	}

	public String getConfigUser() {
		return configUser;
	}

	public void setConfigUser(String newConfigUser) {
		String oldConfigUser = configUser;
		configUser = newConfigUser;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3, oldConfigUser, configUser));
	}

	public long getConfigTime() {
		return configTime;
	}

	/**
	 * Config time is a plain long with a default of 0, so 0 cannot be told apart from an unset
	 * value in eIsSet.
	 */
	public void setConfigTime(long newConfigTime) {
		long oldConfigTime = configTime;
		configTime = newConfigTime;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 4, oldConfigTime, configTime));
	}

	public String getUpdateUser() {
		return updateUser;
	}

	public void setUpdateUser(String newUpdateUser) {
		String oldUpdateUser = updateUser;
		updateUser = newUpdateUser;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 5, oldUpdateUser, updateUser));
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long newUpdateTime) {
		long oldUpdateTime = updateTime;
		updateTime = newUpdateTime;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 6, oldUpdateTime, updateTime));
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String newVersion) {
		String oldVersion = version;
		version = newVersion;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 7, oldVersion, version));
	}

	/**
	 * Reflective getter: IDs 0 to 7 map to this class's attributes, and any other ID is handed to
	 * the superclass, which rejects unknown features.
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case PropertyStorePackage.COMPONENT__COMP_ID:
				return getCompId();
			case PropertyStorePackage.COMPONENT__CONFIGURED:
				// Primitives are boxed because eGet returns Object; the two shared Boolean
				// constants avoid a new object per call.
				return isConfigured() ? Boolean.TRUE : Boolean.FALSE;
			case PropertyStorePackage.COMPONENT__CONFIGURER_URL:
				return getConfigurerURL();
			case PropertyStorePackage.COMPONENT__CONFIG_USER:
				return getConfigUser();
			case PropertyStorePackage.COMPONENT__CONFIG_TIME:
				// Boxed as Long so that eSet can cast it back with (Long) without loss.
				return new Long(getConfigTime());
			case PropertyStorePackage.COMPONENT__UPDATE_USER:
				return getUpdateUser();
			case PropertyStorePackage.COMPONENT__UPDATE_TIME:
				return new Long(getUpdateTime());
			case PropertyStorePackage.COMPONENT__VERSION:
				return getVersion();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * Reflective setter: newValue must already be of the boxed type the case casts to; a wrong
	 * type throws ClassCastException, and null throws NullPointerException for the boolean and
	 * long features.
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case PropertyStorePackage.COMPONENT__COMP_ID:
				setCompId((String)newValue);
				return;
			case PropertyStorePackage.COMPONENT__CONFIGURED:
				setConfigured(((Boolean)newValue).booleanValue());
				return;
			case PropertyStorePackage.COMPONENT__CONFIGURER_URL:
				setConfigurerURL((String)newValue);
				return;
			case PropertyStorePackage.COMPONENT__CONFIG_USER:
				setConfigUser((String)newValue);
				return;
			case PropertyStorePackage.COMPONENT__CONFIG_TIME:
				setConfigTime(((Long)newValue).longValue());
				return;
			case PropertyStorePackage.COMPONENT__UPDATE_USER:
				setUpdateUser((String)newValue);
				return;
			case PropertyStorePackage.COMPONENT__UPDATE_TIME:
				setUpdateTime(((Long)newValue).longValue());
				return;
			case PropertyStorePackage.COMPONENT__VERSION:
				setVersion((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * Restores each feature to its EDEFAULT through the normal setter, so listeners see the reset
	 * as an ordinary SET.
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case PropertyStorePackage.COMPONENT__COMP_ID:
				setCompId(COMP_ID_EDEFAULT);
				return;
			case PropertyStorePackage.COMPONENT__CONFIGURED:
				setConfigured(CONFIGURED_EDEFAULT);
				return;
			case PropertyStorePackage.COMPONENT__CONFIGURER_URL:
				setConfigurerURL(CONFIGURER_URL_EDEFAULT);
				return;
			case PropertyStorePackage.COMPONENT__CONFIG_USER:
				setConfigUser(CONFIG_USER_EDEFAULT);
				return;
			case PropertyStorePackage.COMPONENT__CONFIG_TIME:
				setConfigTime(CONFIG_TIME_EDEFAULT);
				return;
			case PropertyStorePackage.COMPONENT__UPDATE_USER:
				setUpdateUser(UPDATE_USER_EDEFAULT);
				return;
			case PropertyStorePackage.COMPONENT__UPDATE_TIME:
				setUpdateTime(UPDATE_TIME_EDEFAULT);
				return;
			case PropertyStorePackage.COMPONENT__VERSION:
				setVersion(VERSION_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * A feature counts as set only when it differs from its default. For example, a config time of
	 * 0 or a configured value of false reports false, even if explicitly assigned.
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case PropertyStorePackage.COMPONENT__COMP_ID:
				// This null-safe comparison keeps working if a String default is later changed
				// from null to a literal.
				return COMP_ID_EDEFAULT == null ? compId != null : !COMP_ID_EDEFAULT.equals(compId);
			case PropertyStorePackage.COMPONENT__CONFIGURED:
				return configured != CONFIGURED_EDEFAULT;
			case PropertyStorePackage.COMPONENT__CONFIGURER_URL:
				return CONFIGURER_URL_EDEFAULT == null ? configurerURL != null : !CONFIGURER_URL_EDEFAULT.equals(configurerURL);
			case PropertyStorePackage.COMPONENT__CONFIG_USER:
				return CONFIG_USER_EDEFAULT == null ? configUser != null : !CONFIG_USER_EDEFAULT.equals(configUser);
			case PropertyStorePackage.COMPONENT__CONFIG_TIME:
				return configTime != CONFIG_TIME_EDEFAULT;
			case PropertyStorePackage.COMPONENT__UPDATE_USER:
				return UPDATE_USER_EDEFAULT == null ? updateUser != null : !UPDATE_USER_EDEFAULT.equals(updateUser);
			case PropertyStorePackage.COMPONENT__UPDATE_TIME:
				return updateTime != UPDATE_TIME_EDEFAULT;
			case PropertyStorePackage.COMPONENT__VERSION:
				return VERSION_EDEFAULT == null ? version != null : !VERSION_EDEFAULT.equals(version);
		}
		return super.eIsSet(featureID);
	}

	/**
	 * Proxies print only the superclass text, so no unresolved attribute values are shown.
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		// Output has the form "... (compId: X, configured: false, ..., version: null)", and null
		// fields appear as "null".
		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (compId: ");
		result.append(compId);
		result.append(", configured: ");
		result.append(configured);
		result.append(", configurerURL: ");
		result.append(configurerURL);
		result.append(", configUser: ");
		result.append(configUser);
		result.append(", configTime: ");
		result.append(configTime);
		result.append(", updateUser: ");
		result.append(updateUser);
		result.append(", updateTime: ");
		result.append(updateTime);
		result.append(", version: ");
		result.append(version);
		result.append(')');
		return result.toString();
	}

} //ComponentImpl
