/*
 * Keeps a list of change listeners and fans each change event out to them in the order they were
 * added, passing itself as the source. The four-argument notify call can leave out one listener,
 * such as the one that caused the change.
 */
package com.ibm.datatools.dwe.emf.util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.eclipse.emf.ecore.EObject;

public class DefaultObjectChangeNotifier implements
    ICtxObjectChangeNotifier {

  /**
   * Backed by a Vector, so each single add, remove and contains call is synchronized on the list.
   */
  protected List listeners = new Vector();

  public void addListener(ICtxObjectChangeListener listener) {
    // Duplicates, judged by equals, are ignored, so a listener is notified at most once per event.
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void notifyListenersOfChange(String eventType, EObject ctxObject, Map additionalInfo) {
    notifyListenersOfChange(eventType, ctxObject, additionalInfo, null);
  }

  public void notifyListenersOfChange(String eventType, EObject ctxObject, Map additionalInfo,
      ICtxObjectChangeListener exceptThisListenerNotifier) {
    Iterator listenersIter = listeners.iterator();
    while (listenersIter.hasNext()) {
      ICtxObjectChangeListener currListener = (ICtxObjectChangeListener) listenersIter.next();
      boolean fireNotification = true;
      if (exceptThisListenerNotifier != null) {
        // An identity comparison: only the exact excluded instance is skipped, and a null
        // exclusion notifies every listener.
        if (currListener == exceptThisListenerNotifier) {
          fireNotification = false;
        }
      }
      if (fireNotification) {
        currListener.notifyChange(eventType, ctxObject, additionalInfo, this);
      }
    }
  }

  public void removeListener(ICtxObjectChangeListener listener) {
    listeners.remove(listener);

  }

  public void removeAllListeners() {
    listeners.clear();

  }

}
