/*
 * Callback that maps an expression unique name to a replacement unique name.
 */
package com.norbevia.xqe.ast.v5Exp.uniqueName;

public interface IV5ExpressionUniqueNameUpdater {
    IV5UniqueName update(IV5ExpressionUniqueName oldUniqueName);
}
