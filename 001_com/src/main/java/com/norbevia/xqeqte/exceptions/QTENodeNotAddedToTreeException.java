package com.norbevia.xqeqte.exceptions;

/**
 * Normally this exception means that there was an error in the transformation implementation.
 * This exception is thrown if a QTENode was not added to the tree before addChild
 * was called.
 *
 */
public class QTENodeNotAddedToTreeException extends QTERuntimeException {

    /**
     * SerialUID
     */
    private static final long serialVersionUID = 1L;
    private String className;

    /**
     * The name passed in is stored as given and is not checked for null.
     */
    public QTENodeNotAddedToTreeException(String name) {
        className = name;
    }

    public String getClassName() {
        return className;
    }
}
