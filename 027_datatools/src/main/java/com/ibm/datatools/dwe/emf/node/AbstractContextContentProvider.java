package com.ibm.datatools.dwe.emf.node;

import com.ibm.datatools.dwe.emf.contextmap.EClassToContextDefinition;
import com.ibm.datatools.dwe.emf.contextmap.SerializationDefinition;
import com.ibm.datatools.dwe.emf.util.ContextMapUtil;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * Serves as a base class for content provider classes
 * 
 */
public abstract class AbstractContextContentProvider {

	/* a context map file to drive navigation (could be a plain map file, system one or custom based we're not aware, in any case we'll load and apply) */
	protected String contextMapFile = null;
	
	public String getContextMapFile() {
		return contextMapFile;
	}
	
	public void setContextMapFile(String contextMapFile) {
		this.contextMapFile = contextMapFile;
	}
	
	/**
	* registers the context map resource and gains the resulting SerializationDefinition instance (see use also of setCurrentDefinition),
	* then initializes the current root object
	* the current context map will drive various aspects such as navigation and labels
	*/
	public void initContext() {
		// The definition is assigned before initCurrentEObjectRef runs, so subclasses can already
		// use getCurrentDefinition there. A failing root init is only printed; the definition
		// stays set and currentEObjectRef may remain null, which assertOnInstance reports.
		currentDefinition = ContextMapUtil.registerContextMapResource(this.getClass().getClassLoader(), getContextMapFile());
		
		try {
			this.initCurrentEObjectRef();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected boolean traceEnabled = false;

	public boolean isTraceEnabled() {
		return traceEnabled;
	}

	public void setTraceEnabled(boolean traceEnabled) {
		this.traceEnabled = traceEnabled;
	}

	protected void trace(String msg) {
		if (this.traceEnabled == true) {
			System.out.println(msg);
		}
	}

	public SerializationDefinition getCurrentDefinition() {
		return this.currentDefinition;
	}
	
	/**
	 * Call before navigating: both the root object and the serialization definition must be set,
	 * which normally happens through initContext.
	 */
	public void assertOnInstance() {
		if (this.currentEObjectRef == null || this.currentDefinition == null) {
			throw new IllegalArgumentException("DEV-ASSERT: null instance or sd");
		}
	}
	
	public void assertOnObject(Object currObject) {
		if (!(currObject instanceof EObject)) {
			throw new IllegalArgumentException("DEV-ASSERT: object not EObject");
		}
	}
	
	public boolean isApplicable(Object element) { //should probably relate to the particular content provider
		return true;
	}
	
	public EObject getCurrentEObjectRef() {
		return currentEObjectRef;
	}

	public void setCurrentEObjectRef(EObject eObjRef) {
		this.currentEObjectRef = eObjRef;
	}

	/**
	 * Throws on a null argument; returns whatever the lookup yields for the object's EClass,
	 * possibly null when the map has no entry for it.
	 */
	public EClassToContextDefinition getContextDefinition(EObject currEObjRef) {
		 //get a corresponding ctx def data (should relate to the model type, most probably the root object)
		 EClass ec = currEObjRef.eClass();
		 EClassToContextDefinition ctxDef = ContextMapUtil.getContextDefinitionByEClass(this.getCurrentDefinition(), ec);
		 return ctxDef;
	 }
	
	/**
	 * sets a (default) root (context) model to drive parsing
	 * 
	 * @throws Exception
	 */
	public abstract void initCurrentEObjectRef() throws Exception; 
	
	protected EObject currentEObjectRef = null;
	protected SerializationDefinition currentDefinition = null;

	public void setCurrentDefinition(SerializationDefinition currentDefinition) {
		this.currentDefinition = currentDefinition;
	}

	/**
	 * Despite the name this returns the runtime class of the provider, which EclipseUtil uses to
	 * resolve the default properties file.
	 */
	public Class getClassLoader() {
		return this.getClass();	
	}
	
	/**
	 * a Node Map, allows access to all objects by name (key) the object is associated with
	 */
	protected Map nodeMap = new HashMap();
	
	/**
	 * retrieve the object by its (string) identifier (key)
	 * @param identifier
	 * @return the object associated with the identifier, or null
	 */
	public Object getObject(String identifier) {
		return nodeMap.get(identifier);
	}

	public void resetAllNodeMaps() {
		nodeMap.clear();
	}
	
	public void addEObjectToNodeMap(String identifier, EObject eObj) {
		nodeMap.put(identifier, eObj);
	}
	
	public Object removeEObjectFromNodeMap(String identifier) {
		return nodeMap.remove(identifier);
	}
	
	/**
	 * causes the NodeMap to be rebuilt (should mostly be local to the provider (as there's access to the current root model)
	 */
	public abstract void rebuildNodeMap();

}
