package com.ibm.datatools.common.proprepos.propertyStore;

import com.ibm.datatools.common.proprepos.propertyStore.impl.PropertyStoreFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

/**
 * <!-- begin-user-doc -->
 * The <b>Factory</b> for the model.
 * It provides a create method for each non-abstract class of the model.
 * <!-- end-user-doc -->
 * @see com.ibm.datatools.common.proprepos.propertyStore.PropertyStorePackage
 * @generated
 */
public interface PropertyStoreFactory extends EFactory
{
  /**
   * The singleton instance of the factory.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   */
  PropertyStoreFactory eINSTANCE = PropertyStoreFactoryImpl.init();

    /**
   * Returns a new object of class '<em>Component</em>'.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return a new object of class '<em>Component</em>'.
   * @generated
   */
  Component createComponent();

    /**
   * Returns a new object of class '<em>Property</em>'.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return a new object of class '<em>Property</em>'.
   * @generated
   */
  Property createProperty();

    /**
   * Returns a new object of class '<em>Config Component</em>'.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return a new object of class '<em>Config Component</em>'.
   * @generated
   */
  ConfigComponent createConfigComponent();

    /**
   * Returns a new object of class '<em>Property Group</em>'.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return a new object of class '<em>Property Group</em>'.
   * @generated
   */
  PropertyGroup createPropertyGroup();

    /**
   * Returns the package supported by this factory.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the package supported by this factory.
   * @generated
   */
  PropertyStorePackage getPropertyStorePackage();

} //PropertyStoreFactory
