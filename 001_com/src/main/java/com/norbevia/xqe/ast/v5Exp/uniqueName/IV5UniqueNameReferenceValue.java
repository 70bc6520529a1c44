/*
 * Base contract for anything exposing a reference string, which both unique names and their pieces
 * extend.
 */
package com.norbevia.xqe.ast.v5Exp.uniqueName;

public interface IV5UniqueNameReferenceValue {
    String referenceValue();
}
