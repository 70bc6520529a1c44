/*
 * A property descriptor that holds its value in a field of its own instead of reading it from the
 * context object. getCurrentPropertyValue returns that field. Setting a String asks the adapter to
 * build the real value from the text, stores the result and then fires a change notification.
 */
package com.ibm.datatools.dwe.emf.util;

import com.ibm.datatools.dwe.emf.contextmap.EFeatureContext;

import org.eclipse.emf.ecore.EObject;

public class DynamicCtxEItemPropertyDescriptor extends CtxEItemPropertyDescriptor {
  
  protected Object dynamicPropertyValue = null;
  
  public DynamicCtxEItemPropertyDescriptor(EFeatureContext context, CtxEItemProviderAdapter adapter, EObject currCtxEObject,
      Object dynamicPropertyValue) {
    super(context, adapter, currCtxEObject);
    this.dynamicPropertyValue = dynamicPropertyValue;
  }

  public Object getDynamicPropertyValue() {
    return dynamicPropertyValue;
  }
  public void setDynamicPropertyValue(Object dynamicPropertyValue) {
    this.dynamicPropertyValue = dynamicPropertyValue;
  }


  public Object getCurrentPropertyValue() {
    return getDynamicPropertyValue();
  }

  protected void setPropertyValue(Object newValue) {
    Object oldValue = getDynamicPropertyValue();
    // A non-String value leaves the stored value unchanged, yet the notification still fires with
    // the given value as the new one.
    if (newValue instanceof String) {
      Object dynValue = null;
      dynValue = getAdapter().instantiateDynamicPropertyValue(getContext(), 
          getCtxEObject(), 
          (String)newValue);
      setDynamicPropertyValue(dynValue);
    }
    
    notifyPropertyChange(oldValue, newValue);
    return;
  }
}
