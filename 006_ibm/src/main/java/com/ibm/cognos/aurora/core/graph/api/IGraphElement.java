package com.ibm.cognos.aurora.core.graph.api;

/**
 * What vertices and arcs share: an id unique in their graph and named property values.
 */
public interface IGraphElement
{
    int getId();

    Object getPropertyValue(String name);

    /**
     * @return the value of the property if it is of the class, else null.
     */
    <T> T getPropertyValue(String name, Class<T> clazz);

    /**
     * Sets the property; a null value removes it.
     */
    void setPropertyValue(String name, Object value);

    void removeProperty(String name);

    Iterable<String> getPropertyNames();
}
