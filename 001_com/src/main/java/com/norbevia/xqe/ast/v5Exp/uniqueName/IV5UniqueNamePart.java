/*
 * One entry in a name piece's part list, giving a part value and a name value.
 */
package com.norbevia.xqe.ast.v5Exp.uniqueName;

public interface IV5UniqueNamePart {
    String namePartValue();
    String nameValue();
}
