/*
 * Declares the LinRegIntercept function on top of UnsupportedFunction, with no subject type, one
 * IMember argument and an IMember result; any evaluation comes from the inherited class.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.unsupported;

import com.norbevia.xqe.metadata.IMember;

/**
 * Unsupported function; executing it throws an exception
 */
public class LinRegIntercept extends UnsupportedFunction {

    private final static String LINREGINTERCEPT_FUNCTION_NAME = "LinRegIntercept";

    /**
     * Subject type
     */
    public Class<?> getSubjectType() {
        return null;
    }

    /**
     * Function arguments
     */
    public Class<?>[][] getArguments() {
        // The outer array holds a single inner array containing only IMember.class, so one
        // argument of that type is declared.
        return new Class[][] { { IMember.class } };
    }

    /**
     * Return type
     *
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getReturnType()
     */
    public Class<?> getReturnType() {
        return IMember.class;
    }
    
    public String getName() {
        return LINREGINTERCEPT_FUNCTION_NAME;
    }


}
