package com.ibm.datatools.common.proprepos.propertyStore;

import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>Component</b></em>'.
 * <!-- end-user-doc -->
 *
 * <p>
 * The following features are supported:
 * <ul>
 *   <li>{@link com.ibm.datatools.common.proprepos.propertyStore.Component#getCompId <em>Comp Id</em>}</li>
 *   <li>{@link com.ibm.datatools.common.proprepos.propertyStore.Component#isConfigured <em>Configured</em>}</li>
 *   <li>{@link com.ibm.datatools.common.proprepos.propertyStore.Component#getConfigurerURL <em>Configurer URL</em>}</li>
 *   <li>{@link com.ibm.datatools.common.proprepos.propertyStore.Component#getConfigUser <em>Config User</em>}</li>
 *   <li>{@link com.ibm.datatools.common.proprepos.propertyStore.Component#getConfigTime <em>Config Time</em>}</li>
 *   <li>{@link com.ibm.datatools.common.proprepos.propertyStore.Component#getUpdateUser <em>Update User</em>}</li>
 *   <li>{@link com.ibm.datatools.common.proprepos.propertyStore.Component#getUpdateTime <em>Update Time</em>}</li>
 *   <li>{@link com.ibm.datatools.common.proprepos.propertyStore.Component#getVersion <em>Version</em>}</li>
 * </ul>
 * </p>
 *
 * @see com.ibm.datatools.common.proprepos.propertyStore.PropertyStorePackage#getComponent()
 * @model
 * @generated
 */
public interface Component extends EObject
{
  /**
   * Returns the value of the '<em><b>Comp Id</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <p>
   * If the meaning of the '<em>Comp Id</em>' attribute isn't clear,
   * there really should be more of a description here...
   * </p>
   * <!-- end-user-doc -->
   * @return the value of the '<em>Comp Id</em>' attribute.
   * @see #setCompId(String)
   * @see com.ibm.datatools.common.proprepos.propertyStore.PropertyStorePackage#getComponent_CompId()
   * @model id="true"
   * @generated
   */
  String getCompId();

  /**
   * Sets the value of the '{@link com.ibm.datatools.common.proprepos.propertyStore.Component#getCompId <em>Comp Id</em>}' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @param value the new value of the '<em>Comp Id</em>' attribute.
   * @see #getCompId()
   * @generated
   */
  void setCompId(String value);

  /**
   * Returns the value of the '<em><b>Configured</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <p>
   * If the meaning of the '<em>Configured</em>' attribute isn't clear,
   * there really should be more of a description here...
   * </p>
   * <!-- end-user-doc -->
   * @return the value of the '<em>Configured</em>' attribute.
   * @see #setConfigured(boolean)
   * @see com.ibm.datatools.common.proprepos.propertyStore.PropertyStorePackage#getComponent_Configured()
   * @model
   * @generated
   */
  boolean isConfigured();

  /**
   * Sets the value of the '{@link com.ibm.datatools.common.proprepos.propertyStore.Component#isConfigured <em>Configured</em>}' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @param value the new value of the '<em>Configured</em>' attribute.
   * @see #isConfigured()
   * @generated
   */
  void setConfigured(boolean value);

  /**
   * Returns the value of the '<em><b>Configurer URL</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <p>
   * If the meaning of the '<em>Configurer URL</em>' attribute isn't clear,
   * there really should be more of a description here...
   * </p>
   * <!-- end-user-doc -->
   * @return the value of the '<em>Configurer URL</em>' attribute.
   * @see #setConfigurerURL(String)
   * @see com.ibm.datatools.common.proprepos.propertyStore.PropertyStorePackage#getComponent_ConfigurerURL()
   * @model
   * @generated
   */
  String getConfigurerURL();

  /**
   * Sets the value of the '{@link com.ibm.datatools.common.proprepos.propertyStore.Component#getConfigurerURL <em>Configurer URL</em>}' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @param value the new value of the '<em>Configurer URL</em>' attribute.
   * @see #getConfigurerURL()
   * @generated
   */
  void setConfigurerURL(String value);

  /**
   * Returns the value of the '<em><b>Config User</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <p>
   * If the meaning of the '<em>Config User</em>' attribute isn't clear,
   * there really should be more of a description here...
   * </p>
   * <!-- end-user-doc -->
   * @return the value of the '<em>Config User</em>' attribute.
   * @see #setConfigUser(String)
   * @see com.ibm.datatools.common.proprepos.propertyStore.PropertyStorePackage#getComponent_ConfigUser()
   * @model
   * @generated
   */
  String getConfigUser();

  /**
   * Sets the value of the '{@link com.ibm.datatools.common.proprepos.propertyStore.Component#getConfigUser <em>Config User</em>}' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @param value the new value of the '<em>Config User</em>' attribute.
   * @see #getConfigUser()
   * @generated
   */
  void setConfigUser(String value);

  /**
   * Returns the value of the '<em><b>Config Time</b></em>' attribute.
   * The default value is <code>"0"</code>.
   * <!-- begin-user-doc -->
   * <p>
   * If the meaning of the '<em>Config Time</em>' attribute isn't clear,
   * there really should be more of a description here...
   * </p>
   * <!-- end-user-doc -->
   * @return the value of the '<em>Config Time</em>' attribute.
   * @see #setConfigTime(long)
   * @see com.ibm.datatools.common.proprepos.propertyStore.PropertyStorePackage#getComponent_ConfigTime()
   * @model default="0"
   * @generated
   */
  long getConfigTime();

  /**
   * Sets the value of the '{@link com.ibm.datatools.common.proprepos.propertyStore.Component#getConfigTime <em>Config Time</em>}' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @param value the new value of the '<em>Config Time</em>' attribute.
   * @see #getConfigTime()
   * @generated
   */
  void setConfigTime(long value);

  /**
   * Returns the value of the '<em><b>Update User</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <p>
   * If the meaning of the '<em>Update User</em>' attribute isn't clear,
   * there really should be more of a description here...
   * </p>
   * <!-- end-user-doc -->
   * @return the value of the '<em>Update User</em>' attribute.
   * @see #setUpdateUser(String)
   * @see com.ibm.datatools.common.proprepos.propertyStore.PropertyStorePackage#getComponent_UpdateUser()
   * @model
   * @generated
   */
  String getUpdateUser();

  /**
   * Sets the value of the '{@link com.ibm.datatools.common.proprepos.propertyStore.Component#getUpdateUser <em>Update User</em>}' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @param value the new value of the '<em>Update User</em>' attribute.
   * @see #getUpdateUser()
   * @generated
   */
  void setUpdateUser(String value);

  /**
   * Returns the value of the '<em><b>Update Time</b></em>' attribute.
   * The default value is <code>"0"</code>.
   * <!-- begin-user-doc -->
   * <p>
   * If the meaning of the '<em>Update Time</em>' attribute isn't clear,
   * there really should be more of a description here...
   * </p>
   * <!-- end-user-doc -->
   * @return the value of the '<em>Update Time</em>' attribute.
   * @see #setUpdateTime(long)
   * @see com.ibm.datatools.common.proprepos.propertyStore.PropertyStorePackage#getComponent_UpdateTime()
   * @model default="0"
   * @generated
   */
  long getUpdateTime();

  /**
   * Sets the value of the '{@link com.ibm.datatools.common.proprepos.propertyStore.Component#getUpdateTime <em>Update Time</em>}' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @param value the new value of the '<em>Update Time</em>' attribute.
   * @see #getUpdateTime()
   * @generated
   */
  void setUpdateTime(long value);

  /**
   * Returns the value of the '<em><b>Version</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <p>
   * If the meaning of the '<em>Version</em>' attribute isn't clear,
   * there really should be more of a description here...
   * </p>
   * <!-- end-user-doc -->
   * @return the value of the '<em>Version</em>' attribute.
   * @see #setVersion(String)
   * @see com.ibm.datatools.common.proprepos.propertyStore.PropertyStorePackage#getComponent_Version()
   * @model
   * @generated
   */
  String getVersion();

  /**
   * Sets the value of the '{@link com.ibm.datatools.common.proprepos.propertyStore.Component#getVersion <em>Version</em>}' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @param value the new value of the '<em>Version</em>' attribute.
   * @see #getVersion()
   * @generated
   */
  void setVersion(String value);

} // Component
