/*
 * Stores configuration components, their plain properties and their named property groups as rows
 * in a repository database through an EMF SQL context mapper. The first constructor call registers
 * the PropertyStore package and loads four serialization definitions into static fields, and each
 * instance then keeps the one chosen by its type id. Each public operation builds a new
 * SQLContextMapper, borrows a connection from the provider, runs its retrieves, saves or deletes,
 * and returns the connection in a finally block. A property value is written as several rows
 * numbered by sequence, using the map that StripUtils.strip returns. On reading, the sequence-0
 * row is taken as the start of the value and the rows with a higher sequence are appended to it.
 */
package com.ibm.datatools.common.proprepos.config.impl;

import com.ibm.datatools.common.proprepos.config.RepositoryManager;
import com.ibm.datatools.common.proprepos.config.RepositoryUtils;
import com.ibm.datatools.common.proprepos.propertyStore.Component;
import com.ibm.datatools.common.proprepos.propertyStore.ConfigComponent;
import com.ibm.datatools.common.proprepos.propertyStore.Property;
import com.ibm.datatools.common.proprepos.propertyStore.PropertyGroup;
import com.ibm.datatools.common.proprepos.propertyStore.PropertyStoreFactory;
import com.ibm.datatools.common.proprepos.propertyStore.PropertyStorePackage;
import com.ibm.datatools.common.providers.ISQLConnectionProvider;
import com.ibm.datatools.dwe.emf.contextmap.FetchCriteria;
import com.ibm.datatools.dwe.emf.contextmap.SerializationDefinition;
import com.ibm.datatools.dwe.emf.util.ContextMapUtil;
import com.ibm.datatools.dwe.emf.util.ContextMapper;
import com.ibm.datatools.dwe.emf.util.EMFUtilException;
import com.ibm.datatools.dwe.emf.util.SQLContextMapper;

import java.sql.Connection;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.eclipse.emf.ecore.EPackage;

public class RepositoryManagerImpl implements RepositoryManager{
	
	/**
	 * Namespace key under which PropertyStorePackage.eINSTANCE is put into the global EMF package
	 * registry.
	 */
	private static final String CONFIG_REPOS_URI = "com.ibm.datatools.common.proprepos.nsuri";
	/**
	 * Classpath resources loaded through RepositoryManager's class loader, one for each manager
	 * type id in RepositoryUtils.
	 */
	private static final String CONFIG_REPOS_SCHEMA = "com/ibm/datatools/common/proprepos/schema/ComConfigPropertiesRepositorySchema.xmi";
	private static final String DB_REPOS_SCHEMA = "com/ibm/datatools/common/proprepos/schema/DBResPropertiesRepositorySchema.xmi";
	private static final String DBDRIVER_REPOS_SCHEMA = "com/ibm/datatools/common/proprepos/schema/DBDriverResPropertiesRepositorySchema.xmi";
	private static final String SYS_REPOS_SCHEMA = "com/ibm/datatools/common/proprepos/schema/SysResPropertiesRepositorySchema.xmi";
	
	/**
	 * Set once, when the class is initialised, and passed to every mapper this class creates, so
	 * changing the system property later has no effect.
	 */
	private static boolean SQL_TRACE_SETTING = false;
	
	/**
	 * Group id that holds the component's plain property map. The read path skips it while loading
	 * named groups, so those properties do not also appear as a group.
	 */
	private static final String DEFAULT_GROUP = "_DEFAULT_GROUP_";
	/**
	 * Length limit handed to StripUtils.strip when values are split into sequence rows.
	 */
	private static final int MAX_PROPERTY_VALUE_LEN = 128;
	
	/**
	 * Entity names that the mapper looks up in the current serialization definition.
	 */
	private static final String METAOBJ_COMPONENT="Component";
	private static final String METAOBJ_PROPERTY_GROUP="PropertyGroup";
	private static final String METAOBJ_PROPERTY="Property";
	
	/**
	 * Column names used to build fetch and delete criteria.
	 */
	private static final String COMPID_COL="COMPID";
	private static final String GROUP_ID_COL="GROUP_ID";
	private static final String PROPERTY_ID_COL="PROPERTY_ID";
	private static final String SEQUENCE_COL="SEQUENCE";
	
	private static final String EQUALS_OPR="=";
	private static final String GREATER_THAN_OPR=">";
	
	static {
		initTraceSetting();
	}
	
	private static void initTraceSetting(){
		// Only the presence of the property is checked, so any value, including an empty one,
		// turns tracing on.
		if ( System.getProperty("REPOS_MGR_SQL_TRACE_ON") != null) {
			SQL_TRACE_SETTING = true;
		}
		else {
			SQL_TRACE_SETTING = false;
		}
	}
	
	/**
	 * Serves as a once-only flag. It stays null until all four definitions have loaded, so a load
	 * that throws leaves it null and the next constructor tries again.
	 */
	private static PropertyStorePackage initIt = null;
	private static SerializationDefinition repositorySerDef = null;
	private static SerializationDefinition dbResRepositorySerDef = null;
	private static SerializationDefinition dbDriverResRepositorySerDef = null;
	private static SerializationDefinition sysResResRepositorySerDef = null;
	
	/**
	 * Chosen for each instance from the static definitions; it is null for an unknown type id.
	 */
	private SerializationDefinition currSerDef = null;
	private ISQLConnectionProvider currentConnProvider = null;
	
	public RepositoryManagerImpl(int serDefType, ISQLConnectionProvider connProvider){
		// Must run before setupCurrentSerilizationDefinition, which copies the static definitions.
		// Reversing the order would give the first instance a null definition.
		initEMFObjects();
		setupCurrentSerilizationDefinition(serDefType);
		currentConnProvider = connProvider;
		// A null provider only produces this message. Later, getMetaDBReposConnection catches the
		// resulting NullPointerException and returns null.
		if(connProvider ==null)
			System.out.println(">>>> ISQLConnectionProvider is NULL <<<<");
		
	}
	
	/**
	 * Synchronized on the class, so two constructors running at once cannot both load the
	 * definitions or read half-set static fields.
	 */
	private synchronized static void initEMFObjects(){
		
		
		// This registers the PropertyStore package with the EMF package registry
        EPackage.Registry.INSTANCE.put(CONFIG_REPOS_URI, PropertyStorePackage.eINSTANCE);
  
        EPackage.Registry.INSTANCE.getEPackage(CONFIG_REPOS_URI);
		
       	
		// The registry put above runs on every construction, but the four resource loads run only
		// while initIt is still null.
		if ( initIt == null ) {

	
			ClassLoader loader = RepositoryManager.class.getClassLoader();
			repositorySerDef = ContextMapUtil.registerContextMapResource(loader,CONFIG_REPOS_SCHEMA);			
		
			dbResRepositorySerDef = ContextMapUtil.registerContextMapResource(loader,DB_REPOS_SCHEMA);
			
			dbDriverResRepositorySerDef = ContextMapUtil.registerContextMapResource(loader,DBDRIVER_REPOS_SCHEMA);
			
			sysResResRepositorySerDef = ContextMapUtil.registerContextMapResource(loader,SYS_REPOS_SCHEMA);
						
		}		
		
		initIt = PropertyStorePackage.eINSTANCE;
	}
	
		
	private void setupCurrentSerilizationDefinition(int serDefType){
		
		// Example: id 2 (DBDRIVER_REPOS_MGR_ID) selects dbDriverResRepositorySerDef, and an id
		// such as 7 falls to the default case and gives null.
		switch(serDefType){
		
		case RepositoryUtils.CONFIG_REPOS_MGR_ID:
			currSerDef = repositorySerDef;
			break;
			
		case RepositoryUtils.DBRES_REPOS_MGR_ID:
			currSerDef = dbResRepositorySerDef;
			break;
			
		case RepositoryUtils.DBDRIVER_REPOS_MGR_ID:
			currSerDef = dbDriverResRepositorySerDef;
			break;
			
		case RepositoryUtils.SYSRES_REPOS_MGR_ID:
			currSerDef = sysResResRepositorySerDef;
			break;
			
		default:
				currSerDef = null;
		}
		
		
	}
	
	public void deleteConfigComponent(String configCompId) {
			
			SQLContextMapper sqlMapper = new SQLContextMapper();    
			sqlMapper.setTraceEnabled(SQL_TRACE_SETTING);
			sqlMapper.setCurrentDefinition(currSerDef);
			
			Connection metaConnection = null;

		    try {
				metaConnection = getMetaDBReposConnection();
				sqlMapper.setConnection(metaConnection);
				
				// The one COMPID criterion serves all three deletes because each entity has that
				// column. Properties go first, then groups, then the component, which is the
				// reverse of the order in which insert saves them.
				FetchCriteria fc = ContextMapper.createCriteria(COMPID_COL, EQUALS_OPR, configCompId);
				List criteriaList = new Vector();
				criteriaList.add(fc);
				
				sqlMapper.delete(METAOBJ_PROPERTY, criteriaList, false);		
				sqlMapper.delete(METAOBJ_PROPERTY_GROUP, criteriaList, false);
				sqlMapper.delete(METAOBJ_COMPONENT, criteriaList, false);
					
			} catch (EMFUtilException e) {
				// Errors are printed and rethrown unchecked, so the caller can tell a failed delete
				// from one that succeeded.
				e.printStackTrace();				
				throw new RuntimeException(e);
			} catch (Exception ex){
				ex.printStackTrace();
				throw new RuntimeException(ex);
			}			
			finally {
				// Runs on success and on failure, and releaseMetaDBReposConnection catches its own
				// errors, so it cannot replace the exception being rethrown.
				releaseMetaDBReposConnection(metaConnection);
			}			
	}
	
	/**
	 * Unlike the public write methods, errors here are printed and swallowed. A failure partway
	 * through returns the components gathered so far, which may be an empty collection.
	 */
	private Collection getAllConfigComponents(boolean getPropertiesAlso){
		
		SQLContextMapper sqlMapper = new SQLContextMapper();    
		sqlMapper.setTraceEnabled(SQL_TRACE_SETTING);
		sqlMapper.setCurrentDefinition(currSerDef);
		
		Connection metaConnection = null;
		Collection configCompColl = new Vector();
		
		try {
			metaConnection = getMetaDBReposConnection();
			sqlMapper.setConnection(metaConnection);
			// Passing null criteria puts no filter on the Component retrieve.
			Collection compColl = sqlMapper.retrieve(METAOBJ_COMPONENT, null, false);
		
			Iterator compItr = compColl.iterator();
			while (compItr.hasNext()){				
				Component component = (Component) compItr.next(); 
				ConfigComponent configComp = getNewConfigComponent();
				
				
				mapComponentToConfigComponent(configComp, component);
				
				// Properties are loaded with the same mapper and connection before the connection
				// is released in finally.
				if(getPropertiesAlso)
					addPropertiesToConfigComp(sqlMapper, configComp);
				
				configCompColl.add(configComp);				
			}
			
		} catch (EMFUtilException e) {
			e.printStackTrace();				
		} catch (Exception ex){
			ex.printStackTrace();				
		}			
		finally {
			releaseMetaDBReposConnection(metaConnection);
		}
		
		return configCompColl;
	}
	
	public Collection getAllConfigComponentHeaders() {
		// Skips every property query and fills in only the header fields of each component.
		return getAllConfigComponents(false);
	}
	
	public Collection getAllConfigComponents() {
		// Runs addPropertiesToConfigComp once per component, which costs several extra retrieves
		// for each one.
		return getAllConfigComponents(true);
	}

	public ConfigComponent getConfigComponent(String configCompId){
		SQLContextMapper sqlMapper = new SQLContextMapper();
		sqlMapper.setTraceEnabled(SQL_TRACE_SETTING);
		sqlMapper.setCurrentDefinition(currSerDef);
		
		Connection metaConnection = null;
		// Created before the lookup, so if an error occurs after this point the caller receives
		// this blank or partly filled object instead of null.
		ConfigComponent configComp = getNewConfigComponent();
		
		try {
			metaConnection = getMetaDBReposConnection();
			sqlMapper.setConnection(metaConnection);
			
			FetchCriteria fc = ContextMapper.createCriteria(COMPID_COL, EQUALS_OPR, configCompId);
			List criteriaList = new Vector();
			criteriaList.add(fc);

			Collection compColl = sqlMapper.retrieve(METAOBJ_COMPONENT, criteriaList, false);			
			
			Component component = null;
			Iterator compItr = compColl.iterator();
			// Only the first matching row is used, and any further rows with the same id are
			// ignored.
			if(compItr.hasNext()){
				component = (Component)compItr.next();
			}
			
			if ( component == null ) {				
				// Returning from inside try still runs the finally block, so the connection is
				// released when no component matches.
				return null;
			}			
						
			mapComponentToConfigComponent(configComp, component);
			addPropertiesToConfigComp(sqlMapper, configComp);
								
		} catch (EMFUtilException e) {
			e.printStackTrace();				
		} catch (Exception ex){
			ex.printStackTrace();				
		}
		finally {
			releaseMetaDBReposConnection(metaConnection);
		}	
	
		
		
		return configComp;
	}
	
	/**
	 * Loads properties in two passes. First come the default-group rows with sequence 0, each
	 * extended with its later pieces and put into the plain property map. Then come the
	 * component's named groups. Example: default keys a and b plus group G1 with key x take 1 + 2
	 * queries, then 1 group query, then 1 + 1 queries for G1.
	 */
	private void addPropertiesToConfigComp(SQLContextMapper sqlMapper,ConfigComponent configComp)
										throws EMFUtilException {
		List defCriteriaList = new Vector();
		FetchCriteria compIdCri = ContextMapper.createCriteria(COMPID_COL, EQUALS_OPR, configComp.getCompId());
		defCriteriaList.add(compIdCri);
		FetchCriteria defaultCri = ContextMapper.createCriteria(GROUP_ID_COL, EQUALS_OPR, DEFAULT_GROUP);
		defCriteriaList.add(defaultCri);
		
		FetchCriteria seqCri1 = ContextMapper.createCriteria(SEQUENCE_COL, EQUALS_OPR, 0);
		defCriteriaList.add(seqCri1);
		
		Collection defPropsColl = sqlMapper.retrieve(METAOBJ_PROPERTY, defCriteriaList, false);
		Iterator propsItr = defPropsColl.iterator();		
		// Each starting row triggers one more retrieve to find its continuation rows.
		while ( propsItr.hasNext()) {
			Property prop = (Property)propsItr.next();
			fetchAndConcatMorePropValues(sqlMapper, configComp.getCompId(), DEFAULT_GROUP, prop.getKey_2(), prop);
			
			mapPropertyIntoComponentConfigPropertyMap(configComp, prop);
		}
		
		
		List critList = new Vector();
		critList.add(compIdCri);
		Collection groupsColl = sqlMapper.retrieve(METAOBJ_PROPERTY_GROUP, critList, false);			
		Iterator groupItr = groupsColl.iterator();
		while( groupItr.hasNext()) {
			PropertyGroup propGroup = (PropertyGroup)groupItr.next();
			
			String groupId = propGroup.getGroupId();
			// The default group's properties were already put into the plain map in the first
			// pass.
			if ( groupId.equals(RepositoryManagerImpl.DEFAULT_GROUP) ) {
				continue;
			}
			
			// The id is recorded even when the group has no sequence-0 properties, but a map is
			// added only when one or more properties were found.
			configComp.getGroupIdList().add(groupId);
			List groupCritList = new Vector();
			groupCritList.add(compIdCri);
			
			FetchCriteria groupCri = ContextMapper.createCriteria(GROUP_ID_COL, EQUALS_OPR, groupId);
			groupCritList.add(groupCri);
			
			FetchCriteria seqCri2 = ContextMapper.createCriteria(SEQUENCE_COL, EQUALS_OPR, 0);
			groupCritList.add(seqCri2);
			
			Collection groupPropColl = sqlMapper.retrieve(METAOBJ_PROPERTY, groupCritList, false);
			Map<String, String> groupMap = new HashMap<String, String>();
			Iterator propsItr1 = groupPropColl.iterator();
			while ( propsItr1.hasNext() ) {
				Property prop = (Property)propsItr1.next();
				fetchAndConcatMorePropValues(sqlMapper, configComp.getCompId(), groupId, prop.getKey_2(), prop);
				
				String propKey = prop.getKey_2();
				String propVal = prop.getValue_2();
				
				groupMap.put(propKey, propVal);
				
			}
			
			if ( groupMap.size() > 0 ) {
				configComp.addGroupPropertyMap(groupId, groupMap);
			}
						
		}
	}
	

	/**
	 * Finds the continuation rows for one property, meaning those with the same component, group
	 * and key and a sequence above 0. It appends StripUtils.concat of their values to the value
	 * already in prop, and changes prop in place.
	 */
	private void fetchAndConcatMorePropValues(SQLContextMapper sqlMapper, String compId, String groupId, String propId, Property prop)
												throws EMFUtilException {

		List moreCritList = new Vector();
		FetchCriteria compIdCri = ContextMapper.createCriteria(COMPID_COL, EQUALS_OPR, compId);
		moreCritList.add(compIdCri);
		
		FetchCriteria grpCri = ContextMapper.createCriteria(GROUP_ID_COL, EQUALS_OPR, groupId);
		moreCritList.add(grpCri);
		
		FetchCriteria propKeyCri = ContextMapper.createCriteria(PROPERTY_ID_COL, EQUALS_OPR, propId);
		moreCritList.add(propKeyCri);
		
		
		//fetch all records with sequence > 0
		//This will be used to find if there are any more records
		// to concatanate
		FetchCriteria seqCriGrtThanZero = ContextMapper.createCriteria(SEQUENCE_COL, GREATER_THAN_OPR, 0);
		moreCritList.add(seqCriGrtThanZero);
		
		Collection morePropsColl = sqlMapper.retrieve(METAOBJ_PROPERTY, moreCritList, false);
		
		// With no continuation rows the sequence-0 value stands as it is.
		if ( morePropsColl.size() > 0 ) {
			//we do have to fetch more property values, concat them into one
			//and update the current the Property object.
			
			HashMap<Integer, String> morePropMap = new HashMap<Integer, String>();
			Iterator morePropsItr = morePropsColl.iterator();
			while ( morePropsItr.hasNext() ) {
				Property moreProp = (Property)morePropsItr.next();
				// The map is keyed by sequence, so the order of the rows in the result set does
				// not matter, and a repeated sequence number keeps only the last value read.
				// Example: rows 1:def and 2:gh give the map {1=def, 2=gh}, which is passed to
				// concat.
				morePropMap.put(new Integer(moreProp.getSequence()), moreProp.getValue_2());
			}
			
			
			String finalPropValue = prop.getValue_2() + StripUtils.concat(morePropMap);
			prop.setValue(finalPropValue);
		}
		
		
	}
	
	
	/**
	 * Returns a new, empty object from the factory on each call, and the manager keeps no
	 * reference to it.
	 */
	public ConfigComponent getNewConfigComponent() {
		ConfigComponent conConfig = PropertyStoreFactory.eINSTANCE.createConfigComponent();		
		return conConfig;
	}
	
	public void insertConfigComponent(ConfigComponent configComp){
	
		SQLContextMapper sqlMapper = new SQLContextMapper();    
		sqlMapper.setTraceEnabled(SQL_TRACE_SETTING);
		sqlMapper.setCurrentDefinition(currSerDef);
		
		Connection metaConnection = null;		
		try {
			metaConnection = getMetaDBReposConnection();
			sqlMapper.setConnection(metaConnection);
		
			Component component = PropertyStoreFactory.eINSTANCE.createComponent();
			// Passing true copies compId, which the read, update and delete paths match on.
			mapConfigComponentToComponent(component, configComp, true);
			
			// The component row is saved before its groups and properties, the reverse of the
			// delete order.
			sqlMapper.save(component, false);
			insertProperties(sqlMapper, configComp);
			
		} catch (EMFUtilException e) {
			e.printStackTrace();				
			throw new RuntimeException(e);
		} catch (Exception ex){
			ex.printStackTrace();				
			throw new RuntimeException(ex);
		}	finally {
			releaseMetaDBReposConnection(metaConnection);		
		}
	}
	
	
	/**
	 * Replaces the stored properties rather than merging them. Any key or group that is absent
	 * from configComp is deleted from the repository.
	 */
	public void updateConfigComponent(ConfigComponent configComp){
		
		SQLContextMapper sqlMapper = new SQLContextMapper();    
		sqlMapper.setTraceEnabled(SQL_TRACE_SETTING);
		sqlMapper.setCurrentDefinition(currSerDef);
		
		Connection metaConnection = null;
		
		try {
			metaConnection = getMetaDBReposConnection();			
			sqlMapper.setConnection(metaConnection);
			
			String updateConfigCompId = configComp.getCompId();
			
			FetchCriteria fc = ContextMapper.createCriteria(COMPID_COL, EQUALS_OPR, updateConfigCompId);
			List criteriaList = new Vector();
			criteriaList.add(fc);
	
	
			// Looks up the existing row so that update works on the object the mapper retrieved,
			// not on a newly built one.
			Collection compColl = sqlMapper.retrieve(METAOBJ_COMPONENT, criteriaList, false);			
						
			Component component = null;
			Iterator compItr = compColl.iterator();
			if(compItr.hasNext()){
				component = (Component)compItr.next();
			}
			if ( component == null ) {
				// A missing component ends in a RuntimeException that wraps this message, and
				// nothing is written.
				String msg = "Given component does not exist " + updateConfigCompId;
				Exception ex = new Exception(msg);
				// Thrown to reach the catch below, which prints it and rethrows it unchecked.
				throw ex;
			}
			
			// Passing false keeps the compId of the retrieved row. It equals updateConfigCompId,
			// because the row was found by that id.
			mapConfigComponentToComponent(component, configComp, false);

			//Update component to reflect the changes
			sqlMapper.update(component, false);
			
			//Delete existing properties and insert new properties
			deleteProperties(sqlMapper, criteriaList);
			// criteriaList holds only the COMPID criterion, so every Property and PropertyGroup
			// row of this component is removed before the new ones are saved.
			insertProperties(sqlMapper, configComp);
		
		} catch (EMFUtilException e) {
			e.printStackTrace();				
			throw new RuntimeException(e);
		} catch (Exception ex){
			ex.printStackTrace();				
			throw new RuntimeException(ex);
		}	
		finally {
			releaseMetaDBReposConnection(metaConnection);
		}
	
	}
	

	/**
	 * Writes the default group and then each id in getGroupIdList. Every property becomes one
	 * Property row per entry of the StripUtils.strip map, with that entry's key as its sequence.
	 */
	private void insertProperties(SQLContextMapper sqlMapper, ConfigComponent configComp) throws EMFUtilException {
		Collection keyColl = configComp.getPropertyMap().keySet();

		// The size counts keys whose value is null, so a map that holds only null values still
		// creates the default group row.
		if ( keyColl.size() > 0 ) {
			//we do have properties under the default group for this component,
			//so create this group
			PropertyGroup propGrp = PropertyStoreFactory.eINSTANCE.createPropertyGroup();
			propGrp.setCompId(configComp.getCompId());
			propGrp.setGroupId(DEFAULT_GROUP);
			sqlMapper.save(propGrp, false);

		}
		
		Iterator keyItr = keyColl.iterator();
		while(keyItr.hasNext()){
			String propKey = (String)keyItr.next();
			String propValue = configComp.getPropertyMap().get(propKey);

			// A null value in the plain map is skipped, so it writes no Property rows.
			if ( propValue == null ) {
				continue;
			}
			
			
			HashMap<Integer, String> strippedPropsMap = StripUtils.strip(propValue, MAX_PROPERTY_VALUE_LEN);
			Collection keysColl = strippedPropsMap.keySet();
			Iterator stripKeyItr = keysColl.iterator();
			while( stripKeyItr.hasNext() ) {
				int stripSeqKey = ((Integer)stripKeyItr.next()).intValue();
				String stripVal = strippedPropsMap.get(new Integer(stripSeqKey));
				
				Property prop = PropertyStoreFactory.eINSTANCE.createProperty();
				prop.setCompId(configComp.getCompId());
				prop.setGroupId(DEFAULT_GROUP);
				prop.setKey(propKey);
				prop.setSequence(stripSeqKey);
				prop.setValue(stripVal);
				
				sqlMapper.save(prop, false);
			}
		}
		
		//Insert property for each group and property associated with this configComp
		
		List groupIdList = configComp.getGroupIdList();
		Iterator grpIdItr = groupIdList.iterator();
		while ( grpIdItr.hasNext() ) {
			String groupId = (String)grpIdItr.next();
			Map<String, String> grpMap = configComp.getGroupPropertyMap(groupId);
			
			// A PropertyGroup row is saved for every listed group id, whether or not the group has
			// any properties.
			PropertyGroup propGrp = PropertyStoreFactory.eINSTANCE.createPropertyGroup();			
			propGrp.setCompId(configComp.getCompId());
			propGrp.setGroupId(groupId);			
			sqlMapper.save(propGrp, false);
			
			Collection grpKeyColl = grpMap.keySet();
			Iterator grpKeyItr = grpKeyColl.iterator();
			while ( grpKeyItr.hasNext() ) {
				String propKey = (String)grpKeyItr.next();
				String propValue = grpMap.get(propKey);
				
				HashMap<Integer, String> strippedPropsMap = StripUtils.strip(propValue, MAX_PROPERTY_VALUE_LEN);
				Collection keysColl = strippedPropsMap.keySet();
				Iterator stripKeyItr = keysColl.iterator();
				while( stripKeyItr.hasNext() ) {
					int stripSeqKey = ((Integer)stripKeyItr.next()).intValue();
					String stripVal = strippedPropsMap.get(new Integer(stripSeqKey));
					
					Property prop = PropertyStoreFactory.eINSTANCE.createProperty();
					prop.setCompId(configComp.getCompId());
					prop.setGroupId(groupId);
					prop.setKey(propKey);
					prop.setSequence(stripSeqKey);
					prop.setValue(stripVal);
					
					sqlMapper.save(prop, false);			
				}
			}
		}
	} 
	
	
	/**
	 * Properties are deleted before groups, matching the child-first order used in
	 * deleteConfigComponent.
	 */
	private void deleteProperties(SQLContextMapper sqlMapper, List criteriaList) throws EMFUtilException {
		sqlMapper.delete(METAOBJ_PROPERTY, criteriaList, false);		
		sqlMapper.delete(METAOBJ_PROPERTY_GROUP, criteriaList, false);
	}
		
	
	/**
	 * Copies only the header fields and never the properties, which insertProperties writes
	 * separately.
	 */
	private void mapConfigComponentToComponent(Component toComp, ConfigComponent fromConfigComp, boolean includePrimaryIds){
		if ( includePrimaryIds ) {
			toComp.setCompId(fromConfigComp.getCompId());
		}

		toComp.setConfigTime(fromConfigComp.getConfigTime());
		toComp.setConfigured(fromConfigComp.isConfigured());
		toComp.setConfigurerURL(fromConfigComp.getConfigurerURL());
		toComp.setConfigUser(fromConfigComp.getConfigUser());		
		toComp.setUpdateTime(fromConfigComp.getUpdateTime());
		toComp.setUpdateUser(fromConfigComp.getUpdateUser());
		toComp.setVersion(fromConfigComp.getVersion());
	}
	
	/**
	 * Copies the id and header fields only. Properties are added afterwards by
	 * addPropertiesToConfigComp.
	 */
	private void mapComponentToConfigComponent(ConfigComponent toConfigComp, Component fromComp) {
		
		toConfigComp.setCompId(fromComp.getCompId());		
		toConfigComp.setConfigTime(fromComp.getConfigTime());
		toConfigComp.setConfigured(fromComp.isConfigured());
		toConfigComp.setConfigurerURL(fromComp.getConfigurerURL());
		toConfigComp.setConfigUser(fromComp.getConfigUser());
		toConfigComp.setUpdateTime(fromComp.getUpdateTime());
		toConfigComp.setUpdateUser(fromComp.getUpdateUser());
		toConfigComp.setVersion(fromComp.getVersion());	
	}

	private void mapPropertyIntoComponentConfigPropertyMap(ConfigComponent toConfigComp, Property fromProp){
		String propKey = fromProp.getKey_2();
		String propVal = fromProp.getValue_2();
		
		// If a key occurs more than once, the later put overwrites the earlier one, so the last
		// row retrieved wins.
		toConfigComp.getPropertyMap().put(propKey, propVal);
	}
	
    /**
     * Prints any failure and returns null instead of throwing. The callers then hand that null to
     * setConnection.
     */
    private Connection getMetaDBReposConnection(){
    	try {
			return currentConnProvider.getMetaDBReposConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
    }
    
    /**
     * Catches and prints every failure, including those caused by a null connection or provider,
     * so the finally blocks that call this never throw from it.
     */
    private void releaseMetaDBReposConnection(Connection con){
    	try {
			currentConnProvider.returnConnection(con);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
