/*
 * Holds the metadata of one cube dimension (name, ordinal, type, member count and hierarchy array)
 * and links each hierarchy back to itself so that child objects can climb to the cube. Unique
 * names are the name in brackets. Member listing is handed to the owning Cube. Cardinality,
 * default member and levels come from the first hierarchy, and matchParentSymbols checks a
 * qualified name against the cube above.
 */
package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.MDXException;

import java.util.ArrayList;

public class Dimension implements IDimension, ICubeSymbol {
    private String name;
    private int dimNumber;          // ordinal position within the cube
    /**
     * Index into hierarchies, used only by getDefaultHierarchy; a value outside the array makes
     * that call throw ArrayIndexOutOfBoundsException.
     */
    private int defaultHierarchy;
    private int dimensionType;
    private String defaultMemberName;
    private int memberCount;
    private Hierarchy[] hierarchies;

    /**
     * The constructor leaves this null, so getCube, getMembers and matchParentSymbols depend on it
     * being assigned before they run.
     */
    protected Cube cube;   // Allows fast access upwards through the object tree

    public Dimension(String name, int dimNumber, int defaultHierarchy, int dimType, int memberCount, String defaultMemberName, Hierarchy[] hier) {
        this.name = name;
        this.dimNumber = dimNumber;
        this.defaultHierarchy = defaultHierarchy;
        this.dimensionType = dimType;
        this.defaultMemberName = defaultMemberName;
        this.memberCount = memberCount;
        this.hierarchies = hier;
        // hier must be non-null. Setting each back-pointer lets Level.getDimension reach this
        // dimension through its hierarchy.
        for (int i = 0; i < hierarchies.length; i++)
            hierarchies[i].dimension = this;
    }

    /**
     * @see IDimension#getName()
     */
    public String getName() throws MDXException {
        return this.name;
    }
    /**
     * @see IDimension#getUniqueName()
     */
    public String getUniqueName() throws MDXException {
        return "[" + getName() + "]";
    }
    /**
     * @see IDimension#getCube()
     */
    public ICube getCube() throws MDXException {
        return this.cube;
    }

    /**
     * @see IDimension#getHierarchies()
     */
    public IHierarchy[] getHierarchies() throws MDXException {
        return this.hierarchies;
    }
    /**
     * @see IDimension#getDefaultHierarchy()
     */
    public IHierarchy getDefaultHierarchy() throws MDXException {
        return this.hierarchies[this.defaultHierarchy];
    }
    /**
     * @see IDimension#getMembers()
     */
    public IMember[] getMembers() throws MDXException {
        ArrayList memberList = new ArrayList();
        ((Cube)getCube()).getRelationsOf(getUniqueName(), 128, false, memberList);
        IMember[] members = new IMember[memberList.size()];
        memberList.toArray(members);
        return members;
    }
    /**
     * @see IDimension#getOrdinal()
     */
    public int getOrdinal() throws MDXException {
        return dimNumber;
    }
    /**
     * @see IDimension#getType()
     */
    public int getType() throws MDXException {
        return this.dimensionType;
    }
    /**
     * @see IDimension#getCardinality()
     */
    public long getCardinality() throws MDXException {
        // Reads the first hierarchy, not the one at defaultHierarchy; getDefaultMember and
        // getLevels below do the same.
        return this.hierarchies[0].getCardinality();
    }
    /**
     * @see IDimension#getDefaultMember()
     */
    public IMember getDefaultMember() throws MDXException {
        return this.hierarchies[0].getDefaultMember();
    }
    /**
     * @see IDimension#getLevels()
     */
    public ILevel[] getLevels() throws MDXException {
        return this.hierarchies[0].getLevels();
    }

    /**
     * Check if the symbols from parent down to the children match, starting with the top-most parent.
     */
    public boolean matchParentSymbols(String[] symbols, int nextParentIdx) throws MDXException {
        // nextParentIdx counts the symbols still to check, so symbols[nextParentIdx - 1] names the
        // immediate parent. For example, {"Sales", "Time"} with index 1 compares the cube name to
        // "Sales" and, if equal, recurses on the cube with 0, which returns true.
        if (nextParentIdx == 0) {
            // No parent symbols left to check
            return true;
        }
        else {
            // Validate our immediate parent
            if (this.getCube().getName().equals(symbols[nextParentIdx - 1])) {
                ICubeSymbol parent = (ICubeSymbol) this.getCube();
                return parent.matchParentSymbols(symbols, nextParentIdx - 1);
            }
            else {
                return false;
            }
        }
    }

}
