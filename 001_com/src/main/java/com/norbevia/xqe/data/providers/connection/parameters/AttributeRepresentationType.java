/*
 * Wraps a caller-supplied attribute representation string as a connection parameter under the key
 * ATTRIBUTE_AS, passing true for both boolean base flags.
 */
package com.norbevia.xqe.data.providers.connection.parameters;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

/**
 *
 * Parameter to control how attributes are represented.
 */
public final class AttributeRepresentationType extends AbstractConnectionParameter<String> {

    public AttributeRepresentationType(final String attributeRepresentation) {
        super("ATTRIBUTE_AS", attributeRepresentation, true, true);
    }
}
