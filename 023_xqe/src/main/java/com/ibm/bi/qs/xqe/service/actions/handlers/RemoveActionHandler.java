/*
 * Handles remove actions with the V5 function "except".
 */
package com.ibm.bi.qs.xqe.service.actions.handlers;

import com.norbevia.xqe.ast.XQENodeFactory;
import com.ibm.bi.qs.xqe.service.actions.BaseActionHandler;
import com.ibm.bi.qs.xqe.v5.DataExecutor;

public class RemoveActionHandler extends BaseActionHandler {
	private static final String V5_REMOVE_FUNCTION = "except";

	public RemoveActionHandler(DataExecutor  dataExecutor, XQENodeFactory nodeFactory){
		super(dataExecutor, nodeFactory);
	}
	
	@Override
	public String getV5ActionFunction() {
		return V5_REMOVE_FUNCTION;
	}

	/**
	 * Always true, unlike KeepActionHandler, which skips its function when the action carries a
	 * head, filter or top/bottom.
	 */
	@Override
	public boolean isV5ActionFunctionRequired() {
		return true;
	}

}
