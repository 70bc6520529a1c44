/*
 * Holds per-action parameters in a HashMap keyed by BaseActionHandler.ParamName, which is passed
 * to IActionHandler.execute.
 */
package com.ibm.bi.qs.xqe.service.actions;

import java.util.HashMap;

public class ActionContext {
	private HashMap<BaseActionHandler.ParamName, Object> contextParams;
	
	public ActionContext(){
		contextParams = new HashMap<BaseActionHandler.ParamName, Object>();
	}
	
	/**
	 * Adding a name that is already present replaces its earlier value; get and remove return null
	 * for names that are absent.
	 */
	public void add(BaseActionHandler.ParamName paramName, Object paramValue){
		contextParams.put(paramName, paramValue);
	}
	
	public Object get(BaseActionHandler.ParamName paramName){
		return contextParams.get(paramName);
	}
	
	public Object remove(BaseActionHandler.ParamName paramName){
		return contextParams.remove(paramName);
	}
}
