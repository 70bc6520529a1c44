/*
 * Hands out console loggers; the no-argument form passes null, so its lines carry an empty class
 * name.
 */
package com.norbevia.cdms.ds.siebel.sdb;

import com.norbevia.cdms.ds.logger.Logger;
import com.norbevia.cdms.ds.logger.LoggerFactory;

class SDBDefaultLoggerFactory implements LoggerFactory {


    public Logger getLogger() {
        return new SDBDefaultLogger(null);
    }

    public Logger getLogger(Class<?> clz) {
        return new SDBDefaultLogger(clz);
    }

}
