/*
 * A piece of a unique name: a reference value plus a list of name parts.
 */
package com.norbevia.xqe.ast.v5Exp.uniqueName;

import java.util.List;

public interface IV5UniqueNamePiece extends IV5UniqueNameReferenceValue {
    List<IV5UniqueNamePart> nameParts();
}
