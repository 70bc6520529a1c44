package com.norbevia.xqeqte.exceptions;

/**
 * Certain transformations should never be applied to a class of node twice
 * (i.e. the rule set should not contain infinite loops. If a planner finds
 * a rule that has been applied already, then this means that there is an
 * infinite loop in the rule set). This exception should be thrown if a
 * planner finds such a situation. The transformation name and the id of the
 * node should be passed to the constructor.
 *
 */
public class QTETransformationAppliedTwiceToSameNodeException extends QTERuntimeException {

    /**
     * SerialUID
     */
    private static final long serialVersionUID = 1L;
    /**
     * Both values are plain strings, so a report can show them without holding the rule or node
     * objects.
     */
    private String transformationName;
    private String nodeId;

    /**
     * Neither argument is checked for null.
     */
    public QTETransformationAppliedTwiceToSameNodeException(String pTransformationName, String pNodeId) {
        transformationName = pTransformationName;
        nodeId = pNodeId;
    }

    public String getTransformationName() {
        return transformationName;
    }

    /**
     * @return the id of the node we tried to apply the transformation to
     */
    public String getNodeId() {
        return nodeId;
    }

}
