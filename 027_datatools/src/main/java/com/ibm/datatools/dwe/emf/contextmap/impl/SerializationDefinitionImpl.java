package com.ibm.datatools.dwe.emf.contextmap.impl;

import com.ibm.datatools.dwe.emf.contextmap.ContextmapPackage;
import com.ibm.datatools.dwe.emf.contextmap.EClassToContextDefinition;
import com.ibm.datatools.dwe.emf.contextmap.EDataTypeToContextDefinition;
import com.ibm.datatools.dwe.emf.contextmap.EPackageContextDefinition;
import com.ibm.datatools.dwe.emf.contextmap.SerializationDefinition;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.EcoreEMap;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * <!-- begin-user-doc --> An implementation of the model object '<em><b>Serialization Definition</b></em>'. <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 * <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.SerializationDefinitionImpl#getDefaultPropertiesFile <em>Default Properties File</em>}</li>
 * <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.SerializationDefinitionImpl#getContextDefinitionList <em>Context Definition List</em>}</li>
 * <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.SerializationDefinitionImpl#getDataTypeContextDefinitionMap <em>Data Type Context Definition Map</em>}
 * </li>
 * <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.SerializationDefinitionImpl#getTypeContextDefinitionMap <em>Type Context Definition Map</em>}</li>
 * <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.SerializationDefinitionImpl#getDatatypeClassifierIDDefinitionMap <em>Datatype Classifier ID Definition Map</em>}
 * </li>
 * <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.SerializationDefinitionImpl#getPkgContextDefinitionList <em>Pkg Context Definition List</em>}</li>
 * <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.SerializationDefinitionImpl#getId <em>Id</em>}</li>
 * <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.SerializationDefinitionImpl#getEClassIDDefinitionMap <em>EClass ID Definition Map</em>}</li>
 * <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.SerializationDefinitionImpl#getParamMap <em>Param Map</em>}</li>
 * <li>{@link com.ibm.datatools.dwe.emf.contextmap.impl.SerializationDefinitionImpl#getDataTypeContextDefinitionList <em>Data Type Context Definition List</em>}
 * </li>
 * </ul>
 * </p>
 * 
 */
public class SerializationDefinitionImpl extends ContextEntityImpl implements SerializationDefinition 
{
    
    
    
	/**
     * The default value of the '{@link #getDefaultPropertiesFile() <em>Default Properties File</em>}' attribute. <!-- begin-user-doc --> <!-- end-user-doc
     * -->
     * 

     * @ordered
     */
	protected static final String DEFAULT_PROPERTIES_FILE_EDEFAULT = null;

	/**
     * The cached value of the '{@link #getDefaultPropertiesFile() <em>Default Properties File</em>}' attribute. <!-- begin-user-doc --> <!-- end-user-doc
     * -->
     * 

     * @ordered
     */
	protected String defaultPropertiesFile = DEFAULT_PROPERTIES_FILE_EDEFAULT;

	/**
     * The cached value of the '{@link #getContextDefinitionList() <em>Context Definition List</em>}' containment reference list.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * 

     * @ordered
     */
	protected EList contextDefinitionList = null;

	/**
     * The cached value of the '{@link #getDataTypeContextDefinitionMap() <em>Data Type Context Definition Map</em>}' map. <!-- begin-user-doc --> <!--
     * end-user-doc -->
     * 

     * @ordered
     */
	protected EMap dataTypeContextDefinitionMap = null;

	/**
     * The cached value of the '{@link #getEClassIDDefinitionMap() <em>EClass ID Definition Map</em>}' map. <!-- begin-user-doc --> <!-- end-user-doc -->
     * 

     * @ordered
     */
	protected EMap eClassIDDefinitionMap = null;
    
    /**
     * The cached value of the '{@link #getParamMap() <em>Param Map</em>}' map. <!-- begin-user-doc --> <!-- end-user-doc -->
     * 

     * @ordered
     */
	protected EMap paramMap = null;

	/**
     * The cached value of the '{@link #getDataTypeContextDefinitionList() <em>Data Type Context Definition List</em>}' containment reference list. <!--
     * begin-user-doc --> <!-- end-user-doc -->
     * 

     * @ordered
     */
	protected EList dataTypeContextDefinitionList = null;

	/**
     * The cached value of the '{@link #getTypeContextDefinitionMap() <em>Type Context Definition Map</em>}' map. <!-- begin-user-doc --> <!--
     * end-user-doc -->
     * 

     * @ordered
     */
	protected EMap typeContextDefinitionMap = null;

	/**
     * The cached value of the '{@link #getDatatypeClassifierIDDefinitionMap() <em>Datatype Classifier ID Definition Map</em>}' map. <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * 

     * @ordered
     */
	protected EMap datatypeClassifierIDDefinitionMap = null;

	/**
     * The cached value of the '{@link #getPkgContextDefinitionList() <em>Pkg Context Definition List</em>}' containment reference list. <!--
     * begin-user-doc --> <!-- end-user-doc -->
     * 

     * @ordered
     */
	protected EList pkgContextDefinitionList = null;

	/**
     * The default value of the '{@link #getId() <em>Id</em>}' attribute. <!-- begin-user-doc --> <!-- end-user-doc -->
     * 

     * @ordered
     */
	protected static final String ID_EDEFAULT = null;

	/**
     * The cached value of the '{@link #getId() <em>Id</em>}' attribute. <!-- begin-user-doc --> <!-- end-user-doc -->
     * 

     * @ordered
     */
	protected String id = ID_EDEFAULT;

	/**
	 * Feature IDs in this class run from 4 to 13; IDs below 4 belong to ContextEntityImpl.
	 */
	protected SerializationDefinitionImpl() 
    {
		super();
	}

	@Override
    protected EClass eStaticClass() 
    {
		return ContextmapPackage.Literals.SERIALIZATION_DEFINITION;
	}

	public String getDefaultPropertiesFile() 
    {
		return defaultPropertiesFile;
	}

	/**
	 * Notifies as feature ID 4; the same number is used in eGet, eSet, eUnset and eIsSet.
	 */
	public void setDefaultPropertiesFile(String newDefaultPropertiesFile) 
    {
		String oldDefaultPropertiesFile = defaultPropertiesFile;
		defaultPropertiesFile = newDefaultPropertiesFile;
		if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 4,
                oldDefaultPropertiesFile, defaultPropertiesFile));
	}

	/**
	 * Created lazily with feature ID 5. Because it is a containment list, adding an element takes
	 * it out of its previous container.
	 */
	public EList getContextDefinitionList() 
    {
		if (contextDefinitionList == null) 
        {
			contextDefinitionList = new EObjectContainmentEList(EClassToContextDefinition.class, this, 5);
		}
		return contextDefinitionList;
	}

	/**
	 * Lazily created map of ContextDefinitionMapEntry entries under feature ID 6. The three other
	 * context-definition maps use the same entry type but differ only by feature ID.
	 */
	public EMap getDataTypeContextDefinitionMap() 
    {
		if (dataTypeContextDefinitionMap == null) 
        {
			dataTypeContextDefinitionMap = new EcoreEMap(ContextmapPackage.Literals.CONTEXT_DEFINITION_MAP_ENTRY, ContextDefinitionMapEntryImpl.class, this,
					6);
		}
		return dataTypeContextDefinitionMap;
	}

	/**
	 * Same entry type as the map above, but registered as feature ID 10, so inverse removal and
	 * reflection must use 10.
	 */
	public EMap getTypeContextDefinitionMap() 
    {
		if (typeContextDefinitionMap == null) 
        {
			typeContextDefinitionMap = new EcoreEMap(ContextmapPackage.Literals.CONTEXT_DEFINITION_MAP_ENTRY, ContextDefinitionMapEntryImpl.class, this,
					10);
		}
		return typeContextDefinitionMap;
	}

	/**
	 * Feature ID 11; shares the ContextDefinitionMapEntry type with the other definition maps.
	 */
	public EMap getDatatypeClassifierIDDefinitionMap() 
    {
		if (datatypeClassifierIDDefinitionMap == null) 
        {
			datatypeClassifierIDDefinitionMap = new EcoreEMap(ContextmapPackage.Literals.CONTEXT_DEFINITION_MAP_ENTRY, ContextDefinitionMapEntryImpl.class, this,
					11);
		}
		return datatypeClassifierIDDefinitionMap;
	}

	/**
	 * Containment list of EPackageContextDefinition elements, feature ID 12.
	 */
	public EList getPkgContextDefinitionList() 
    {
		if (pkgContextDefinitionList == null) 
        {
			pkgContextDefinitionList = new EObjectContainmentEList(EPackageContextDefinition.class, this, 12);
		}
		return pkgContextDefinitionList;
	}

	public String getId() 
    {
		return id;
	}

	/**
	 * Feature ID 13. getPackageRegistry reads the id only once, so changing it after that call
	 * does not rename or re-register the package.
	 */
	public void setId(String newId) 
    {
		String oldId = id;
		id = newId;
		if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 13, oldId, id));
	}

	/**
	 * Feature ID 7, the same entry type as the other definition maps.
	 */
	public EMap getEClassIDDefinitionMap() 
    {
		if (eClassIDDefinitionMap == null) 
        {
			eClassIDDefinitionMap = new EcoreEMap(ContextmapPackage.Literals.CONTEXT_DEFINITION_MAP_ENTRY, ContextDefinitionMapEntryImpl.class, this,
					7);
		}
		return eClassIDDefinitionMap;
	}
    
	/**
	 * Unlike the definition maps, this map uses ParameterMapEntry entries, under feature ID 8.
	 */
	public EMap getParamMap() 
    {
		if (paramMap == null) 
        {
			paramMap = new EcoreEMap(ContextmapPackage.Literals.PARAMETER_MAP_ENTRY, ParameterMapEntryImpl.class, this,
					8);
		}
		return paramMap;
	}

	/**
	 * Containment list of EDataTypeToContextDefinition elements, feature ID 9.
	 */
	public EList getDataTypeContextDefinitionList() 
    {
		if (dataTypeContextDefinitionList == null) 
        {
			dataTypeContextDefinitionList = new EObjectContainmentEList(EDataTypeToContextDefinition.class, this, 9);
		}
		return dataTypeContextDefinitionList;
	}

	/**
	 * When a contained object is detached, it is removed from the list or map that owns its
	 * feature ID. Calling the getter here may create an empty collection.
	 */
	@Override
    public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) 
    {
		switch (featureID) 
        {
			case ContextmapPackage.SERIALIZATION_DEFINITION__CONTEXT_DEFINITION_LIST: // contextDefinitionList
				return ((InternalEList)getContextDefinitionList()).basicRemove(otherEnd, msgs);
			case ContextmapPackage.SERIALIZATION_DEFINITION__DATA_TYPE_CONTEXT_DEFINITION_MAP: // dataTypeContextDefinitionMap
				return ((InternalEList)getDataTypeContextDefinitionMap()).basicRemove(otherEnd, msgs);
			case ContextmapPackage.SERIALIZATION_DEFINITION__ECLASS_ID_DEFINITION_MAP: // eClassIDDefinitionMap
				return ((InternalEList)getEClassIDDefinitionMap()).basicRemove(otherEnd, msgs);
            case ContextmapPackage.SERIALIZATION_DEFINITION__PARAM_MAP: // paramMap
                return ((InternalEList)getParamMap()).basicRemove(otherEnd, msgs);
			case ContextmapPackage.SERIALIZATION_DEFINITION__DATA_TYPE_CONTEXT_DEFINITION_LIST: // dataTypeContextDefinitionList
				return ((InternalEList)getDataTypeContextDefinitionList()).basicRemove(otherEnd, msgs);			
            case ContextmapPackage.SERIALIZATION_DEFINITION__TYPE_CONTEXT_DEFINITION_MAP: // typeContextDefinitionMap
                return ((InternalEList)getTypeContextDefinitionMap()).basicRemove(otherEnd, msgs);  
            case ContextmapPackage.SERIALIZATION_DEFINITION__DATATYPE_CLASSIFIER_ID_DEFINITION_MAP: // datatypeClassifierIDDefinitionMap
                return ((InternalEList)getDatatypeClassifierIDDefinitionMap()).basicRemove(otherEnd, msgs);      
            case ContextmapPackage.SERIALIZATION_DEFINITION__PKG_CONTEXT_DEFINITION_LIST: // pkgContextDefinitionList
                return ((InternalEList)getPkgContextDefinitionList()).basicRemove(otherEnd, msgs);      
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * Map features return the EMap itself when coreType is true, and otherwise its java.util.Map
	 * view. Reading any collection feature instantiates it.
	 */
	@Override
    public Object eGet(int featureID, boolean resolve, boolean coreType) 
    {
		switch (featureID) 
        {
			case ContextmapPackage.SERIALIZATION_DEFINITION__DEFAULT_PROPERTIES_FILE: // defaultPropertiesFile
				return getDefaultPropertiesFile();
			case ContextmapPackage.SERIALIZATION_DEFINITION__CONTEXT_DEFINITION_LIST: // contextDefinitionList
				return getContextDefinitionList();
			case ContextmapPackage.SERIALIZATION_DEFINITION__DATA_TYPE_CONTEXT_DEFINITION_MAP: // dataTypeContextDefinitionMap
				if (coreType)
					return getDataTypeContextDefinitionMap();
				else
					return getDataTypeContextDefinitionMap().map();
			case ContextmapPackage.SERIALIZATION_DEFINITION__ECLASS_ID_DEFINITION_MAP: // eClassIDDefinitionMap
				if (coreType)
					return getEClassIDDefinitionMap();
				else
					return getEClassIDDefinitionMap().map();					
            case ContextmapPackage.SERIALIZATION_DEFINITION__PARAM_MAP: // paramMap
                if (coreType)
                    return getParamMap();
                else
                    return getParamMap().map();                 
			case ContextmapPackage.SERIALIZATION_DEFINITION__DATA_TYPE_CONTEXT_DEFINITION_LIST: // dataTypeContextDefinitionList
				return getDataTypeContextDefinitionList();
            case ContextmapPackage.SERIALIZATION_DEFINITION__TYPE_CONTEXT_DEFINITION_MAP: // typeContextDefinitionMap
                if (coreType)
                    return getTypeContextDefinitionMap();
                else
                    return getTypeContextDefinitionMap().map();
            case ContextmapPackage.SERIALIZATION_DEFINITION__DATATYPE_CLASSIFIER_ID_DEFINITION_MAP: // datatypeClassifierIDDefinitionMap
                if (coreType)
                    return getDatatypeClassifierIDDefinitionMap();
                else
                    return getDatatypeClassifierIDDefinitionMap().map();   
            case ContextmapPackage.SERIALIZATION_DEFINITION__PKG_CONTEXT_DEFINITION_LIST: // pkgContextDefinitionList
                return getPkgContextDefinitionList();
			case ContextmapPackage.SERIALIZATION_DEFINITION__ID: // id
				return getId();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * Replacing a list clears it and then adds the new elements, which must be a Collection; a
	 * null value throws. Map features delegate to EcoreEMap's Setting.set.
	 */
	@SuppressWarnings("unchecked")
	@Override
    public void eSet(int featureID, Object newValue) 
    {
		switch (featureID) 
        {
			case ContextmapPackage.SERIALIZATION_DEFINITION__DEFAULT_PROPERTIES_FILE: // defaultPropertiesFile
				setDefaultPropertiesFile((String)newValue);
				return;
			case ContextmapPackage.SERIALIZATION_DEFINITION__CONTEXT_DEFINITION_LIST: // contextDefinitionList
				getContextDefinitionList().clear();
				getContextDefinitionList().addAll((Collection)newValue);
				return;
			case ContextmapPackage.SERIALIZATION_DEFINITION__DATA_TYPE_CONTEXT_DEFINITION_MAP: // dataTypeContextDefinitionMap
				((EStructuralFeature.Setting)getDataTypeContextDefinitionMap()).set(newValue);
				return;
			case ContextmapPackage.SERIALIZATION_DEFINITION__ECLASS_ID_DEFINITION_MAP: // eClassIDDefinitionMap
				((EStructuralFeature.Setting)getEClassIDDefinitionMap()).set(newValue);
				return;	
            case ContextmapPackage.SERIALIZATION_DEFINITION__PARAM_MAP: // paramMap
                ((EStructuralFeature.Setting)getParamMap()).set(newValue);
                return;             
			case ContextmapPackage.SERIALIZATION_DEFINITION__DATA_TYPE_CONTEXT_DEFINITION_LIST: // dataTypeContextDefinitionList
				getDataTypeContextDefinitionList().clear();
				getDataTypeContextDefinitionList().addAll((Collection)newValue);
				return;
            case ContextmapPackage.SERIALIZATION_DEFINITION__TYPE_CONTEXT_DEFINITION_MAP: // typeContextDefinitionMap
                ((EStructuralFeature.Setting)getTypeContextDefinitionMap()).set(newValue);
                return;
            case ContextmapPackage.SERIALIZATION_DEFINITION__DATATYPE_CLASSIFIER_ID_DEFINITION_MAP: // datatypeClassifierIDDefinitionMap
                ((EStructuralFeature.Setting)getDatatypeClassifierIDDefinitionMap()).set(newValue);
                return;  
            case ContextmapPackage.SERIALIZATION_DEFINITION__PKG_CONTEXT_DEFINITION_LIST: // pkgContextDefinitionList
                getPkgContextDefinitionList().clear();
                getPkgContextDefinitionList().addAll((Collection)newValue);
                return; 
			case ContextmapPackage.SERIALIZATION_DEFINITION__ID: // id
				setId((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * Unsetting empties a collection but keeps the instance, so eIsSet still reports false
	 * afterwards.
	 */
	@Override
    public void eUnset(int featureID) 
    {
		switch (featureID) 
        {
			case ContextmapPackage.SERIALIZATION_DEFINITION__DEFAULT_PROPERTIES_FILE: // defaultPropertiesFile
				setDefaultPropertiesFile(DEFAULT_PROPERTIES_FILE_EDEFAULT);
				return;
			case ContextmapPackage.SERIALIZATION_DEFINITION__CONTEXT_DEFINITION_LIST: // contextDefinitionList
				getContextDefinitionList().clear();
				return;
			case ContextmapPackage.SERIALIZATION_DEFINITION__DATA_TYPE_CONTEXT_DEFINITION_MAP: // dataTypeContextDefinitionMap
				getDataTypeContextDefinitionMap().clear();
				return;
			case ContextmapPackage.SERIALIZATION_DEFINITION__ECLASS_ID_DEFINITION_MAP: // eClassIDDefinitionMap
				getEClassIDDefinitionMap().clear();
				return;
            case ContextmapPackage.SERIALIZATION_DEFINITION__PARAM_MAP: // paramMap
                getParamMap().clear();
                return;   
			case ContextmapPackage.SERIALIZATION_DEFINITION__DATA_TYPE_CONTEXT_DEFINITION_LIST: // dataTypeContextDefinitionList
				getDataTypeContextDefinitionList().clear();
				return;
            case ContextmapPackage.SERIALIZATION_DEFINITION__TYPE_CONTEXT_DEFINITION_MAP: // typeContextDefinitionMap
                getTypeContextDefinitionMap().clear();
                return;
            case ContextmapPackage.SERIALIZATION_DEFINITION__DATATYPE_CLASSIFIER_ID_DEFINITION_MAP: // datatypeClassifierIDDefinitionMap
                getDatatypeClassifierIDDefinitionMap().clear();
                return;      
            case ContextmapPackage.SERIALIZATION_DEFINITION__PKG_CONTEXT_DEFINITION_LIST: // pkgContextDefinitionList
                getPkgContextDefinitionList().clear();
                return;
			case ContextmapPackage.SERIALIZATION_DEFINITION__ID: // id
				setId(ID_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * A collection counts as set only when it exists and is non-empty, so this check never creates
	 * the collection.
	 */
	@Override
    public boolean eIsSet(int featureID) 
    {
		switch (featureID) 
        {
			case ContextmapPackage.SERIALIZATION_DEFINITION__DEFAULT_PROPERTIES_FILE: // defaultPropertiesFile
				return DEFAULT_PROPERTIES_FILE_EDEFAULT == null ? defaultPropertiesFile != null : !DEFAULT_PROPERTIES_FILE_EDEFAULT.equals(defaultPropertiesFile);
			case ContextmapPackage.SERIALIZATION_DEFINITION__CONTEXT_DEFINITION_LIST: // contextDefinitionList
				return contextDefinitionList != null && !contextDefinitionList.isEmpty();
			case ContextmapPackage.SERIALIZATION_DEFINITION__DATA_TYPE_CONTEXT_DEFINITION_MAP: // dataTypeContextDefinitionMap
				return dataTypeContextDefinitionMap != null && !dataTypeContextDefinitionMap.isEmpty();
			case ContextmapPackage.SERIALIZATION_DEFINITION__ECLASS_ID_DEFINITION_MAP: // eClassIDDefinitionMap
				return eClassIDDefinitionMap != null && !eClassIDDefinitionMap.isEmpty();	
            case ContextmapPackage.SERIALIZATION_DEFINITION__PARAM_MAP: // paramMap
                return paramMap != null && !paramMap.isEmpty();  
			case ContextmapPackage.SERIALIZATION_DEFINITION__DATA_TYPE_CONTEXT_DEFINITION_LIST: // dataTypeContextDefinitionList
				return dataTypeContextDefinitionList != null && !dataTypeContextDefinitionList.isEmpty();
            case ContextmapPackage.SERIALIZATION_DEFINITION__TYPE_CONTEXT_DEFINITION_MAP: // typeContextDefinitionMap
                return typeContextDefinitionMap != null && !typeContextDefinitionMap.isEmpty();
            case ContextmapPackage.SERIALIZATION_DEFINITION__DATATYPE_CLASSIFIER_ID_DEFINITION_MAP: // datatypeClassifierIDDefinitionMap
                return datatypeClassifierIDDefinitionMap != null && !datatypeClassifierIDDefinitionMap.isEmpty();  
            case ContextmapPackage.SERIALIZATION_DEFINITION__PKG_CONTEXT_DEFINITION_LIST: // pkgContextDefinitionList
                return pkgContextDefinitionList != null && !pkgContextDefinitionList.isEmpty();
			case ContextmapPackage.SERIALIZATION_DEFINITION__ID: // id
				return ID_EDEFAULT == null ? id != null : !ID_EDEFAULT.equals(id);
		}
		return super.eIsSet(featureID);
	}

	/**
	 * Only the two String attributes are printed; the collections are left out.
	 */
	@Override
    public String toString() 
    {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (defaultPropertiesFile: ");
		result.append(defaultPropertiesFile);
		result.append(", id: ");
		result.append(id);
		result.append(')');
		return result.toString();
	}

	/**
     * The cached package registry <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     */
	protected EPackage pkgRegistry = null;

	/**
     * Returns the package registry, creating it on first use and registering it globally under the id.
     */
	public EPackage getPackageRegistry() 
    {
		// Built once and then cached. The name, prefix, namespace URI and global registry key are
		// all the current id, so a null id registers under a null key. The registry entry stays in
		// place after this object is discarded.
		if (pkgRegistry == null) 
        {
			pkgRegistry = EcoreFactory.eINSTANCE.createEPackage();
			pkgRegistry.setName(getId());
			pkgRegistry.setNsPrefix(getId());
			pkgRegistry.setNsURI(getId());
			EPackage.Registry.INSTANCE.put(getId(), pkgRegistry);
		}
		return pkgRegistry;
	}

	/**
     * The resource class loader that should be used to load the metamodel classes
     */
	protected ClassLoader resourceClassLoader = null;

	/**
     * Returns the resource class loader that should be used to load the metamodel classes
     * 
     * @return the class loader that should be used to load metamodel classes, or null if none was set.
     */
	public ClassLoader getResourceClassLoader() 
    {
		return resourceClassLoader;
	}

	/**
     * Sets the resource class loader to be used when loading metamodel classes.
     * 
     * @param resourceClassLoader
     *                the classloader that should be used to load the metamodel classes
     */
	public void setResourceClassLoader(ClassLoader resourceClassLoader) 
    {
		this.resourceClassLoader = resourceClassLoader;
	}

	/**
     * A map of user data, created lazily.
     */
	protected Map userDataMap = null;

	/**
     * Returns the user data map, creating an empty one if none is set.
     * 
     * @return the user data map.
     */
	public Map getUserDataMap() 
    {
		// Created lazily; after setUserDataMap(null), the next call creates a fresh empty map.
		if (userDataMap == null) 
        {
			userDataMap = new HashMap();
		}
		return userDataMap;
	}

	/**
     * Sets the user data map.
     * 
     * @param userDataMap
     *                the user data map.
     */
	public void setUserDataMap(Map userDataMap) 
    {
		// Stores the caller's map directly; later changes the caller makes to it show through
		// here.
		this.userDataMap = userDataMap;
	}

} //SerializationDefinitionImpl
