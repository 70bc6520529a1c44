package com.ibm.datatools.common.proprepos.propertyStore.util;

import com.ibm.datatools.common.proprepos.propertyStore.Component;
import com.ibm.datatools.common.proprepos.propertyStore.ConfigComponent;
import com.ibm.datatools.common.proprepos.propertyStore.Property;
import com.ibm.datatools.common.proprepos.propertyStore.PropertyGroup;
import com.ibm.datatools.common.proprepos.propertyStore.PropertyStorePackage;

import java.util.Map;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc -->
 * The <b>Adapter Factory</b> for the model.
 * It provides an adapter <code>createXXX</code> method for each class of the model.
 * <!-- end-user-doc -->
 * @see com.ibm.datatools.common.proprepos.propertyStore.PropertyStorePackage
 * @generated
 */
public class PropertyStoreAdapterFactory extends AdapterFactoryImpl 
{
	/**
	 * The cached model package.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
    protected static PropertyStorePackage modelPackage;

    /**
     * Creates an instance of the adapter factory.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
  public PropertyStoreAdapterFactory()
  {
    if (modelPackage == null)
    {
      modelPackage = PropertyStorePackage.eINSTANCE;
    }
  }

  /**
   * Returns whether this factory is applicable for the type of the object.
   * <!-- begin-user-doc -->
   * This implementation returns <code>true</code> if the object is either the model's package or is an instance object of the model.
   * <!-- end-user-doc -->
   * @return whether this factory is applicable for the type of the object.
   * @generated
   */
  public boolean isFactoryForType(Object object)
  {
    if (object == modelPackage)
    {
      return true;
    }
    if (object instanceof EObject)
    {
      return ((EObject)object).eClass().getEPackage() == modelPackage;
    }
    return false;
  }

  /**
   * The switch that delegates to the <code>createXXX</code> methods.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   */
    protected PropertyStoreSwitch modelSwitch =
        new PropertyStoreSwitch()
        {
            public Object caseComponent(Component object)
            {
                return createComponentAdapter();
            }
            public Object caseProperty(Property object)
            {
                return createPropertyAdapter();
            }
            public Object caseConfigComponent(ConfigComponent object)
            {
                return createConfigComponentAdapter();
            }
            public Object casePropertyEntry(Map.Entry object)
            {
                return createPropertyEntryAdapter();
            }
            public Object caseGroupPropertyEntry(Map.Entry object)
            {
                return createGroupPropertyEntryAdapter();
            }
            public Object casePropertyGroup(PropertyGroup object)
            {
                return createPropertyGroupAdapter();
            }
            public Object defaultCase(EObject object)
            {
                return createEObjectAdapter();
            }
        };

    /**
     * Creates an adapter for the <code>target</code>.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @param target the object to adapt.
     * @return the adapter for the <code>target</code>.
     * @generated
     */
  public Adapter createAdapter(Notifier target)
  {
    return (Adapter)modelSwitch.doSwitch((EObject)target);
  }


    /**
     * Creates a new adapter for an object of class '{@link com.ibm.datatools.common.proprepos.propertyStore.Component <em>Component</em>}'.
     * <!-- begin-user-doc -->
     * This default implementation returns null so that we can easily ignore cases;
     * it's useful to ignore a case when inheritance will catch all the cases anyway.
     * <!-- end-user-doc -->
     * @return the new adapter.
     * @see com.ibm.datatools.common.proprepos.propertyStore.Component
     * @generated
     */
    public Adapter createComponentAdapter()
    {
        return null;
    }


    /**
     * Creates a new adapter for an object of class '{@link com.ibm.datatools.common.proprepos.propertyStore.Property <em>Property</em>}'.
     * <!-- begin-user-doc -->
     * This default implementation returns null so that we can easily ignore cases;
     * it's useful to ignore a case when inheritance will catch all the cases anyway.
     * <!-- end-user-doc -->
     * @return the new adapter.
     * @see com.ibm.datatools.common.proprepos.propertyStore.Property
     * @generated
     */
    public Adapter createPropertyAdapter()
    {
        return null;
    }


    /**
     * Creates a new adapter for an object of class '{@link com.ibm.datatools.common.proprepos.propertyStore.ConfigComponent <em>Config Component</em>}'.
     * <!-- begin-user-doc -->
     * This default implementation returns null so that we can easily ignore cases;
     * it's useful to ignore a case when inheritance will catch all the cases anyway.
     * <!-- end-user-doc -->
     * @return the new adapter.
     * @see com.ibm.datatools.common.proprepos.propertyStore.ConfigComponent
     * @generated
     */
    public Adapter createConfigComponentAdapter()
    {
        return null;
    }


    /**
     * Creates a new adapter for an object of class '{@link java.util.Map.Entry <em>Property Entry</em>}'.
     * <!-- begin-user-doc -->
     * This default implementation returns null so that we can easily ignore cases;
     * it's useful to ignore a case when inheritance will catch all the cases anyway.
     * <!-- end-user-doc -->
     * @return the new adapter.
     * @see java.util.Map.Entry
     * @generated
     */
    public Adapter createPropertyEntryAdapter()
    {
        return null;
    }


    /**
     * Creates a new adapter for an object of class '{@link java.util.Map.Entry <em>Group Property Entry</em>}'.
     * <!-- begin-user-doc -->
     * This default implementation returns null so that we can easily ignore cases;
     * it's useful to ignore a case when inheritance will catch all the cases anyway.
     * <!-- end-user-doc -->
     * @return the new adapter.
     * @see java.util.Map.Entry
     * @generated
     */
    public Adapter createGroupPropertyEntryAdapter()
    {
        return null;
    }


    /**
     * Creates a new adapter for an object of class '{@link com.ibm.datatools.common.proprepos.propertyStore.PropertyGroup <em>Property Group</em>}'.
     * <!-- begin-user-doc -->
     * This default implementation returns null so that we can easily ignore cases;
     * it's useful to ignore a case when inheritance will catch all the cases anyway.
     * <!-- end-user-doc -->
     * @return the new adapter.
     * @see com.ibm.datatools.common.proprepos.propertyStore.PropertyGroup
     * @generated
     */
    public Adapter createPropertyGroupAdapter()
    {
        return null;
    }


    /**
     * Creates a new adapter for the default case.
     * <!-- begin-user-doc -->
     * This default implementation returns null.
     * <!-- end-user-doc -->
     * @return the new adapter.
     * @generated
     */
  public Adapter createEObjectAdapter()
  {
    return null;
  }

}
