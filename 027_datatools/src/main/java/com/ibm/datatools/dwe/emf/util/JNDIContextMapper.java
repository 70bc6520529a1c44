/*
 * Maps EMF objects onto a JNDI-style context repository and back, so instances can be inserted,
 * updated, deleted and selected. Each instance is stored under a context key made of the
 * class-level context name, a "/" and the concatenated values of its ID features, for example
 * "Orders/A12". The instance's attributes are kept there as a string property group whose keys are
 * lowercased. Selects read those groups back and convert each value to the Java type of the
 * matching feature in the generated EClass. All repository calls go through the one provider held
 * in mRepository, and every failure is rethrown as EMFUtilException.
 */
package com.ibm.datatools.dwe.emf.util;

import com.ibm.datatools.dwe.emf.contextmap.EClassToContextDefinition;
import com.ibm.datatools.dwe.emf.contextmap.EFeatureContext;
import com.ibm.datatools.dwe.emf.contextmap.FetchCriteria;
import com.ibm.datatools.dwe.emf.contextmap.IDFeatureContext;
import com.ibm.datatools.dwe.jndiprovider.api.ContextContainer;
import com.ibm.datatools.dwe.jndiprovider.api.DatabaseServiceProvider;
import com.ibm.datatools.dwe.jndiprovider.api.JNDIProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public class JNDIContextMapper extends ContextMapper {
	
	/**
	 * Provider that every repository call goes through; the constructors set it and close() clears
	 * it, so the mapper must not be used after close().
	 */
	private JNDIProvider mRepository = null;
	
	/**
	 * When set, operations print progress and warnings to standard output, and
	 * assertEMFUtilException prints the stack trace before wrapping it.
	 */
	private boolean debug = false;
	
	public void setDebug(boolean flag) {
		debug = flag;
	}
	
	/**
	 * Builds a database-backed provider from connection settings and starts it; any failure in
	 * creation or start is rethrown as EMFUtilException.
	 */
	public JNDIContextMapper(String url, String name, String passwd, 
        String schema, String sqlDir)
    throws EMFUtilException
    {
    	try {
    		mRepository = new DatabaseServiceProvider(url, name, passwd, schema, sqlDir);
    		mRepository.start();
    	}
    	catch (Exception ex) {
    		assertEMFUtilException(ex);
    	}
    }

	/**
	 * Takes a provider the caller already built, so several mappers can share one repository.
	 */
	public JNDIContextMapper(JNDIProvider provider)
    throws EMFUtilException
    {
		mRepository = provider;
    	try {
    		// Only start the provider if it is not already running
    		if (!mRepository.isContextEnabled()) {
    			mRepository.start();
    		}
    	}
    	catch (Exception ex) {
    		assertEMFUtilException(ex);
    	}
    }

	/**
	 * Builds a database-backed provider located by a JNDI name instead of a URL and credentials,
	 * then starts it.
	 */
	public JNDIContextMapper(String jndiName, boolean useWASConnectionPool, String schema, String sqldir)
    throws EMFUtilException
    {
    	try {
    		mRepository = new DatabaseServiceProvider(jndiName, useWASConnectionPool, schema, sqldir);
    		mRepository.start();
    	}
    	catch (Exception ex) {
    		assertEMFUtilException(ex);
    	}
    }
    
    /**
     * For each EObject, makes sure its context exists and then binds its property group under it.
     * Because assertEMFUtilException always throws, the first failing instance stops the loop and
     * the remaining instances are left unprocessed.
     */
    protected void insert(EClassToContextDefinition ctxDef, Collection instances)
        throws EMFUtilException
    {
    	Iterator instancesIter = instances.iterator();
    	
    	while (instancesIter.hasNext()) {
    		EObject currInstance = (EObject)instancesIter.next();
    		
    		try {
    			String contextKey = composeContextKeyFromEObject(
    				ctxDef, currInstance);

    			// Attempt to add context	
    			if (debug) {
    				System.out.println("Attempting to add context for context key = " + contextKey);
    			}
    			// A null result is treated as a failure so that the rebind below never targets a
    			// context that is missing.
    			Context ctx = mRepository.checkAndCreateContext(contextKey);
    			if (ctx == null) {
    				throw new Exception("Unable to create context for: " + contextKey);
    			}

    			// Add the property group
    			String instanceContextName = getInstanceContextName(ctxDef, currInstance);
    			String propGroupName = mRepository.getTrailingContextName(instanceContextName);
    			if (debug) {
    				System.out.println("Insert: Property Group name = " + propGroupName);
    			}
    			// Passing true lowercases the keys, which is the form composeExternalPropGroup and
    			// findMatchingInstancesByPropKey look up.
    			Map propGroupMap = composePropertyMap(
    				ctxDef, currInstance, true);
    			if (propGroupMap == null) {
    				throw new Exception(
						"Null property group map during insert operation for property group: " 
	    					+ propGroupName);
    			}
    			// An empty map is still rebound; it only produces a warning in debug mode.
    			if ((propGroupMap.size() == 0) && debug) {
    				System.out.println(
						"Warning! Size of property group map is 0 " + 
						"during insert operation for property group: " 
	    					+ propGroupName);
    			}

    			mRepository.rebindPropertyGroup(contextKey, propGroupName, propGroupMap);
    		}
    		catch (Exception ex) {
    			assertEMFUtilException(ex);
    		}
    	}
    }
    
    /**
     * Same as insert except that no context is created, so each instance's context is expected to
     * exist already; the group is replaced by rebinding.
     */
    protected void update(EClassToContextDefinition ctxDef, Collection instances)
        throws EMFUtilException
    {
    	Iterator instancesIter = instances.iterator();
    	
    	while (instancesIter.hasNext()) {
    		EObject currInstance = (EObject)instancesIter.next();
    		
    		try {
    			String contextKey = composeContextKeyFromEObject(
    				ctxDef, currInstance);

    			// Update the property group
    			String instanceContextName = getInstanceContextName(ctxDef, currInstance);
    			String propGroupName = mRepository.getTrailingContextName(instanceContextName);
    			if (debug) {
    				System.out.println("Update: Property Group name = " + propGroupName);
    			}
    			Map propGroupMap = composePropertyMap(
    				ctxDef, currInstance, true);
    			if (propGroupMap == null) {
    				throw new Exception(
						"Null property group map during update operation for property group: " 
	    					+ propGroupName);
    			}
    			if ((propGroupMap.size() == 0) && debug) {
    				System.out.println(
						"Warning! Size of property group map is 0 " + 
						"during update operation for property group: " 
	    					+ propGroupName);
    			}
			
    			mRepository.rebindPropertyGroup(contextKey, propGroupName, propGroupMap);
    		}
    		catch (Exception ex) {
    			assertEMFUtilException(ex);
    		}
    	}
    }
 
    /**
     * Each entry is resolved to a context key and that whole context is removed. Entries that are
     * neither a Map nor an EObject are not resolved themselves.
     */
    protected void delete(EClassToContextDefinition ctxDef, Collection instances)
        throws EMFUtilException
    {
    	String contextKey = null;
    	// Each entry of the instances collection is either a property map
    	// or an EObject
    	Iterator instancesIter = instances.iterator();
    	while (instancesIter.hasNext()) {
    		Object obj = instancesIter.next();
    		if (obj instanceof Map) {
    			// This is the property map holding the ID feature values
    			String instanceContextName = getInstanceContextNameFromMap(ctxDef, (Map) obj);
    			// The name is built from the map values of the ID features, e.g. {id=A12} gives
    			// "A12" and the key "Orders/A12".
    			if (instanceContextName != null) {
    				contextKey = composeContextKeyFromName(
    					ctxDef, instanceContextName);
    			}
    		}
    		else if (obj instanceof EObject){
    			// This is an EObject
    			EObject currInstance = (EObject) obj;
				contextKey = composeContextKeyFromEObject(
					ctxDef, currInstance);
    		}
    		
    		try {
    			if (contextKey != null) {
					mRepository.removeContext(contextKey);
    			}
    		}
    		catch (Exception ex) {
    			assertEMFUtilException(ex);
    		}
    	}
    }

    /**
     * Deletes the contexts picked out by at most one FetchCriteria. An ID feature name removes the
     * single context named by the match value. Any other name removes every context whose stored
     * property equals the value.
     */
    protected void deleteByCriteria(EClassToContextDefinition ctxDef, Collection matchCriteria)
        throws EMFUtilException
    {
		// This is checked only when assertions are enabled; otherwise every criterion is processed
		// by the loop.
		assert(matchCriteria.size() <= 1);
    	
    	// This method mimics the select(...) method
    	if (matchCriteria.size() == 0) {
    		throw new EMFUtilException("Delete All not implemented yet!");
    	}
    	
		Iterator iter = matchCriteria.iterator();
		while (iter.hasNext()) {
			Object current = iter.next();
			// Entries that are not FetchCriteria are skipped here, whereas select rejects them.
			if (!(current instanceof FetchCriteria)) {
				continue;
			}
			FetchCriteria criteria = (FetchCriteria)current;
			String criteriaKey = criteria.getFeatureName();
			Object criteriaValue = criteria.getMatchValue();
			
			// The ID lookup is keyed by feature name, so a null result means the criterion names
			// an ordinary attribute.
			IDFeatureContext idFeatureCtx = (IDFeatureContext)ctxDef.getIdFeatLookup().get(criteriaKey);
			if (idFeatureCtx == null) {
				// Not one of the ID properties: find the contexts whose property
				// group matches and delete them one by one
				Collection matchingInstances = new ArrayList();
				// Uses the same search as select so that a delete removes exactly the instances a
				// select would return.
				findMatchingInstancesByPropKey(
					ctxDef, matchingInstances, criteriaKey, criteriaValue);
				Iterator iter1 = matchingInstances.iterator();
				while (iter1.hasNext()) {
					Map instanceMap = (Map) iter1.next();
					String instanceContextName = getInstanceContextNameFromMap(ctxDef, instanceMap);
					String contextKey = null;
					if (instanceContextName != null) {
						contextKey = composeContextKeyFromName(
							ctxDef, instanceContextName);
					}
					
					try {
						if (contextKey != null) {
							mRepository.removeContext(contextKey);
						}
					}
					catch (NamingException ex) {
						assertEMFUtilException(ex);
					}
					
				}

				// Returns after the first non-ID criterion, so any later criteria are not applied.
				return;
			}
			
			String idFeature = idFeatureCtx.getEFeatureName();
			if (idFeature != null) {
				// Remove the single context identified by the primary key
				String instanceContextName = (String)criteriaValue;
				// The match value is cast to String and used as the whole instance context name,
				// so for several ID features it must already be their concatenation, e.g. "A12".
				String contextKey = composeContextKeyFromName(
					ctxDef, instanceContextName);

				try {
					if (contextKey != null) {
						mRepository.removeContext(contextKey);
					}
				}
				catch (NamingException ex) {
					assertEMFUtilException(ex);
				}
				continue;
			}
			else {
				throw new EMFUtilException("Deletion by non-primary key is not supported yet");
			}
		}
    }

    /**
     * Returns maps from feature name to typed value, not EObjects. With no criteria every instance
     * of the class is returned. An ID criterion fetches one context directly, and any other
     * criterion scans all contexts.
     */
    protected Collection select(EClassToContextDefinition ctxDef, Collection matchCriteria)
        throws EMFUtilException
    {
    	EClass originalEClass = (EClass)ctxDef.getOriginalEClass();
    	
    	Collection matchingInstances = new ArrayList();

		assert(matchCriteria.size() <= 1);
    	
    	// Without criteria all instances are returned, otherwise each entry
    	// of the matchCriteria collection is a criteria that must match
    	if (matchCriteria.size() == 0) {
			// Null key and value make the search accept every container that has a property group.
			findMatchingInstancesByPropKey(
				ctxDef, matchingInstances, null, null);
    		return matchingInstances;
    	}
    	
		Iterator iter = matchCriteria.iterator();
		while (iter.hasNext()) {
			Object current = iter.next();
			if (!(current instanceof FetchCriteria)) {
				// Unlike deleteByCriteria, any non-FetchCriteria entry aborts the whole select.
				throw new EMFUtilException("Invalid match criteria specified");
			}
			FetchCriteria criteria = (FetchCriteria)current;
			String criteriaKey = criteria.getFeatureName();
			Object criteriaValue = criteria.getMatchValue();
			
			IDFeatureContext idFeatureCtx = (IDFeatureContext)ctxDef.getIdFeatLookup().get(criteriaKey);
			String idFeature = null;
			if (idFeatureCtx != null) {
				idFeature = idFeatureCtx.getEFeatureName();
			}
			if (idFeature != null) {
				// Attempt to fetch a single context if the primary key is specified
				String instanceContextName = (String)criteriaValue;
				String contextKey = composeContextKeyFromName(
					ctxDef, instanceContextName);

				try {
					// Used only as an existence probe; a missing context ends the loop via break
					// and returns whatever has been collected, often an empty list.
					mRepository.getContext(contextKey);
				}
				catch (NamingException ne) {
					if (debug)
						System.out.println("Context for: " + contextKey + " does not exist yet!");
					break;
				}
				
				try {
    				// Fetch the property group
					String propGroupName = mRepository.getTrailingContextName(instanceContextName);
					if (debug) {
						System.out.println("Select: Property Group name = " + propGroupName);
					}
					if (debug)
						System.out.println("Attempting to fetch property group for context: " + contextKey + ", property group: " + propGroupName);
					Map propGroup = (Map)mRepository.getPropertyGroup(contextKey, propGroupName);
					if (debug)
						System.out.println("Composing external property group for property group: " + propGroupName);
					if (debug && (propGroup.size() == 0))
						System.out.println("Warning: the property group is empty!");
				
					// An empty group counts as no match and ends the loop instead of adding a map
					// full of nulls.
					if (propGroup.size() != 0) {
						Map externalPropGroup = composeExternalPropGroup(
							ctxDef, propGroup);
						matchingInstances.add(externalPropGroup);
					}
					else {
						break;
					}
				}
				catch (NamingException ne) {
					// A naming failure while reading the group is skipped and treated as no match
					// for this criterion.
					if (debug) {
						System.out.println("Encountered exception: " + ne);
						System.out.println(" (May not be an error if the initial context is not yet created");
						ne.printStackTrace();
					}
					continue;
				}
			}
			else {
				// Attempt to fetch the property group matching the criteria. For e.g.
				// this is the scenario where the user specifies
				// propGroupA.kw1 = 100
				
				findMatchingInstancesByPropKey(
					ctxDef, matchingInstances, criteriaKey, criteriaValue);
			}
		}
		
		return matchingInstances;
    }
    
    /**
     * Walks every container under the class-level key and adds the converted property group of
     * each match to matchingInstances. A null criteriaKey matches every container that has a
     * group.
     */
    protected void findMatchingInstancesByPropKey(EClassToContextDefinition ctxDef,
    	Collection matchingInstances, String criteriaKey, Object criteriaValue)
    	throws EMFUtilException
    {
    	// A null instance name yields only the class-level context name, e.g. "Orders", whose
    	// containers are the instances.
    	String contextKey = composeContextKeyFromName(ctxDef, null);

    	try {
			ArrayList contextList = (ArrayList)mRepository.getContextContainerList(contextKey);

			Iterator ctxiter = contextList.iterator();
			while (ctxiter.hasNext()) {
				ContextContainer currentContext = (ContextContainer)ctxiter.next();
				String instanceContextName = currentContext.getContextName();
				String propGroupName = mRepository.getTrailingContextName(instanceContextName);
				if (debug) {
					System.out.println("FindMatching: Property Group name = " + propGroupName);
				}
				Map propGroup = (Map)currentContext.getPropertyGroupMapByName(propGroupName);
				// Containers without a property group under their trailing name are skipped rather
				// than returned as empty instances.
				if (propGroup == null)
					continue;
				if (criteriaKey == null) {
					Map externalPropGroup = composeExternalPropGroup(
						ctxDef, propGroup);
					matchingInstances.add(externalPropGroup);
				}
				else {
					// The key is lowercased to match how composePropertyMap stores names. Stored
					// values are strings, so only a String criteriaValue with identical text
					// matches; for example, Integer 100 does not match "100".
					String propValue = (String)propGroup.get(criteriaKey.toLowerCase());
					if (propValue != null && propValue.equals(criteriaValue)) {
						Map externalPropGroup = composeExternalPropGroup(
							ctxDef, propGroup);
						matchingInstances.add(externalPropGroup);
					}
				}
			}
    	}
    	catch (Exception ex) {
    		assertEMFUtilException(ex);
    	}
    }
	
    /**
     * Always throws, wrapping the cause; callers use it inside loops, so the first failure ends
     * the whole operation.
     */
    protected void assertEMFUtilException(Throwable ex)
		throws EMFUtilException
	{
		if (debug)
    		ex.printStackTrace();
    		
    	throw new EMFUtilException(ex);
	}
	
    /**
     * 
     * Create the context key from the EObject instance and the Context definition.
     * 
     * If the EObject is null, just compose the context name from the context definition.
     * 
     * @param ctxDef
     * @param currInstance
     * @return
     */
	protected String composeContextKeyFromEObject(
		EClassToContextDefinition ctxDef, EObject currInstance)
	{
		// With a null instance this returns the class-level name alone, the same key
		// composeContextKeyFromName gives for a null name.
		String contextName = ctxDef.getContextName();
		
		if (currInstance == null) {
			return contextName;
		}
		
    	String instanceContextName = getInstanceContextName(
    		ctxDef, currInstance);
    	return composeContextKeyFromName(ctxDef, instanceContextName);
	}

	protected String getInstanceContextNameFromMap(EClassToContextDefinition ctxDef,
		Map propMap)
	{
		// Concatenates the map values of the ID features in lookup order with no separator, e.g.
		// id1="A", id2=12 gives "A12". A missing key appends the text "null", so the result is
		// never null.
		StringBuffer buf = new StringBuffer();
		
		// Get the ID feature context lookup elements
		Iterator idFeatIter = ctxDef.getIdFeatLookup().listIterator();
		while (idFeatIter.hasNext()) {
			BasicEMap.Entry currEntry = (BasicEMap.Entry) idFeatIter.next();
			IDFeatureContext currIDFeatCtx = (IDFeatureContext)currEntry.getValue();
			
			String name = currIDFeatCtx.getEFeatureName();
			Object value = propMap.get(name);
			buf.append(value);
		}
		
		String instanceContextName = buf.toString();

		return instanceContextName;
	}
	
	/** 
	 * Get the instance context name from the context definition and the EObject instance.
	 * The context name is obtained by merging the individual ID feature values
	 * 
	 * @param ctxDef
	 * @param currInstance
	 * @return
	 */
	protected String getInstanceContextName(
		EClassToContextDefinition ctxDef, EObject currInstance) 
	{
		// Builds the same name as getInstanceContextNameFromMap but reads the values from the
		// EObject, so both paths produce the same key for the same ID values.
		StringBuffer buf = new StringBuffer();
		
		// Get the ID feature context lookup elements
		Iterator idFeatIter = ctxDef.getIdFeatLookup().listIterator();
		while (idFeatIter.hasNext()) {
			BasicEMap.Entry currEntry = (BasicEMap.Entry) idFeatIter.next();
			IDFeatureContext currIDFeatCtx = (IDFeatureContext)currEntry.getValue();
			String idName = currIDFeatCtx.getEFeatureName();
			Object currVal = EMFUtil.getEFeatureValue(
				currInstance, idName);
			buf.append(currVal);
		}
		
		String instanceContextName = buf.toString();
		
		return instanceContextName;
	}
	

	/** 
	 * Compose a "/" separated leading name (context key) from the Context definition 
	 * and the instance context name.
	 * 
	 * @param ctxDef
	 * @param instanceContextName
	 * @return
	 */
	protected String composeContextKeyFromName(
		EClassToContextDefinition ctxDef, String instanceContextName) 
	{
		String contextName = ctxDef.getContextName();
		
		if (instanceContextName == null) {
			return contextName;
		}
		
		// For example, "Orders" and "A12" give "Orders/A12".
		String contextKey = contextName + "/" + instanceContextName;
		
		return contextKey;
	}
	
	/**
	 * Get the property group (map) associated with the EObject passed in.
	 * 
	 * This property map is returned to the caller in lowercase if requested to do so
	 * 
	 * @param ctxDef
	 * @param currInstance
	 * @param toLower
	 * @return
	 */
	protected Map composePropertyMap(EClassToContextDefinition ctxDef, 
		EObject currInstance, boolean toLower)
	{
		// Get the list of all EAttribute names
		List featureNamesList = ctxDef.getAllFeatureNamesList();

		// Every name in the feature list must have an entry in the feature lookup, or the
		// isTreatTransient call fails with a NullPointerException.
		HashMap propGroupMap = new HashMap();
	
		// Now add a HashMap entry for each EAttribute
		Iterator iter = featureNamesList.iterator();
		while (iter.hasNext()) {
			String currFeatName = (String) iter.next();
			// ignore if has the treatTransient annotation
			EFeatureContext currFeat = (EFeatureContext)
			    ctxDef.getFeatLookup().get(currFeatName);
			// Transient features are left out, so they are never stored and come back as null from
			// composeExternalPropGroup.
			if (currFeat.isTreatTransient()) continue;
			
			Object currFeatValue = EMFUtil.getEFeatureValue(
				currInstance, currFeatName);
			String value = null;
			// Null values are stored as an empty string, so a stored group holds no null values.
			if (currFeatValue == null) {
				value = "";
			}
			else {
				value = currFeatValue.toString();
			}
			if (toLower)
				currFeatName = currFeatName.toLowerCase();
			propGroupMap.put(currFeatName, value);
		}
		
		return propGroupMap;
	}
	
	/**
	 * Take the input property group and convert to a property group that can be
	 * associated with the generatedEClass defined in ContextDefinition object
	 * 
	 * @param ctxDef
	 * @param propGroup
	 * @return
	 */
	protected Map composeExternalPropGroup(EClassToContextDefinition ctxDef, Map propGroup)
	{
		// Builds a map holding a key for every feature name in its original case, typed from the
		// generated EClass. A feature absent from propGroup gets a null value.
		EClass ec = ctxDef.getGeneratedEClass();
		
		HashMap externalPropGroup = new HashMap();
		
		Iterator iter = ctxDef.getAllFeatureNamesList().iterator();
		while (iter.hasNext()) {
			String featName = (String) iter.next();
			String propName = featName.toLowerCase();
			// The group is looked up by the lowercased name because composePropertyMap stored it
			// that way.
			String propValue = (String)propGroup.get(propName);

			Object externalPropValue = null;
			if (propValue != null) {
				EStructuralFeature feat =
				    ec.getEStructuralFeature(featName);
				
                // The feature is read from the generated EClass, so each listed name must exist
                // there or feat is null.
                Class castToJavaClassType = feat.getEType().getInstanceClass();
                
				// Convert to suitable external representation and then 
                // cast the instance to Java type
                externalPropValue = convertContextPropertyValueToEFeatureValue(
                    sd, ctxDef, feat.getName(), propValue);
                // The string is converted first to the feature's representation and then cast to
                // the feature type's instance class.
                externalPropValue = SQLUtil.castToJavaType(externalPropValue, castToJavaClassType);
			}
			
			externalPropGroup.put(featName, externalPropValue);
		}
		
		return externalPropGroup;
	}
	
	/**
	 * Closes the provider once and clears it, so a second call does nothing.
	 */
	public void close() {
		if (mRepository != null) {
			mRepository.close();
			mRepository = null;
		}
	}

}
