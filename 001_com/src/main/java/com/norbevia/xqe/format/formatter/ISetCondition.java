package com.norbevia.xqe.format.formatter;

/**
 * A condition which pertains to a set expression or any child nodes of a set expression (properties & operands).
 */
public interface ISetCondition extends ICondition
{}
