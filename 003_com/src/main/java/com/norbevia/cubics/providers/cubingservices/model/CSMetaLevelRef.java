/*
 * Resolves the referenced level by looking up its schema and name in the metadata schema, keyed by
 * the parent's name and class supplied by the caller. Contents are captured before the node is
 * cleared.
 */
package com.norbevia.cubics.providers.cubingservices.model;

public class CSMetaLevelRef extends CSMetaObject {

    public CSMetaLevel getLevel(CSMetaObject parent) {
        String schema = getSchema();
        String name = getName();
        CSMetaMdSchema schemaObj = getMdSchema();
        CSMetaLevel result = (CSMetaLevel) schemaObj.get(CSMetaLevel.class, schema, name, parent.getName(), parent.getClass());
        return result;
    }

    @Override
    public void captureContents(boolean recurse) {
        super.captureContents(recurse);
        this.clearDOMNode();
    }

}
