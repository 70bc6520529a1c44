package com.ibm.datatools.common.validator;

import com.ibm.datatools.common.validator.exception.ValidatorException;

/**
 * Interface for use with implementations of validators that can validate a 
 * particular piece of data. The format of that data, such as its class type, 
 * will depend on what specific validators expect.
 *
 * <br><br>
 * <i><b>This interface is intended for internal use only. It has only been 
 * provided in this package for those using Platform DB Core API. It is not 
 * intended to be implemented or used in any client code.</b></i>
 */
public interface IValidator
{
  /**
   * Validate the data that is passed into this method.
   * 
   * @param validationParms
   *    The parameters to validate, the format of which depends on the underlying
   *    validator implementation being used
   * 
   * @throws ValidatorException
   *    Thrown for all internal errors involved in trying to validate the data.
   * 
   * <br><br>
   * <i><b>This method is intended for internal use only. It has only been 
   * provided in this package for those using Platform DB Core API. It is not 
   * intended to be implemented or used in any client code.</b></i>
   */
  public void validate ( Object validationParms ) throws ValidatorException;
}
