/*
 * Runtime exception type for relational run-tree nodes; each constructor passes its arguments
 * unchanged to XRuntimeException: nothing, a cause, a message key alone, or a key with one string
 * parameter.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.runtree.exception.XRuntimeException;

public class SQLXNodeRuntimeException extends XRuntimeException 
{       
	private static final long serialVersionUID = 0L;

	public SQLXNodeRuntimeException ()
    {
        super ();
    }
	
  public SQLXNodeRuntimeException (Throwable msg)
  {
      super (msg);
  }

  public SQLXNodeRuntimeException (IMessageKey.Param1 key, String param1)
  {
      super (key, param1);
  }
  
  public SQLXNodeRuntimeException (IMessageKey.Param0 key) 
  {
      super(key);
  }
}
