package com.norbevia.xqe.hooks;

/**
 * Registers a method, given by name as a string, as a hook for an event.
 */
public interface IHookManager {
	public void register(HookEvent event, String method);
}
