package com.norbevia.xqe.format.formatter;

/**
 * A condition which performs a predefined logical operator on one or more {@link ICondition}s of any type. For example,
 * instances of this interface include {@link NotCondition}, {@link AndCondition}, and {@link OrCondition}.
 */
public interface ILogicalCondition extends ICondition
{}
