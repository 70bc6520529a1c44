/*
 * Defines the typed message keys the MDDS provider uses for its errors. Every key is an instance
 * of one private subclass of MessageKey, and all of them report the same bundle file name and the
 * "XMD" key prefix. A key's only per-instance state is the name passed to its constructor. Each
 * public constant is declared with the IMessageKey.ParamN interface that its subclass implements,
 * so code that uses a constant sees it through that interface type.
 */
package com.norbevia.xqe.data.providers.olap.mdds;

import com.norbevia.xqe.exception.IMessageKey;

/**
 * Message keys for the MDDS provider. These all have the bundle name
 * "xqeodpMDDSmsgs".
 */
public class MDDSMessageKeys {

  /**
   * Base for every key in this class: one immutable-in-practice name plus a bundle file and prefix
   * that are fixed for all instances. toString and getName both return the same name.
   */
  private static class MessageKey implements IMessageKey {
    private String name;

    public MessageKey(String name) {
      this.name = name;
    }

    public String toString() {
      return name;
    }

    public String getName() {
      return name;
    }

    /**
     * Constant for all keys, so every key declared here points at the same bundle file.
     */
    public String getBundleFileName() {
      return "xqeodpMDDSmsgs";
    }

    public String getBundleKeyPrefix() {
      return "XMD";
    }
  }

  /**
   * Subclasses add no behaviour; each only attaches one ParamN marker interface to the shared
   * base.
   */
  private static class MessageKey0Param extends MessageKey implements IMessageKey.Param0 {
    public MessageKey0Param(String name) {
      super(name);
    }
  }

  private static class MessageKey1Param extends MessageKey implements IMessageKey.Param1 {
    public MessageKey1Param(String name) {
      super(name);
    }
  }

  private static class MessageKey2Param extends MessageKey implements IMessageKey.Param2 {
    public MessageKey2Param(String name) {
      super(name);
    }
  }

  /**
   * The 3- to 6-parameter variants have no constants in this class yet and stay declared for later
   * keys, hence the unused warnings are suppressed.
   */
  @SuppressWarnings("unused")
private static class MessageKey3Param extends MessageKey implements IMessageKey.Param3 {
    public MessageKey3Param(String name) {
      super(name);
    }
  }

  @SuppressWarnings("unused")
private static class MessageKey4Param extends MessageKey implements IMessageKey.Param4 {
    public MessageKey4Param(String name) {
      super(name);
    }
  }

  @SuppressWarnings("unused")
private static class MessageKey5Param extends MessageKey implements IMessageKey.Param5 {
    public MessageKey5Param(String name) {
      super(name);
    }
  }

  @SuppressWarnings("unused")
private static class MessageKey6Param extends MessageKey implements IMessageKey.Param6 {
    public MessageKey6Param(String name) {
      super(name);
    }
  }

  /**
   * Each constant's string literal matches its field name. getName and toString return the
   * literal, not the field name, so renaming a field without changing its literal leaves the key
   * itself unchanged.
   */
  public static final IMessageKey.Param0 INI_BRIDGE_INIT_ERROR = new MessageKey0Param("INI_BRIDGE_INIT_ERROR"); //$NON-NLS-1$
  public static final IMessageKey.Param0 INI_BRIDGE_TERM_ERROR = new MessageKey0Param("INI_BRIDGE_TERM_ERROR"); //$NON-NLS-1$

  public static final IMessageKey.Param1 CON_CONNECT_FAILURE = new MessageKey1Param("CON_CONNECT_FAILURE"); //$NON-NLS-1$
  public static final IMessageKey.Param1 CON_DISCONNECT_FAILURE = new MessageKey1Param("CON_DISCONNECT_FAILURE"); //$NON-NLS-1$
  /**
   * Declared as Param2 through MessageKey2Param; the declared interface and the subclass must
   * agree, or the assignment will not compile.
   */
  public static final IMessageKey.Param2 CON_CONNECT_FAILURE_USER_CUBE = new MessageKey2Param("CON_CONNECT_FAILURE_USER_CUBE"); //$NON-NLS-1$
  public static final IMessageKey.Param1 CON_INVALID_TM1_PATH = new MessageKey1Param("CON_INVALID_TM1_PATH"); //$NON-NLS-1$
  public static final IMessageKey.Param0 CON_MISSING_NAMESPACE = new MessageKey0Param("CON_MISSING_NAMESPACE"); //$NON-NLS-1$
  public static final IMessageKey.Param1 CON_CONNECT_FAILURE_SERVER_NOT_STARTED = new MessageKey1Param("CON_CONNECT_FAILURE_SERVER_NOT_STARTED"); //$NON-NLS-1$

  public static final IMessageKey.Param1 ERR_EXECUTE_ERROR = new MessageKey1Param("ERR_EXECUTE_ERROR"); //$NON-NLS-1$
  public static final IMessageKey.Param1 ERR_CONNECTION_TEST_ERROR = new MessageKey1Param("ERR_CONNECTION_TEST_ERROR"); //$NON-NLS-1$
  /**
   * These lines carry a differently spelled NON-NLS marker than the others; the string literal is
   * still the key name.
   */
  public static final IMessageKey.Param1 ERR_PROVIDER_QUERY_EXEC_ERROR = new MessageKey1Param("ERR_PROVIDER_QUERY_EXEC_ERROR");//$$NON-NLS-1$
  public static final IMessageKey.Param1 ERR_PROVIDER_QUERY_TEMPLATE = new MessageKey1Param("ERR_PROVIDER_QUERY_TEMPLATE");//$$NON-NLS-1$
  public static final IMessageKey.Param2 ERR_PROVIDER_QUERY_NULL_PARAM = new MessageKey2Param("ERR_PROVIDER_QUERY_NULL_PARAM");//$$NON-NLS-1$
  public static final IMessageKey.Param2 ERR_PROVIDER_QUERY_INVALID_PARAM = new MessageKey2Param("ERR_PROVIDER_QUERY_INVALID_PARAM");//$$NON-NLS-1$


  public static final IMessageKey.Param0 MET_UNEXPECTED_ERROR = new MessageKey0Param("MET_UNEXPECTED_ERROR"); //$NON-NLS-1$
  public static final IMessageKey.Param2 MET_INVALID_ATTRIBUTE_VALUE = new MessageKey2Param("MET_INVALID_ATTRIBUTE_VALUE"); //$NON-NLS-1$
  public static final IMessageKey.Param0 MET_INVALID_RESPONSE = new MessageKey0Param("MET_INVALID_RESPONSE"); //$NON-NLS-1$
  public static final IMessageKey.Param1 MET_MDDS_QUERY_ERROR = new MessageKey1Param("MET_MDDS_QUERY_ERROR"); //$NON-NLS-1$
  public static final IMessageKey.Param0 MET_MISSING_RUN_LOCALE = new MessageKey0Param("MET_MISSING_RUN_LOCALE"); //$NON-NLS-1$
  public static final IMessageKey.Param1 MET_INVALID_LOCALE = new MessageKey1Param("MET_INVALID_LOCALE"); //$NON-NLS-1$
  public static final IMessageKey.Param1 MET_INVALID_DATATYPE = new MessageKey1Param("MET_INVALID_DATATYPE"); //$NON-NLS-1$

  /**
   * The PAR_ keys are both two-parameter keys, like CON_CONNECT_FAILURE_USER_CUBE and the other
   * Param2 constants above.
   */
  public static final IMessageKey.Param2 PAR_UNEXPECTED_XML_EVENT = new MessageKey2Param("PAR_UNEXPECTED_XML_EVENT"); //$NON-NLS-1$
  public static final IMessageKey.Param2 PAR_UNEXPECTED_XML_ELEMENT = new MessageKey2Param("PAR_UNEXPECTED_XML_ELEMENT"); //$NON-NLS-1$
}
