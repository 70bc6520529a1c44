/*
 * Wraps the TM1 namespace string as a connection parameter stored under the key TM1_NAMESPACE.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.connection;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

public final class TM1RESTNameSpaceParameter extends AbstractConnectionParameter<String> {
	public TM1RESTNameSpaceParameter(String tm1NameSpace) {
		super("TM1_NAMESPACE", tm1NameSpace, false, true);
	}
}
