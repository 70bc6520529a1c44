/*
 * References a hierarchy and carries the name, schema and category of its dimension. Each is read
 * lazily from the node and cached, and captureContents reads all three before clearing the node.
 */
package com.norbevia.cubics.providers.cubingservices.model;

public class CSMetaHierarchyRef extends CSMetaObject {
    private String dimensionName = null;
    private String dimensionSchema = null;
    private String dimensionCategory = null;

    @Override
    public void captureContents(boolean recurse) {
        super.captureContents(recurse);

        getDimensionName();
        getDimensionSchema();
        getDimensionCategory();

        this.clearDOMNode();

    }

    public CSMetaHierarchy getHierarchy(String parentName) {
        String schema = getSchema();
        String name = getName();
        CSMetaMdSchema schemaObj = getMdSchema();
        // The owner is always taken to be a dimension: the parent class is fixed to
        // CSMetaDimension, and only the parent name comes from the caller.
        CSMetaHierarchy result = (CSMetaHierarchy)
                schemaObj.get(CSMetaHierarchy.class, schema, name, parentName, CSMetaDimension.class);
        return result;
    }

    public String getDimensionName() {
        if (dimensionName == null)
            dimensionName = this.captureAttribute("dimensionName");
        return dimensionName;
    }

    public String getDimensionSchema() {
        if (dimensionSchema == null)
            dimensionSchema = this.captureAttribute("dimensionSchema");
        return dimensionSchema;
    }


    public String getDimensionCategory() {
        if (dimensionCategory == null)
            dimensionCategory = this.captureAttribute("dimensionCategory");
        return dimensionCategory;
    }

}
