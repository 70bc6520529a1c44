package com.norbevia.xqe.conn.bapi;

/**
 * Unchecked exception for CBAPI failures; the five-argument constructor carries SAP RFC details,
 * while the message-only one leaves mIsSAP false and the codes at 0 or null.
 */
public class JBapiException extends RuntimeException {
  private static final long serialVersionUID = 1007L;
  
	public static final int ERROR_LOGON_FAILURE = 104;

  /**
   * Inclusive range of RFC return codes that isABAPException treats as ABAP exceptions, 3 through
   * 5.
   */
  private static final long ABAPEXCODELOW = 3;
  private static final long ABAPEXCODEHIGH = 5;
  
  /**
   * This member is true if this exception was thrown
   * with SAP error information.
   */
  private boolean mIsSAP;

  /**
   * Takes over the return code of any RFC function. 
   */
  private int mRC = 0;
  
  /**
   * Takes over the 'group' return code of any function.
   */
  private int mGroup = 0;
  
  /**
   * Takes over the 'key' return code of any function.
   */
  private String mKey = null;

  /**
   * Contains the RFC SAP error message.
   */
  private String mRFCMessage = null;
  
  /**
   * Contains the RFC ABAP error message.
   */
  private String mABAPMessage = null;

  public JBapiException(String msg) {
  	super(msg);
    mIsSAP = false;
  }
  
  public JBapiException(int nrc, int ngr, String pkey, String prfm, String pabm) {
    // The message joins both texts, e.g. "X - ABAP: Y"; a null part shows up as "null".
    super(prfm + " - ABAP: " + pabm);
    mRC = nrc;
    mGroup = ngr;
    mKey = pkey;
    mRFCMessage = prfm;
    mABAPMessage = pabm;
    mIsSAP = true;
  }
  
  public final boolean isSAPException() {
    return mIsSAP;
  }
  
  /**
   * True only for SAP exceptions whose return code is between 3 and 5 inclusive; return code 3
   * counts and 6 does not.
   */
  public final boolean isABAPException() {
    if (mIsSAP == false)
      return false;
    else
      if ((mRC < ABAPEXCODELOW) || (mRC > ABAPEXCODEHIGH))
        return false;
      else
        return true;
  }
  
  public final int getRFCReturnCode() {
    return mRC;
  }
  
  public final int getErrorGroup() {
    return mGroup;
  }
  
  public final String getErrorKey() {
    return mKey;
  }
  
  public final String getRFCMessage() {
    return mRFCMessage;
  }
  
  public final String getABAPMessage() {
    return mABAPMessage;
  }
  
}
