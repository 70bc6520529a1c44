package com.norbevia.xqe.trace;

/**
 * Enumeration for the different operations for Tracing.
 * 
 *
 */
public enum OperationEnum
{
	/**
	 * DEFAULT, START and END have a null name and status, and REQUEST and RESPONSE have a null
	 * status, so getter callers must handle null.
	 */
	DEFAULT, START, END,
	STARTSERVICE_SUCCESS("StartService", "Success"),
	STARTSERVICE_FAILURE("StartService", "Failure"), 
	STOPSERVICE_SUCCESS("StopService", "Success"),
	STOPSERVICE_FAILURE("StopService", "Failure"), 
	REQUEST("Request"), RESPONSE("Response");
	
	// Attributes that are instance specific
	private String name;
	private String status;

	/**
	 * The default constructor for the OperationEnum
	 */
	private OperationEnum(){
		name = null;
		status = null;
	}
	
	/**
	 * Constructor for OperationEnum with a name only.
	 * 
	 * @param theName The given in value of the name.
	 */
	private OperationEnum(String theName){
		name = theName;
		status = null;
	}
	
	/**
	 * Constructor for OperationEnum with theName and theStatus
	 * 
	 * @param theName The given in value of the name.
	 * @param theStatus The given in value of the status.
	 */
	private OperationEnum(String theName, String theStatus){
		name = theName;
		status = theStatus;
	}
	
	/**
	 * Getter for name.
	 * 
	 * @return The String name of the operation
	 */
	public String getName(){
		return name;
	}
	
	/**
	 * Getter for status.
	 * 
	 * @return The string status of the operation
	 */
	public String getStatus(){
		return status;
	}
	
	/**
	 * Mimic of the valueOf() method in the enum class
	 * 
	 * @param ordinal The ordinal number of OperationEnum
	 * 
	 * @return The corresponding OperationEnum to the given in ordinal.
	 */
	public static OperationEnum valueOf(int ordinal){
		// Cases mirror the declaration order, so reordering or inserting constants remaps stored
		// ordinals; any other ordinal, such as 9 or -1, yields DEFAULT.
		switch (ordinal){
			case 0: return DEFAULT;
			case 1: return START;
			case 2: return END;
			case 3: return STARTSERVICE_SUCCESS;
			case 4: return STARTSERVICE_FAILURE;
			case 5: return STOPSERVICE_SUCCESS;
			case 6: return STOPSERVICE_FAILURE;
			case 7: return REQUEST;
			case 8: return RESPONSE;
		}
		return DEFAULT;
	}
}
