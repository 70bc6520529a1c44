package com.norbevia.xqe.format.string;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

// This class represents a failure to parse a format string.

public class FormatStringException extends XQERuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * Creates a new FormatStringException
   */
  public FormatStringException()
  {
  }

  /**
   * Builds the message from a one-parameter message key.
   */
  public FormatStringException( IMessageKey.Param1 key, String arg )
  {
	  super(key, arg);
  }

  /**
   * Reports the cause as an internal error with arg as its parameter.
   */
  public FormatStringException(Throwable cause, String arg) 
  {
    super(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, cause, arg );
  }
}
