package com.norbevia.cdms.ds.logger;

/**
 *
 * Interface for cdms logging
 *
 */
public interface LoggerFactory {
     /**
      * Returns a logger that is not tied to any particular class.
      */
     public Logger getLogger();
     public Logger getLogger(Class<?> cls);
}
