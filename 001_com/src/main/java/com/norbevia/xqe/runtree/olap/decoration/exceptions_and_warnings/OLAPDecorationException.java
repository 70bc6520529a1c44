package com.norbevia.xqe.runtree.olap.decoration.exceptions_and_warnings;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.runtree.exception.XRuntimeException;

/**
 * Runtime exception raised during OLAP decoration. 
 */
public class OLAPDecorationException extends XRuntimeException
{
  /**
   * Fixed at zero, so serialized instances stay compatible only while the field layout is
   * unchanged.
   */
  static final long serialVersionUID = 0;

  /**
   * Creates <code>OLAPDecorationException</code> with the specified
   * parameters.
   * 
   * 
   * @param messageKey
   *        The message key.
   */
  public OLAPDecorationException (IMessageKey.Param0 messageKey)
  {
    // The overloads differ only by message key arity; each key type fixes how many string
    // arguments the message expects.
    super (messageKey);
  }

  /**
   * Creates <code>OLAPDecorationException</code> with the specified
   * parameters.
   * 
   * 
   * @param messageKey
   *        The message key.
   * @param firstArg
   *        The first message parameter.
   */
  public OLAPDecorationException (IMessageKey.Param1 messageKey, String firstArg)
  {
    super (messageKey, firstArg);
  }

  /**
   * Creates <code>OLAPDecorationException</code> with the specified
   * parameters.
   * 
   * 
   * @param messageKey
   *        The message key.
   * @param arg1
   *        The first message parameter.
   * @param arg2
   *        The second message parameter.
   */
  public OLAPDecorationException (IMessageKey.Param2 messageKey, String arg1, String arg2)
  {
    super (messageKey, arg1, arg2);
  }

  /**
   * Creates <code>OLAPDecorationException</code> with the specified
   * parameters.
   * 
   * 
   * @param messageKey
   *        The message key.
   * 
   * @param aCause
   *        The cause of this exception.
   * @param arg1
   *        The first message parameter.
   * @param arg2
   *        The second message parameter.
   */
  public OLAPDecorationException (IMessageKey.Param2 messageKey, Throwable aCause, String arg1,
      String arg2)
  {
    // Cause-carrying variant; the cause is passed through to the base exception so the original
    // stack trace is kept.
    super (messageKey, aCause, arg1, arg2);
  }

  /**
   * Creates <code>OLAPDecorationException</code> with the specified
   * parameters.
   * 
   * 
   * @param messageKey
   *        The message key.
   * @param aCause
   *        The cause of this exception.
   * @param arg1
   *        The first message parameter.
   */
  public OLAPDecorationException (IMessageKey.Param1 messageKey, Throwable aCause, String arg1)
  {
    super (messageKey, aCause, arg1);
  }

  /**
   * Creates <code>OLAPDecorationException</code> with the specified
   * parameters.
   * 
   * 
   * @param messageKey
   *        The message key.
   * @param arg1
   *        is the first argument
   * @param arg2
   *        is the second argument
   * @param arg3
   *        is the last argument
   */
  public OLAPDecorationException (IMessageKey.Param3 messageKey, Object arg1, Object arg2,
      Object arg3)
  {
    // Only the three-argument form takes Object arguments, so callers may pass non-string values
    // here.
    super (messageKey, arg1, arg2, arg3);
  }

}
