/*
 * Defines the runtime exception for user-defined function errors, and each constructor passes its
 * message key, cause and arguments unchanged to XQERuntimeException.
 */
package com.norbevia.xqe.function.udf;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQERuntimeException;

/**
 * UDF Exception class. 
 */
public class UDFException extends XQERuntimeException 
{	
	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	static final long serialVersionUID = 2184613899538836387L;

 	/**
 	 * Wraps a cause without any message key.
 	 */
 	public UDFException(Throwable cause) {
    	super(cause);    
   }

 	public UDFException(IMessageKey.Param1 key, String arg0) {
 		super(key, arg0);
 	}


 	public UDFException(IMessageKey.Param1 key, Throwable cause, String arg0) {
 		super(key, cause, arg0);
 	} 

 	public UDFException(IMessageKey.Param2 key, String arg0, String arg1) {
 		super(key, arg0, arg1);
 	}
 	
 	/**
 	 * Unlike the two-argument String form, this one takes Object arguments.
 	 */
 	public UDFException(IMessageKey.Param2 key, Throwable cause, Object arg0, Object arg1) {
 		super(key, cause, arg0, arg1);
 	}
}
