package com.norbevia.xqeqte.exceptions;

/**
 * QTE halting exception happens when the planner cannot find applicable transformation rules for the locked node.
 *
 */
public class QTENoApplicableTransformationsForLockedNodeException extends QTERuntimeException {

    /**
     * SerialUID
     */
    private static final long serialVersionUID = 1L;
    private String name;

    /**
     * Only the node type name is stored, not the node itself.
     */
    public QTENoApplicableTransformationsForLockedNodeException(String nodeTypeName) {
        name = nodeTypeName;
    }

    public String getNodeTypeName() {
        return name;
    }
}
