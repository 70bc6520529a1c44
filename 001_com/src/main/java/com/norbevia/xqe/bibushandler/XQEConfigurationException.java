package com.norbevia.xqe.bibushandler;

/**
 * This class is part of Bibus Handler.
 * 
 * This is thrown for configuration errors.
 *  
 */
public class XQEConfigurationException extends RuntimeException {
  /**
   * Only a cause can be given, so the message comes from the wrapped throwable.
   */
  private static final long serialVersionUID = 1L;

  public XQEConfigurationException(final Throwable cause) {
    super(cause);
  }
}
