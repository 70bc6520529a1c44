/*
 * Holds one hierarchy's metadata and answers the IHierarchy queries from it. The constructor links
 * every given level back to this hierarchy. The dimension back-link is set later by the owning
 * dimension, and until then the methods that go through the dimension (dimension type, all and
 * default members, parent symbol matching) would dereference null. Member lookups pass a stored
 * unique name to the dimension's cube. Parent symbol matching walks a qualified name from right to
 * left, up through the dimension or the cube.
 */
package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.MDXException;

/**
 * A hierarchy node in the cube metadata tree; it owns its levels and links up to its dimension
 * through the dimension field, which the owning Dimension fills in.
 */
public class Hierarchy implements IHierarchy, ICubeSymbol {
    private String name;
    private String uniqueName;
    private int dimNumber;
    private int type;
    private int deployment;
    private int memberCount;
    private String defaultMemberName;
    private String allMemberName;
    private boolean isMeasure;
    private ICalcMember[] calcMembers;
    private Level[] levels;

    protected Dimension dimension;   // set by the owning dimension

    public Hierarchy(String name, String uniqueName, int dimNumber, int type, int deployment, int memberCount,
            String defaultMemberName, String allMemberName, boolean isMeasure, ICalcMember[] calcMembers, Level[] levels) {
        this.name = name;
        this.uniqueName = uniqueName;
        this.dimNumber = dimNumber;
        this.type = type;
        this.deployment = deployment;
        this.memberCount = memberCount;
        this.defaultMemberName = defaultMemberName;
        this.allMemberName = allMemberName;
        this.isMeasure = isMeasure;
        this.calcMembers = calcMembers;
        this.levels = levels;
        // Sets the package-visible back-link on each level. A null array or a null element throws
        // here.
        for (int i = 0; i < levels.length; i++)
            levels[i].hierarchy = this;
    }

    public String getName() throws MDXException {
        return name;
    }

    public String getUniqueName() throws MDXException {
        return uniqueName;
    }

    public IDimension getDimension() throws MDXException {
        return dimension;
    }

    public int getDimensionType() throws MDXException {
        return dimension.getType();
    }

    public int getHierarchyType() throws MDXException {
        return type;
    }

    public int getDeploymentType() throws MDXException {
        return deployment;
    }

    /**
     * The count is stored as an int and widened to the long that the interface returns.
     */
    public long getCardinality() throws MDXException {
        return memberCount;
    }

    public int getValueType() throws MDXException {
        // Always returns 0, because this class keeps no value type for a hierarchy.
        return 0;
    }

    public boolean isMeasure() throws MDXException {
        return isMeasure;
    }

    public ICalcMember[] getCalculatedMembers() {
        return calcMembers;
    }

    public ILevel[] getLevels() throws MDXException {
        return levels;
    }

    /**
     * The level whose number (generation) is levelNo, or null when the hierarchy has none.
     */
    public ILevel getLevel(int levelNo) throws MDXException {
        // A linear scan that returns the first level whose number matches. When two levels share a
        // number, the earlier one wins.
        for (int i = 0; i < levels.length; i++) {
            if (levels[i].getLevelNumber() == levelNo)
                return levels[i];
        }
        return null;
    }

    /**
     * Null when the hierarchy has no all member (the server sends an empty name).
     */
    public IMember getAllMember() throws MDXException {
        if (allMemberName == null || allMemberName.length() == 0)
            return null;
        // Resolves the stored name through the cube, so the dimension link must already be set.
        return dimension.getCube().lookupMember(allMemberName);
    }

    public IMember getDefaultMember() throws MDXException {
        if (defaultMemberName == null || defaultMemberName.length() == 0)
            return null;
        return dimension.getCube().lookupMember(defaultMemberName);
    }

    /**
     * The members of the top level.
     */
    public IMember[] getRootMembers() throws MDXException {
        // An empty level array gives an empty result rather than null.
        if (levels.length == 0)
            return new IMember[0];
        // Treats the first level as the top and asks it for members without calculated members.
        return levels[0].getMembers(false);
    }

    /**
     * The parts of symbols before nextParentIdx are the qualifiers still to check. Index 0 means
     * none are left, so the name matches. Otherwise the part just before must name the dimension
     * or the cube, and matching continues there one step to the left. For example, with
     * {"Sales","Products","Line"} and index 2, "Products" is compared with the dimension name, and
     * the dimension is then asked with index 1.
     */
    public boolean matchParentSymbols(String[] symbols, int nextParentIdx) throws MDXException {
        if (nextParentIdx == 0) {
            return true;
        }
        if (dimension.getName().equals(symbols[nextParentIdx - 1])) {
            return dimension.matchParentSymbols(symbols, nextParentIdx - 1);
        }
        else if (dimension.getCube().getName().equals(symbols[nextParentIdx - 1])) {
            // The cube is known here only by its interface, so it is cast to ICubeSymbol. A cube
            // that does not implement ICubeSymbol throws ClassCastException.
            return ((ICubeSymbol) dimension.getCube()).matchParentSymbols(symbols, nextParentIdx - 1);
        }
        return false;
    }
}
