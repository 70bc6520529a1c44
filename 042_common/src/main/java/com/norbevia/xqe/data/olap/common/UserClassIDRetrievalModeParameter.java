/*
 * Defines the Boolean connection parameter USER_CLASS_IDS_RETRIEVAL_MODE, whose default value is
 * TRUE.
 */
package com.norbevia.xqe.data.olap.common;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

public class UserClassIDRetrievalModeParameter extends AbstractConnectionParameter<Boolean>
{
	public UserClassIDRetrievalModeParameter()
	{
		super("USER_CLASS_IDS_RETRIEVAL_MODE", Boolean.TRUE, true, false);
	}
}
