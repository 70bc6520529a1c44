package com.ibm.bi.qs.xqe.service.actions;

import com.norbevia.xqe.ast.XQENodeFactory;
import com.ibm.bi.qs.common.QueryServiceMessageKeys;
import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.qs.model.api.data.queryspec.generated.Action;
import com.ibm.bi.qs.xqe.v5.DataExecutor;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * This Action Factory creates appropriate action handler instance for different type of 
 * actions based on the action type
 */
public class ActionFactory {
	
	//singleton instance
	private static volatile ActionFactory actionFactory = null;
	
	
	/**
	 * Get the instance of an actionHandler factory
	 * 
	 * @return Instance of ActionFactory.
	 */
	public static synchronized ActionFactory getInstance()
	{
		if (actionFactory == null)
			actionFactory = new ActionFactory();
		return( actionFactory );
	}
	
	/**
	 * Factory method. This method returns the respective handler class for each operation type.
	 * 
	 * @param action
	 * @param dataExecutor
	 * @param nodeFactory
	 * @return the handler for the action's operation, or null if no action is given
	 * @throws QueryServiceException
	 */
	public IActionHandler create(Action action, DataExecutor  dataExecutor, XQENodeFactory nodeFactory) throws QueryServiceException 
	{
		IActionHandler actionHandler;
		Constructor<? extends BaseActionHandler> constructor;
		ActionMap actionMap;
		// A null action means no operation is requested, so callers must handle a null handler.
		if (action == null)
		{
			return null; //do nothing.--> no action.
		}
		
		// valueOf matches the operation name upper-cased, and it throws IllegalArgumentException
		// for a name that has no constant rather than returning null.
		actionMap = ActionMap.valueOf(action.getOperation().toString().toUpperCase());
		if (actionMap == null)
		{
			// TODO: Refine this message is required.
			throw new QueryServiceException(QueryServiceMessageKeys.INTERNAL_ERROR, "Unknown Operation");
		}
		
		try 
		{
			@SuppressWarnings("unchecked")
			Class<? extends BaseActionHandler> clazz = (Class<? extends BaseActionHandler>) Class.forName(actionMap.getImplClass());
			// Every handler class listed in ActionMap must declare a public constructor taking
			// exactly a DataExecutor and an XQENodeFactory, in that order.
			constructor = clazz.getConstructor(DataExecutor.class, XQENodeFactory.class);
			actionHandler = constructor.newInstance(dataExecutor, nodeFactory);
		} 
		catch (InstantiationException | IllegalAccessException | ClassNotFoundException | 
				IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) 
		{
			// All reflection failures are reported as one internal error that names the operation,
			// and the original cause is kept.
			throw new QueryServiceException(e, QueryServiceMessageKeys.INTERNAL_ERROR, "Unable to instantiate a handler for operation : " + action.getOperation().toString());
		}
		
		return actionHandler;
	}
}
