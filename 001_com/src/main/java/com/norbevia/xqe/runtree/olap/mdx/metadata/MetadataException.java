package com.norbevia.xqe.runtree.olap.mdx.metadata;

import com.norbevia.xqe.runtree.olap.mdx.util.ChainedRuntimeException;

/**
 * An exception thrown for metadata problems.
 */
public class MetadataException extends ChainedRuntimeException {
    
    /**
     * This class is serializable, so this id has to stay the same for instances written earlier to
     * still load.
     */
    private static final long serialVersionUID = -3931828402532726196L;

    /**
     * Constructs a <code>MetadataException</code> with the specified
     * detail message.
     *
     */
    public MetadataException(String message) {
        // Unchecked, since it extends a runtime exception, so callers such as populateChildren
        // throw it without declaring it.
        super(message);
    }
    
    /**
     * Constructs a <code>MetadataException</code> with the specified
     * detail message and message text arguments.
     *
     */
    public MetadataException(String key, String[] params) {
        super(key,params);
    }


    /**
     * Constructs a <code>MetadataException</code> with the specified
     * detail message.
     *
     * @param   key   the detail message.
     * @param   m     the message text arguments.
     * @param   cause the cause of this exception.
     *
     */
    public MetadataException(String key, String[] m, Throwable cause) {
        // The key and parameter form, used for message lookup, such as X01493 with the member name
        // and the cause text.
        super(key, m, cause);
    }

    /**
     * Constructs a <code>MetadataException</code> with the specified
     * detail message.
     *
     * @param   key   the detail message.
     * @param   cause the cause of this exception.
     *
     */
    public MetadataException(String key, Throwable cause) {
        super(key, cause);
    }

    /**
     * Constructs a <code>MetadataException</code> with cause.
     *
     * @param   cause   the cause of this exception.
     *
     */
    public MetadataException(Throwable cause) {
        super(cause);
    }
}
