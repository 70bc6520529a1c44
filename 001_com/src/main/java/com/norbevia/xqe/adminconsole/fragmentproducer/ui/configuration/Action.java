/*
 * Immutable pair of an action name and an operation string, both set once in the constructor and
 * read through getters.
 */
package com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration;

public class Action
{
    private final String actionName;
    private final String operation;
    
    public Action(String aName, String oper)
    {
        actionName = aName;
        operation = oper;
    }
    
    public String getActionName()
    {
        return actionName;
    }
    
    public String getOperation()
    {
        return operation;
    }
}
