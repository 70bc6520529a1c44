package com.ibm.datatools.common.proprepos.propertyStore.util;

import com.ibm.datatools.common.proprepos.propertyStore.Component;
import com.ibm.datatools.common.proprepos.propertyStore.ConfigComponent;
import com.ibm.datatools.common.proprepos.propertyStore.Property;
import com.ibm.datatools.common.proprepos.propertyStore.PropertyGroup;
import com.ibm.datatools.common.proprepos.propertyStore.PropertyStorePackage;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc -->
 * The <b>Switch</b> for the model's inheritance hierarchy.
 * It supports the call {@link #doSwitch(EObject) doSwitch(object)}
 * to invoke the <code>caseXXX</code> method for each class of the model,
 * starting with the actual class of the object
 * and proceeding up the inheritance hierarchy
 * until a non-null result is returned,
 * which is the result of the switch.
 * <!-- end-user-doc -->
 * @see com.ibm.datatools.common.proprepos.propertyStore.PropertyStorePackage
 * @generated
 */
public class PropertyStoreSwitch 
{
	/**
	 * The cached model package
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
    protected static PropertyStorePackage modelPackage;

    /**
     * Creates an instance of the switch.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
  public PropertyStoreSwitch()
  {
    if (modelPackage == null)
    {
      modelPackage = PropertyStorePackage.eINSTANCE;
    }
  }

  /**
   * Calls <code>caseXXX</code> for each class of the model until one returns a non null result; it yields that result.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the first non-null result returned by a <code>caseXXX</code> call.
   * @generated
   */
  public Object doSwitch(EObject theEObject)
  {
    return doSwitch(theEObject.eClass(), theEObject);
  }

  /**
   * Calls <code>caseXXX</code> for each class of the model until one returns a non null result; it yields that result.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the first non-null result returned by a <code>caseXXX</code> call.
   * @generated
   */
  protected Object doSwitch(EClass theEClass, EObject theEObject)
  {
    if (theEClass.eContainer() == modelPackage)
    {
      return doSwitch(theEClass.getClassifierID(), theEObject);
    }
    else
    {
      List eSuperTypes = theEClass.getESuperTypes();
      return
        eSuperTypes.isEmpty() ?
          defaultCase(theEObject) :
          doSwitch((EClass)eSuperTypes.get(0), theEObject);
    }
  }

  /**
   * Calls <code>caseXXX</code> for each class of the model until one returns a non null result; it yields that result.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the first non-null result returned by a <code>caseXXX</code> call.
   * @generated
   */
  protected Object doSwitch(int classifierID, EObject theEObject)
  {
    switch (classifierID)
    {
      case PropertyStorePackage.COMPONENT:
      {
        Component component = (Component)theEObject;
        Object result = caseComponent(component);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case PropertyStorePackage.PROPERTY:
      {
        Property property = (Property)theEObject;
        Object result = caseProperty(property);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case PropertyStorePackage.CONFIG_COMPONENT:
      {
        ConfigComponent configComponent = (ConfigComponent)theEObject;
        Object result = caseConfigComponent(configComponent);
        if (result == null) result = caseComponent(configComponent);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case PropertyStorePackage.PROPERTY_ENTRY:
      {
        Map.Entry propertyEntry = (Map.Entry)theEObject;
        Object result = casePropertyEntry(propertyEntry);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case PropertyStorePackage.GROUP_PROPERTY_ENTRY:
      {
        Map.Entry groupPropertyEntry = (Map.Entry)theEObject;
        Object result = caseGroupPropertyEntry(groupPropertyEntry);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case PropertyStorePackage.PROPERTY_GROUP:
      {
        PropertyGroup propertyGroup = (PropertyGroup)theEObject;
        Object result = casePropertyGroup(propertyGroup);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      default: return defaultCase(theEObject);
    }
  }

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Component</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Component</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
    public Object caseComponent(Component object)
    {
        return null;
    }


	/**
	 * Returns the result of interpreting the object as an instance of '<em>Property</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Property</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
    public Object caseProperty(Property object)
    {
        return null;
    }


	/**
	 * Returns the result of interpreting the object as an instance of '<em>Config Component</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Config Component</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
    public Object caseConfigComponent(ConfigComponent object)
    {
        return null;
    }


	/**
	 * Returns the result of interpreting the object as an instance of '<em>Property Entry</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Property Entry</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
    public Object casePropertyEntry(Map.Entry object)
    {
        return null;
    }


	/**
	 * Returns the result of interpreting the object as an instance of '<em>Group Property Entry</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Group Property Entry</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
    public Object caseGroupPropertyEntry(Map.Entry object)
    {
        return null;
    }


	/**
	 * Returns the result of interpreting the object as an instance of '<em>Property Group</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Property Group</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
    public Object casePropertyGroup(PropertyGroup object)
    {
        return null;
    }


	/**
	 * Returns the result of interpreting the object as an instance of '<em>EObject</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch, but this is the last case anyway.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>EObject</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
    public Object defaultCase(EObject object)
    {
        return null;
    }

}
