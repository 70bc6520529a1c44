package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.MDXException;

import java.util.ArrayList;

/**
 * A level within one hierarchy; it holds the logical property names and the index of its
 * MEMBER_KEY property if one exists.
 */
public class Level implements ILevel, ICubeSymbol {
    private String name;
    private int dimNumber;
    private int generation;
    private int type;
    private int numMembers;
    /**
     * IPropertyName[] - array of IPropertyName objects each representing a logical property of the level. These
     * represent all logical properties of all physical member properties.
     */
    private IPropertyName[] propertyNames;

    /**
     * mMemberKeyPropertyIdx - If this level has a <level name>.MEMBER_KEY logical property, this will be set to the
     * index of the appropriate property name in the propertyNames array. Otherwise, this will be -1.
     */
    private int mMemberKeyPropertyIdx;

    /**
     * int[] - Array in same order as propertyNames, containing the types of each of the
     * properties.
     */
    private int[] propertyTypes;

    /**
     * Not set by the constructor; getDimension, getUniqueName and getMembers throw
     * NullPointerException until the owning hierarchy assigns it.
     */
    protected Hierarchy hierarchy;

    public Level(String name, int dimNumber, int gen, int type, int memberCount, String[] propNames, int[] propTypes) {
        this.name = name;
        this.dimNumber = dimNumber;
        this.generation = gen;
        this.type = type;
        this.numMembers = memberCount;
        this.propertyNames = new IPropertyName[propNames.length];
        // -1 marks that no MEMBER_KEY property was found.
        mMemberKeyPropertyIdx = -1;
        // If several names match, the last one wins.
        for (int i = 0; i < propNames.length; i++) {
            propertyNames[i] = new PropertyNameClient(propNames[i], this);
            // Look for a logical property of _this_ level named <level>.MEMBER_KEY
            try {
                // Only a property named after this level matches, e.g. level "City" needs
                // "City.MEMBER_KEY".
                if (propertyNames[i].getName().equals(name + ".MEMBER_KEY")) {
                    mMemberKeyPropertyIdx = i;
                }
            } catch (MDXException mdxe) {
                // Ignored; the property simply is not treated as the member key.
            }
        }
        // propTypes is kept as given and must follow the order of propNames; its length is not
        // checked.
        this.propertyTypes = propTypes;
    }

    /**
     * @see ILevel#getName()
     */
    public String getName() throws MDXException {
        return this.name;
    }
    /**
     * @see ILevel#getUniqueName()
     */
    public String getUniqueName() throws MDXException {
        // Builds on the dimension name, e.g. "[Time].[Year]", not on the hierarchy name.
        return getDimension().getUniqueName() + ".[" + getName() + "]";
    }
    /**
     * @see ILevel#getMembers(boolean)
     */
    public IMember[] getMembers(boolean includeCalculated) throws MDXException {
        Cube c = (Cube) getDimension().getCube();
        ArrayList memberList = new ArrayList();
        // Relation code 64 asks the cube for this level's members; calculated members are included
        // only when requested.
        c.getRelationsOf(getUniqueName(), 64, includeCalculated, memberList);
        // The array is of the concrete Member type, so every collected relation must be a Member
        // or toArray throws ArrayStoreException.
        Member[] members = new Member[memberList.size()];
        memberList.toArray(members);
        return members;
    }
    /**
     * @see ILevel#lookupMember(String)
     */
    public IMember lookupMember(String name) throws MDXException {
        // TODO: implement
        return null;
    }
    /**
     * @see ILevel#getType()
     */
    public int getType() throws MDXException {
        return this.type;
    }
    /**
     * @see ILevel#getHierarchy()
     */
    public IHierarchy getHierarchy() throws MDXException {
        return this.hierarchy;
    }
    /**
     * @see ILevel#getDimension()
     */
    public IDimension getDimension() throws MDXException {
        return this.hierarchy.getDimension();
    }
    /**
     * @see ILevel#getLevelNumber()
     */
    public int getLevelNumber() throws MDXException {
        return generation;
    }
    /**
     * @see ILevel#getCardinality()
     */
    public int getCardinality() throws MDXException {
        return numMembers;
    }
    /**
     * @see ILevel#getPropertyNames()
     */
    public IPropertyName[] getPropertyNames() throws MDXException {
        return propertyNames;
    }

    /**
     * @see ILevel#getMemberKeyPropertyName()
     */
    public String getMemberKeyPropertyName() throws MDXException {
        if (mMemberKeyPropertyIdx >= 0) {
            // Returns the full logical name, including the level prefix.
            return propertyNames[mMemberKeyPropertyIdx].getName();
        }
        else {
            return null;
        }
    }

    /**
     * @see ILevel#getPropertyTypes()
     */
    public int[] getPropertyTypes() throws MDXException {
        return propertyTypes;
    }

    /**
     * @see ILevel#getGeneration()
     */
    public int getGeneration() throws MDXException {
        return generation;
    }

    /**
     * @see ICubeSymbol#matchParentSymbols(String[], int)
     */
    public boolean matchParentSymbols(String[] symbols, int nextParentIdx) throws MDXException {
        // Same contract as Dimension.matchParentSymbols: the index counts the unmatched names that
        // remain above this level.
        if (nextParentIdx == 0) {
            // No parent so must be a match.
            return true;
        }
        // Validate our immediate parent it's either a hierarchy, dimension or cube
        if (getHierarchy().getName().equals(symbols[nextParentIdx - 1])) {
            return ((ICubeSymbol) this.getHierarchy()).matchParentSymbols(symbols, nextParentIdx - 1);
        }
        else if (getDimension().getName().equals(symbols[nextParentIdx - 1])) {
            return ((ICubeSymbol) this.getDimension()).matchParentSymbols(symbols, nextParentIdx - 1);
        }
        else if (getDimension().getCube().getName().equals(symbols[nextParentIdx - 1])) {
            ICubeSymbol parent = (ICubeSymbol) getDimension().getCube();
            return parent.matchParentSymbols(symbols, nextParentIdx - 1);
        }
        else {
            return false;
        }
    }

    /**
     * @see com.ibm.cubeservices.mdx.api.ILevel#isAllLevel()
     */
    public boolean isAllLevel() throws MDXException {
        throw new UnsupportedOperationException("Level.isAllLevel()");
    }
}
