package com.ibm.datatools.dwe.emf.node;

import com.ibm.datatools.dwe.emf.contextmap.ChildContext;
import com.ibm.datatools.dwe.emf.contextmap.EClassToContextDefinition;
import com.ibm.datatools.dwe.emf.contextmap.SerializationDefinition;
import com.ibm.datatools.dwe.emf.util.ContextMapUtil;
import com.ibm.datatools.dwe.emf.util.EMFUtil;
import com.ibm.datatools.dwe.emf.util.EclipseUtil;

import org.eclipse.emf.ecore.EObject;

/**
 * Abstract class to be specialized by EMF Label Providers
 * 
 */
public abstract class AbstractEMFLabelProvider {

	/**
	 * returns the current definition to drive the context navigation aspects
	 * @return the current serialization definition
	 */
	public abstract  SerializationDefinition getCurrentDefinition();
	 
	/**
	 * returns the class (typically the one of the usage). This is used for retrieving
	 * default labels from the default properties (associated with the context map)
	 */
	public abstract Class getResourceClass();
	
	/**
	 * allows the presentation framework to retrieve the actual object based on the selection object (e.g. virtual tree node)
	 * @param selection
	 * @return the resolved object
	 */
	public abstract Object resolveSelectionAsEObject(Object selection);
	
	public String getOverrideLabelText(Object element) {
		return null;
	}
	
	/**
	 * Resolves the label in order: override text, folder child-type label, label feature value,
	 * then type label from the properties file; the result is never null.
	 */
	public String getText(Object element) {
		String labelKey = null;
		String label = null;
		
		element = resolveSelectionAsEObject(element);
		
		label = getOverrideLabelText(element); 
		
		// A non-null override wins and skips every context-map lookup.
		if (label == null) {		
			Object refObj = element; 
			if (element instanceof EVirtualNode) {
				EVirtualNode eNode = (EVirtualNode) element;
				
				refObj = eNode.getReferencedObject();
				
				if (element instanceof EVirtualFolderNode) { //if this is a transitional folder (to provide a join or intermediate level) this might not have a label
					EVirtualFolderNode folderNode = (EVirtualFolderNode)element;
					
					if (folderNode.isUseChildLabelFeature() == false) {
						
						ChildContext childCtx = folderNode.getChildCtx();
						
						labelKey = childCtx.getChildTypeLabel();
						
						// Without a child-type label the folder is labelled like its containing
						// object, so the folder and its owner can show the same text.
						if (labelKey == null) {
							refObj = folderNode.getContainingEObject(); //fall back (it's likely desirable to use the actual label (if there's any), otherwise fall back to containing (would not be so meaningful/intuitive but at least consistent with non-label)
						}
					}	
				}	
			}
			if (labelKey == null) { //if not a transitional node label (virtual folder), use refObj
				if (refObj instanceof EObject) { 
					EObject obj = (EObject)refObj;
					
					EClassToContextDefinition ctxDef = ContextMapUtil.getContextDefinitionByEClass(this.getCurrentDefinition(), obj.eClass());
					String lblFeatName = null;
					
					if (ctxDef != null) {
			    		lblFeatName = ctxDef.getLabelFeatureName();
			    		if (lblFeatName != null) {
			    			// String concatenation turns a null feature value into the text "null"
			    			// rather than an empty label.
			    			label = "" + EMFUtil.getEFeatureValue(obj, lblFeatName);
			    		} else {
		    				labelKey = ctxDef.getTypeLabel(); 
			    		}
			    	}
				} 
			}
			
		}
		
		if (labelKey != null) {
			// Assumes a current definition is set whenever a label key was found.
			label = EclipseUtil.getResourceString(this.getResourceClass(), this.getCurrentDefinition().getDefaultPropertiesFile(), labelKey);
		}
		if (label == null) {
			label = ""; //never return a null label
		}
	
		return label;
	}

}
