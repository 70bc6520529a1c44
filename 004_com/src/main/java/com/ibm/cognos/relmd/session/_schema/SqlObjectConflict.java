/*
 * Holds the collection of SQL object paths involved in one conflict.
 */
package com.ibm.cognos.relmd.session._schema;

import com.ibm.norbevia.relmd.metadata._schema.properties.SqlObjectPath;

import java.util.Collection;

public interface SqlObjectConflict
{
    public Collection<SqlObjectPath> sqlObjectPathCollection();
}
