/*
 * Classifies a unique name once, at construction, and the result is then read through type().
 */
package com.norbevia.xqe.ast.v5Exp.uniqueName.adapters;

import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueName;

public class V5UniqueNameType {
    public enum Type {
        OBJECTREF,
        MUN
    }

    private Type type = Type.OBJECTREF;

    public V5UniqueNameType( IV5UniqueName v5UniqueName ) {
        // A logical or a physical piece makes it MUN, and the metadata piece is ignored, so
        // metadata alone stays OBJECTREF.
        if( null != v5UniqueName.logicalPiece() ||
            null != v5UniqueName.physicalPiece() ) {
                type = Type.MUN;
        }
    }

    public Type type() {
        return type;
    }
}
