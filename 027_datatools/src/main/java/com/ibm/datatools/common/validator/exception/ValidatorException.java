package com.ibm.datatools.common.validator.exception;

/**
 * Generic exception that is thrown when internal errors happen when working with 
 * a Validator. These errors can include, for example, not being able to load 
 * a validator, an invalid validator being loaded, or a validator failing while 
 * validating some data.
 * 
 * <br><br>
 * <i><b>This class is intended for internal use only. It has only been 
 * provided in this package for those using Validators API. It is not 
 * intended to be implemented or used in any client code.</b></i>
 */
public class ValidatorException extends Exception
{
  /**
   * Fixed serialization id; serialized exceptions stay compatible across builds only while this
   * value is unchanged.
   */
  private static final long serialVersionUID = 7981891600423176313L;
  
  
  /**
   * Constructor that sets the reason for the validator exception.
   * 
   * @param why
   *    Reason why the validator failed
   */
  public ValidatorException ( String why )
  {
    super ( why );
  }
  
  
  /**
   * Constructor that stores other exceptions as the cause of the 
   * ValidatorException.
   * 
   * @param why
   *    Reason why the ValidatorException was thrown
   *    
   * @param cause
   *    Other exception that was the cause of the 
   *    ValidatorException. This will be used for exception chaining.
   */
  public ValidatorException ( String why, Exception cause )
  {
    super ( why );
    // The cause is attached via initCause because Exception has no message-plus-cause constructor
    // here; initCause may be called only once per instance.
    this.initCause(cause);
  }
  
  
  /**
   * Constructor that stores other exceptions as the cause of the 
   * ValidatorException.
   * 
   * @param cause
   *    Other exception that was the cause of the 
   *    ValidatorException. This will be used for exception chaining.
   */
  public ValidatorException ( Exception cause )
  {
    // No message is set, so getMessage returns null rather than the cause's message.
    this.initCause(cause);
  }
}
