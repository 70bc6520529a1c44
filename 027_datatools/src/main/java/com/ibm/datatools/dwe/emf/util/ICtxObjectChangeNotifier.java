package com.ibm.datatools.dwe.emf.util;

import java.util.Map;

import org.eclipse.emf.ecore.EObject;

public interface ICtxObjectChangeNotifier {
	/*
	 * Event parameter types
	 */
	public static final String CTX_OBJECT_CREATION_EVENT = "ctx.creation";
	/**
	 * Has a value distinct from CTX_OBJECT_CREATION_EVENT, so a listener comparing event strings
	 * can tell a copy from a creation.
	 */
	public static final String CTX_OBJECT_COPY_EVENT = "ctx.copy";
	public static final String CTX_OBJECT_REMOVE_EVENT = "ctx.remove";
	public static final String CTX_FEATURE_CHANGE_EVENT = "ctx.feature.change";
	/**
	 * Keys for the params map of a feature change event: the feature's name, its old value and its
	 * new value.
	 */
	public static final String CTX_FEATURE_NAME_OPTION = "ctx.feature.name";
	public static final String CTX_FEATURE_OLDVALUE_OPTION = "ctx.feature.old.value";
	public static final String CTX_FEATURE_NEWVALUE_OPTION = "ctx.feature.new.value";
	/**
	 * Key in the params map for the parent object of the object raising the event.
	 */
	public static final String CTX_PARENT_OBJECT_PARAM = "ctx.parent.object";
	
	/**
	 * Adds the listener to the notification list of this listener object.
	 * @param listener The listener being added to the listener queue.
	 */
	public void addListener(ICtxObjectChangeListener listener);
	/**
	 * Since the listener is used to coordinate between the EObject and its encapsulating ContextObject, the 
	 * methods in the listener may need to be optimized to avoid listener logic collisions. Consequently, this
	 * method needs to be exposed as an API to avoid collisions. This is especially true for modifying a source
	 * EObject from the ContextObject that encapsulates it. A candidate for removeListener method might be at the end 
	 * of a block of modifications to the ContextObject.
	 * @param listener The listener to be removed from the ContextObject listener queue.
	 */
	public void removeListener(ICtxObjectChangeListener listener);
	
	/**
	 * Clears the whole listener queue, in contrast to removeListener, which drops a single
	 * listener.
	 */
	public void removeAllListeners();
	
	/**
	 * Informs all the ICtxObjectChangeListener listeners of a change to the encapsulated EObject. This will
	 * be within the purview of the methods defined in ICtxObjectChangeListener.
	 * @param eventType The type of event being raised by this EObject, possible values are observed as constants defined in this
	 * interface. The constants begin with CTX_...
	 * @param eObject The EObject raising the event.
	 * @param params Generic type that is used to provide additional information for an event
	 */
	public void notifyListenersOfChange(String eventType, EObject eObject, Map params);
}
