/*
 * Inherits all Levels behaviour unchanged, overriding only the function name it reports.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions;

public class Generations extends Levels {
    private static final String GENERATIONS_FUNCTION_NAME = "Generations";

    @Override
    public String getName() {
        return GENERATIONS_FUNCTION_NAME;
    }
}
