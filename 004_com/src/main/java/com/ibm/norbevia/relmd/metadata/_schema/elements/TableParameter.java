/*
 * Describes a table parameter with a name, aliases and a description, plus its own type data: a
 * data type and an optional size, precision and scale. It also gives the category, the mandatory
 * flag and the prompt type, all as strings.
 */
package com.ibm.norbevia.relmd.metadata._schema.elements;

import com.ibm.cognos.internal.relmd.metadata._schema.MetadataElement;
import com.ibm.norbevia.relmd.metadata._schema.properties.Aliasable;
import com.ibm.norbevia.relmd.metadata._schema.properties.DatabaseObject;
import com.ibm.norbevia.relmd.metadata._schema.properties.Referenceable;

public interface TableParameter extends DatabaseObject, Referenceable, MetadataElement, Aliasable
{

    // Getters
    public String datatype();
    public Boolean hasSize();
    public Integer size();
    public Boolean hasPrecision();
    public Integer precision();
    public Boolean hasScale();
    public Integer scale();
    public String category();
    public String isMandatory();
    public String macroPromptDataType();
}
