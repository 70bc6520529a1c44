package com.norbevia.xqe.runtree.olap.mdx.storage;

import com.norbevia.xqe.runtree.olap.mdx.util.ChainedException;

/**
 * Exception class for missing tuples. This exception is thrown if a getter was
 * called for a tuple that does not exist.
 */
public class TupleNotFoundException extends ChainedException {

  /** SerialVersionUID for class TupleNotFoundException */
  private static final long serialVersionUID = 5072239949428009896L;

  /**
   * Constructor for an exception containing a string.
   * 
   * @param message
   *          of the exception
   */
  public TupleNotFoundException(String message) {
    // Builds an exception from a message only, with no arguments and no cause attached.
    super(message);
  }

  /**
   * Constructor for a chained exception, which sums up an exception and a
   * string.
   * 
   * @param message
   *          of the exception
   * @param theArgs
   *          parameters which will be added to the message
   */
  public TupleNotFoundException(String message, String[] theArgs) {
    // Message arguments are handed unchanged to ChainedException, which adds them to the message.
    super(message, theArgs);
  }  

  /**
   * Constructor for a chained exception, which sums up an exception and a
   * string.
   * 
   * @param message
   *          of the exception.
   * @param theArgs
   *          parameters which will be added to the message.
   * @param theCause
   *          original exception that caused the throw.
   */
  public TupleNotFoundException(String message, String[] theArgs, Throwable theCause) {
    // Arguments and cause are both handed on, so the original failure stays reachable through the
    // cause chain.
    super(message, theArgs, theCause);
  }

  /**
   * Constructor for a chained exception, which sums up an exception and a
   * string.
   * 
   * @param message
   *          of the exception
   * @param theCause
   *          original exception that caused the throw
   */
  public TupleNotFoundException(String message, Throwable theCause) {
    // Wraps a lower-level failure with a message and no arguments, keeping the failure as the
    // cause.
    super(message, theCause);
  }
}
