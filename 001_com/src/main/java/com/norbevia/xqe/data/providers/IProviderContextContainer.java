package com.norbevia.xqe.data.providers;

/**
 * Gives query engine providers access to context objects.
 */
public interface IProviderContextContainer {
	
	/**
	 * Returns the provider context objects available
	 * to this query engine provider.
	 */
	Object[] getContext();

}
