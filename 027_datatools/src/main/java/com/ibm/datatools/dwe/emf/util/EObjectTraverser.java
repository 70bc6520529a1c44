package com.ibm.datatools.dwe.emf.util;

import com.ibm.datatools.dwe.emf.contextmap.ChildContext;
import com.ibm.datatools.dwe.emf.contextmap.ChildFeatureMatch;
import com.ibm.datatools.dwe.emf.contextmap.EClassToContextDefinition;
import com.ibm.datatools.dwe.emf.contextmap.EFeatureContext;
import com.ibm.datatools.dwe.emf.contextmap.SerializationDefinition;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * 
 * The EObjectTraverser is responsible for traversing a given EObject, guided by the information contained
 * in a SerializationDefinition. This traverser adheres to the contextual customization that is described
 * via information contained in a SerializationDefinition. It's primary use is for processing EObjects
 * prior to writing them out, or prior to reading them in. The use of this class abstracts away the need
 * for clients to manually interact with SerializationDefinition information, by instead offering 
 * itself as a facade for this contextual information. This traverser supports the ability for users
 * to add in their own contextual processing delegate, via the IContextAdapter interface. This facilitates
 * the ability for processors that use this traverser to have further control over the EObject hierarchy
 * that is constructed as a result of creating a new SerializationDefinition traverser.
 *
 */

public class EObjectTraverser {
	/**
	 * Constructor that takes in a SerializationDefinition, as this is required to
	 * provide the contextual information pertaining to the XML.
	 * @param currentSD The serialization definition that will drive the traversal process.
	 */
	public EObjectTraverser(SerializationDefinition currentSD) {
		// The definition is stored before any traversal; traverse() dereferences it without a null
		// check, so a null definition fails on the first call rather than here.
		setCurrentDefinition(currentSD);
	}
	
	protected SerializationDefinition sd = null;
	
	/**
	 * Returns the current Serialization Definition that is driving the traversal process.
	 * @return The serialization definition that is driving the traversal process.
	 */
	public SerializationDefinition getCurrentDefinition() {
		return sd;
	}
	
	/**
	 * Set the Serialization Definition that drives the traversal process.
	 * @param currentSd The serialization definition that will drive the traversal process.
	 */
	public void setCurrentDefinition(SerializationDefinition currentSd) {
		sd = currentSd;
	}
	
	/**
	 * the objTypes variable is a lookup table that holds the list of all the EObjects that are traversed.
	 * These objects are keyed first by the name of the EClass, and then by the EObjects ID. The ID of 
	 * an EClass is determined by the kind of SerializationDefinition that is processed during traversal.
	 * This lookup table is of type:
	 * <br><br>Hashtable<String eClassName,Hashtable<String eObjectID, EObject instance>>
	 */
	protected Hashtable objTypes = new Hashtable();
	
	/**
	 * Returns the lookup table of traversed objects, keyed first by the name of the EClass, and then by the ID 
	 * of the object. The format of the table is:
	 * <br><br>Hashtable<String eClassName,Hashtable<String eObjectID, EObject instance>>
	 * @return The Hashtable containing a list of traversed EObjects
	 */
	public Hashtable getObjTypesTable() {
		return objTypes;
	}
		
	/**
	 * visited is a flat lookup table keyed off of the ID of the objects. This implies that all objects passed
	 * into the traverser must have a unique ID.
	 * 
	 */
	protected Hashtable visited = new Hashtable();
	
	/**
	 * This method takes an EObject and stores it in a lookup format that is the same as the objTypes variable.
	 * This method is used internally to store an EObject that is being traversed, in case it is referenced
	 * later by another EObject also being traversed.
	 * @param eObjID The unique ID of the EObject being used for this entry in the lookup table.
	 * @param mainEObj An EObject that was passed in from the traverse() methods.
	 */
	protected void addEObjectToTypesTable(String eObjID, EObject mainEObj) {
		// The outer key comes from EMFUtil.getEClassID; lookupEObject(type, ID) must be called
		// with that same key.
		String type = EMFUtil.getEClassID(mainEObj);
		Hashtable typeTable = (Hashtable) objTypes.get(type);
		if (typeTable == null) {
			typeTable = new Hashtable();
			objTypes.put(type, typeTable);
		}
		typeTable.put(eObjID, mainEObj);
		// Both tables are written together, so every object in objTypes is also in visited and the
		// other way round.
		visited.put(eObjID, mainEObj);
	}
	
	/**
	 * This method is responsible for performing a depth first traversal on the EObject hierachy, starting with the passed in
	 * EObject. This method has no optional IContextAdapter, and is provided just as a simple facade for the public API.
	 * @param startWithEObj The EObject to start the depth first search on.
	 */
	public void traverse(EObject startWithEObj) {
		traverse(startWithEObj, null);
	}
	
	/**
	 * This method is responsible for performing a depth first traversal on the EObject hierachy, starting with the passed in
	 * EObject. This method takes in an optional IContextAdapter, to offer the caller a chance to process an EObject
	 * before the adapter defined on the context is applied.
	 * @param startWithEObj The EObject to start the depth first search on.
	 * @param mandatoryAdapter An optional adapter that can provide custom logic to processing an EObject;
	 * its preTraverse runs before the preTraverse of the context's own adapter.
	 */
	public void traverse(EObject startWithEObj, IContextAdapter mandatoryAdapter) {
		// Get the unique ID associated with the current EObject... this ID is contextually determined
		// from the context information in the SerializationDefinition. If the object has not already been
		// traversed, then continue processing, otherwise return straight away.
		String startWithEObjID = ContextMapUtil.getEObjectID(sd, startWithEObj);
		// Visited IDs are checked before any adapter runs, so a shared or cyclic reference is
		// processed once and recursion through back references ends here.
		if (visited.containsKey(startWithEObjID)) return;		
			
		// Get the EClass for the given object, so we can find the context based on the EClass
		EClass origEClass = startWithEObj.eClass();
		
		// The result is used without a null check, so every EClass reached must have a context
		// definition or the next adapter lookup throws NullPointerException.
		EClassToContextDefinition ctxDef = ContextMapUtil.getContextDefinitionByEClass(sd, origEClass);
		
		// Perform the preTraverse first for the mandatory adapter (used by other processors).
		if (mandatoryAdapter != null) {
			// The adapter may return a different instance; from here on the returned object
			// replaces the original, and the ID computed above stays the key for it.
			startWithEObj = mandatoryAdapter.preTraverse(ctxDef, startWithEObj);
		}
		
		// Now perform the traversal on a custom adapter if there is one on the context level		
		IContextAdapter customAdapter = ctxDef.getAdapter();
		if (customAdapter != null) {
			// The context adapter sees whatever the mandatory adapter returned, so the two
			// preTraverse calls are chained in this order.
			startWithEObj = customAdapter.preTraverse(ctxDef, startWithEObj);
		}
		
		// The object is registered before its children are walked, so a child that refers back to
		// this object finds its ID already visited and stops.
		addEObjectToTypesTable(startWithEObjID, startWithEObj);
		// The EClass is read again because a preTraverse may have swapped in an object of another
		// class, and the features below belong to that object.
		EClass currentEClass = startWithEObj.eClass();
		
		// Look up the list of direct and child features that exist for the current EClass. This loop
		// will only go as deep as one level of feature, but because we call traverse recursively within
		// a child feature, we will get an inherent depth first traversal when processed.
		// Direct features are features that form a direct part of the EObject, and not children (ie. children
		// features represent references to other EObjects).
		// We populate the directFeatureCtxs variable with a list of EFeatureContexts that represent
		// features (direct) ... note that this does not exceed the bounds of the current EObject.
		Collection directFeatureCtxs = ctxDef.getFeatLookup().values();
		// We add all the children EFeatureContexts to the childCtxFeatures variable ... this is the top level
		// list of children EFeatures, so we only have an indirect list of these via the ChildContext
		// instance, which will be explained in more detail below.
		Collection childCtxFeatures = ctxDef.getChildContextLookup().values();
		// We put both the directFeatureCtxs and childCtxFeatures in the featureCtxs vector just to simplify
		// the processing of each EFeatureContext.
		List featureCtxs = new Vector();
		featureCtxs.addAll(directFeatureCtxs);
		// Direct features come first, then child contexts; only those that resolve to an
		// EReference with a ChildContext of the same name are walked.
		featureCtxs.addAll(childCtxFeatures);
		// Now loop through each EFeatureContext and process each one.
		Iterator featIter = featureCtxs.iterator();
		while (featIter.hasNext()) {
			EFeatureContext currFeatCtx = (EFeatureContext) featIter.next();
			// Get the name of the feature from the EFeatureContext, and use this name to look up
			// the feature in the current EObject. The EFeatureContext will be used for any 
			// contextual information that is required for the feature being processed.
			EStructuralFeature currFeat = EMFUtil.getFeature(startWithEObj, currFeatCtx.getEFeatureName());
			// The feature is looked up on the possibly converted object, so every feature name in
			// the context must exist on that class or this dereference fails.
			String featName = currFeat.getName();
			
			// At present, we are only interested in children EObjects, so we will do all the processing
			// on EObjects (EObjects are typically determined by their representation as an EReference
			// in a given EClass).
			if (currFeat instanceof EReference) {
				// Type caste the current EFeature to its more specific type of EReference, and proceed
				// with processing of the EReference.
				EReference currRef = (EReference) currFeat;
				// Lookup the ChildContext that describes the contextual characteristics for the passed
				// in EFeature ... if the ChildContext is null, are then not interested in this
				// particular feature.
				ChildContext childCtx = (ChildContext) ctxDef.getChildContextLookup().get(featName);
				// A reference with no ChildContext of the same name is skipped, so only children
				// named in the definition are walked.
				if (childCtx != null) {
					// Got a childCtx to operate on, so perform a reflection based get on the currFeat
					// so we can unwrap the actual object or list of objects.
					Object refObj = EMFUtil.getEFeatureValue(startWithEObj, currRef);
					// An unset single reference yields null and is skipped; an empty list passes
					// through and simply yields no children.
					if (refObj == null) continue;
					List referencedObjs = new Vector();
					// The refObj might be a single EObject or an EList of EObjects, so determine
					// this, and if needed, either cast it straight to an EObject or perform
					// additional processing on an EList. Either way, the resulting EObject
					// instances are added to the referencedObjs variable.
					if (refObj instanceof List) {
						// Many-valued references are copied into a fresh list, so the loop below
						// does not iterate the model's own list while values are written into
						// children.
						referencedObjs.addAll( (List) refObj);
					} else {
						referencedObjs.add(refObj);
					}
					
					// This is the list of ChildFeatureMatch instances for each specific EFeature
					// within the current childCtx. The ChildFeatureMatch provides extra contextual
					// information about how to copy information from a feature from the a parent EObject
					// to a feature in a child EObject. The logic in the below code processes the 
					// list of ChildFeatureMatch instance, and applies changes onto the child if 
					// required.
					List childFeats = childCtx.getChildFeatureMatchList();

					// Loop through the list of referenced children EObjects that were extracted
					// and now stored in the referencedObjs collection.
					Iterator refObjsIter = referencedObjs.iterator();
					while (refObjsIter.hasNext()) {
						// Elements that are not EObjects are skipped without error.
						Object currRefObj = refObjsIter.next();						
						// Check that the current element in the referencedObjs collection is an
						// instance of EObject, and if so then proceed with further processing
						// of the EObject
						if (currRefObj instanceof EObject) {
							EObject childObject = (EObject) currRefObj;
							// Now process the ChildFeatureMatch instances
							// so we can propagate feature values from the parent EObject
							// into the child EObject, before we actually subject the child
							// to traverser. This way, any custom logic that has been predefined
							// in the child EClassContext can still be applied during the 
							// traverse() call on the child EObject.
							
							// Here we loop through the list of ChildFeatureMatch instances, this is possible
							// because there can be multiple feature matches in a given ChildContext.
							Iterator childFeatsIter = childFeats.iterator();
							// Parent values are copied into the child before it is traversed, so
							// the child's own adapters and ID computation see the propagated
							// values.
							while (childFeatsIter.hasNext()) {
								// Get the current ChildFeatureMatch instance for processing.
								ChildFeatureMatch currChildFeatMatch = (ChildFeatureMatch) childFeatsIter.next();
								// Get the name of the element of the EClass of the current child
								// EObject that is being processed, and which we are going to set with
								// a value derived from the matching parent feature. This is the reference
								// to the location within the child EObject where we will be storing the
								// value that is sourced from the matching parent feature.
								String childFeatureName = currChildFeatMatch.getChildFeatureName();
								// Get the name of the parent EFeature ... this refers to the parent object, so
								// we must use the startWithObj as the reference to the object, and this feature
								// as the source feature.
								String parentFeatureName = currChildFeatMatch.getEFeatureName();
								// The below statement will evaluate if the parentFeatureName is null or not ... 
								// if it is not null, we can get
								// the value that we want to propagate into the child, otherwise the child
								// feature is left untouched so it can derive a value from custom processing
								// during traverse
								if (parentFeatureName != null) {
									// Derive the value of the parent feature, as this is the value that is going to be
									// set into the child EObject at location referred to by childFeatureName.
									Object parentValue = EMFUtil.getEFeatureValue(startWithEObj, parentFeatureName);
									// String representation is needed because the value of the parentValue
									// might be a reference to another EObject, it will not be in the correct
									// form to set into the new value, so we call the getStringRep() method
									// on the parentValue variable.
									String parentValueStr = EMFUtil.getStringRep(parentValue);
									// Finally set an actual value into the child EObject, at the location
									// referred to by the childFeatureName.
									EMFUtil.setEFeatureValue(childObject, childFeatureName, parentValueStr);
								}
							}
								
							// Now that we have processed the feature matching, call the traverse method
							// for the child EObject.
							traverse(childObject, mandatoryAdapter);
						}
					}
				}
			}	
		}
	}
	
	/**
	 * After traversal has been performed, EObjects traversed can be found from this API. The lookup is typically
	 * done by specifying the type of the EObject, and the ID, which is specific to the SerializationDefinition that 
	 * was provided in the constructor. The implementation is provided by using a two level lookup, refer to the
	 * objTypes Hashtable.
	 * @param type The EClass name of the EObject that is being looked up.
	 * @param ID The unique ID (as defined by the encapsulated SerializationDefinition) of the EObject
	 * being looked up.
	 * @return The EObject that has been found on the lookup table. This method will return null if no
	 * EObject is found under the given search criteria.
	 */
	public EObject lookupEObject(String type, String ID) {
		// Either missing level of the two-level table gives null, as does an unknown ID.
		EObject foundObj = null;
		Hashtable typeTable = (Hashtable) objTypes.get(type);
		if (typeTable != null) {
			foundObj = (EObject) typeTable.get(ID);
		}
		return foundObj;
	}
	
	/**
	 * After traversal has been performed, EObjects traversed can be found from this API by their ID alone,
	 * which is specific to the SerializationDefinition that was provided in the constructor. The lookup
	 * uses the flat visited Hashtable.
	 * @param ID The unique ID (as defined by the encapsulated SerializationDefinition) of the EObject
	 * being looked up.
	 * @return The EObject that has been found on the lookup table. This method will return null if no
	 * EObject is found for the given ID.
	 */
	public EObject lookupEObject(String ID) {
		// One flat table across all types; two objects of different types with the same ID
		// collide, and the later one wins.
		return (EObject) visited.get(ID);
	}
}
