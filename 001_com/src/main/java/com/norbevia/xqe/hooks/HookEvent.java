/*
 * Each constant is a JDBC lifecycle event that holds an argument type signature and an ordered
 * list of static hook methods. execute invokes those methods with the same argument array.
 * executeNext lets a hook invoke the following hook itself, driven by a per-constant cursor. Two
 * settings read once, when the class loads, decide whether hook exceptions propagate and whether a
 * failure stops the loop.
 */
package com.norbevia.xqe.hooks;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.ObjectType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public enum HookEvent {
	JDBC_CONNECT( new IDataType[] { ObjectType.OBJECTTYPE } ),
	JDBC_PREPARE( new IDataType[] { ObjectType.OBJECTTYPE, ObjectType.OBJECTTYPE, ObjectType.OBJECTTYPE } ),
	JDBC_EXECUTE( new IDataType[] { ObjectType.OBJECTTYPE, ObjectType.OBJECTTYPE } ),
	JDBC_CLOSE( new IDataType[] { ObjectType.OBJECTTYPE, ObjectType.OBJECTTYPE } ),
	JDBC_DISCONNECT( new IDataType[] { ObjectType.OBJECTTYPE } );
	
	private static boolean ignoreExceptions;
	private static boolean chained;
	
	private IDataType[] signature;
	private List<Method> hooks = new ArrayList<Method>();
	/**
	 * Index of the next hook executeNext invokes; each execute call resets it to 1, and every
	 * caller of the same constant shares it.
	 */
	private int current;
	
	static {
		XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(
				ServiceEnumeration.XQE);
		
		// By default hook exceptions are swallowed and chaining is off.
		ignoreExceptions = (config.getBooleanProperty("general.hooks[@ignoreExceptions]", true));
		chained = (config.getBooleanProperty("general.hooks[@chained]", false));
	}
	
	private HookEvent(IDataType[] signature) {
		this.signature = signature;
	}
	
	public IDataType[] getSignature() {
		return signature;
	}
	
	public void addHook(Method hook) {
		this.hooks.add(hook);
	}
	
	public void execute(Object[] args) throws Exception {
		// if chaining, make sure that the first call to executeNext is #1
		this.current = 1;
		
		// Hooks run in the order they were added. A failure is rethrown when ignoreExceptions is
		// false; when it is ignored under chaining, the hooks after it are skipped.
		for (Method hook : this.hooks) {
			try {
				hook.invoke(null, args);
			} catch (Exception e) {
				if (!ignoreExceptions) {
					throw e;
				} else if (chained) {
					break;
				}
			}
		}
	}
	
	public void executeNext(Object[] args) throws Exception {
		// For example, with three hooks, the calls after execute invoke index 1, then 2, then
		// return.
		if (this.current == this.hooks.size()) {
			return;
		}
		
		Method hook = this.hooks.get(this.current++);
		try {
			hook.invoke(null, args);
		} catch (Exception e) {
			if (!ignoreExceptions) {
				throw e;
			}
		}
	}
	
	public boolean hooksDefined() {
		return this.hooks.size() != 0;
	}
}
