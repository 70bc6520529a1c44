/*
 * Links each Action.Operation to the fully qualified name of its handler class; ActionFactory
 * picks the constant whose name equals the operation's upper-cased string, then loads that class
 * by reflection.
 */
package com.ibm.bi.qs.xqe.service.actions;

import com.ibm.bi.qs.model.api.data.queryspec.generated.Action;

public enum ActionMap {
	ADD(Action.Operation.ADD, "com.ibm.bi.qs.xqe.service.actions.BaseActionHandler"), //TODO: need to fix.
	KEEP(Action.Operation.KEEP, "com.ibm.bi.qs.xqe.service.actions.handlers.KeepActionHandler"),
	ORDER(Action.Operation.ORDER, "com.ibm.bi.qs.xqe.service.actions.BaseActionHandler"), //TODO: need to fix.
	REMOVE(Action.Operation.REMOVE, "com.ibm.bi.qs.xqe.service.actions.handlers.RemoveActionHandler");
	
	private Action.Operation operation;
	/**
	 * The named class needs a public constructor taking DataExecutor and XQENodeFactory, or
	 * ActionFactory.create throws QueryServiceException.
	 */
	private String implClass;
	
	private ActionMap(Action.Operation operation, String implClass)
	{
		setOperation(operation);
		setImplClass(implClass);
	}

	public Action.Operation getOperation() {
		return operation;
	}

	public void setOperation(Action.Operation operation) {
		this.operation = operation;
	}

	public String getImplClass() {
		return implClass;
	}

	public void setImplClass(String implClass) {
		this.implClass = implClass;
	}

}
