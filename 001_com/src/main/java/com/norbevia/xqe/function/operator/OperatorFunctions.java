/*
 * Collects the operator function classes from this same package into one shared array of sixteen
 * class objects.
 */
package com.norbevia.xqe.function.operator;

/**
 * Declared abstract and holds only the static array, so it is never instantiated directly.
 */
public abstract class OperatorFunctions {
    /**
     * Entries are kept in alphabetical order by simple name.
     */
    public static final Class<?>[] CLASSES = {
        Add.class,
        Between.class,
        Divide.class,
        Equals.class,
        GreaterThan.class,
        GreaterThanOrEquals.class,
        LessThan.class,
        LessThanOrEquals.class,
        Mod.class,
        Multiply.class,
        Negate.class,
        NotEquals.class,
        SafeDivide.class,
        SafeMod.class,
        Subtract.class,
        UnaryPlus.class
    };
}
