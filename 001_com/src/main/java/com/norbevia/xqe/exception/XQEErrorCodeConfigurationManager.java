/*
 * Keeps the error-code configuration for the process as one shared instance: a set of registered
 * error codes, a search URL prefix and a flag that records whether an errorCodes section was read.
 * The instance is created through SingletonHelper, and only after XQEService is initialized.
 * Creating it loads xqe.errorcodes.xml from the configured XQE config directory, or the defaults
 * when that file is absent. A reload first resets to the defaults. It then streams the file into
 * an XQEErrorCodeHandler, which writes back into this manager through its setters.
 */
package com.norbevia.xqe.exception;

import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.SingletonHelper;
import com.norbevia.xqe.util.pool.XQEXMLInputFactoryPool;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashSet;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

/**
 * A configuration manger for XQE layer error codes.
 * 
 *
 */
public final class XQEErrorCodeConfigurationManager
{
	private static final String LOGMSG_CONFIG_ERROR = "An error occurred while loading configurations: ";
	private static final String CONFIG_FILE_PATH = "/xqe.errorcodes.xml";
	/**
	 * Search prefix used when no file exists and at the start of every reload, until the file
	 * supplies its own.
	 */
	private static final String DEFAULT_SEARCH_URL = "http://www.search.example/search?q=";
	private String searchURL = DEFAULT_SEARCH_URL;
	/**
	 * A set, so registering the same code twice keeps one entry.
	 */
	private HashSet<String> errorCodesList = new HashSet<String>();
	/**
	 * Set to true by the handler when it meets an errorCodes element; loadDefaults does not reset
	 * it.
	 */
	private boolean errorCodesConsumed = false;
	/**
	 * Created only when the constructor has to log a failure.
	 */
	private XQELogger logger = null;
	private File configFile = null;

	/**
	 * Creates the instance on first request; initialization and release have no extra work.
	 */
	private static SingletonHelper<XQEErrorCodeConfigurationManager> singletonHelper =
            new SingletonHelper<XQEErrorCodeConfigurationManager>()
            {
        @Override
        protected XQEErrorCodeConfigurationManager newInstance()
        {
            return new XQEErrorCodeConfigurationManager();
        }

		@Override
		protected void releaseImpl(XQEErrorCodeConfigurationManager theInstance)
		{
			// nothing to do;
		}

		@Override
		protected void initializeImpl(XQEErrorCodeConfigurationManager theInstance)
		{
			// nothing to do
		}
            };

    /**
     * Get the single instance of this class.
     * 
     * @return XQEErrorCodeConfigurationManager instance.
     */
    public static XQEErrorCodeConfigurationManager getInstance()
    {
        return singletonHelper.getInstance();
    }

    private XQEErrorCodeConfigurationManager()
    {
        // This check runs before the try, so this failure is thrown without being logged.
        if (false == XQEService.isInitialized()) {
            throw new XQERuntimeException(XQEMessageKeys.INI_XQEServiceWasNotInitialized);
        }
        try {
            XQEConfiguration xqeConfig = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
            configFile = new File(xqeConfig.getConfigDirectory()+CONFIG_FILE_PATH);
            reloadConfigurations();

        } catch (RuntimeException ex) {
            if (logger == null) {
                logger = getLogger();
            }
            if (logger.isOn(LogLevel.ERROR)) {
                logger.log(LogLevel.ERROR, "An error occurred during initialization:\n", ex);
            }
            throw ex;
        }

    }
    
    /**
     * Reloads config file.
     * 
     */
    public void reloadConfigurations(){
        
        // When the file is missing, the defaults apply and any registered codes are cleared.
        if(configFile.exists()){
          reloadFile(configFile);  
        }
        else{
        	loadDefaults();
        }
    }

    /**
	 * @param searchURLVal the searchURL to set
	 */
	public void setSearchURL(String searchURLVal) {
		searchURL = searchURLVal;
	}

	/**
	 * @return the searchURL
	 */
	public String getSearchURL() {
		return searchURL;
	}

    /**
     * Register a given error code
     * 
     * @param errorCode the error code to add
     */
    public void setErrorCode(String errorCode)
    {
        errorCodesList.add(errorCode);        
    }

    /**
     * Add the given error codes to the registered ones
     * 
     * @param errorCodes
     */
    public void setErrorCode(HashSet<String> errorCodes)
    {
    	errorCodesList.addAll(errorCodes);        
    }

    /**
     * Get the currently registered ErrorCodes
     * 
     * @return error codes.
     */
    public HashSet<String> getErrorCodes()
    {
        
        // Returns the live set, so changes made by callers affect later lookups.
        return errorCodesList;
    }
    
    /**
     * Set the errorCodesConsumed flag
     * 
     * @param errorCodesConsumedVal
     */
    public void setErrorCodesConsumed(boolean errorCodesConsumedVal)
    {
    	errorCodesConsumed = errorCodesConsumedVal;        
    }
    
    /**
     * Gets the errorCodesConsumed flag
     * 
     * @return the errorCodesConsumed flag
     */
    public boolean getErrorCodesConsumed()
    {
        
        return errorCodesConsumed;
    }
   

    /**
     * Restores the default search URL and clears every registered code, but leaves the consumed
     * flag as it is.
     */
    public void loadDefaults()
    {
    	searchURL = DEFAULT_SEARCH_URL;
    	errorCodesList.clear();
    }

    public void reloadFile(File configurationFile)
    {
        // Resetting first means the codes in the file replace the earlier ones instead of being
        // merged with them.
        loadDefaults();
        XQELogger traceLogger = getLogger();

        Reader fileReader = null;
        XMLInputFactory inputFactory = null;
        RuntimeException exception = null;
        try {
            fileReader = new InputStreamReader(new FileInputStream(configurationFile));
            Reader bufReader = new BufferedReader(fileReader);
            XQEErrorCodeHandler documentHandler = new XQEErrorCodeHandler(this);
            inputFactory = XQEXMLInputFactoryPool.getInstance().borrowXMLInputFactory();
            // Every factory feature has to be set before the stream reader is created, as the
            // comment below says.
            StaxUtil.configureInputFactory(inputFactory, false, true, true);/* all feature(s) changes before this line */
            XMLStreamReader xmlReader = inputFactory.createXMLStreamReader(bufReader);
            /*
             * With the exception of the createXMLStreamReader all method must be invoked before hand; they are for configuring the
             * Factory Class
             */
            try {
                // The factory goes back to the pool as soon as the reader exists and before the
                // document is consumed; nulling the variable records that it was returned.
                XQEXMLInputFactoryPool.getInstance().returnXMLInputFactory(inputFactory);

                inputFactory = null;
            } catch (Exception ex) {
                throw XQERuntimeException.wrap(ex);
            }

            // The handler fills this manager with the search URL, the consumed flag and the
            // collected codes.
            documentHandler.consume(xmlReader);

        } catch (Exception ex) {

            if (traceLogger.isOn(LogLevel.ERROR)) {
                traceLogger.log(LogLevel.ERROR, LOGMSG_CONFIG_ERROR, ex);
            }
            exception = XQERuntimeException.wrap(ex);
        }

        // Closing the InputStreamReader also closes the FileInputStream it wraps.
        if (null != fileReader) {
            try {
                fileReader.close();
                fileReader = null;
            } catch (Exception ex) {
                // A failure to close is reported only when no earlier error is pending, so the
                // first cause is the one thrown.
                if (exception == null) {
                    exception = XQERuntimeException.wrap(ex);
                }
            }
        }

        if (exception != null) {
            throw exception;
        }

    }

    private XQELogger getLogger()
    {
        return XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "XQEErrorCodeConfiguration", LogLevel.INFO);
    }
}
