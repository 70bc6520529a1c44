/*
 * Finds the dimension this reference points to by looking it up in the metadata schema, under a
 * parent chosen from the reference's category and its place in the tree.
 */
package com.norbevia.cubics.providers.cubingservices.model;

public class CSMetaDimensionRef extends CSMetaObject {

    private String category = null;

    public CSMetaDimension getDimension() {
        String schema = getSchema();
        String name = getName();
        CSMetaMdSchema schemaObj = getMdSchema();
        CSMetaObject parent = null;
        // A "public" category (any case) resolves under the common cube model. Otherwise the owner
        // is found by walking up: the grandparent when this sits directly under dimension info,
        // else the parent of the facts object two levels up.
        if (getDimensionCategory().toLowerCase().equals("public"))
            parent = schemaObj.getCommonCubeModel();
        else {
            CSMetaObject dimRefParent = getParent();
            if (dimRefParent instanceof CSMetaDimensionInfo)
                parent = dimRefParent.getParent();
            else {
                CSMetaFacts facts = (CSMetaFacts) dimRefParent.getParent().getParent();
                parent = facts.getParent();
            }
        }
        CSMetaDimension result = (CSMetaDimension)schemaObj.get(CSMetaDimension.class, schema, name, parent.getName(), parent.getClass());
        return result;
    }

    public String getDimensionCategory() {
        if (this.category == null)
            this.category = this.captureAttribute("category");
        return this.category;
    }

    @Override
    public void captureContents(boolean recurse) {
        super.captureContents(recurse);
        getDimensionCategory();
        this.clearDOMNode();
    }
}
