/*
 * Wraps one feature of an EMF object for property editing, pairing the feature's context (name,
 * type, labels, image) with the object and the adapter that owns it. Values are read and written
 * by feature name through EMFUtil. A successful write marks the adapter dirty and sends a
 * "ctx.feature.change" event carrying the old and new values. commitChange keeps one level of
 * undo, and undoChange and redoChange move between the saved previous value and the undone value.
 */
package com.ibm.datatools.dwe.emf.util;

import com.ibm.datatools.dwe.emf.contextmap.EFeatureContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;

public class CtxEItemPropertyDescriptor
{
	
	public CtxEItemPropertyDescriptor( EFeatureContext context, CtxEItemProviderAdapter adapter, EObject currCtxEObject )
	{
		setContext(context);
		setAdapter(adapter);
		setCtxEObject(currCtxEObject);
	}
	

	protected EFeatureContext context = null;
	/**
	 * @return the context
	 */
	public EFeatureContext getContext()
	{
		return context;
	}
	/**
	 * @param context the context to set
	 */
	public void setContext( EFeatureContext context )
	{
		this.context = context;
	}

	protected CtxEItemProviderAdapter adapter = null;
	/**
	 * @return the adapter
	 */
	public CtxEItemProviderAdapter getAdapter()
	{
		return adapter;
	}
	/**
	 * @param adapter the adapter to set
	 */
	public void setAdapter( CtxEItemProviderAdapter adapter )
	{
		this.adapter = adapter;
	}
	
	protected EObject ctxEObject = null;
	/**
	 * @return the ctxEObject
	 */
	public EObject getCtxEObject()
	{
		return ctxEObject;
	}
	/**
	 * @param ctxEObject the ctxEObject to set
	 */
	public void setCtxEObject( EObject ctxEObject )
	{
		this.ctxEObject = ctxEObject;
	}
	
	/**
	 * @return Name of the EMF feature
	 */
	public String getFeatureName()
	{
		return getContext().getEFeatureName();
	}
	
	/**
	 * @return Context type of the EMF feature.
	 */
	public String getType()
	{
		return getContext().getContextType();
	}
	
	/**
	 * When false, commitChange writes nothing and returns false.
	 */
	protected boolean editable = true;
	/**
	 * @return the editable
	 */
	public boolean isEditable()
	{
		return editable;
	}
	/**
	 * @param editable the editable to set
	 */
	public void setEditable( boolean editable )
	{
		this.editable = editable;
	}
	
	protected boolean hidden = false;
	/**
	 * @return the hidden
	 */
	public boolean isHidden()
	{
		return hidden;
	}
	/**
	 * @param hidden the hidden to set
	 */
	public void setHidden( boolean hidden )
	{
		this.hidden = hidden;
	}
	
	boolean i18ned = false;
	// hook for subclasses; labels and descriptions are read from the context
	protected void doi18n() {
	}

	
	protected String label = null;
	/**
	 * The doi18n hook runs before each read, so a subclass can prepare its context first; the text
	 * itself always comes from the context.
	 */
	public String getLabel() {
		doi18n();
		return getContext().getI18nLabel();
	}
	
	protected String description = null;
	public String getDescription() {
		doi18n();
		return getContext().getI18nDesc();
	}	
	
	/**
	 * @return The key for a shared image in a plugin.
	 */
	public String getImageKey() {
		return getContext().getTypeImage();
	}
	
	
	/**
	 * Built lazily with the feature name and then reused, so every change event gets the same map
	 * instance, with its old and new values overwritten each time.
	 */
	protected Map additionalEventOptions = null;
	/**
	 * @return the additional event options
	 */
	protected Map getAddtionalEventOptions()
	{
		if( additionalEventOptions == null ) {
			additionalEventOptions = new HashMap();
			additionalEventOptions.put("ctx.feature.name", getFeatureName()); //$NON-NLS-1$
		}
		return additionalEventOptions;
	}

	public Object getCurrentPropertyValue() {
		return EMFUtil.getEFeatureValue(getCtxEObject(), getFeatureName());
	}
	
	/**
	 * Any exception from the write is caught and reported as false, and listeners are notified
	 * only when the write succeeded.
	 */
	protected boolean setPropertyValue( Object oldValue, Object newValue) {
		boolean succeeded = true;
		try{
			EMFUtil.setEFeatureValue(getCtxEObject(), getFeatureName(), newValue);
		}
		catch(Exception e)
		{
			succeeded = false;
		}
		
		if( succeeded ) {
			notifyPropertyChange(oldValue, newValue);
		}
		return succeeded;
	}
	
	
	protected void notifyPropertyChange(Object oldValue, Object newValue) {
		getAdapter().setObjectDirty(true);
		// notify anyone who cares that the object has changed.
		getAddtionalEventOptions();
		// The getter call just above creates the map on first use; without it these puts would hit
		// a null field.
		additionalEventOptions.put("ctx.feature.old.value", oldValue);
		additionalEventOptions.put("ctx.feature.new.value", newValue);
		adapter.doNotifyAll("ctx.feature.change", getCtxEObject(), additionalEventOptions);
	}	
	
	boolean undoAllowed = false;
	boolean redoAllowed = false;
	
	public boolean isUndoAllowed() {
		return undoAllowed;
	}
	public boolean isRedoAllowed() {
		return redoAllowed;
	}	
	
	public boolean isNull() {
		if( getCurrentPropertyValue() == null ) {
			return true;
		}
		return false;
	}
	
	public void setDefault() {
		
	}
	
	protected Object previousPropertyValue = null;
	protected Object nextPropertyValue = null;
	/**
	 * Returns false when not editable or when the write fails, and true when the write succeeds or
	 * is skipped. It is skipped for the same reference, or for a String equal to
	 * EMFUtil.getStringRep of the current value. Only a real successful write enables undo and
	 * clears redo.
	 */
	public boolean commitChange(Object updatedPropertyValue) {
		boolean success = false; 
		if( isEditable() ) {
			boolean doCommit = true;
			success = true;
			previousPropertyValue = getCurrentPropertyValue();
			if( previousPropertyValue == updatedPropertyValue) {
				// no change
				doCommit = false;
			}
			if( doCommit && updatedPropertyValue instanceof String ) {
				doCommit = !((String)updatedPropertyValue).equals(EMFUtil.getStringRep(previousPropertyValue));
			}
			// do commit
			if( doCommit ) {
				success = setPropertyValue(previousPropertyValue, updatedPropertyValue);
				if( success ) {
					undoAllowed = true;
					redoAllowed = false;
				}
				
			}
		}
		
		return success;
	}
	
	public void undoChange() {
		if( isUndoAllowed() ) {
			// The value being undone is saved so that redoChange can reapply it. The flags below
			// switch whatever setPropertyValue returns.
			nextPropertyValue = getCurrentPropertyValue();
			setPropertyValue(nextPropertyValue, previousPropertyValue);
			redoAllowed = true;
			undoAllowed = false;
		}
	}
	
	public void redoChange() {
		if( isRedoAllowed() ) {
			// Replays through commitChange, so the editable check applies and undo is re-enabled.
			// For example, commit "b" over "a" saves "a"; undo saves "b" and restores "a"; redo
			// commits "b" again with "a" as previous.
			commitChange(nextPropertyValue);
		}
	}
	
	
	protected String defaultEditorType = "";
	public String getDefaultEditorType() {
		return defaultEditorType;
	}
	public void setDefaultEditorType(String defaultEditorType) {
		this.defaultEditorType = defaultEditorType;
	}
	
	protected String optionsListStr = "";
	public String getOptionsListStr() {
		return optionsListStr;
	}
	
	/**
	 * Appends rather than replaces, so ["x","y"] adds "<option>x</option><option>y</option>" to
	 * any earlier text. Each item must be a String or the cast fails.
	 */
	public void setOptionsList(List optionsList) {
		Iterator iterator = optionsList.iterator();
		while (iterator.hasNext())
		{
			String item = (String) iterator.next();
			optionsListStr +=  "<option>" + item + "</option>";
		}
	}
	
}
