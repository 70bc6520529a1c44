/*
 * Models a hierarchy: it reads attributes lazily from its node and caches them in fields, derives
 * type flags from them, gathers its levels, and resolves the dimension it belongs to through the
 * metadata schema. captureContents fills the caches before the node is cleared, so later getters
 * return the stored values. getType and getHierarchyType share one cached field.
 */
package com.norbevia.cubics.providers.cubingservices.model;

import java.util.ArrayList;

public class CSMetaHierarchy extends CSMetaObject {
    private String dimensionName = null;
    private String dimensionSchema = null;
    private String dimensionCategory = null;
    private String businessName = null;
    /**
     * Records that businessName was already read, so a missing attribute (null) is not read again
     * on every call.
     */
    private boolean businessNameCaptured = false;
    private String deployment = null;
    private String showMembers = null;
    private String type = null;
    private String hasAllMember = null;
    private String allMemberName = null;
    private String hasAllLevel = null;
    /**
     * Cached levels in child order, built by getLevels on its first call.
     */
    ArrayList levels = null;

    @Override
    public void captureContents(boolean recurse) {
        super.captureContents(recurse);

        // These getters are called only to fill the caches, and their results are discarded. They
        // run before clearDOMNode, so the values are stored in fields first.
        getDimensionName();
        getDimensionSchema();
        getDimensionCategory();
        getBusinessName();
        getDeployment();
        getShowMembers();
        getHierarchyType();
        isRecursive();
        isRaggedType();
        isUnbalancedType();
        isBalancedType();
        isDataMemberHidden();
        getAllMemberName();
        hasAllLevel();

        this.clearDOMNode();
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public String getDimensionSchema() {
        return dimensionSchema;
    }

    public String getDimensionCategory() {
        return dimensionCategory;
    }

    /**
     * The dimension name, schema and category are set only through these setters, not read from
     * attributes. getDimension falls back to the hierarchy's own name and schema when the first
     * two are null.
     */
    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public void setDimensionSchema(String dimensionSchema) {
        this.dimensionSchema = dimensionSchema;
    }

    public void setDimensionCategory(String dimCat) {
        this.dimensionCategory = dimCat;
    }


    public String getBusinessName() {
        if (businessName == null && !businessNameCaptured) {
            businessName = this.captureAttribute("businessName");
            businessNameCaptured = true;
        }
        return businessName;
    }

    public String getDeployment() {
        if (deployment == null)
            deployment = this.captureAttribute("deployment");
        return deployment;
    }

    public String getShowMembers() {
        if (showMembers == null)
            showMembers = this.captureAttribute("showMembers");
        return showMembers;
    }

    public String getHierarchyType() {
        if (type == null)
            type = this.captureAttribute("type");
        return type;
    }

    public boolean isRecursive() {
        boolean result = false;
        if (getDeployment().equalsIgnoreCase("recursive"))
            result = true;

        return result;
    }

    public boolean isRaggedType() {
        boolean result = false;
        // The ragged, unbalanced and balanced checks compare the type attribute ignoring case, so
        // "RAGGED" counts as ragged.
        if (this.getType().equalsIgnoreCase("ragged"))
            result = true;

        return result;
    }

    public boolean isUnbalancedType() {
        boolean result = false;
        if (this.getType().equalsIgnoreCase("unbalanced"))
            result = true;

        return result;
    }

    public boolean isBalancedType() {
        boolean result = false;
        if (this.getType().equalsIgnoreCase("balanced"))
            result = true;

        return result;
    }

    public boolean isDataMemberHidden() {
        boolean result = false;
        // Data members count as hidden when showMembers is "no" in any case.
        if (this.getShowMembers().equalsIgnoreCase("no"))
            result = true;

        return result;
    }

    public boolean hasAllLevel() {
        if (hasAllLevel == null)
            hasAllLevel = this.captureAttribute("hasAllLevel");

        boolean result = false;
        // A missing attribute gives false, as does any value other than "yes" in any case.
        if (hasAllLevel != null && hasAllLevel.equalsIgnoreCase("Yes"))
            result = true;
        return result;
    }

    public String getAllMemberName() {
        if (allMemberName == null)
            allMemberName = this.captureAttribute("allMemberName");
        return allMemberName;
    }

    public String getDefaultMemberName() {
        this.getType();
        // The "Measures" check is case-sensitive. A measures hierarchy, or one with no default
        // member ref child, gives null.
        if (!this.getType().equals("Measures")) {
            CSMetaDefaultMemberRef dmr = (CSMetaDefaultMemberRef)this.getFirstChildByType(CSMetaDefaultMemberRef.class);
            if (dmr != null) {

                String parentName = dmr.getDefaultMemberParentIdentifier();

                // A null or "NA" parent identifier gives the bare member name. Otherwise parent
                // and name are joined with a dot, so parent "P" and name "M" give "P.M".
                if (parentName == null || parentName.equals("NA"))
                    return dmr.getDefaultMemberName();
                else
                    return dmr.getDefaultMemberParentIdentifier() + "." + dmr.getDefaultMemberName();

            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public String getType() {
        if (type == null)
            type = this.captureAttribute("type");
        return type;
    }

    /**
     * Scans getLevels in order and returns the first level whose name equals the given one
     * exactly, or null if there is none.
     */
    public CSMetaLevel getLevel(String name) {
        CSMetaLevel[] levs = getLevels();
        for (int i = 0; i < levs.length; i++) {
            CSMetaLevel lev = levs[i];
            if (lev.getName().equals(name))
                return lev;
        }
        return null;
    }

    public CSMetaLevel[] getLevels() {
        if (levels == null) {
            levels = new ArrayList();
            int ct = getChildCount();
            for (int i = 0; i < ct; i++) {
                CSMetaObject obj = getChild(i);
                // Level refs are resolved against this hierarchy's parent, and levels defined
                // inline are added as they are; other children are ignored. Each call returns a
                // new array from the cached list.
                if (obj instanceof CSMetaLevelRef) {
                    CSMetaLevel lev = ((CSMetaLevelRef) obj).getLevel(getParent());
                    levels.add(lev);
                } else if (obj instanceof CSMetaLevel) {
                    levels.add(obj);
                }
            }

        }
        return (CSMetaLevel[])levels.toArray(new CSMetaLevel[0]);
    }

    public CSMetaDimension getDimension(CSMetaCube metaCube) {
        String dimName = getDimensionName();
        String dimSchema = getDimensionSchema();

        if (dimName == null)
            dimName = getName();
        if (dimSchema == null)
            dimSchema = getSchema();
        CSMetaMdSchema schema = getMdSchema();
        CSMetaObject parent = null;
        // A "public" category (any case) resolves under the common cube model, any other under the
        // given cube's parent. The lookup keys are class, schema, name, parent name and parent
        // class.
        if (getDimensionCategory().toLowerCase().equals("public"))
            parent = schema.getCommonCubeModel();
        else {
            parent = metaCube.getParent();
        }

        CSMetaDimension dim = (CSMetaDimension)
                getMdSchema().get(CSMetaDimension.class, dimSchema, dimName, parent.getName(), parent.getClass());

        return dim;
    }

}
