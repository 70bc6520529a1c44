/*
 * The service's lifecycle states, each with a lowercase string value.
 */
package com.ibm.bi.qs.rest.service;

public enum State
{
    INIT ("init"),
    RUNNING ("running"),
    SHUTDOWN ("shutdown");

    private String value;

    State(final String aValue)
    {
      value = aValue;
    }

    public String getValue()
    {
        return value;
    }
}
