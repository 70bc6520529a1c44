package com.norbevia.xqe.runtree.olap.mdx.functions.set;

/**
 * Function : Nest
 * 
 * Syntax : set Nest (set1, set2, ...) 
 * 		set1..set2 : sets of members
 * Returns:	cross-joined set of all the sets provided by the arguments
 * 
 * This function returns the crossjoin of all given sets.
 * 
 */
public class Nest extends Crossjoin {
    static private final String NEST_FUNCTION_NAME = "Nest";

    @Override
    public String getName() {
        return NEST_FUNCTION_NAME;
    }

}
