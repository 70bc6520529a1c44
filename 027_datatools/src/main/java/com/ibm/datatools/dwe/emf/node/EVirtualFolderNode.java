/*
 * Virtual node standing for a group of children, in ContentProvider the list value of a
 * many-valued feature. It keeps the child context that produced it and the EObject owning the
 * list; setVirtualNodeAttributes reads both to choose the label, and buildChildNodes expands the
 * referenced list into child nodes.
 */
package com.ibm.datatools.dwe.emf.node;

import com.ibm.datatools.dwe.emf.contextmap.ChildContext;

import org.eclipse.emf.ecore.EObject;

public class EVirtualFolderNode extends EVirtualNode {

	protected EObject containingEObject = null;
	protected ChildContext childCtx = null;
	
	protected ChildContext getChildCtx() {
		return childCtx;
	}
	protected void setChildCtx(ChildContext childCtx) {
		this.childCtx = childCtx;
	}
	protected EObject getContainingEObject() {
		return containingEObject;
	}

	/**
	 * @return The containingEObject
	 */
	public EObject retrieveContainingEObject() {
		return containingEObject;
	}

	/**
	 * @return The childCtx
	 */
	public ChildContext retrieveChildCtx() {
		return childCtx;
	}

	protected void setContainingEObject(EObject containingEObject) {
		this.containingEObject = containingEObject;
	}
	
	/**
	 * When true, setVirtualNodeAttributes skips both label lookups, leaving an empty label and the
	 * feature-name type.
	 */
	protected boolean useChildLabelFeature = false;

	protected boolean isUseChildLabelFeature() {
		return useChildLabelFeature;
	}
	protected void setUseChildLabelFeature(boolean useChildLabelFeature) {
		this.useChildLabelFeature = useChildLabelFeature;
	}
	
	
}
