package com.norbevia.xqe.ast;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQERuntimeException;

/**
 * RuntimeException used to report errors within the AST tree.
 */
public abstract class ASTRuntimeException extends XQERuntimeException 
{
   private static final long serialVersionUID = 1L;
   
   /**
    * Subclasses pass a two-parameter message key with its two string arguments straight to the
    * base exception.
    */
   public ASTRuntimeException(IMessageKey.Param2 key, String arg0, String arg1) {
      super(key, arg0, arg1);
   }
}
