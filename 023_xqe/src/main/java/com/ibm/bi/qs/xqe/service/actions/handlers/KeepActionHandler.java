package com.ibm.bi.qs.xqe.service.actions.handlers;

import com.norbevia.xqe.ast.XQENodeFactory;
import com.ibm.bi.qs.xqe.service.actions.BaseActionHandler;
import com.ibm.bi.qs.xqe.v5.DataExecutor;

public class KeepActionHandler extends BaseActionHandler{
	/**
	 * Keep is expressed as a set intersection with the selected values.
	 */
	private static final String V5_KEEP_FUNCTION = "intersect"; 
	
	public KeepActionHandler(DataExecutor  dataExecutor, XQENodeFactory nodeFactory){
		super(dataExecutor, nodeFactory);
	}
	
	@Override
	public String getV5ActionFunction() {
		return V5_KEEP_FUNCTION;
	}

	@Override
	public boolean isV5ActionFunctionRequired() {
		
		/*
		 * The function is only required when there is no head, filter or top/bottom,
		 * and there is an expression or the action is not a hierarchy filter selection.
		 */
		if (  action.getHead() == null
		   && action.getFilter() == null
		   && action.getTopBottom() == null
		   && (expression != null || !DataExecutor.isHierarchyFilterSelection(action)) )
		{
			return true;			
		}

		return false;
	}
	
}
