package com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration;

/**
 * Special definitions for labels of the UI Fragment. All labels should be immutable.
 * 
 */
public final class FragmentLabelsDefinition
{
    /**
     * The parameter action is used to indicate the action to perform against an object: add, open, delete ...
     */
    public static final String PARAM_ACTION = "action";
}
