package com.norbevia.xqe.conn.bapi;

/**
 * Base for feature containers that hold a native CBAPI container handle together with the
 * connection handle it was created on; subclasses choose the type through mIType and create the
 * container in assignConnection.
 */
public abstract class JBapiContainer {  
  private static final long serialVersionUID = 1006L;

  private static final String SIGN_INCLUDE = "Include";
  private static final String SIGN_EXCLUDE = "Exclude";
  
  private static final String OPTION_EQ = "Equal";
  private static final String OPTION_NE = "Not Equal";
  private static final String OPTION_BT = "Between";
  private static final String OPTION_NB = "Not Between";
  private static final String OPTION_LE = "Less or Equal";
  private static final String OPTION_GT = "Greater Than"; 
  private static final String OPTION_GE = "Greater or Equal";
  private static final String OPTION_LT = "Less Than";
  private static final String OPTION_CP = "Contains Pattern";
  private static final String OPTION_NP = "Not Contains Pattern";
  
	/**
	 * The dummy feature container type for user defined objects
	 */
	protected static final int FCTCON_UNKNOWN 	= 0;
	
	/**
	 * The parameter container for all functions of a
	 * business information warehouse query (BWINT)
	 */
	protected static final int FCTCON_BWINT		  = 1;
	
	/**
	 * The parameter container for all functions of 
	 * a currency conversion (CURUNI)
	 */
	protected static final int FCTCON_CURUNI		= 2;
	
	/**
	 * The parameter container for tool BDAPI_ETLTOOLS
	 * The name of this type has nothing to do with BWINT_ETL!!!
	 */
	protected static final int FCTCON_ETL 		  = 3;
	
	protected static final int FCTCON_MDX 		  = 4;
	
	protected static final int FCTCON_META 		  = 5;
	
	protected static final int FCTCON_TM1		    = 6;
	
	/**
	 * The parameter container of CBAPITOOLS used for
	 * several non-specific tasks, like language conversion.
	 */
	protected static final int FCTCON_TOOLS		  = 7;
	
	/**
	 * The parameter container for several user related APIs
	 * like change password etc.
	 */
	protected static final int FCTCON_USER		  = 8;
	
	protected static final int FCTCON_BROWSER		= 9;
		
	/**
	 * The feature container type passed as first argument
	 * when initializing a new feature container.
	 */
	protected int mIType = FCTCON_UNKNOWN;
	
	/**
	 * Native container handle; it stays 0 until initContainer succeeds, and it is passed unchanged
	 * to every native call in this class.
	 */
	protected long mHCont = 0;
  
  /**
   * Connection handle copied from the JBapiConnect when initContainer runs; it is not refreshed if
   * that connection changes later.
   */
  protected long mHCnct = 0;
  
  /**
   * The (abstract) helper to create a new container for a given
   * connection object.
   */
  abstract boolean assignConnection(JBapiConnect pConnect);

  /**
   * The real initialization method of a feature container. Takes over
   * the connection handle and creates the container in the CBAPI core.
   */
  protected final void initContainer(JBapiConnect pConnect, boolean bUnique) {
    // The connection handle is stored before the native init, so it is already set even when the
    // init throws.
    mHCnct = pConnect.getHandle();
    try {
      // mIType must be set by the subclass before this call, because it selects the kind of
      // container created in the core.
      mHCont = CBContainerInit(mIType, mHCnct, bUnique);
    } catch (JBapiException je) {
      // Native errors are rethrown as plain JBapiException objects carrying only the message text,
      // so any SAP return code or group in the original exception is lost.
      throw new JBapiException("Init container error: " + je.getMessage());
    }
  }
  
  /**
   * Releases the resources allocated for this container in the CBAPI core.
   */
  public final boolean releaseContainer() {
    // Releasing does not reset mHCont, so the handle should not be used again after this call.
    try {
      boolean bResult; 
      bResult = CBContainerRelease(mHCont);
      return bResult;
    } catch (JBapiException je) {
      // Release failures are rewrapped as message-only exceptions, the same way as the other
      // native calls.
      throw new JBapiException("Release container error: " + je.getMessage());
    }
  }

  public final long getConnectionHandle() {
    return mHCnct;
  }
  
  public final long getContainerHandle() {
    return mHCont;
  }
  
  /**
   * The cube name and the result string are passed straight through to the core engine for this
   * container.
   */
  public final String getCubeUndecorated(String strInCube) {
    try { 
      return CBContainerGetCubeUndecorated(mHCont, strInCube);
    } catch (JBapiException je) {
      throw new JBapiException("GetCubeUndecorated error: " + je.getMessage());
    }
  }
   
  /**
   * bAttrib is forwarded to the core and switches how the dimension name is undecorated.
   */
  public final String getDimUndecorated(String strInDim, boolean bAttrib) {
    try { 
      return CBContainerGetDimUndecorated(mHCont, strInDim, bAttrib);
    } catch (JBapiException je) {
      throw new JBapiException("GetDimUndecorated error: " + je.getMessage());
    }
  }
  
  /**
   * This method converts a timestamp (field ts from SAP) into the
   * format 2010-04-01, 22:10:58.
   * @param timeStamp value of a timestamp.
   * @return Formatted string of a timestamp, empty if it is too short.
   */
  public final String formatTimeStamp(String timeStamp) {
    StringBuffer fmStr = new StringBuffer(); 
    
    // Input needs at least 14 characters as yyyyMMddHHmmss; e.g. "20100401221058" gives
    // "2010-04-01, 22:10:58". Anything past 14 characters is ignored, a shorter value gives "",
    // and null throws.
    if (timeStamp.length() < 14) {
      // The buffer is still empty here, so this just keeps the result empty.
      fmStr.setLength(0);
    } else {
      fmStr.append(timeStamp.substring(0, 4));
      fmStr.append("-");
      fmStr.append(timeStamp.substring(4, 6));
      fmStr.append("-");
      fmStr.append(timeStamp.substring(6, 8));
      fmStr.append(", ");
      fmStr.append(timeStamp.substring(8, 10));
      fmStr.append(":");
      fmStr.append(timeStamp.substring(10, 12));
      fmStr.append(":");
      fmStr.append(timeStamp.substring(12, 14));
    }
    return fmStr.toString();
  }
  
  /**
   * Enables the auto-clear features of the CBAPI core engine.
   * @param useAutoClear The value controlling this flag.
   */
  public final int enableAutoClear(boolean useAutoClear) {
    try { 
      return CBContainerEnableAutoClear(mHCont, useAutoClear);
    } catch (JBapiException je) {
      throw new JBapiException("enableAutoClear: " + je.getMessage());
    }
  }

  /**
   * Enables the BASXML features of the CBAPI core engine.
   * @param useBasXML The value controlling this flag.
   */
  public final int enableBasXML(boolean useBasXML) {
    try { 
      return CBContainerEnableBASXML(mHCont, useBasXML);
    } catch (JBapiException je) {
      throw new JBapiException("enableBasXML: " + je.getMessage());
    }
  }

  /**
   * Enables the ABAP exceptions features of the CBAPI core engine.
   * @param enableABAPEx The value controlling this flag.
   */
  public final int enableABAPExceptions(boolean enableABAPEx) {
    try { 
      return CBContainerEnableABAPExcept(mHCont, enableABAPEx);
    } catch (JBapiException je) {
      throw new JBapiException("enableABAPExceptions: " + je.getMessage());
    }
  }

  /**
   * Maps a range sign "I" or "E" to readable text, ignoring case; any other value comes back
   * unchanged. Null throws.
   */
  public static final String getSignDesc(String signValue) {
    if (signValue.equalsIgnoreCase("I"))
      return SIGN_INCLUDE;
    else if (signValue.equalsIgnoreCase("E"))
      return SIGN_EXCLUDE;
    else
      return signValue;
  }
  
  /**
   * Maps a two-letter option code such as "BT" to readable text, ignoring case; unknown codes come
   * back unchanged. Null throws.
   */
  public static final String getOptionDesc(String optionValue) {
    if (optionValue.equalsIgnoreCase("EQ"))
      return OPTION_EQ;
    else if (optionValue.equalsIgnoreCase("NE"))
      return OPTION_NE;
    else if (optionValue.equalsIgnoreCase("BT"))
      return OPTION_BT;
    else if (optionValue.equalsIgnoreCase("NB"))
      return OPTION_NB;
    else if (optionValue.equalsIgnoreCase("LE"))
      return OPTION_LE;
    else if (optionValue.equalsIgnoreCase("GT"))
      return OPTION_GT;
    else if (optionValue.equalsIgnoreCase("GE"))
      return OPTION_GE;
    else if (optionValue.equalsIgnoreCase("LT"))
      return OPTION_LT;
    else if (optionValue.equalsIgnoreCase("CP"))
      return OPTION_CP;
    else if (optionValue.equalsIgnoreCase("NP"))
      return OPTION_NP;
    else
      return optionValue;
  }

  private static native long CBContainerInit(int iType, long hAppl, boolean bUnique) throws JBapiException;
  private static native boolean CBContainerRelease(long hCont) throws JBapiException;
  private static native String CBContainerGetCubeUndecorated(long hCont, String strInCube) throws JBapiException;
  private static native String CBContainerGetDimUndecorated(long hCont, String strInDim, boolean bAttrib) throws JBapiException;
  private static native int CBContainerEnableBASXML(long hCont, boolean useBasXML) throws JBapiException;
  private static native int CBContainerEnableAutoClear(long hCont, boolean useAutoClear) throws JBapiException;
  private static native int CBContainerEnableABAPExcept(long hCont, boolean enableABAPEx) throws JBapiException;
}
