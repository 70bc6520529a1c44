package com.norbevia.xqeqte.exceptions;

/**
 * This exception indicates that no planning environment was supplied when this tree was instantiated
 * and hence it will not create any alternatives for the input query tree
 *
 */
public class QTENoPlanningEnvironmentException extends QTERuntimeException {

    /**
     * Serial UID
     */
    private static final long serialVersionUID = 1L;
}
