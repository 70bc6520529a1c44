/*
 * Describes what a synonym points to: a target reference string, an optional object type and an
 * optional external location.
 */
package com.ibm.norbevia.relmd.metadata._schema.elements;

import com.ibm.norbevia.relmd.metadata._schema.properties.ExternalSchemaReference;
import com.ibm.norbevia.relmd.metadata._schema.properties.SqlObject;

public interface SynonymTarget extends ExternalSchemaReference
{

    // Getters
    public String targetRef();
    public Boolean hasTargetType();
    public SqlObject.EType targetType();
}
