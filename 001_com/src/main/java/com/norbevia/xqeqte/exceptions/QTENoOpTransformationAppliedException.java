package com.norbevia.xqeqte.exceptions;

import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Since alternatives generators return copies of the input tree, it is
 * possible that some rules generate equivalent trees. This exception is
 * thrown if <tt>checkNoOpTransformation</tt> flag is set to <tt>false</tt>
 * in the engine configuration and two equivalent trees are identified by
 * the {@link BasicAlternativesGenerator}.
 *
 */
public class QTENoOpTransformationAppliedException extends QTERuntimeException {
    /**
     * SerialUID
     */
    private static final long serialVersionUID = 1L;
    /**
     * Keeps the rule that produced a tree equivalent to its input, so the caller can report which
     * transformation was a no-op.
     */
    private QTEAbstractTransformation<?, ?> transformation;

    public QTENoOpTransformationAppliedException(QTEAbstractTransformation<?, ?> theTransformation) {
        transformation = theTransformation;
    }

    public QTEAbstractTransformation<?, ?> getTransformation() {
        return transformation;
    }
}
