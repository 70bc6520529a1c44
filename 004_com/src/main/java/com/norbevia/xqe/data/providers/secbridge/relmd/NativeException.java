package com.norbevia.xqe.data.providers.secbridge.relmd;

/**
 * This class represents all the information contained in a {@link ErrorStatus}.
 *
 */
public class NativeException extends Exception
{
  private final static long serialVersionUID = 1L;

  private final ErrorStatus errorStatus;

  /**
   * Constructor
   *
   * @param theErrorStatus
   */
  public NativeException(final ErrorStatus theErrorStatus)
  {
    // The message is taken from the status's toString; a null status throws a NullPointerException
    // before the field is set.
    super(theErrorStatus.toString());
    this.errorStatus = theErrorStatus;
  }

  /**
   * @return Returns the errorStatus.
   */
  public ErrorStatus getErrorStatus()
  {
    return this.errorStatus;
  }

}
