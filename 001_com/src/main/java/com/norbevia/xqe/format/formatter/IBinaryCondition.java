package com.norbevia.xqe.format.formatter;

/**
 * A condition which pertains to a binary expression. (A binary expression is one used to specify a property in an
 * override that has two operands, such as r{color}.)
 */
public interface IBinaryCondition extends ICondition
{}
