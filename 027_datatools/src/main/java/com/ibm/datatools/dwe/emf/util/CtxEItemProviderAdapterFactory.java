/*
 * Caches one adapter per root EObject, building it on the first request. The context definition
 * for the object's EClass decides the adapter class, which is loaded by name through the resource
 * class's class loader, with the base class used when none is named. The new adapter is then
 * initialized with this factory's resource class and definition.
 */
package com.ibm.datatools.dwe.emf.util;

import com.ibm.datatools.dwe.emf.contextmap.EClassToContextDefinition;
import com.ibm.datatools.dwe.emf.contextmap.SerializationDefinition;

import java.util.HashMap;

import org.eclipse.emf.ecore.EObject;

public class CtxEItemProviderAdapterFactory 
{
	
	public CtxEItemProviderAdapterFactory( Class resourceClass, SerializationDefinition currDef  ) {
		this.serDef = currDef;
		this.resourceClass = resourceClass;
	}
	
	protected SerializationDefinition serDef = null;	
	protected Class resourceClass = null;
	
	protected HashMap adapterMap = new HashMap();
	public CtxEItemProviderAdapter adaptCtxObject( EObject rootObj ) {
		CtxEItemProviderAdapter adapter = (CtxEItemProviderAdapter)adapterMap.get(rootObj);
		// A null root returns null without caching. A null result from instantiateAdapter is
		// stored, but the next call still retries, since get also returns null for it.
		if( adapter == null && rootObj != null ) {
			adapter = instantiateAdapter(rootObj);
			adapterMap.put(rootObj, adapter);
		}
		return adapter;
	}
	
	protected CtxEItemProviderAdapter instantiateAdapter(EObject obj) {
		CtxEItemProviderAdapter adapter = null;
		EClassToContextDefinition ctxDef = ContextMapUtil.getContextDefinitionByEClass(serDef, obj.eClass());
		if( ctxDef != null ) {
			
			String adapterClass = ctxDef.getCtxItemProviderAdapterClass();

			if( adapterClass != null ) {
				adapter = (CtxEItemProviderAdapter)EclipseUtil.instantiateObject(resourceClass.getClassLoader(),adapterClass.trim());
			}
			else
			{
				adapter = new CtxEItemProviderAdapter();
			}
			adapter.initialize(resourceClass, serDef, obj);
		}
		return adapter;
	}

	public void unadaptCtxEObject(Object obj) {
		// Only drops the cache entry; the adapter itself is not disposed here.
		adapterMap.remove(obj);		
	}	
	
}
