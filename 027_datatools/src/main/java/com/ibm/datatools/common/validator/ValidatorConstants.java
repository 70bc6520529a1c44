package com.ibm.datatools.common.validator;

/**
 * Constants used within the scope of validating data using the Validators API. 
 * 
 * <br><br>
 * <i><b>This class is intended for internal use only. It has only been 
 * provided in this package for those using Platform DB Core API. It is not 
 * intended to be implemented or used in any client code.</b></i>
 */
public class ValidatorConstants
{
    /** Bundle name that contains all the validators for the core resource tooling. */
    public static final String CORE_RESOURCES_VALIDATOR_BUNDLENAME =
        "com.ibm.datatools.common.core.validators";
    
    /** FTP Validator */
    public static final String FTP_VALIDATOR_CLASS_NAME =
        CORE_RESOURCES_VALIDATOR_BUNDLENAME + ".FTPResourceValidator";

    /** DataStage Validator */
    public static final String DATASTAGE_SERVER_VALIDATOR_CLASS_NAME =
        CORE_RESOURCES_VALIDATOR_BUNDLENAME + ".DataStageResourceValidator";

    /** Database Validator */
    public static final String DATABASE_VALIDATOR_CLASS_NAME =
        CORE_RESOURCES_VALIDATOR_BUNDLENAME + ".DatabaseResourceValidator";
}
