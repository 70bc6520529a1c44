package com.ibm.datatools.dwe.emf.util;

import com.ibm.datatools.dwe.emf.contextmap.ChildContext;
import com.ibm.datatools.dwe.emf.contextmap.DynamicEFeatureContext;
import com.ibm.datatools.dwe.emf.contextmap.EClassToContextDefinition;
import com.ibm.datatools.dwe.emf.contextmap.EFeatureContext;
import com.ibm.datatools.dwe.emf.contextmap.EmbeddedChildContext;
import com.ibm.datatools.dwe.emf.contextmap.SerializationDefinition;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.eclipse.core.resources.IResource;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Builds and caches property descriptors per context object and relays change events to listeners
 * registered through the context definitions.
 */
public class CtxEItemProviderAdapter   extends DefaultObjectChangeNotifier 
{
	
	
	/**
	 * This method gets called after instantiation of the Adapter. It sets internal
	 * information needed for an adapter to work properly.
	 * 
	 * @param resourceClass
	 * @param currDef
	 * @param rootEObject
	 */
	public void initialize( Class resourceClass, SerializationDefinition currDef, EObject rootEObject ) {
		setCurrentDefinition(currDef);
		setResourceClass(resourceClass);
		setRootCtxObject(rootEObject);
	}
	
	
	public CtxEItemProviderAdapter()
	{
	}
	
	protected boolean traceEnabled = false;
	/**
	 * @return the traceEnabled
	 */
	public boolean isTraceEnabled()
	{
		return traceEnabled;
	}
	/**
	 * @param traceEnabled the traceEnabled to set
	 */
	public void setTraceEnabled( boolean traceEnabled )
	{
		this.traceEnabled = traceEnabled;
	}
	

	protected void trace(String msg) {
		if( traceEnabled ) {
			System.out.println(msg);
		}
	}
	
	
	
	// if the user modified data in the property sheet, then set the object to dirty
	protected boolean objectDirty = false;
	/**
	 * @return the objectDirty
	 */
	public boolean isObjectDirty()
	{
		return objectDirty;
	}

	/**
	 * @param objectDirty the objectDirty to set
	 */
	public void setObjectDirty( boolean objectDirty )
	{
		this.objectDirty = objectDirty;
	}
	
	
	protected Class resourceClass = null;
	/**
	 * @return the resourceClass
	 */
	public Class getResourceClass()
	{
		return resourceClass;
	}

	/**
	 * @param resourceClass the resourceClass to set
	 */
	public void setResourceClass( Class resourceClass )
	{
		this.resourceClass = resourceClass;
	}
	
	protected SerializationDefinition sd = null;
	/**
	 * @return the current serialization definition
	 */
	public SerializationDefinition getCurrentDefinition()
	{
		return sd;
	}
	/**
	 * @param currentSd the current serialization definition to set
	 */
	public void setCurrentDefinition( SerializationDefinition currentSd )
	{
		this.sd = currentSd;
	}
	/**
	 * Resolves the definition by id. The result is whatever ContextMapUtil returns for that id.
	 */
	public void setCurrentDefinition( String currentSDID ) {
		this.sd = ContextMapUtil.getDefinition(currentSDID);
	}
	
	
	protected EObject rootCtxObject = null;
	/**
	 * @return the rootCtxObject
	 */
	public EObject getRootCtxObject()
	{
		return rootCtxObject;
	}
	/**
	 * @param ctxObject the rootCtxObject to set
	 */
	public void setRootCtxObject( EObject ctxObject )
	{
		this.rootCtxObject = ctxObject;
	}
	
	protected IResource selectedResource = null;
	/**
	 * @return the selectedResource
	 */
	public IResource getSelectedResource()
	{
		return selectedResource;
	}
	/**
	 * @param selectedResource the selectedResource to set
	 */
	public void setSelectedResource( IResource selectedResource )
	{
		this.selectedResource = selectedResource;
	}	
	
	
	/**
	 * Drops the cached descriptors and unregisters the class's change listener. The listener is
	 * shared per EClass, so other live objects of the same class stop getting events too. A
	 * missing context definition throws NullPointerException.
	 */
	public void dispose( EObject currentCtxObject ) {
		itemPropertyDescriptorsLookup.remove(currentCtxObject);
		
		EClass ec = currentCtxObject.eClass();
		EClassToContextDefinition ctxDef = ContextMapUtil.getContextDefinitionByEClass(getCurrentDefinition(), ec);
		// look for an existing change listener for this context object
		ICtxObjectChangeListener ctxListener = ctxDef.getChangeListener();
		if( ctxListener != null ) {
			// remove the change listener for this context object
			// the adapter is disposing this context object
			removeListener(ctxListener);
		}
	}
	
	
	protected Map itemPropertyDescriptorsLookup = new HashMap();
	/**
	 * @return the itemPropertyDescriptorsLookup
	 */
	public Map getItemPropertyDescriptorsLookup()
	{
		return itemPropertyDescriptorsLookup;
	}
	/**
	 * @param itemPropertyDescriptorsLookup the itemPropertyDescriptorsLookup to set
	 */
	public void setItemPropertyDescriptorsLookup( Map itemPropertyDescriptorsLookup )
	{
		this.itemPropertyDescriptorsLookup = itemPropertyDescriptorsLookup;
	}
	

	// event listener
	public static final String GET_PROPERTY_DESCRIPTORS_EVENT = "ctx.itemprovider.adapter.getpropertydescriptors";
	/**
	 * Same string as the event name. The event type and the option key are identical.
	 */
	public static final String PROPERTY_DESCRIPTORS_OPTION = "ctx.itemprovider.adapter.getpropertydescriptors";
	/**
	 * This method transforms the EClass properties to property descriptors the describe the EMF feature and provide editing
	 * capabilities. The result is saved in a look-up so that a future request for the same property descriptor does not
	 * require regeneration of the descriptors.
	 * 
	 * @param currentCtxObject
	 * @return The property descriptors for EMF feature.
	 */
	public EMap getPropertyDescriptors(EObject currentCtxObject) {
		// Cache keyed by the context object itself, so identity follows the EObject's
		// equals/hashCode.
		EMap itemPropertyDescriptorMap = (EMap)itemPropertyDescriptorsLookup.get(currentCtxObject);
	
		if( itemPropertyDescriptorMap == null ) {
			EClass ec = currentCtxObject.eClass();
			EClassToContextDefinition ctxDef = ContextMapUtil.getContextDefinitionByEClass(getCurrentDefinition(), ec);
			itemPropertyDescriptorMap = generatePropertyDescriptors(ctxDef, currentCtxObject);
			
			// look for an existing change listener for this context object
			ICtxObjectChangeListener ctxListener = ctxDef.getChangeListener();
			if( ctxListener != null ) {
				// listen for property descriptor update event
				addListener(ctxListener);
			}
			
			itemPropertyDescriptorsLookup.put(currentCtxObject, itemPropertyDescriptorMap);
		}
		
		// The event fires on every call, including cache hits, so listeners can modify the
		// returned map each time.
		Map additionalEventOptions = new HashMap();
		additionalEventOptions.put(PROPERTY_DESCRIPTORS_OPTION, itemPropertyDescriptorMap);
		doNotifyAll(GET_PROPERTY_DESCRIPTORS_EVENT, currentCtxObject,  additionalEventOptions);	
		
		return itemPropertyDescriptorMap;
	}

	
	/**
	 * @param ctxDef
	 * @param currentCtxObject
	 * @return The property descriptors for the context features, keyed by feature name
	 */
	protected EMap generatePropertyDescriptors(EClassToContextDefinition ctxDef, EObject currentCtxObject) {
		EMap itemPropertyDescriptorMap = new BasicEMap();
					
		List properties = new Vector();
		Iterator featIterator = ctxDef.getFeatLookup().listIterator();
		Iterator featsIiter=featIterator;
		while (featsIiter.hasNext())
		{
			BasicEMap.Entry currEntry = (BasicEMap.Entry)featsIiter.next();
			EFeatureContext currFeatContext = (EFeatureContext)currEntry.getValue();
			properties.add(currFeatContext);
		}
		properties.addAll(ctxDef.getChildContextList());
		properties.addAll(ctxDef.getEmbeddedContainmentList());
		Iterator i = properties.iterator();
		while( i.hasNext() ) 
		{
			boolean genPropDesc = true;
			EFeatureContext currFeatContext = (EFeatureContext)i.next();
			// Embedded children are checked first because they may also be ChildContext instances.
			// They always get a descriptor.
			if( currFeatContext instanceof EmbeddedChildContext )
			{
				genPropDesc = true;
			}
			else if( currFeatContext instanceof ChildContext)
			{
				genPropDesc = false;
				// child contexts get a property descriptor only if they are children by reference
				if( (currFeatContext instanceof ChildContext) )
				{
					ChildContext childCtx = (ChildContext)currFeatContext;
					if( childCtx.isChildByReference() ) {
						// generate property descriptor
						genPropDesc = true;
					}
				}
			}
			if( genPropDesc ){
				CtxEItemPropertyDescriptor currentPropertyDescriptor = createNewPropertyDescriptor(ctxDef, currFeatContext, currentCtxObject);
				if( currentPropertyDescriptor != null ) {
					itemPropertyDescriptorMap.put(currFeatContext.getEFeatureName(), currentPropertyDescriptor);
				}
			}
		}

		return itemPropertyDescriptorMap;
	}
	
	protected CtxEItemPropertyDescriptor createNewPropertyDescriptor(EClassToContextDefinition ctxDef, EFeatureContext featContext, EObject currentCtxObject) {
		CtxEItemPropertyDescriptor currentPropertyDescriptor = null;
		String currFeatName = featContext.getEFeatureName();
		
		if( featContext instanceof DynamicEFeatureContext ) {
			// this context feature has explicitly requested a dynamic adapter
			// check the upper bound
			DynamicEFeatureContext dynFeatCtx = (DynamicEFeatureContext)featContext;
			// Dynamic contexts with an upper bound other than 1 get no descriptor and are left out
			// of the map.
			if(featContext.getUpperBound() == 1){
				// single feature
				Object dynValue = getDynamicPropertyValue(dynFeatCtx, currentCtxObject);
				currentPropertyDescriptor = new DynamicCtxEItemPropertyDescriptor(dynFeatCtx, this, currentCtxObject, dynValue);
			}
		}
		else
		{
			EClass ec = (EClass)ctxDef.getOriginalEClass();
			EStructuralFeature feat = ec.getEStructuralFeature(currFeatName);
			// A name the original EClass does not declare is treated as dynamic even without a
			// DynamicEFeatureContext.
			if( feat == null ) {
				Object dynValue = getDynamicPropertyValue(featContext, currentCtxObject);
				currentPropertyDescriptor = new DynamicCtxEItemPropertyDescriptor(featContext, this, currentCtxObject, dynValue);
			}
			else
			{
				currentPropertyDescriptor = new CtxEItemPropertyDescriptor(featContext, this, currentCtxObject);
			}
			
		}
		
		// multi-valued dynamic features get no descriptor
		if( currentPropertyDescriptor != null ) {
			currentPropertyDescriptor.setHidden(featContext.isHidden());
			currentPropertyDescriptor.setEditable(featContext.isEditable());
		}
		
		return currentPropertyDescriptor;
	}

	/**
	 * @param dynFeat
	 * @param currentCtxObject
	 * @return A new instance of an EStructural feature value. One that does not exist in the EClass of the context.
	 */
	protected Object getDynamicPropertyValue(EFeatureContext dynFeat, EObject currentCtxObject)
	{
		Object dynPropValue = null;
		
		// Child contexts start as an empty list. Other features are instantiated with no default
		// literal.
		if( dynFeat instanceof ChildContext ) {
			dynPropValue = new BasicEList();
		}
		else {
			dynPropValue = instantiateDynamicPropertyValue(dynFeat, currentCtxObject, null);
		}

		return dynPropValue;
	}
	
	protected Object instantiateDynamicPropertyValue(EFeatureContext dynFeat, EObject currentCtxObject, String defaultValueLiteral) {
		return ContextMapUtil.instantiateFeatureValue(getCurrentDefinition(), currentCtxObject, dynFeat.getEFeatureName(), defaultValueLiteral);
	}
	
	
	protected void doNotifyAll( String eventType, EObject currObj, Map additionalEventOptions) {
		super.notifyListenersOfChange(eventType, currObj, additionalEventOptions);
	}
}
