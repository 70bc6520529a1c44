package com.norbevia.xqe.conn.bapi;

/**
 * <p/>
 * A helper class that gives access to the information associated with a
 * possible RFC error and/or exception. Basically this is a structure that
 * contains a set of public integers/strings with the error code, group,
 * message and details on the ABAP message.
 */
public class JBapiRfcErrorInfo {
	/** integer error code */
	public int code = 0;
	/** generic RFC error group */
	public int group = 0;
	/** error key */
	public String key;
	/** error message itself */
	public String message;
	/** ABAP message - ID of the message class */
	public String abapMsgClass;
	/** ABAP message - message type */
	public String abapMsgType;
	/** ABAP message - message number */
	public String abapMsgNumber;
	/** ABAP message - 1st message variable */
	public String abapMsgV1;
	/** ABAP message - 2nd message variable */
	public String abapMsgV2;
	/** ABAP message - 3rd message variable */
	public String abapMsgV3;
	/** ABAP message - 4th message variable */
	public String abapMsgV4;
}
