/*
 * Creates the objects and values of the property-store model. create maps an EClass's classifier
 * ID to one of six constructor methods, and createFromString and convertToString accept only the
 * long data type, handing the conversion to the EMF base factory. init prefers the factory already
 * registered under the model's namespace URI and builds a new one only when none is found or the
 * lookup fails.
 */
package com.ibm.datatools.common.proprepos.propertyStore.impl;

import com.ibm.datatools.common.proprepos.propertyStore.Component;
import com.ibm.datatools.common.proprepos.propertyStore.ConfigComponent;
import com.ibm.datatools.common.proprepos.propertyStore.Property;
import com.ibm.datatools.common.proprepos.propertyStore.PropertyGroup;
import com.ibm.datatools.common.proprepos.propertyStore.PropertyStoreFactory;
import com.ibm.datatools.common.proprepos.propertyStore.PropertyStorePackage;

import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

public class PropertyStoreFactoryImpl extends EFactoryImpl implements
		PropertyStoreFactory {

	/**
	 * A null lookup result or any exception leads to a new instance, and the exception is only
	 * logged, so the caller always gets a usable factory.
	 */
	public static PropertyStoreFactory init() {
		try {
			PropertyStoreFactory thePropertyStoreFactory = (PropertyStoreFactory) EPackage.Registry.INSTANCE
					.getEFactory("com.ibm.datatools.common.proprepos.nsuri");
			if (thePropertyStoreFactory != null) {
				return thePropertyStoreFactory;
			}
		} catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new PropertyStoreFactoryImpl();
	}

	public PropertyStoreFactoryImpl() {
		super();
	}

	/**
	 * The two map-entry kinds come back typed as Map.Entry, so they are cast to EObject here. Any
	 * other ID, such as the one for the long data type, throws IllegalArgumentException.
	 */
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
		case PropertyStorePackage.COMPONENT:
			return createComponent();
		case PropertyStorePackage.PROPERTY:
			return createProperty();
		case PropertyStorePackage.CONFIG_COMPONENT:
			return createConfigComponent();
		case PropertyStorePackage.PROPERTY_ENTRY:
			return (EObject) createPropertyEntry();
		case PropertyStorePackage.GROUP_PROPERTY_ENTRY:
			return (EObject) createGroupPropertyEntry();
		case PropertyStorePackage.PROPERTY_GROUP:
			return createPropertyGroup();
		default:
			throw new IllegalArgumentException("The class '" + eClass.getName()
					+ "' is not a valid classifier");
		}
	}

	/**
	 * Only the long data type has a string form here, and every other data type ID throws.
	 * convertToString below mirrors this switch.
	 */
	public Object createFromString(EDataType eDataType, String initialValue) {
		switch (eDataType.getClassifierID()) {
		case PropertyStorePackage.LONG:
			return createlongFromString(eDataType, initialValue);
		default:
			throw new IllegalArgumentException("The datatype '"
					+ eDataType.getName() + "' is not a valid classifier");
		}
	}

	public String convertToString(EDataType eDataType, Object instanceValue) {
		switch (eDataType.getClassifierID()) {
		case PropertyStorePackage.LONG:
			return convertlongToString(eDataType, instanceValue);
		default:
			throw new IllegalArgumentException("The datatype '"
					+ eDataType.getName() + "' is not a valid classifier");
		}
	}

	public Component createComponent() {
		ComponentImpl component = new ComponentImpl();
		return component;
	}

	public Property createProperty() {
		PropertyImpl property = new PropertyImpl();
		return property;
	}

	public ConfigComponent createConfigComponent() {
		ConfigComponentImpl configComponent = new ConfigComponentImpl();
		return configComponent;
	}

	public Map.Entry createPropertyEntry() {
		PropertyEntryImpl propertyEntry = new PropertyEntryImpl();
		return propertyEntry;
	}

	public Map.Entry createGroupPropertyEntry() {
		GroupPropertyEntryImpl groupPropertyEntry = new GroupPropertyEntryImpl();
		return groupPropertyEntry;
	}

	public PropertyGroup createPropertyGroup() {
		PropertyGroupImpl propertyGroup = new PropertyGroupImpl();
		return propertyGroup;
	}

	/**
	 * The base factory does the parsing. The cast expects it to return a Long box for the
	 * primitive long type.
	 */
	public Long createlongFromString(EDataType eDataType, String initialValue) {
		return (Long) super.createFromString(eDataType, initialValue);
	}

	public String convertlongToString(EDataType eDataType, Object instanceValue) {
		return super.convertToString(eDataType, instanceValue);
	}

	/**
	 * Casts the EPackage this factory is attached to.
	 */
	public PropertyStorePackage getPropertyStorePackage() {
		return (PropertyStorePackage) getEPackage();
	}

	public static PropertyStorePackage getPackage() {
		return PropertyStorePackage.eINSTANCE;
	}
}
