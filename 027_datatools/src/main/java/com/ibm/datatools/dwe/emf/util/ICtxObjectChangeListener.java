package com.ibm.datatools.dwe.emf.util;

import java.util.Map;

import org.eclipse.emf.ecore.EObject;

/**
 * Receives the events raised through ICtxObjectChangeNotifier.notifyListenersOfChange, with the
 * event type and its parameters.
 */
public interface ICtxObjectChangeListener {
	/**
	 * Should be made to propagate any changes onto the encapsulated object graph.
	 * @param eventType The type of event that has occurred, as given by the CTX_..._EVENT constants
	 * of {@link ICtxObjectChangeNotifier}.
	 * @param eObject The EObject that is raising the event (the notifier).
	 * @param params Contains additional parameters pertinent to the event (ie. the old value, the new value, etc). See the
	 * CTX_... option constants of {@link ICtxObjectChangeNotifier} for more details.
	 * @param notifier The notifier that raised the event.
	 */
	public void notifyChange(String eventType, EObject eObject, Map params, ICtxObjectChangeNotifier notifier);
}
