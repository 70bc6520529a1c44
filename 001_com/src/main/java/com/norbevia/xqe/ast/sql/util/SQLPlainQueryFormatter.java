package com.norbevia.xqe.ast.sql.util;

import java.util.Properties;

/**
 * Class to generate the formatted String for an AST tree.
 * 
 */
public class SQLPlainQueryFormatter extends SQLPrettyPrintQueryFormatter {

    /**
     * Constructor.
     */
    public SQLPlainQueryFormatter() {
        super();
    }

    /**
     * Constructor.
     * 
     * @param prop Properties
     */
    public SQLPlainQueryFormatter(Properties prop) {
        super(prop);
    }

    /**
     * Returns the pattern as is.
     * 
     * @param pattern String
     * @return String
     */
    @Override
    protected String getFormattedPattern(String pattern) {
        return pattern;
    }

    /**
     * Function to add a comment to the query text buffer.
     */
    @Override
    protected void addComment() {
        if (null == factory) {
            // The factory is created lazily and reused on later calls.
            factory = new SQLQueryTextFactory(false);
        }
        this.textBlock = factory.getSqlQueryText();

        // A comment, when set, is written as its own line before the query text.
        String comment = builderProps.getProperty("comment");
        if (null != comment) {
            addText(comment);
            textBlock.addLine();
        }
    }
}
