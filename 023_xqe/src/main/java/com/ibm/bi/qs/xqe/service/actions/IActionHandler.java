/*
 * Contract for the handler that ActionFactory returns for an action; a handler names the V5
 * function for its operation and reports whether that function must be applied.
 */
package com.ibm.bi.qs.xqe.service.actions;

import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.qs.model.api.data.queryspec.generated.Action;
import com.ibm.bi.qs.model.api.data.queryspec.generated.DataItem;

import java.util.List;

public interface IActionHandler 
{
	public String getV5ActionFunction();
	/**
	 * KeepActionHandler answers false when the action has a head, filter or top/bottom.
	 */
	public boolean isV5ActionFunctionRequired();
	public String applyAction() throws QueryServiceException;
	
	public String execute(ActionContext actionContext, Action action, DataItem dataItem);
	public boolean hasAdditionalCalculations();
	public List<String> getRankCalcIdentifiers();
}
