package com.ibm.cognos.aurora.core.expert.ast;

import com.norbevia.xqe.exception.IMessageKey;

/**
 * AST exceptions are simple wrappers around the 
 * XQE Message key tables.
 */

final class XQEQueryNodeException extends ASTRuntimeException
{
   /**
    * The message key and both arguments are handed unchanged to ASTRuntimeException.
    */
   private static final long serialVersionUID = -1;

    /**
     * Constructor.
     */
    
   public XQEQueryNodeException(IMessageKey.Param2 messageKey, String arg1, String arg2)
   {
      super(messageKey, arg1, arg2);
   }  
}
