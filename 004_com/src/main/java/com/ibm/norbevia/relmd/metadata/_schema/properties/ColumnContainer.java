/*
 * Holds columns and table parameters in two sets, each able to look up a member by item or by
 * identifier string.
 */
package com.ibm.norbevia.relmd.metadata._schema.properties;

import com.ibm.norbevia.relmd.metadata._schema.elements.Column;
import com.ibm.norbevia.relmd.metadata._schema.elements.TableParameter;

public interface ColumnContainer
{

    // Getters
    public ReferenceableSet<Column> columnsSet();
    public ReferenceableSet<TableParameter> tableParametersSet();
}
