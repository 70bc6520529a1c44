/*
 * Holds one shared SNWODPGlobal and one static JBapiIntNW core. getInstance creates the instance
 * on its first call, and the constructor builds the core only if none exists yet. releaseBAPINW
 * releases the core and clears the field.
 */
package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.conn.bapi.JBapiException;
import com.norbevia.xqe.conn.bapi.JBapiIntNW;

public class SNWODPGlobal
{ 
    private static JBapiIntNW mJBCore = null;
    private static SNWODPGlobal mGlob = null;

    protected SNWODPGlobal()
    {
        if (mJBCore == null)
        {
            initBAPINW();
        }
    }
    
    /**
     * Use java bapi classes for logging.  No need to redefine log methods.
     * 
     * @param logLvl
     * @param fnc
     * @param msg
     */
    public static void writeBAPILog(int logLvl, String fnc, String msg)
    {
        JBapiIntNW.writeBAPILog(logLvl, fnc, msg);
    }

    public static SNWODPGlobal getInstance()
    {
        if (mGlob == null)
        {
            mGlob = new SNWODPGlobal();
        }
        
        return mGlob;
    }

    
    public final boolean releaseBAPINW()
    {
        // Returns false when there is no core to release, such as on a second call after a
        // successful release.
        if (SNWODPGlobal.mJBCore == null)
            return false;
        
        SNWODPGlobal.mJBCore.release();
        SNWODPGlobal.mJBCore = null;
        
        return true;
    }
    
    private static synchronized void initBAPINW() 
    	throws JBapiException
    {
		try
		{
			// Any failure while building the core is rethrown as a JBapiException that carries
			// only the original's localized message.
			SNWODPGlobal.mJBCore = new JBapiIntNW(true, null);
		} catch (Exception e) {
			throw new JBapiException(e.getLocalizedMessage());
		}
    }
}
