/*
 * Unchecked exception for OLAP edge-mapping failures. Every constructor passes its arguments
 * unchanged to XRuntimeException, so message formatting and cause chaining happen there.
 */
package com.norbevia.xqe.runtree.olap.edgemapping;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.runtree.exception.XRuntimeException;

/**
 * Runtime exception raised by the OLAP edge mapping.
 */
public class OLAPEdgeMappingException extends XRuntimeException {

    /**
     * Serialization version; changing it stops instances serialized under the old value from
     * deserializing.
     */
    private static final long serialVersionUID = 2L;

    public OLAPEdgeMappingException() {
        super();
    }

    public OLAPEdgeMappingException(Throwable cause) {
        super(cause);
    }

    /**
     * The message-key constructors pair each key arity with a matching argument count: Param0
     * takes no arguments, Param1 one, Param2 two and Param3 three.
     */
    public OLAPEdgeMappingException(IMessageKey.Param0 messageKeyExceptionId) {
        super(messageKeyExceptionId);
    }

    public OLAPEdgeMappingException(IMessageKey.Param0 messageKeyExceptionId, Throwable cause) {
        super(messageKeyExceptionId, cause);
    }

    public OLAPEdgeMappingException(IMessageKey.Param1 messageKeyExceptionId, String argument1) {
        super(messageKeyExceptionId, argument1);
    }

    /**
     * In the keyed forms that take a cause, the cause comes before the message arguments.
     */
    public OLAPEdgeMappingException(IMessageKey.Param1 messageKeyExceptionId, Throwable cause, String argument1) {
        super(messageKeyExceptionId, cause, argument1);
    }

    public OLAPEdgeMappingException(IMessageKey.Param2 messageKeyExceptionId, String argument1, String argument2) {
        super(messageKeyExceptionId, argument1, argument2);
    }

    public OLAPEdgeMappingException(IMessageKey.Param2 messageKeyExceptionId, Throwable aCause, String argument1, String argument2) {
        super(messageKeyExceptionId, aCause, argument1, argument2);
    }

    /**
     * Only the Param3 form takes Object arguments; the other keyed forms take Strings.
     */
    public OLAPEdgeMappingException(IMessageKey.Param3 messageKeyExceptionId, Object argument1, Object argument2, Object argument3) {
        super(messageKeyExceptionId, argument1, argument2, argument3);
    }
}
