package com.norbevia.xqe.runtree.olap.mdx.functions.set;

/**
 * represents the MDX Qtd function
 */
public class Qtd extends Ytd {
    /**
     * function name
     */
    private static final String QTD_FUNCTION_NAME = "Qtd";

    /**
     * get the function name
     * @return the function name
     */
    public String getName() {
        return QTD_FUNCTION_NAME;
    }

    /**
     * get the level type
     * @return the level type
     */
    public String getLevelType() {
        // Level type Ytd uses to find the quarter level in place of the year level.
        return "Quarter";
    }

}
