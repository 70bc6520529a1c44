package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQERuntimeException;

/**
 *XQERuntimeExecption to be thrown when an aggregate query does not
 *find the requested aggregates
 *
 */
public class AggregateCellsNotFoundException extends XQERuntimeException{
	
	/**
	 * Fixed version ID for serialization.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * The two string parameters fill the two placeholders of the Param2 message key, in the order
	 * given.
	 */
	public AggregateCellsNotFoundException(final IMessageKey.Param2 messageKey, String par1, String par2) {
		super(messageKey, par1, par2);		
	}
}
