package com.norbevia.xqe.ast.sql.util;

/**
 * This Enum indicates the list of operations to execute.
 */
public enum SQLPatternFormatOpcode {
    ADD_NEWLINE,
    INDENT_INCREMENT,
    /**
     * The misspelt constant name is used by the parser, so renaming it must be done everywhere.
     */
    INDENT_DECRMENT,
    ADD_TEXT,
    ADD_ARGUMENT,
    ADD_ARGUMENT_FROM_VALUES
}
