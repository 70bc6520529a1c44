/*
 * Builds a DBResourceManagerImpl for stand-alone use by installing a NoopLogger as sysLogger and
 * then running init_ForStandAlone. One constructor first records a meta DB config file name and
 * passes null properties; the other passes caller-supplied Properties directly. Any failure is
 * printed and rethrown as a plain Exception carrying a localized message.
 */
package com.ibm.datatools.common.resources.database.impl;

import com.ibm.datatools.common.resources.core.ResourceMessages;
import com.ibm.datatools.services.log.DSLogger;

import java.util.Properties;

/**
 * 
 * Database resource manager initialized for stand-alone use, with a no-op logger.
 *
 */
public class StandAloneDBResourcesManager extends DBResourceManagerImpl
{	
	public StandAloneDBResourcesManager(String metaDBConfigFile) throws Exception {
	    try
        {
	        // The file name must be set before init_ForStandAlone, since that call receives no
	        // properties here.
	        setMetaDBFileName(metaDBConfigFile, false);
	        DSLogger logger = new NoopLogger();
	        // sysLogger is assigned before initialization runs, so init sees the no-op logger.
	        sysLogger = logger;
            super.init_ForStandAlone(null);
        } 
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Wraps the original exception; if the ERROR.INIT_DBRES_MGR key cannot be resolved,
            // the message becomes "!ERROR.INIT_DBRES_MGR!".
            String errMsg = ResourceMessages.getFormattedMessage(
    			"ERROR.INIT_DBRES_MGR",  new String[]{ex.getLocalizedMessage()});

    		throw new Exception(errMsg,ex);		    	  
        }		
	}
    /**
     * Unlike the file-based constructor, no meta DB file name is set; configuration comes only
     * from inputProps.
     */
    public StandAloneDBResourcesManager(Properties inputProps) throws Exception {
        try
        {
            DSLogger logger = new NoopLogger();
            sysLogger = logger;
            super.init_ForStandAlone(inputProps);
        } 
        catch (Exception ex)
        {
            ex.printStackTrace();
            String errMsg = ResourceMessages.getFormattedMessage(
            "ERROR.INIT_DBRES_MGR",  new String[]{ex.getLocalizedMessage()});
            
            throw new Exception(errMsg,ex);            
        }       
    }
}
