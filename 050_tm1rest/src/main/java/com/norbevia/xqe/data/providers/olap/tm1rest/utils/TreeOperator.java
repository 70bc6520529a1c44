package com.norbevia.xqe.data.providers.olap.tm1rest.utils;

/**
 * Tree operators.
 */
public enum TreeOperator {
    /**
     * Self.
     */
    Self,

    /**
     * Children.
     */
    Children,

    /**
     * Siblings.
     */
    Siblings,

    /**
     * Parent.
     */
    Parent,

    /**
     * Descendants.
     */
    Descendants,

    /**
     * Ancestors.
     */
    Ancestors
}
