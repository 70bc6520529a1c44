package com.norbevia.xqe.util.fds;

/**
 * FDS message codes.
 */ 
public final class FDSMessageCodes {
    /**
     * The values are bundle keys, and each ends with a period that is part of the key.
     */
    public static final String  FDS_UNKNOWN_FUNCTION                      = "FDS_FunctionNotDdefinedInFDS.";                                     //message key for unknown function
    public static final String  FDS_FUNCTION_NOT_AVAILABLE                = "FDS_FunctionIsNotAvailableInFunctionSet.";                          //message key for unavailable function in a set
    public static final String  FDS_FILE_MISSING                          = "FDS_FileIsMissing.";                                                //message key for missing file
    public static final String  FDS_FUNCTIONS_DIR_MISSING_IN_CONFIGURATION= "FDS_FunctionsDirIsMissingInConfiguration.";                          //message key for missing directory specified in the configuration information	     
}
