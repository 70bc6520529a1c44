/*
 * Extends the unique name contract with an expression string and a macro adjacency.
 */
package com.norbevia.xqe.ast.v5Exp.uniqueName;

import com.norbevia.xqe.ast.macro.IMacroAdjacency;

public interface IV5ExpressionUniqueName extends IV5UniqueName {
    String expressionValue();
    IMacroAdjacency macroAdjacency();
}
