package com.ibm.datatools.dwe.log.core;

import java.util.Vector;

/**
 * a general interface for Logger. This interface gives a unified usage to specific Logger
 * implementations.   
 * 
 * 
 */
public interface ILogger {
    /**
     * The method is used to get the logger's name
     * 
     * @return loggerName
     */
    public String getLoggerID();
    
    /**
     * return all Handlers object which are registered in this logger
     * @return
     */
    public Vector getHandlers();
    

	/**
	 * The handler is taken as a plain Object, so the interface itself imposes no handler type.
	 */
	public void  addHandler(Object handler);
	
	/**
	 * This returns the security policy that addLogSecurityPolicy registered with this logger.
	 */
	public LogSecurity getLogSecurityPolicy() ;

	public void addLogSecurityPolicy(LogSecurity logSecPolicy);
	/**
	 * This returns the properties that addLogProperties attached, which init(int, int) relies on.
	 */
	public LogProperties getLogProperties();

	public void addLogProperties(LogProperties logProperties); 
    
	/**
	 * This maps a level given as a literal string to the implementation's int code.
	 */
	public int mapLevel_LITERAL (String level);
	/**
	 * This maps an int level onto the implementation's own int level code.
	 */
	public int mapLevel_INT (int level);	
	/**
	 * The method is called to get the LogLevel in Int code
	 * 
	 * @param literal
	 * @return logLevel
	 */
	public int getLevel_INT(String literal);
	
	/**
	 * The method is called to get the LogLevel in Literal String
	 * 
	 * @return logLevel
	 */
	public String getLevel_LITERAL();
	
	/**
	 * gets the String Literal representative 
	 * @param loglevel
	 * @return
	 */
	public String getLevel_LITERAL(final int loglevel);

	/**
	 * Per the LogProperties.print listing, int levels run from 0 for off up to 17 for all.
	 */
	public void setLevel(int level);
	
	/**
	 *   String LogLevel should match any one of available @levels
	 * @param level
	 */
	public void setLevel(String level);    
    
    /**
     * overloading init method when  the logProperties is setLogProperties
     * @param loggerType
     * @param consumerType
     * @throws LogException 
     */    
     public void init(int loggerType, int consumerType) throws LogException;;  
    /**overloading init method when  the logProperties is not setLogProperties
     */     
     
     public void init(String loggerName, int loggerType, int consumerType)throws LogException;; 
    
    /**
     * The method is used to set additivity
     * @param additivitiy
     */    
    public void setAdditivity(boolean additivitiy);
    
    /**
     * This releases whatever the handlers registered with this logger hold.
     */
    public void close();    
    
    

   /**
    * infomation (Par Type)
    * @param message
    */
    public void logInfo(final Object message);

   /**
    * warning (Par Type)
    * @param message
    */    
    public void logWarning(final Object message);

   /**
    * error (Par Type)
    * @param message
    */     
    public void logError(final Object message);

   /**
    * fatal (Par Type)
    * @param message
    */     
    public void logFatal(final Object message);

   /**
    * debug (Par Type)
    * @param message
    */     
    public void logDebug(final Object message);

   /**
    * trace (Par Type)
    * @param message
    */     
    public void logTrace(final Object message);

   /**  
    * trace (Par Type)
    * @param message
    * @param stackTrace
    */    
	public void logTrace(Object message, Throwable stackTrace);
	
   /**
    * exception (Par Type)
    * @param stackTrace
    */    	
	public void logException(Exception stackTrace);


    
}
