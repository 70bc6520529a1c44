package com.ibm.datatools.dwe.emf.util;

import java.util.Iterator;
import java.util.List;

/**
 * This class is used to report errors from EMF utility operations.
 * The method getErrorMsgs() can be used to get the error messages
 * attached to the exception.
 */
public class EMFUtilException extends Exception {
  /**
   * Error messages and SQL exception details are optional lists set after construction; both stay
   * null unless a setter is called.
   */
  public EMFUtilException() {
    super();
  }

  /**
   * @param message
   */
  public EMFUtilException(String message) {
    super(message);
  }

  /**
   * @param cause
   */
  public EMFUtilException(Throwable cause) {
    super(cause);
  }

  /**
   * @param message
   * @param cause
   */
  public EMFUtilException(String message, Throwable cause) {
    super(message, cause);
  }
  
  /**
   * The list of error messages
   */
  List errorMsgs = null;
  
  /**
   * This method gives access to the error messages
   * attached to this exception.
   */
  public List getErrorMsgs() {
    return errorMsgs;
  }
  
  public List sqlExceptionInfo = null;
  
  public List getSQLExceptionInfo() {
    return sqlExceptionInfo;
  }
  
  public void setSQLExceptionInfo(List sqlExceptionInfo) {
    this.sqlExceptionInfo = sqlExceptionInfo;
  }
  
  public void setErrorMsgs(List errorMsgs) {
    this.errorMsgs = errorMsgs;
  }
 
  /**
   * Each message is printed before the standard exception text, each preceded by one space.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    
    if (errorMsgs != null) {
      Iterator msgsIter = errorMsgs.iterator();
      while (msgsIter.hasNext()) {
        Object currMsg = msgsIter.next();
        buf.append(" " + currMsg);
      }
    }
    
    buf.append(" " + super.toString());
    
    return buf.toString();
  }
}
