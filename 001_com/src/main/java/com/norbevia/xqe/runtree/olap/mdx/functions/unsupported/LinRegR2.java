package com.norbevia.xqe.runtree.olap.mdx.functions.unsupported;

import com.norbevia.xqe.metadata.IMember;

/**
 * Unsupported function; executing it throws an exception
 */
public class LinRegR2 extends UnsupportedFunction {

    private final static String LINREGR2_FUNCTION_NAME = "LinRegR2";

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
        return LINREGR2_FUNCTION_NAME;
    }


}
