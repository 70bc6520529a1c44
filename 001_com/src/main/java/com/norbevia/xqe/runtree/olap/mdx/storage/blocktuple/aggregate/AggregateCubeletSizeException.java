package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQERuntimeException;

/**
 * 
 * Exception to be thrown when the aggregate cache storage size is exceeded
 * 
 *
 */
public class AggregateCubeletSizeException extends XQERuntimeException{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * par1 fills the single placeholder of the Param1 message key. The monitor passes the byte
	 * limit as text.
	 */
	public AggregateCubeletSizeException(final IMessageKey.Param1 messageKey, String par1) {
		super(messageKey, par1);		
	}

}
