package com.ibm.norbevia.pogo.zipi;

import java.io.Serializable;

/**
 * zipiId is the common idenfictrer used to group all low level events
 * associated with the execution/processing of a request. All events must be
 * associated with a zipiId, so basically, there is a 1:N relationship among an
 * instance of zipiId and a set of corresponding events
 * 
 */
public interface ZipiID extends Serializable {
    /**
     * Shared null ID; BaseRequestAdapter returns it by default.
     */
    ZipiID NULL = NullFactory.NULL_ID;


    /**
     * {@code true} if this zipiID should be logged.  {@code false} otherwise.
     * @return {@code true} if this ID should be logged, {@code false} otherwise.
     */
    boolean shouldLog();

}
