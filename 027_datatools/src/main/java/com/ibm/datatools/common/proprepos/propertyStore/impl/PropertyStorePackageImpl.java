/*
 * Builds and holds the metadata of the property-store model: six classes and one long data type,
 * each class with its attributes and references. init reuses the package found in the registry for
 * the namespace URI when it is this type, or constructs one. It then runs createPackageContents to
 * allocate classes and features by ID, initializePackageContents to name, type and link them, and
 * finally freeze. The feature getters read each class's feature list by position, so they depend
 * on the order of the create calls. Flags make init and both build steps run at most once.
 */
package com.ibm.datatools.common.proprepos.propertyStore.impl;

import com.ibm.datatools.common.proprepos.propertyStore.Component;
import com.ibm.datatools.common.proprepos.propertyStore.ConfigComponent;
import com.ibm.datatools.common.proprepos.propertyStore.Property;
import com.ibm.datatools.common.proprepos.propertyStore.PropertyGroup;
import com.ibm.datatools.common.proprepos.propertyStore.PropertyStoreFactory;
import com.ibm.datatools.common.proprepos.propertyStore.PropertyStorePackage;

import java.util.Map;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EOperation;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

public class PropertyStorePackageImpl extends EPackageImpl implements
		PropertyStorePackage {

	/**
	 * This and the other EClass fields stay null until createPackageContents runs, so the getters
	 * return null before init.
	 */
	private EClass componentEClass = null;

	private EClass propertyEClass = null;

	private EClass configComponentEClass = null;

	private EClass propertyEntryEClass = null;

	private EClass groupPropertyEntryEClass = null;

	private EClass propertyGroupEClass = null;

	private EDataType longEDataType = null;

	/**
	 * Being private, it can be called only by init. The base class is given the namespace URI and
	 * the factory's eINSTANCE.
	 */
	private PropertyStorePackageImpl() {
		super("com.ibm.datatools.common.proprepos.nsuri",
				PropertyStoreFactory.eINSTANCE);
	}

	/**
	 * Static, so it is shared across all callers. Once set, init returns whatever the registry
	 * holds for the URI instead of building again.
	 */
	private static boolean isInited = false;

	/**
	 * isInited is set before the build steps, so a nested call to init made while they run takes
	 * the early return rather than building twice.
	 */
	public static PropertyStorePackage init() {
		if (isInited)
			return (PropertyStorePackage) EPackage.Registry.INSTANCE
					.getEPackage("com.ibm.datatools.common.proprepos.nsuri");
		PropertyStorePackageImpl thePropertyStorePackage = (PropertyStorePackageImpl) (EPackage.Registry.INSTANCE
				.getEPackage("com.ibm.datatools.common.proprepos.nsuri") instanceof PropertyStorePackageImpl ? EPackage.Registry.INSTANCE
				.getEPackage("com.ibm.datatools.common.proprepos.nsuri")
				: new PropertyStorePackageImpl());
		isInited = true;
		thePropertyStorePackage.createPackageContents();
		thePropertyStorePackage.initializePackageContents();
		// Freezing comes only after both build steps have run.
		thePropertyStorePackage.freeze();
		return thePropertyStorePackage;
	}

	public EClass getComponent() {
		return componentEClass;
	}

	/**
	 * Indices 0 to 7 follow the order of the createEAttribute calls for componentEClass, and
	 * reordering either side would return the wrong attribute.
	 */
	public EAttribute getComponent_CompId() {
		return (EAttribute) componentEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getComponent_Configured() {
		return (EAttribute) componentEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getComponent_ConfigurerURL() {
		return (EAttribute) componentEClass.getEStructuralFeatures().get(2);
	}

	public EAttribute getComponent_ConfigUser() {
		return (EAttribute) componentEClass.getEStructuralFeatures().get(3);
	}

	public EAttribute getComponent_ConfigTime() {
		return (EAttribute) componentEClass.getEStructuralFeatures().get(4);
	}

	public EAttribute getComponent_UpdateUser() {
		return (EAttribute) componentEClass.getEStructuralFeatures().get(5);
	}

	public EAttribute getComponent_UpdateTime() {
		return (EAttribute) componentEClass.getEStructuralFeatures().get(6);
	}

	public EAttribute getComponent_Version() {
		return (EAttribute) componentEClass.getEStructuralFeatures().get(7);
	}

	public EClass getProperty() {
		return propertyEClass;
	}

	/**
	 * Indices 0 to 4 match the five attributes created for propertyEClass, in the same order.
	 */
	public EAttribute getProperty_CompId() {
		return (EAttribute) propertyEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getProperty_GroupId() {
		return (EAttribute) propertyEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getProperty_Key() {
		return (EAttribute) propertyEClass.getEStructuralFeatures().get(2);
	}

	public EAttribute getProperty_Sequence() {
		return (EAttribute) propertyEClass.getEStructuralFeatures().get(3);
	}

	public EAttribute getProperty_Value() {
		return (EAttribute) propertyEClass.getEStructuralFeatures().get(4);
	}

	public EClass getConfigComponent() {
		return configComponentEClass;
	}

	/**
	 * ConfigComponent's own feature list holds only its two references, at positions 0 and 1, even
	 * though they are created with IDs 8 and 9. The inherited Component attributes belong to the
	 * supertype's list.
	 */
	public EReference getConfigComponent_PropertyEntryMap() {
		return (EReference) configComponentEClass.getEStructuralFeatures()
				.get(0);
	}

	public EReference getConfigComponent_GroupPropertyEntryMap() {
		return (EReference) configComponentEClass.getEStructuralFeatures()
				.get(1);
	}

	public EClass getPropertyEntry() {
		return propertyEntryEClass;
	}

	public EAttribute getPropertyEntry_Key() {
		return (EAttribute) propertyEntryEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getPropertyEntry_Value() {
		return (EAttribute) propertyEntryEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * Position 2 comes after the key and value attributes, matching the creation order.
	 */
	public EReference getPropertyEntry_GroupPropertyEntry() {
		return (EReference) propertyEntryEClass.getEStructuralFeatures().get(2);
	}

	public EClass getGroupPropertyEntry() {
		return groupPropertyEntryEClass;
	}

	public EAttribute getGroupPropertyEntry_Key() {
		return (EAttribute) groupPropertyEntryEClass.getEStructuralFeatures()
				.get(0);
	}

	/**
	 * For GroupPropertyEntry, position 0 is the key, 1 the configComponent back reference and 2
	 * the value list.
	 */
	public EReference getGroupPropertyEntry_ConfigComponent() {
		return (EReference) groupPropertyEntryEClass.getEStructuralFeatures()
				.get(1);
	}

	public EReference getGroupPropertyEntry_Value() {
		return (EReference) groupPropertyEntryEClass.getEStructuralFeatures()
				.get(2);
	}

	public EClass getPropertyGroup() {
		return propertyGroupEClass;
	}

	public EAttribute getPropertyGroup_CompId() {
		return (EAttribute) propertyGroupEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getPropertyGroup_GroupId() {
		return (EAttribute) propertyGroupEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * This is the data type created with ID 6. It types configTime and updateTime.
	 */
	public EDataType getlong() {
		return longEDataType;
	}

	public PropertyStoreFactory getPropertyStoreFactory() {
		return (PropertyStoreFactory) getEFactoryInstance();
	}

	/**
	 * This guard is per instance, unlike the static isInited.
	 */
	private boolean isCreated = false;

	/**
	 * Classes get IDs 0 to 5 and the data type gets 6, passed in order. Each feature ID counts
	 * within its class, so Property's five attributes run from 0 to 4.
	 */
	public void createPackageContents() {
		if (isCreated)
			return;
		isCreated = true;
		componentEClass = createEClass(0);
		createEAttribute(componentEClass, 0);
		createEAttribute(componentEClass, 1);
		createEAttribute(componentEClass, 2);
		createEAttribute(componentEClass, 3);
		createEAttribute(componentEClass, 4);
		createEAttribute(componentEClass, 5);
		createEAttribute(componentEClass, 6);
		createEAttribute(componentEClass, 7);
		propertyEClass = createEClass(1);
		createEAttribute(propertyEClass, 0);
		createEAttribute(propertyEClass, 1);
		createEAttribute(propertyEClass, 2);
		createEAttribute(propertyEClass, 3);
		createEAttribute(propertyEClass, 4);
		configComponentEClass = createEClass(2);
		// IDs 8 and 9 follow the eight Component attributes (0 to 7) that ConfigComponent
		// inherits, although the supertype link is added only in initializePackageContents.
		createEReference(configComponentEClass, 8);
		createEReference(configComponentEClass, 9);
		propertyEntryEClass = createEClass(3);
		createEAttribute(propertyEntryEClass, 0);
		createEAttribute(propertyEntryEClass, 1);
		createEReference(propertyEntryEClass, 2);
		groupPropertyEntryEClass = createEClass(4);
		createEAttribute(groupPropertyEntryEClass, 0);
		createEReference(groupPropertyEntryEClass, 1);
		createEReference(groupPropertyEntryEClass, 2);
		propertyGroupEClass = createEClass(5);
		createEAttribute(propertyGroupEClass, 0);
		createEAttribute(propertyGroupEClass, 1);
		longEDataType = createEDataType(6);
	}

	private boolean isInitialized = false;

	/**
	 * Requires createPackageContents to have run first, since it reads the EClass fields and looks
	 * up features by index. Called earlier, those would be null or out of range.
	 */
	public void initializePackageContents() {
		if (isInitialized)
			return;
		isInitialized = true;
		setName("propertyStore");
		setNsPrefix("propertyStore");
		setNsURI("com.ibm.datatools.common.proprepos.nsuri");
		// This supertype gives ConfigComponent Component's eight attributes, which is why its
		// references were numbered 8 and 9.
		configComponentEClass.getESuperTypes().add(this.getComponent());

		// The flags mean not abstract, not an interface, and generated.
		initEClass(componentEClass, Component.class, "Component", false, false,
				true);
		// The 1..1 bounds make compId required and single-valued, with no default value. The later
		// flags leave it changeable and unique, and not transient, volatile, unsettable, an ID or
		// derived.
		initEAttribute(getComponent_CompId(), this.ecorePackage.getEString(),
				"compId", null, 1, 1, Component.class, false, false, true,
				false, false, true, false, false);
		initEAttribute(getComponent_Configured(),
				this.ecorePackage.getEBoolean(), "configured", null, 1, 1,
				Component.class, false, false, true, false, false, true, false,
				false);
		initEAttribute(getComponent_ConfigurerURL(),
				this.ecorePackage.getEString(), "configurerURL", null, 1, 1,
				Component.class, false, false, true, false, false, true, false,
				false);
		initEAttribute(getComponent_ConfigUser(),
				this.ecorePackage.getEString(), "configUser", null, 1, 1,
				Component.class, false, false, true, false, false, true, false,
				false);
		// This attribute uses the package's own long type rather than an ecorePackage type, and
		// updateTime does the same.
		initEAttribute(getComponent_ConfigTime(), this.getlong(), "configTime",
				null, 1, 1, Component.class, false, false, true, false, false,
				true, false, false);
		initEAttribute(getComponent_UpdateUser(),
				this.ecorePackage.getEString(), "updateUser", null, 1, 1,
				Component.class, false, false, true, false, false, true, false,
				false);
		initEAttribute(getComponent_UpdateTime(), this.getlong(), "updateTime",
				null, 1, 1, Component.class, false, false, true, false, false,
				true, false, false);
		initEAttribute(getComponent_Version(), this.ecorePackage.getEString(),
				"version", null, 1, 1, Component.class, false, false, true,
				false, false, true, false, false);

		initEClass(propertyEClass, Property.class, "Property", false, false,
				true);
		initEAttribute(getProperty_CompId(), this.ecorePackage.getEString(),
				"compId", null, 1, 1, Property.class, false, false, true,
				false, false, true, false, false);
		initEAttribute(getProperty_GroupId(), this.ecorePackage.getEString(),
				"groupId", null, 1, 1, Property.class, false, false, true,
				false, false, true, false, false);
		initEAttribute(getProperty_Key(), this.ecorePackage.getEString(),
				"key", null, 1, 1, Property.class, false, false, true, false,
				false, true, false, false);
		// sequence is the only int-typed attribute in the model.
		initEAttribute(getProperty_Sequence(), this.ecorePackage.getEInt(),
				"sequence", null, 1, 1, Property.class, false, false, true,
				false, false, true, false, false);
		initEAttribute(getProperty_Value(), this.ecorePackage.getEString(),
				"value", null, 1, 1, Property.class, false, false, true, false,
				false, true, false, false);

		initEClass(configComponentEClass, ConfigComponent.class,
				"ConfigComponent", false, false, true);
		// The 0..-1 bounds allow any number of entries, including none. Containment is set, so the
		// component owns its entries, and no opposite end is given.
		initEReference(getConfigComponent_PropertyEntryMap(),
				this.getPropertyEntry(), null, "propertyEntryMap", null, 0, -1,
				ConfigComponent.class, false, false, true, true, false, false,
				true, false, false);
		// This reference is paired with GroupPropertyEntry.configComponent, set up below with this
		// one as its opposite, so the two ends stay in step.
		initEReference(getConfigComponent_GroupPropertyEntryMap(),
				this.getGroupPropertyEntry(),
				this.getGroupPropertyEntry_ConfigComponent(),
				"groupPropertyEntryMap", null, 0, -1, ConfigComponent.class,
				false, false, true, true, false, false, true, false, false);
		// Declares only the signature: an operation named getGroupIdList that returns 0..-1
		// strings, meaning any number.
		addEOperation(configComponentEClass, this.ecorePackage.getEString(),
				"getGroupIdList", 0, -1);

		// getGroupPropertyMap is declared with a null return type and one required String
		// parameter named groupId.
		EOperation op = addEOperation(configComponentEClass, null,
				"getGroupPropertyMap");
		addEParameter(op, this.ecorePackage.getEString(), "groupId", 1, 1);
		// The instance class is Map.Entry, and the last flag is false, unlike the plain model
		// classes. The key and value features below supply the entry's key and value.
		initEClass(propertyEntryEClass, Map.Entry.class, "PropertyEntry", false,
				false, false);
		initEAttribute(getPropertyEntry_Key(), this.ecorePackage.getEString(),
				"key", null, 1, 1, Map.Entry.class, false, false, true, false,
				false, true, false, false);
		initEAttribute(getPropertyEntry_Value(), this.ecorePackage.getEString(),
				"value", null, 1, 1, Map.Entry.class, false, false, true, false,
				false, true, false, false);
		// This required single back reference is not a containment and is the opposite of
		// GroupPropertyEntry.value, so every property entry points to the group entry holding it.
		initEReference(getPropertyEntry_GroupPropertyEntry(),
				this.getGroupPropertyEntry(),
				this.getGroupPropertyEntry_Value(), "groupPropertyEntry", null,
				1, 1, Map.Entry.class, false, false, true, false, false, false,
				true, false, false);

		initEClass(groupPropertyEntryEClass, Map.Entry.class,
				"GroupPropertyEntry", false, false, false);
		initEAttribute(getGroupPropertyEntry_Key(),
				this.ecorePackage.getEString(), "key", null, 1, 1, Map.Entry.class,
				false, false, true, false, false, true, false, false);
		initEReference(getGroupPropertyEntry_ConfigComponent(),
				this.getConfigComponent(),
				this.getConfigComponent_GroupPropertyEntryMap(),
				"configComponent", null, 1, 1, Map.Entry.class, false, false, true,
				false, false, false, true, false, false);
		// This containment list of PropertyEntry objects, 0..-1, means a group entry owns its
		// property entries, and each one refers back through groupPropertyEntry.
		initEReference(getGroupPropertyEntry_Value(), this.getPropertyEntry(),
				this.getPropertyEntry_GroupPropertyEntry(), "value", null, 0,
				-1, Map.Entry.class, false, false, true, true, false, false, true,
				false, false);

		initEClass(propertyGroupEClass, PropertyGroup.class, "PropertyGroup",
				false, false, true);
		initEAttribute(getPropertyGroup_CompId(),
				this.ecorePackage.getEString(), "compId", null, 1, 1,
				PropertyGroup.class, false, false, true, false, false, true,
				false, false);
		initEAttribute(getPropertyGroup_GroupId(),
				this.ecorePackage.getEString(), "groupId", null, 1, 1,
				PropertyGroup.class, false, false, true, false, false, true,
				false, false);

		// Long.TYPE is the primitive long. The flags mark the type as serializable and not
		// generated, which lets the factory's string conversions apply to it.
		initEDataType(longEDataType, Long.TYPE, "long", true, false);
		// Attaches the finished package to a resource named by its namespace URI.
		createResource("com.ibm.datatools.common.proprepos.nsuri");
	}
}
