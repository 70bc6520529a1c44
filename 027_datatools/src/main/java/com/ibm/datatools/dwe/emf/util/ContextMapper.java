package com.ibm.datatools.dwe.emf.util;

import com.ibm.datatools.dwe.emf.contextmap.ChildContext;
import com.ibm.datatools.dwe.emf.contextmap.ChildFeatureMatch;
import com.ibm.datatools.dwe.emf.contextmap.ContextmapFactory;
import com.ibm.datatools.dwe.emf.contextmap.EClassToContextDefinition;
import com.ibm.datatools.dwe.emf.contextmap.FetchCriteria;
import com.ibm.datatools.dwe.emf.contextmap.IDFeatureContext;
import com.ibm.datatools.dwe.emf.contextmap.SerializationDefinition;
import com.ibm.datatools.dwe.emf.contextmap.SortCriteria;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;

/**
 * The <b>ContextMapper<b> provides functionality to store, delete and retrieve an EMF object.  This is an abstract class and therefore requires an implementation.
 * <br>
 * Since EMF objects can be complex and have hierarchies and associations an EMF Context Mapper epects to process a collection of elements when inserting, updating and deleting. 
 * For retrieve methods a collection of criteria is used to select the appropriate objects from the persistence device.
 *
 */
public abstract class ContextMapper {

	/**
	 * Token constants for building expressions; EQUALS is also used as the operator on generated
	 * fetch criteria.
	 */
	public static final String OPEN_PAREN="(";
	
	public static final String CLOSE_PAREN=")";
	
	public static final String SPACE = " ";
	
	public static final String DOUBLE_QUOTE="\"";
	
	public static final String EQUALS="=";
	
	public static final String SEMI_COLON=";";
	
	public static final String CR="\n";
	
	
	protected boolean traceEnabled = false;
	
	/**
	 * 
	 * @return "true" if the trace is enabled.
	 */
	public boolean isTraceEnabled(){
		return traceEnabled;
	}
	
    /**
     * Set to "true" to trace the processing.
     * @param traceEnabled
     */
	public void setTraceEnabled(boolean traceEnabled){
		this.traceEnabled = traceEnabled;		
	}
	
	/**
	 * Prints the string out if tracing is enabled
	 * @param msg
	 */
	protected void trace(String msg){
		// Writes to standard output only, with no logger.
		if(traceEnabled){
			System.out.println(msg);
		}
	}
	
	/**
	 * This will register a new Context Map Resource
	 * and make its Serialization Definition the current one.
	 * @param resourcePath
	 */
	public void registerCurrentContextMapResource(ClassLoader cl,String resourcePath)
	{
		// Registers the resource and then replaces the current definition; later calls use the new
		// one.
		SerializationDefinition currentSd = ContextMapUtil.registerContextMapResource(cl,resourcePath);
		setCurrentDefinition(currentSd);
	}
	
	/**
	 * Current serialization definition. Nearly every method passes it to ContextMapUtil, so it
	 * must be set first.
	 */
	protected SerializationDefinition sd = null;
	
	public SerializationDefinition getCurrentDefinition(){
		return sd;
	}
	
	public void setCurrentDefinition(SerializationDefinition currentSd){
		this.sd = currentSd;
	}
	
	
	/**
	 * @param currentSDID is the ID of the currently loaded serialization definition.
	 */
	public void setCurrentDefinition(String currentSDID){
		this.sd = ContextMapUtil.getDefinition(currentSDID);
	}
	
	/**
	 * @param obj the input eObject for which the Default Context type is desired.
	 * @return the Context Type that is bound to the supplied eObjects EClass.
	 */
	public String getDefaultType(EObject obj){
		EClass ec = obj.eClass();
		return getDefaultType(ec);
	}
	
	/**
	 * @param ec the input EClass for which the Default Context Type is desired.
	 * @return the Context Type that is bound to the supplied EClass.
	 */
	public String getDefaultType(EClass ec){
		// Throws NullPointerException if no context definition is bound to this EClass.
		EClassToContextDefinition ctxDef = ContextMapUtil.getContextDefinitionByEClass(sd,ec);
		return ctxDef.getTypeName();
	}
	
	// Initialize the default ID Match Criteria  (Map<EClass,List<FetchCriteria>)
	protected Hashtable defaultIDMatchCriteriaLookup = new Hashtable();
	
	/**
	 * 
	 * @param ec the input EClass for which default ID svm criteria will be created in the form of a list of FetchCriteria
	 * @return the collection of FetchCriteria for the identifier features.
	 */
	protected Collection generateDefaultIDMatchCriteria(EClass ec){
		// Builds the list once per EClass and returns the same cached instance after that; callers
		// that change it change the cache.
		Collection defIDMatchCriteria = (Collection)defaultIDMatchCriteriaLookup.get(ec);
				
		if(defIDMatchCriteria==null){
			defIDMatchCriteria = new Vector();
			// The empty list is cached before it is filled; if filling throws, later calls get a
			// partial or empty list.
			defaultIDMatchCriteriaLookup.put(ec,defIDMatchCriteria);
			
			EClassToContextDefinition ctxDef = ContextMapUtil.getContextDefinitionByEClass(sd,ec);
			
			Iterator idFeatIter = ctxDef.getIdFeatLookup().listIterator();
			while(idFeatIter.hasNext()){
				BasicEMap.Entry currEntry = (BasicEMap.Entry)idFeatIter.next();				
				IDFeatureContext currIDFeatCtx = (IDFeatureContext)currEntry.getValue();
							
				// Create dummy fetch criteria.
				FetchCriteria currCriteria = ContextmapFactory.eINSTANCE.createFetchCriteria();
				// Only the feature name and operator are set, with no match value; callers must
				// supply the values.
				currCriteria.setFeatureName(currIDFeatCtx.getEFeatureName());
				currCriteria.setOperator(EQUALS);
				defIDMatchCriteria.add(currCriteria);			
			}		
		}
		return defIDMatchCriteria;		
	}
	
	/**
	 * Inserts the object into the persistent store through EMF and its hierarchy if the cascading flag is set.
	 * 
	 * @param obj is the object to be persisted in the store.
	 * @param cascade indicates whether to store the objects hierarchy too.
	 * @return the stored object ID.
	 * @throws EMFUtilException 
	 */
	public String save(EObject obj, boolean cascade) throws EMFUtilException{		
		
		String id = ContextMapUtil.getEObjectID(sd,obj);
		EClass ec = obj.eClass();
		EClassToContextDefinition ctxDef = ContextMapUtil.getContextDefinitionByEClass(sd,ec);
		Collection ordering = new Vector();			
		
		// The object's own context comes first, then its children in hierarchy order, so parents
		// are inserted before children.
		ordering.add(ctxDef);
		
		if(cascade){			
			// Get the ordered children
			ordering.addAll(ctxDef.getOrderedChildCtxHierarchyList());
		}
		
		EObjectTraverser traverser = new EObjectTraverser(sd);
		Hashtable objTypesTable = traverser.getObjTypesTable();
		
		// Traverse the object and its descendants putting them in a table.
		traverser.traverse(obj, gen2OrigCtxAdapter);
		
		// Walk through the ordering & insert/update entries
		Iterator orderingIter = ordering.iterator();
		while(orderingIter.hasNext()){			
			EClassToContextDefinition currCtxDef = (EClassToContextDefinition)orderingIter.next();
			
			EClass currEC = currCtxDef.getGeneratedEClass();
			String currECID = EMFUtil.getEClassID(currEC);
			Hashtable instancesMap = (Hashtable)objTypesTable.get(currECID);
			// A context with no instances in the traversed graph is skipped.
			if(instancesMap!=null){
				Collection instances = instancesMap.values();			
			
				doInsert(currCtxDef,instances);
			}			
		}		
		// The ID is read before the insert, so an ID assigned during insert is not reflected here.
		return id;
	}
	
	/**
	 * Updates this object in the persistent store along with its hierarchy if the cascading flag is set.
	 * 
	 * @param obj is the object to be persisted in the store.
	 * @param cascade indicates whether to store the objects hierarchy too.
	 * @throws EMFUtilException 
	 */
	public void update(EObject obj, boolean cascade) throws EMFUtilException{
		// Computed but not used; kept for symmetry with save.
		String id = ContextMapUtil.getEObjectID(sd,obj);
		EClass ec = obj.eClass();
		
		
		EClassToContextDefinition ctxDef = ContextMapUtil.getContextDefinitionByEClass(sd,ec);
		Collection ordering = new Vector();			
		
		ordering.add(ctxDef);
		
		if(cascade){			
			// Get the ordered children
			ordering.addAll(ctxDef.getOrderedChildCtxHierarchyList());
		}
		
		
		EObjectTraverser traverser = new EObjectTraverser(sd);
		Hashtable objTypesTable = traverser.getObjTypesTable();
		
		// Traverse the object and its descendants putting them in a table.
		traverser.traverse(obj, gen2OrigCtxAdapter);
		
		
		// Walk through the ordering & insert/update entries
		Iterator orderingIter = ordering.iterator();
		// Same parent-first order as save.
		while(orderingIter.hasNext()){			
			EClassToContextDefinition currCtxDef = (EClassToContextDefinition)orderingIter.next();
			
			EClass currEC = currCtxDef.getGeneratedEClass();
			String currECID = EMFUtil.getEClassID(currEC);
			Hashtable instancesMap = (Hashtable)objTypesTable.get(currECID);
			if(instancesMap!=null){
				Collection instances = instancesMap.values();
			
				doUpdate(currCtxDef,instances);
			}	

		}
		
		
		
	}
	
	/**
	 * Removes this object from the persistent store along with its hierarchy if the cascading flag is set.
	 * Child contexts are removed before their parents.
	 * 
	 * @param obj is the object to be removed from the store.
	 * @param cascade indicates whether to delete the objects hierarchy too.
	 * @throws EMFUtilException 
	 */
	public void delete(EObject obj, boolean cascade) throws EMFUtilException{
		String id = ContextMapUtil.getEObjectID(sd,obj);
		
		EClass ec = obj.eClass();
		EClassToContextDefinition ctxDef = ContextMapUtil.getContextDefinitionByEClass(sd,ec);
		List ordering = new Vector();			
		
		ordering.add(ctxDef);
		
		if(cascade){			
			// Get the ordered children
			ordering.addAll(ctxDef.getOrderedChildCtxHierarchyList());
		}
		
		EObjectTraverser traverser = new EObjectTraverser(sd);
		Hashtable objTypesTable = traverser.getObjTypesTable();
		
		// Traverse the object and its descendants putting them in a table.
		traverser.traverse(obj, gen2OrigCtxAdapter);
		
		
		// Walks the ordering in reverse so children are deleted before parents. For example, [A,
		// B, C] is deleted as C, B, A.
		int numOrderEntries=ordering.size();
		for(int orderIdx=(numOrderEntries-1);orderIdx>=0;orderIdx--){
			
			EClassToContextDefinition currCtxDef = (EClassToContextDefinition)ordering.get(orderIdx);
			
			EClassifier currEC = currCtxDef.getGeneratedEClass();
			String currECID = EMFUtil.getEClassID(currEC);
			Hashtable instancesMap = (Hashtable)objTypesTable.get(currECID);
			if(instancesMap!=null){
				Collection instances = instancesMap.values();			
			
				doDelete(currCtxDef,instances);
			}


		}
	}	
	
	/**
	 * Deletes objects of the specified type and criteria and its hierarchy if the cascading flag is set.
	 * 
	 * @param type is the Context type of the object or objects to be persisted in the store.
	 * @param matchCriteria this is a Collection of FetchCriteria that identifies the objects.
	 * @param cascade indicates whether to delete the objects hierarchy too.
	 * @throws EMFUtilException 
	 */
	public void delete(String type, Collection matchCriteria, boolean cascade) throws EMFUtilException{
		// Unused; deletion here works from criteria only.
		Collection instances = new Vector();
		
		EClassToContextDefinition ctxDef = ContextMapUtil.getContextDefinitionByType(sd,type);
		
		List ordering = new Vector();			
		
		ordering.add(ctxDef);
		
		if(cascade){			
			// Get the ordered children
			ordering.addAll(ctxDef.getOrderedChildCtxHierarchyList());
		}
		
		// The same matchCriteria is applied to every context in the hierarchy, children included,
		// so feature names in it must make sense for each child type.
		int numOrderEntries=ordering.size();
		for(int orderIdx=(numOrderEntries-1);orderIdx>=0;orderIdx--){
			
			EClassToContextDefinition currCtxDef = (EClassToContextDefinition)ordering.get(orderIdx);

			doDeleteByCriteria(currCtxDef,matchCriteria);
		}
		
	}
	
	/**
	 * Retrieves an object or set of objects from a persistent store along with its hierarchy if the cascading flag is set.
	 * Take note of the following restrictions:
	 * <b>1)</b> The persistent store is correctly configured.
	 * <b>2)</b> The SVM is setup accordingly based on the implementation of this generic framework approach.
	 * <b>3)</b> The cascading hierarchy is purely a database construct with selects occurring for each hierarchy on the fly.  There is no joining etc... Again there a specific implementations to address this.
	 * 
	 * @param type is the Context type of the object.
	 * @param matchCriteria is the criteria used to select the object or set of objects.
	 * @param cascade indicates whether to retrieve the objects hierarchy too.
	 * @return the retrieved objects from the persistence store.
	 * 
	 * @throws EMFUtilException
	 */
	public Collection retrieve(String type, Collection matchCriteria, boolean cascade) throws EMFUtilException
	{
		// No sort criteria and no additional criteria.
		return retrieve(type,matchCriteria,null,cascade,null);
	}
	
	/**
	 * Retrieves an object or set of objects from a persistent store along with its hierarchy if the cascading flag is set.
	 * Take note of the following restrictions:
	 * <b>1)</b> The persistent store is correctly configured.
	 * <b>2)</b> The SVM is setup accordingly based on the implementation of this generic framework approach.
	 * <b>3)</b> The cascading hierarchy is purely a database construct with selects occurring for each hierarchy on the fly.  There is no joining etc... Again there a specific implementations to address this.
	 * 
	 * @param type is the Context type of the object.
	 * @param matchCriteria is the criteria used to select the object or set of objects ( This could be the ID or a collection of FetchCriteria vies the <b>IFetchCriteriaFormatter</b>.
	 * @param sortCriteria is the sort criteria.
	 * @param cascade is the access flag to cascade through the hierarchy or not.
	 * @param additionalCriteria is a collection of FetchCriteria that specify additional filters.
	 * 
	 * @return the retrieved objects from the persistence store.
	 * @throws EMFUtilException
	 */
	public Collection retrieve(String type, Collection matchCriteria, java.util.List sortCriteria, boolean cascade, java.util.List additionalCriteria) throws EMFUtilException{
		Collection matchingObjs = new Vector();
		
		EClassToContextDefinition ctxDef = ContextMapUtil.getContextDefinitionByType(sd,type);
		EClass ec = ctxDef.getGeneratedEClass();		
		
		// Match, sort and additional criteria go into one list; select must tell FetchCriteria
		// apart from SortCriteria by type.
		List allCriteria = new Vector();
		if(matchCriteria!=null){
			allCriteria.addAll(matchCriteria);
		}
		if(sortCriteria!=null){
			allCriteria.addAll(sortCriteria);
		}
		if(additionalCriteria!=null){
			allCriteria.addAll(additionalCriteria);
		}

		Collection listofNameValueMaps = doSelect(ctxDef,allCriteria);
			
		// A null or empty select result gives an empty collection, never null.
		if(listofNameValueMaps!=null&&listofNameValueMaps.size()>0)
		{				
			Iterator nameValueMapListIter = listofNameValueMaps.iterator();
			while(nameValueMapListIter.hasNext()){
				Map currNameValueMap = (Map)nameValueMapListIter.next();
				
				EObject currInstance = (EObject)EMFUtil.instantiateEObject(ec);
				
				// Set the the attributes.
				Collection allFeatNames = ctxDef.getAllFeatureNamesList();
				Iterator allFeatNamesIter = allFeatNames.iterator();
				while(allFeatNamesIter.hasNext()){
					String currFeatName = (String)allFeatNamesIter.next();
					Object currValue = currNameValueMap.get(currFeatName);
					
					// Null values are skipped, so the feature keeps its default from
					// instantiation.
					if(currValue!=null){							
						EMFUtil.setEFeatureValue(currInstance,currFeatName,currValue);
					
					}
				}
				
				// Add the children.
				if(cascade){
					
					// Get the feature children ( child eclass and child type name).
					Collection childCtx = ctxDef.getChildContextList();
					Iterator childCtxIter = childCtx.iterator();
					while(childCtxIter.hasNext()){
						ChildContext currChildCtx = (ChildContext)childCtxIter.next();
						String parentFeatureName = currChildCtx.getEFeatureName();
						
						
						EClassToContextDefinition childCtxDef = ContextMapUtil.getContextDefinitionByType(sd,currChildCtx.getChildTypeName());
						// Unused.
						EClass originalEClass = (EClass)childCtxDef.getOriginalEClass();
						
						// Get the child match criteria based on the feature name mappings.
						Collection childCriteria = generateChildIDCriteria(currChildCtx,currNameValueMap);
						
						// Call again with the child type and criteria.
						Collection childInstances = retrieve(childCtxDef.getTypeName(),childCriteria,cascade);
						
						Iterator childInstancesIter =  childInstances.iterator();
						while(childInstancesIter.hasNext()){
							EObject currChildInstance = (EObject)childInstancesIter.next();
						
							// Attach each child instance to the parent.
							EMFUtil.setEFeatureValue(currInstance,parentFeatureName,currChildInstance);
						}		
						
					}
				}
				
				// Process the object with the associated adapter.
				IContextAdapter adapter = ctxDef.getAdapter();
				// The custom adapter is optional.
				if(adapter!=null)
 	                    currInstance = adapter.postSelect(ctxDef, currInstance);
				// Then run through the generated to original adapoter.
				currInstance = gen2OrigCtxAdapter.postSelect(ctxDef,currInstance);
				
				// Add the instance to the collection of matching objects.
				matchingObjs.add(currInstance);				
			}
			
		}
		return matchingObjs;
	}
	
	/**
	 * @param childCtx is the child-parent context specialization ( See Context Map Meta Model ).
	 * @param parentNameValueMap is the map of parentFeatureName,<value> associations
	 * @return the Collection of Fetch Criteria specifying the parent criteria and the child's type identification.
	 */
	protected Collection generateChildIDCriteria(ChildContext childCtx, Map parentNameValueMap){
		// Maps parent feature values to child feature names with an equality operator. For
		// example, parent id=7 matched to child parentId gives parentId = 7.
		Collection childCriteria = new Vector();
		
		// For each ChildFeatureMatch generate the appropriate key/value data.
		Collection parentChildFeatureMatchList = childCtx.getChildFeatureMatchList();
		Iterator featMatchIter = parentChildFeatureMatchList.iterator();
		while(featMatchIter.hasNext()){
			ChildFeatureMatch currFeatMatchCtx = (ChildFeatureMatch)featMatchIter.next();
			
			// Get the value based on the parent name.
			String parentFeatureName = currFeatMatchCtx.getEFeatureName();
			
			Object val = parentNameValueMap.get(parentFeatureName);
			// Parent values that are null are skipped. If all are null the criteria list is empty,
			// which could let the child select match every row.
			if(val!=null){
				// Create dummy fetch criteria.
				FetchCriteria currCriteria = ContextmapFactory.eINSTANCE.createFetchCriteria();
				currCriteria.setFeatureName(currFeatMatchCtx.getChildFeatureName());
				currCriteria.setOperator(EQUALS);
				currCriteria.setMatchValue(val);
				
				childCriteria.add(currCriteria);
			}
		}
		return childCriteria;
	}
	
	/**
	 * Convenience method to create FetchCriteria objects
	 * @param featureName
	 * @param operator
	 * @param matchValue
	 * @return the FetchCriteria that specifies the feature name and its associated matching value.
	 */
	public static FetchCriteria createCriteria(String featureName, String operator, Object matchValue){
		// No validation; null values are stored as given.
		FetchCriteria fc = ContextmapFactory.eINSTANCE.createFetchCriteria();
		fc.setFeatureName(featureName);
		fc.setOperator(operator);
		fc.setMatchValue(matchValue);		
		return fc;
	}
	
	/**
	 * Convenience method to create SortCriteria objects
	 * @param featureName
	 * @param sortOption
	 * 
	 * @return the SortCriteria that specifies the feature name and its associated sort option which is <b>DESCENDING</b> or <b>ASCENDING</b>.
	 */
	public static SortCriteria createSortCriteria(String featureName,String sortOption){
		SortCriteria sc = ContextmapFactory.eINSTANCE.createSortCriteria();
		sc.setFeatureName(featureName);
		sc.setOrderOption(sortOption);
		return sc;
	}
	
	
	/**
	 * Applied after the custom adapter in pre/post hooks and select. For value conversion the
	 * order is reversed so the custom adapter has the final say.
	 */
	protected Generated2OriginalContextAdapter gen2OrigCtxAdapter = new Generated2OriginalContextAdapter();
	
	/**
	 * This method will invoke the pre-insert, insert and post-insert methods but not navigate OneToMany associations that would be navigated by the caller method.
	 * This will handle cascading the Context Mapper mechanism for many to one associations which are modeled as another saved entity.
	 * 
	 * @param ctxDef is the context definition.
	 * @param instances is the collection of object instances to insert.
	 * 
	 * @throws EMFUtilException
	 */
	protected void doInsert(EClassToContextDefinition ctxDef, Collection instances) throws EMFUtilException{
		List filteredInsertInstances = new Vector();
		
		// Process the object with the custom adapter first,
		// then run through the generated to original adapter.
		Iterator instIter = instances.iterator();
		while(instIter.hasNext()){
			EObject currInstance = (EObject)instIter.next();
			IContextAdapter customAdapter =ctxDef.getAdapter();
			if(customAdapter!=null){
				// The instance returned by the pre-hooks is what gets inserted, but the post-hooks
				// receive the original instances from the input collection.
				currInstance = customAdapter.preInsert(ctxDef,currInstance);				
			}
			currInstance = gen2OrigCtxAdapter.preInsert(ctxDef,currInstance);
			filteredInsertInstances.add(currInstance);		
		}
			
		// Insert instances.
		insert(ctxDef,filteredInsertInstances);
		
		instIter = instances.iterator();
		while(instIter.hasNext()){
			EObject currInstance = (EObject)instIter.next();
			IContextAdapter customAdapter =ctxDef.getAdapter();
			if(customAdapter!=null){
				customAdapter.postInsert(ctxDef,currInstance);
			}
			// Post-hooks run only if insert returns normally; an exception skips them for every
			// instance.
			gen2OrigCtxAdapter.postInsert(ctxDef,currInstance);			
		}
	}
	
	/**
	 * This method will invoke the pre-update, update and post-update methods but not navigate OneToMany associations that would be navigated by the caller method.
	 * This will handle cascading the Context Mapper mechanism for many to one associations which are modeled as another saved entity.
	 * 
	 * @param ctxDef is the context definition.
	 * @param instances is the collection of object instances to update.
	 * 
	 * @throws EMFUtilException
	 */
	protected void doUpdate(EClassToContextDefinition ctxDef, Collection instances) throws EMFUtilException{
		List filteredUpdateInstances = new Vector();
		
		// Process the object with the custom adapter first,
		// then run through the generated to original adapter.
		
		// Pre-Update
		Iterator instIter = instances.iterator();
		while(instIter.hasNext()){
			EObject currInstance = (EObject)instIter.next();
			IContextAdapter customAdapter =ctxDef.getAdapter();
			if(customAdapter!=null){
				currInstance = customAdapter.preUpdate(ctxDef,currInstance);
				
			}
			// Same rule as insert: the changed instances are persisted, the originals reach the
			// post-hooks.
			currInstance = gen2OrigCtxAdapter.preUpdate(ctxDef,currInstance);
			
			
			filteredUpdateInstances.add(currInstance);
		}
			
		update(ctxDef,filteredUpdateInstances);
		
		instIter = instances.iterator();
		while(instIter.hasNext()){
			EObject currInstance = (EObject)instIter.next();
			IContextAdapter customAdapter =ctxDef.getAdapter();
			if(customAdapter!=null){
				customAdapter.postUpdate(ctxDef,currInstance);
			}
			gen2OrigCtxAdapter.postUpdate(ctxDef,currInstance);
		}
	}
	
	/**
	 * This method will invoke the pre-delete, delete and post-delete methods but not navigate OneToMany associations that would be navigated by the caller method.
	 * This will handle cascading the Context Mapper mechanism for many to one associations which are modeled as another saved entity.
	 * 
	 * @param ctxDef is the context definition.
	 * @param instances is the collection of object instances to delete.
	 * 
	 * @throws EMFUtilException
	 */
	protected void doDelete(EClassToContextDefinition ctxDef, Collection instances) throws EMFUtilException{
		
		List filteredDeleteInstances = new Vector();
		
		// Process the object with the custom adapter first,
		// then run through the generated to original adapter.
		
		// Pre-Delete
		Iterator instIter = instances.iterator();
		while(instIter.hasNext()){
			EObject currInstance = (EObject)instIter.next();
			IContextAdapter customAdapter =ctxDef.getAdapter();
			if(customAdapter!=null){
				currInstance = customAdapter.preDelete(ctxDef,currInstance);
				
			}
			currInstance = gen2OrigCtxAdapter.preDelete(ctxDef,currInstance);
			filteredDeleteInstances.add(currInstance);					
		}
			
		// Delete receives the instances returned by the pre-hooks.
		delete(ctxDef,filteredDeleteInstances);
		
		// Post-Delete
		instIter = instances.iterator();
		while(instIter.hasNext()){
			EObject currInstance = (EObject)instIter.next();
			IContextAdapter customAdapter =ctxDef.getAdapter();
			if(customAdapter!=null){
				customAdapter.postDelete(ctxDef,currInstance);
			}
			gen2OrigCtxAdapter.postDelete(ctxDef,currInstance);			
		}
	}
	
	/**
	 * This method will invoke the pre-deleteByCriteria, deleteByCriteria and post-deleteByCriteria methods.
	 * 
	 * @param ctxDef is the context definition.
	 * @param matchCriteria is the collection of FetchCriteria.
	 * 
	 * @throws EMFUtilException
	 */
	protected void doDeleteByCriteria(EClassToContextDefinition ctxDef, Collection matchCriteria) throws EMFUtilException{
		// The list is passed by reference, so an adapter that edits it in place also changes the
		// caller's list, which delete(type, ...) reuses for each level.
		Collection filteredMatchCriteria = matchCriteria;			
		
		// Process the criteria with the custom adapter first,
		// then run through the generated to original adapter.
		
		// PreDeleteByCriteri
		IContextAdapter customAdapter =ctxDef.getAdapter();
		if(customAdapter!=null){
			filteredMatchCriteria = customAdapter.preDeleteByCriteria(ctxDef,filteredMatchCriteria);			
		}
		filteredMatchCriteria = gen2OrigCtxAdapter.preDeleteByCriteria(ctxDef,filteredMatchCriteria);
				
		deleteByCriteria(ctxDef,filteredMatchCriteria);
		
		// Post Delete by Criteria.
		if(customAdapter!=null){
			customAdapter.postDeleteByCriteria(ctxDef,filteredMatchCriteria);
		}
		gen2OrigCtxAdapter.postDeleteByCriteria(ctxDef,filteredMatchCriteria);
	}
	
	/**
	 * This method will invoke the pre-select and select methods.
	 * 
	 * @param ctxDef is the context definition.
	 * @param matchCriteria is a collection of FetchCriteria.
	 * 
	 * @return the selected objects that match the specified criteria
	 * 
	 * @throws EMFUtilException
	 */
	protected Collection doSelect(EClassToContextDefinition ctxDef, Collection matchCriteria) throws EMFUtilException{
		Collection filteredMatchCriteria = matchCriteria;
		// Process the criteria with the custom adapter first,
		// then run through the generated to original adapter.
		IContextAdapter customAdapter =ctxDef.getAdapter();
		if(customAdapter!=null){
			filteredMatchCriteria = customAdapter.preSelect(	ctxDef, filteredMatchCriteria);
		}
		// Sort and additional criteria pass through these adapters together with the match
		// criteria.
		filteredMatchCriteria = gen2OrigCtxAdapter.preSelect(ctxDef, filteredMatchCriteria);
		
		// Do the universal select.
		Collection instances = select(ctxDef,filteredMatchCriteria);
		return instances;
	}
	
	/**
	 * Insert all the objects in the collection
	 * 
	 * @param ctxDef is the context definition.
	 * @param instances is the collection of object instances to insert.
	 * 
	 * @throws EMFUtilException
	 */
	protected abstract void insert(EClassToContextDefinition ctxDef,Collection instances) throws EMFUtilException;
	
	/**
	 * Updates all the objects in the collection
	 * 
	 * @param ctxDef is the context definition.
	 * @param instances is the collection of object instances to update.
	 * 
	 * @throws EMFUtilException
	 */
	protected abstract void update(EClassToContextDefinition ctxDef,Collection instances) throws EMFUtilException;
	
	/**
	 * Deletes all the objects in the collection
	 * 
	 * @param ctxDef is the context definition.
	 * @param instances is the collection of object instances to delete
	 * 
	 * @throws EMFUtilException
	 */
	protected abstract void delete(EClassToContextDefinition ctxDef,Collection instances) throws EMFUtilException;	
	
	/**
	 * Deletes the objects that match the fetch criteria.
	 * 
	 * @param ctxDef is the context definition.
	 * @param matchCriteria is a collection of FetchCriteria.
	 * 
	 * @throws EMFUtilException
	 */
	protected abstract void deleteByCriteria(EClassToContextDefinition ctxDef,Collection matchCriteria) throws EMFUtilException;
	
	/**
	 * This is where you peform your selection of objects based on the criteria.  This could be a selectByPrimaryKey, select Instance for an identifier of select by criteria.
	 * 
	 * @param ctxDef is the context definition.
	 * @param matchCriteria is the collection of matching criteria.  This could be the id or a collection of FetchCriteria via the <b>IFetchCriteriaFormatter</b>.
	 * 
	 * @return a collection of Maps which will contain the <b>featureName-to-value</b> pair mappings. 
	 * 
	 * @throws EMFUtilException
	 */
	protected abstract Collection select(EClassToContextDefinition ctxDef,Collection matchCriteria) throws EMFUtilException;
	
	/**
	 * This method which convert the value back to the Context Property value.  This is the value that will be persisted out.
	 * This will chain the generated2Original context adapter with the original second allowing custom adapters the ability to overwrite
	 * the conversion.
	 * 
	 * @param ctxDef is the context definition.
	 * @param featureName is the feature name ensure to note that the <b>set/is</b> prefix is <i>NOT</i> present and the first character is in lower case (uncapitalized per <i>java.beans</i> bean protocol).
	 * @param val is the feature value.
	 * 
	 * @return the Context Property value.
	 */
	public Object convertFeatureValueToContextPropertyValue(SerializationDefinition sd, EClassToContextDefinition ctxDef,String featureName, Object val){
		// The generated-to-original conversion runs first, and the custom adapter sees its result
		// and may override it.
		Object convertedVal =  gen2OrigCtxAdapter.convertFeatureValueToContextPropertyValue(sd,ctxDef,featureName,val);
		
		IContextAdapter adapter = ctxDef.getAdapter();
		if(adapter!=null){
			convertedVal = adapter.convertFeatureValueToContextPropertyValue(sd,ctxDef,featureName,convertedVal);
		}
		return convertedVal;
	}
	
	/**
	 * This method which convert the value back to the EMF Feature value.  This is the value that will be assigned to the feature.
	 * This will chain the generated2Oroginal and the original context adapter allowing custom adapters the ability to overwrite
	 * the conversion.
	 * 
	 * @param ctxDef is the context definition.
	 * @param featureName is the feature name ensure to note that the <b>set/is</b> prefix is <i>NOT</i> present and the first character is in lower case (uncapitalized per <i>java.beans</i> bean protocol).
	 * @param val is the Context Value.
	 * 
	 * @return the EMF Feature value.
	 */
	public Object convertContextPropertyValueToEFeatureValue(SerializationDefinition sd, EClassToContextDefinition ctxDef,String featureName, Object val){
		// Same order as the forward conversion: generated-to-original first, then the optional
		// custom adapter on the converted value.
		Object convertedVal =  gen2OrigCtxAdapter.convertContextPropertyValueToFeatureValue(sd,ctxDef,featureName,val);
		
		IContextAdapter adapter = ctxDef.getAdapter();
		if(adapter!=null){
			convertedVal = adapter.convertContextPropertyValueToFeatureValue(sd,ctxDef,featureName,convertedVal);
		}
		return convertedVal;
	}
	
}
