/*
 * A collection that can look up a member by item or by identifier string.
 */
package com.ibm.norbevia.relmd.metadata._schema.properties;

import java.util.Collection;

public interface ReferenceableSet<T extends Referenceable> extends Collection<T>
{

    // Getters
    public T find(Referenceable item);
    public T find(String objectId);
}
