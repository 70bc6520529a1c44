/*
 * A unique name split into metadata, logical and physical pieces, plus a reference value.
 */
package com.norbevia.xqe.ast.v5Exp.uniqueName;

public interface IV5UniqueName extends IV5UniqueNameReferenceValue {
    IV5UniqueNamePiece metadataPiece();
    IV5UniqueNamePiece logicalPiece();
    IV5UniqueNamePiece physicalPiece();
}
