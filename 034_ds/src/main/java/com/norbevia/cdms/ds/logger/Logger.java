/*
 * Declares a logging contract: isDebug and isInfo return booleans, info and debug take a message
 * with an optional Throwable, and log also accepts a Throwable alone.
 */
package com.norbevia.cdms.ds.logger;

/**
 *
 * Interface for cdms logging
 *
 */
public interface Logger{
     public boolean isDebug();
     public boolean isInfo();
     public void info(String log);
     public void info(String log, Throwable t);
     public void debug(String log);
     public void debug(String log, Throwable t);
     public void log(String log);
     public void log(Throwable t);
     public void log(String log, Throwable t);

}
