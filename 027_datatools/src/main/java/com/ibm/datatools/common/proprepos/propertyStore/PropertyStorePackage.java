package com.ibm.datatools.common.proprepos.propertyStore;

import com.ibm.datatools.common.proprepos.propertyStore.impl.PropertyStorePackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * <!-- begin-user-doc -->
 * The <b>Package</b> for the model.
 * It contains accessors for the meta objects to represent
 * <ul>
 *   <li>each class,</li>
 *   <li>each feature of each class,</li>
 *   <li>each enum,</li>
 *   <li>and each data type</li>
 * </ul>
 * <!-- end-user-doc -->
 * @see com.ibm.datatools.common.proprepos.propertyStore.PropertyStoreFactory
 * @model kind="package"
 * @generated
 */
public interface PropertyStorePackage extends EPackage
{
  /**
   * The package name.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   */
  String eNAME = "propertyStore";

  /**
   * The package namespace URI.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   */
  String eNS_URI = "com.ibm.datatools.common.proprepos.nsuri";

  /**
   * The package namespace name.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   */
  String eNS_PREFIX = "propertyStore";

  /**
   * The singleton instance of the package.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   */
  PropertyStorePackage eINSTANCE = PropertyStorePackageImpl.init();

  /**
   * The meta object id for the '{@link com.ibm.datatools.common.proprepos.propertyStore.impl.ComponentImpl <em>Component</em>}' class.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @see com.ibm.datatools.common.proprepos.propertyStore.impl.ComponentImpl
   * @see com.ibm.datatools.common.proprepos.propertyStore.impl.PropertyStorePackageImpl#getComponent()
   * @generated
   */
  int COMPONENT = 0;

  /**
   * The feature id for the '<em><b>Comp Id</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int COMPONENT__COMP_ID = 0;

  /**
   * The feature id for the '<em><b>Configured</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int COMPONENT__CONFIGURED = 1;

  /**
   * The feature id for the '<em><b>Configurer URL</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int COMPONENT__CONFIGURER_URL = 2;

  /**
   * The feature id for the '<em><b>Config User</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int COMPONENT__CONFIG_USER = 3;

  /**
   * The feature id for the '<em><b>Config Time</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int COMPONENT__CONFIG_TIME = 4;

  /**
   * The feature id for the '<em><b>Update User</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int COMPONENT__UPDATE_USER = 5;

  /**
   * The feature id for the '<em><b>Update Time</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int COMPONENT__UPDATE_TIME = 6;

  /**
   * The feature id for the '<em><b>Version</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int COMPONENT__VERSION = 7;

  /**
   * The number of structural features of the '<em>Component</em>' class.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int COMPONENT_FEATURE_COUNT = 8;

  /**
   * The meta object id for the '{@link com.ibm.datatools.common.proprepos.propertyStore.impl.PropertyImpl <em>Property</em>}' class.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @see com.ibm.datatools.common.proprepos.propertyStore.impl.PropertyImpl
   * @see com.ibm.datatools.common.proprepos.propertyStore.impl.PropertyStorePackageImpl#getProperty()
   * @generated
   */
  int PROPERTY = 1;

  /**
   * The feature id for the '<em><b>Comp Id</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int PROPERTY__COMP_ID = 0;

  /**
   * The feature id for the '<em><b>Group Id</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int PROPERTY__GROUP_ID = 1;

  /**
   * The feature id for the '<em><b>Key</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int PROPERTY__KEY = 2;

  /**
   * The feature id for the '<em><b>Sequence</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int PROPERTY__SEQUENCE = 3;

  /**
   * The feature id for the '<em><b>Value</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int PROPERTY__VALUE = 4;

  /**
   * The number of structural features of the '<em>Property</em>' class.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int PROPERTY_FEATURE_COUNT = 5;

  /**
   * The meta object id for the '{@link com.ibm.datatools.common.proprepos.propertyStore.impl.ConfigComponentImpl <em>Config Component</em>}' class.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @see com.ibm.datatools.common.proprepos.propertyStore.impl.ConfigComponentImpl
   * @see com.ibm.datatools.common.proprepos.propertyStore.impl.PropertyStorePackageImpl#getConfigComponent()
   * @generated
   */
  int CONFIG_COMPONENT = 2;

  /**
   * The feature id for the '<em><b>Comp Id</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int CONFIG_COMPONENT__COMP_ID = COMPONENT__COMP_ID;

  /**
   * The feature id for the '<em><b>Configured</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int CONFIG_COMPONENT__CONFIGURED = COMPONENT__CONFIGURED;

  /**
   * The feature id for the '<em><b>Configurer URL</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int CONFIG_COMPONENT__CONFIGURER_URL = COMPONENT__CONFIGURER_URL;

  /**
   * The feature id for the '<em><b>Config User</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int CONFIG_COMPONENT__CONFIG_USER = COMPONENT__CONFIG_USER;

  /**
   * The feature id for the '<em><b>Config Time</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int CONFIG_COMPONENT__CONFIG_TIME = COMPONENT__CONFIG_TIME;

  /**
   * The feature id for the '<em><b>Update User</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int CONFIG_COMPONENT__UPDATE_USER = COMPONENT__UPDATE_USER;

  /**
   * The feature id for the '<em><b>Update Time</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int CONFIG_COMPONENT__UPDATE_TIME = COMPONENT__UPDATE_TIME;

  /**
   * The feature id for the '<em><b>Version</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int CONFIG_COMPONENT__VERSION = COMPONENT__VERSION;

  /**
   * The feature id for the '<em><b>Property Entry Map</b></em>' containment reference list.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int CONFIG_COMPONENT__PROPERTY_ENTRY_MAP = COMPONENT_FEATURE_COUNT + 0;

  /**
   * The feature id for the '<em><b>Group Property Entry Map</b></em>' containment reference list.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int CONFIG_COMPONENT__GROUP_PROPERTY_ENTRY_MAP = COMPONENT_FEATURE_COUNT + 1;

  /**
   * The number of structural features of the '<em>Config Component</em>' class.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int CONFIG_COMPONENT_FEATURE_COUNT = COMPONENT_FEATURE_COUNT + 2;

  /**
   * The meta object id for the '{@link com.ibm.datatools.common.proprepos.propertyStore.impl.PropertyEntryImpl <em>Property Entry</em>}' class.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @see com.ibm.datatools.common.proprepos.propertyStore.impl.PropertyEntryImpl
   * @see com.ibm.datatools.common.proprepos.propertyStore.impl.PropertyStorePackageImpl#getPropertyEntry()
   * @generated
   */
  int PROPERTY_ENTRY = 3;

  /**
   * The feature id for the '<em><b>Key</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int PROPERTY_ENTRY__KEY = 0;

  /**
   * The feature id for the '<em><b>Value</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int PROPERTY_ENTRY__VALUE = 1;

  /**
   * The feature id for the '<em><b>Group Property Entry</b></em>' reference list.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int PROPERTY_ENTRY__GROUP_PROPERTY_ENTRY = 2;

  /**
   * The number of structural features of the '<em>Property Entry</em>' class.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int PROPERTY_ENTRY_FEATURE_COUNT = 3;

  /**
   * The meta object id for the '{@link com.ibm.datatools.common.proprepos.propertyStore.impl.GroupPropertyEntryImpl <em>Group Property Entry</em>}' class.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @see com.ibm.datatools.common.proprepos.propertyStore.impl.GroupPropertyEntryImpl
   * @see com.ibm.datatools.common.proprepos.propertyStore.impl.PropertyStorePackageImpl#getGroupPropertyEntry()
   * @generated
   */
  int GROUP_PROPERTY_ENTRY = 4;

  /**
   * The feature id for the '<em><b>Key</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int GROUP_PROPERTY_ENTRY__KEY = 0;

  /**
   * The feature id for the '<em><b>Config Component</b></em>' container reference.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int GROUP_PROPERTY_ENTRY__CONFIG_COMPONENT = 1;

  /**
   * The feature id for the '<em><b>Value</b></em>' containment reference list.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int GROUP_PROPERTY_ENTRY__VALUE = 2;

  /**
   * The number of structural features of the '<em>Group Property Entry</em>' class.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int GROUP_PROPERTY_ENTRY_FEATURE_COUNT = 3;

  /**
   * The meta object id for the '{@link com.ibm.datatools.common.proprepos.propertyStore.impl.PropertyGroupImpl <em>Property Group</em>}' class.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @see com.ibm.datatools.common.proprepos.propertyStore.impl.PropertyGroupImpl
   * @see com.ibm.datatools.common.proprepos.propertyStore.impl.PropertyStorePackageImpl#getPropertyGroup()
   * @generated
   */
  int PROPERTY_GROUP = 5;

  /**
   * The feature id for the '<em><b>Comp Id</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int PROPERTY_GROUP__COMP_ID = 0;

  /**
   * The feature id for the '<em><b>Group Id</b></em>' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int PROPERTY_GROUP__GROUP_ID = 1;

  /**
   * The number of structural features of the '<em>Property Group</em>' class.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  int PROPERTY_GROUP_FEATURE_COUNT = 2;

  /**
   * The meta object id for the '<em>long</em>' data type.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @see com.ibm.datatools.common.proprepos.propertyStore.impl.PropertyStorePackageImpl#getlong()
   * @generated
   */
  int LONG = 6;


  /**
   * Returns the meta object for class '{@link com.ibm.datatools.common.proprepos.propertyStore.Component <em>Component</em>}'.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the meta object for class '<em>Component</em>'.
   * @see com.ibm.datatools.common.proprepos.propertyStore.Component
   * @generated
   */
  EClass getComponent();

  /**
   * Returns the meta object for the attribute '{@link com.ibm.datatools.common.proprepos.propertyStore.Component#getCompId <em>Comp Id</em>}'.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the meta object for the attribute '<em>Comp Id</em>'.
   * @see com.ibm.datatools.common.proprepos.propertyStore.Component#getCompId()
   * @see #getComponent()
   * @generated
   */
  EAttribute getComponent_CompId();

  /**
   * Returns the meta object for the attribute '{@link com.ibm.datatools.common.proprepos.propertyStore.Component#isConfigured <em>Configured</em>}'.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the meta object for the attribute '<em>Configured</em>'.
   * @see com.ibm.datatools.common.proprepos.propertyStore.Component#isConfigured()
   * @see #getComponent()
   * @generated
   */
  EAttribute getComponent_Configured();

  /**
   * Returns the meta object for the attribute '{@link com.ibm.datatools.common.proprepos.propertyStore.Component#getConfigurerURL <em>Configurer URL</em>}'.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the meta object for the attribute '<em>Configurer URL</em>'.
   * @see com.ibm.datatools.common.proprepos.propertyStore.Component#getConfigurerURL()
   * @see #getComponent()
   * @generated
   */
  EAttribute getComponent_ConfigurerURL();

  /**
   * Returns the meta object for the attribute '{@link com.ibm.datatools.common.proprepos.propertyStore.Component#getConfigUser <em>Config User</em>}'.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the meta object for the attribute '<em>Config User</em>'.
   * @see com.ibm.datatools.common.proprepos.propertyStore.Component#getConfigUser()
   * @see #getComponent()
   * @generated
   */
  EAttribute getComponent_ConfigUser();

  /**
   * Returns the meta object for the attribute '{@link com.ibm.datatools.common.proprepos.propertyStore.Component#getConfigTime <em>Config Time</em>}'.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the meta object for the attribute '<em>Config Time</em>'.
   * @see com.ibm.datatools.common.proprepos.propertyStore.Component#getConfigTime()
   * @see #getComponent()
   * @generated
   */
  EAttribute getComponent_ConfigTime();

  /**
   * Returns the meta object for the attribute '{@link com.ibm.datatools.common.proprepos.propertyStore.Component#getUpdateUser <em>Update User</em>}'.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the meta object for the attribute '<em>Update User</em>'.
   * @see com.ibm.datatools.common.proprepos.propertyStore.Component#getUpdateUser()
   * @see #getComponent()
   * @generated
   */
  EAttribute getComponent_UpdateUser();

  /**
   * Returns the meta object for the attribute '{@link com.ibm.datatools.common.proprepos.propertyStore.Component#getUpdateTime <em>Update Time</em>}'.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the meta object for the attribute '<em>Update Time</em>'.
   * @see com.ibm.datatools.common.proprepos.propertyStore.Component#getUpdateTime()
   * @see #getComponent()
   * @generated
   */
  EAttribute getComponent_UpdateTime();

  /**
   * Returns the meta object for the attribute '{@link com.ibm.datatools.common.proprepos.propertyStore.Component#getVersion <em>Version</em>}'.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the meta object for the attribute '<em>Version</em>'.
   * @see com.ibm.datatools.common.proprepos.propertyStore.Component#getVersion()
   * @see #getComponent()
   * @generated
   */
  EAttribute getComponent_Version();

  /**
   * Returns the meta object for class '{@link com.ibm.datatools.common.proprepos.propertyStore.Property <em>Property</em>}'.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the meta object for class '<em>Property</em>'.
   * @see com.ibm.datatools.common.proprepos.propertyStore.Property
   * @generated
   */
  EClass getProperty();

  /**
   * Returns the meta object for the attribute '{@link com.ibm.datatools.common.proprepos.propertyStore.Property#getCompId <em>Comp Id</em>}'.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the meta object for the attribute '<em>Comp Id</em>'.
   * @see com.ibm.datatools.common.proprepos.propertyStore.Property#getCompId()
   * @see #getProperty()
   * @generated
   */
  EAttribute getProperty_CompId();

  /**
   * Returns the meta object for the attribute '{@link com.ibm.datatools.common.proprepos.propertyStore.Property#getGroupId <em>Group Id</em>}'.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the meta object for the attribute '<em>Group Id</em>'.
   * @see com.ibm.datatools.common.proprepos.propertyStore.Property#getGroupId()
   * @see #getProperty()
   * @generated
   */
  EAttribute getProperty_GroupId();

  /**
   * Returns the meta object for the attribute '{@link com.ibm.datatools.common.proprepos.propertyStore.Property#getKey_2 <em>Key 2</em>}'.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the meta object for the attribute '<em>Key 2</em>'.
   * @see com.ibm.datatools.common.proprepos.propertyStore.Property#getKey_2()
   * @see #getProperty()
   * @generated
   */
  EAttribute getProperty_Key();

  /**
   * Returns the meta object for the attribute '{@link com.ibm.datatools.common.proprepos.propertyStore.Property#getSequence <em>Sequence</em>}'.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the meta object for the attribute '<em>Sequence</em>'.
   * @see com.ibm.datatools.common.proprepos.propertyStore.Property#getSequence()
   * @see #getProperty()
   * @generated
   */
  EAttribute getProperty_Sequence();

  /**
   * Returns the meta object for the attribute '{@link com.ibm.datatools.common.proprepos.propertyStore.Property#getValue_2 <em>Value 2</em>}'.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the meta object for the attribute '<em>Value 2</em>'.
   * @see com.ibm.datatools.common.proprepos.propertyStore.Property#getValue_2()
   * @see #getProperty()
   * @generated
   */
  EAttribute getProperty_Value();

  /**
   * Returns the meta object for class '{@link com.ibm.datatools.common.proprepos.propertyStore.ConfigComponent <em>Config Component</em>}'.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the meta object for class '<em>Config Component</em>'.
   * @see com.ibm.datatools.common.proprepos.propertyStore.ConfigComponent
   * @generated
   */
  EClass getConfigComponent();

  /**
   * Returns the meta object for the containment reference list '{@link com.ibm.datatools.common.proprepos.propertyStore.ConfigComponent#getPropertyEntryMap <em>Property Entry Map</em>}'.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the meta object for the containment reference list '<em>Property Entry Map</em>'.
   * @see com.ibm.datatools.common.proprepos.propertyStore.ConfigComponent#getPropertyEntryMap()
   * @see #getConfigComponent()
   * @generated
   */
  EReference getConfigComponent_PropertyEntryMap();

  /**
   * Returns the meta object for the containment reference list '{@link com.ibm.datatools.common.proprepos.propertyStore.ConfigComponent#getGroupPropertyEntryMap <em>Group Property Entry Map</em>}'.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the meta object for the containment reference list '<em>Group Property Entry Map</em>'.
   * @see com.ibm.datatools.common.proprepos.propertyStore.ConfigComponent#getGroupPropertyEntryMap()
   * @see #getConfigComponent()
   * @generated
   */
  EReference getConfigComponent_GroupPropertyEntryMap();

  /**
   * Returns the meta object for class '{@link com.ibm.datatools.common.proprepos.propertyStore.PropertyEntry <em>Property Entry</em>}'.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the meta object for class '<em>Property Entry</em>'.
   * @see com.ibm.datatools.common.proprepos.propertyStore.PropertyEntry
   * @generated
   */
  EClass getPropertyEntry();

  /**
   * Returns the meta object for the attribute '{@link com.ibm.datatools.common.proprepos.propertyStore.PropertyEntry#getKey <em>Key</em>}'.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the meta object for the attribute '<em>Key</em>'.
   * @see com.ibm.datatools.common.proprepos.propertyStore.PropertyEntry#getKey()
   * @see #getPropertyEntry()
   * @generated
   */
  EAttribute getPropertyEntry_Key();

  /**
   * Returns the meta object for the attribute '{@link com.ibm.datatools.common.proprepos.propertyStore.PropertyEntry#getValue <em>Value</em>}'.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the meta object for the attribute '<em>Value</em>'.
   * @see com.ibm.datatools.common.proprepos.propertyStore.PropertyEntry#getValue()
   * @see #getPropertyEntry()
   * @generated
   */
  EAttribute getPropertyEntry_Value();

  /**
   * Returns the meta object for the reference list '{@link com.ibm.datatools.common.proprepos.propertyStore.PropertyEntry#getGroupPropertyEntry <em>Group Property Entry</em>}'.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the meta object for the reference list '<em>Group Property Entry</em>'.
   * @see com.ibm.datatools.common.proprepos.propertyStore.PropertyEntry#getGroupPropertyEntry()
   * @see #getPropertyEntry()
   * @generated
   */
  EReference getPropertyEntry_GroupPropertyEntry();

  /**
   * Returns the meta object for class '{@link com.ibm.datatools.common.proprepos.propertyStore.GroupPropertyEntry <em>Group Property Entry</em>}'.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the meta object for class '<em>Group Property Entry</em>'.
   * @see com.ibm.datatools.common.proprepos.propertyStore.GroupPropertyEntry
   * @generated
   */
  EClass getGroupPropertyEntry();

  /**
   * Returns the meta object for the attribute '{@link com.ibm.datatools.common.proprepos.propertyStore.GroupPropertyEntry#getKey <em>Key</em>}'.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the meta object for the attribute '<em>Key</em>'.
   * @see com.ibm.datatools.common.proprepos.propertyStore.GroupPropertyEntry#getKey()
   * @see #getGroupPropertyEntry()
   * @generated
   */
  EAttribute getGroupPropertyEntry_Key();

  /**
   * Returns the meta object for the container reference '{@link com.ibm.datatools.common.proprepos.propertyStore.GroupPropertyEntry#getConfigComponent <em>Config Component</em>}'.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the meta object for the container reference '<em>Config Component</em>'.
   * @see com.ibm.datatools.common.proprepos.propertyStore.GroupPropertyEntry#getConfigComponent()
   * @see #getGroupPropertyEntry()
   * @generated
   */
  EReference getGroupPropertyEntry_ConfigComponent();

  /**
   * Returns the meta object for the containment reference list '{@link com.ibm.datatools.common.proprepos.propertyStore.GroupPropertyEntry#getValue <em>Value</em>}'.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the meta object for the containment reference list '<em>Value</em>'.
   * @see com.ibm.datatools.common.proprepos.propertyStore.GroupPropertyEntry#getValue()
   * @see #getGroupPropertyEntry()
   * @generated
   */
  EReference getGroupPropertyEntry_Value();

  /**
   * Returns the meta object for class '{@link com.ibm.datatools.common.proprepos.propertyStore.PropertyGroup <em>Property Group</em>}'.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the meta object for class '<em>Property Group</em>'.
   * @see com.ibm.datatools.common.proprepos.propertyStore.PropertyGroup
   * @generated
   */
  EClass getPropertyGroup();

  /**
   * Returns the meta object for the attribute '{@link com.ibm.datatools.common.proprepos.propertyStore.PropertyGroup#getCompId <em>Comp Id</em>}'.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the meta object for the attribute '<em>Comp Id</em>'.
   * @see com.ibm.datatools.common.proprepos.propertyStore.PropertyGroup#getCompId()
   * @see #getPropertyGroup()
   * @generated
   */
  EAttribute getPropertyGroup_CompId();

  /**
   * Returns the meta object for the attribute '{@link com.ibm.datatools.common.proprepos.propertyStore.PropertyGroup#getGroupId <em>Group Id</em>}'.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the meta object for the attribute '<em>Group Id</em>'.
   * @see com.ibm.datatools.common.proprepos.propertyStore.PropertyGroup#getGroupId()
   * @see #getPropertyGroup()
   * @generated
   */
  EAttribute getPropertyGroup_GroupId();

  /**
   * Returns the meta object for data type '<em>long</em>'.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the meta object for data type '<em>long</em>'.
   * @generated
   */
  EDataType getlong();

  /**
   * Returns the factory that creates the instances of the model.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the factory that creates the instances of the model.
   * @generated
   */
  PropertyStoreFactory getPropertyStoreFactory();

  /**
   * <!-- begin-user-doc -->
   * Defines literals for the meta objects that represent
   * <ul>
   *   <li>each class,</li>
   *   <li>each feature of each class,</li>
   *   <li>each enum,</li>
   *   <li>and each data type</li>
   * </ul>
   * <!-- end-user-doc -->
   * @generated
   */
  interface Literals 
  {
    /**
     * The meta object literal for the '{@link com.ibm.datatools.common.proprepos.propertyStore.impl.ComponentImpl <em>Component</em>}' class.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see com.ibm.datatools.common.proprepos.propertyStore.impl.ComponentImpl
     * @see com.ibm.datatools.common.proprepos.propertyStore.impl.PropertyStorePackageImpl#getComponent()
     * @generated
     */
    EClass COMPONENT = eINSTANCE.getComponent();

    /**
     * The meta object literal for the '<em><b>Comp Id</b></em>' attribute feature.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    EAttribute COMPONENT__COMP_ID = eINSTANCE.getComponent_CompId();

    /**
     * The meta object literal for the '<em><b>Configured</b></em>' attribute feature.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    EAttribute COMPONENT__CONFIGURED = eINSTANCE.getComponent_Configured();

    /**
     * The meta object literal for the '<em><b>Configurer URL</b></em>' attribute feature.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    EAttribute COMPONENT__CONFIGURER_URL = eINSTANCE.getComponent_ConfigurerURL();

    /**
     * The meta object literal for the '<em><b>Config User</b></em>' attribute feature.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    EAttribute COMPONENT__CONFIG_USER = eINSTANCE.getComponent_ConfigUser();

    /**
     * The meta object literal for the '<em><b>Config Time</b></em>' attribute feature.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    EAttribute COMPONENT__CONFIG_TIME = eINSTANCE.getComponent_ConfigTime();

    /**
     * The meta object literal for the '<em><b>Update User</b></em>' attribute feature.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    EAttribute COMPONENT__UPDATE_USER = eINSTANCE.getComponent_UpdateUser();

    /**
     * The meta object literal for the '<em><b>Update Time</b></em>' attribute feature.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    EAttribute COMPONENT__UPDATE_TIME = eINSTANCE.getComponent_UpdateTime();

    /**
     * The meta object literal for the '<em><b>Version</b></em>' attribute feature.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    EAttribute COMPONENT__VERSION = eINSTANCE.getComponent_Version();

    /**
     * The meta object literal for the '{@link com.ibm.datatools.common.proprepos.propertyStore.impl.PropertyImpl <em>Property</em>}' class.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see com.ibm.datatools.common.proprepos.propertyStore.impl.PropertyImpl
     * @see com.ibm.datatools.common.proprepos.propertyStore.impl.PropertyStorePackageImpl#getProperty()
     * @generated
     */
    EClass PROPERTY = eINSTANCE.getProperty();

    /**
     * The meta object literal for the '<em><b>Comp Id</b></em>' attribute feature.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    EAttribute PROPERTY__COMP_ID = eINSTANCE.getProperty_CompId();

    /**
     * The meta object literal for the '<em><b>Group Id</b></em>' attribute feature.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    EAttribute PROPERTY__GROUP_ID = eINSTANCE.getProperty_GroupId();

    /**
     * The meta object literal for the '<em><b>Key 2</b></em>' attribute feature.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    EAttribute PROPERTY__KEY = eINSTANCE.getProperty_Key();

    /**
     * The meta object literal for the '<em><b>Sequence</b></em>' attribute feature.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    EAttribute PROPERTY__SEQUENCE = eINSTANCE.getProperty_Sequence();

    /**
     * The meta object literal for the '<em><b>Value 2</b></em>' attribute feature.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    EAttribute PROPERTY__VALUE = eINSTANCE.getProperty_Value();

    /**
     * The meta object literal for the '{@link com.ibm.datatools.common.proprepos.propertyStore.impl.ConfigComponentImpl <em>Config Component</em>}' class.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see com.ibm.datatools.common.proprepos.propertyStore.impl.ConfigComponentImpl
     * @see com.ibm.datatools.common.proprepos.propertyStore.impl.PropertyStorePackageImpl#getConfigComponent()
     * @generated
     */
    EClass CONFIG_COMPONENT = eINSTANCE.getConfigComponent();

    /**
     * The meta object literal for the '<em><b>Property Entry Map</b></em>' containment reference list feature.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    EReference CONFIG_COMPONENT__PROPERTY_ENTRY_MAP = eINSTANCE.getConfigComponent_PropertyEntryMap();

    /**
     * The meta object literal for the '<em><b>Group Property Entry Map</b></em>' containment reference list feature.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    EReference CONFIG_COMPONENT__GROUP_PROPERTY_ENTRY_MAP = eINSTANCE.getConfigComponent_GroupPropertyEntryMap();

    /**
     * The meta object literal for the '{@link com.ibm.datatools.common.proprepos.propertyStore.impl.PropertyEntryImpl <em>Property Entry</em>}' class.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see com.ibm.datatools.common.proprepos.propertyStore.impl.PropertyEntryImpl
     * @see com.ibm.datatools.common.proprepos.propertyStore.impl.PropertyStorePackageImpl#getPropertyEntry()
     * @generated
     */
    EClass PROPERTY_ENTRY = eINSTANCE.getPropertyEntry();

    /**
     * The meta object literal for the '<em><b>Key</b></em>' attribute feature.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    EAttribute PROPERTY_ENTRY__KEY = eINSTANCE.getPropertyEntry_Key();

    /**
     * The meta object literal for the '<em><b>Value</b></em>' attribute feature.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    EAttribute PROPERTY_ENTRY__VALUE = eINSTANCE.getPropertyEntry_Value();

    /**
     * The meta object literal for the '<em><b>Group Property Entry</b></em>' reference list feature.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    EReference PROPERTY_ENTRY__GROUP_PROPERTY_ENTRY = eINSTANCE.getPropertyEntry_GroupPropertyEntry();

    /**
     * The meta object literal for the '{@link com.ibm.datatools.common.proprepos.propertyStore.impl.GroupPropertyEntryImpl <em>Group Property Entry</em>}' class.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see com.ibm.datatools.common.proprepos.propertyStore.impl.GroupPropertyEntryImpl
     * @see com.ibm.datatools.common.proprepos.propertyStore.impl.PropertyStorePackageImpl#getGroupPropertyEntry()
     * @generated
     */
    EClass GROUP_PROPERTY_ENTRY = eINSTANCE.getGroupPropertyEntry();

    /**
     * The meta object literal for the '<em><b>Key</b></em>' attribute feature.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    EAttribute GROUP_PROPERTY_ENTRY__KEY = eINSTANCE.getGroupPropertyEntry_Key();

    /**
     * The meta object literal for the '<em><b>Config Component</b></em>' container reference feature.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    EReference GROUP_PROPERTY_ENTRY__CONFIG_COMPONENT = eINSTANCE.getGroupPropertyEntry_ConfigComponent();

    /**
     * The meta object literal for the '<em><b>Value</b></em>' containment reference list feature.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    EReference GROUP_PROPERTY_ENTRY__VALUE = eINSTANCE.getGroupPropertyEntry_Value();

    /**
     * The meta object literal for the '{@link com.ibm.datatools.common.proprepos.propertyStore.impl.PropertyGroupImpl <em>Property Group</em>}' class.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see com.ibm.datatools.common.proprepos.propertyStore.impl.PropertyGroupImpl
     * @see com.ibm.datatools.common.proprepos.propertyStore.impl.PropertyStorePackageImpl#getPropertyGroup()
     * @generated
     */
    EClass PROPERTY_GROUP = eINSTANCE.getPropertyGroup();

    /**
     * The meta object literal for the '<em><b>Comp Id</b></em>' attribute feature.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    EAttribute PROPERTY_GROUP__COMP_ID = eINSTANCE.getPropertyGroup_CompId();

    /**
     * The meta object literal for the '<em><b>Group Id</b></em>' attribute feature.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    EAttribute PROPERTY_GROUP__GROUP_ID = eINSTANCE.getPropertyGroup_GroupId();

    /**
     * The meta object literal for the '<em>long</em>' data type.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see com.ibm.datatools.common.proprepos.propertyStore.impl.PropertyStorePackageImpl#getlong()
     * @generated
     */
    EDataType LONG = eINSTANCE.getlong();

  }

} //PropertyStorePackage
