package com.norbevia.xqe.data.model;

import com.norbevia.xqebifw.bibushandler.datasource.JCAMImpersonator;

/**
 * Grants access to the datasource signon credentials as a delegated credential.
 */
public interface IDelegatedCredentialSignon extends IDataSourceConnectionSignon
{
	/**
	 * Creates and returns a representation of the whole delegated credential from the signon object.
	 * @return an object which is a faithful depiction of the delegated credential.
	 */
	public JCAMImpersonator.DelegatedCredential getDelegatedCredential();
}
