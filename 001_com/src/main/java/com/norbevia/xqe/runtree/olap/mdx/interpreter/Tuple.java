/*
 * Represents one point of a cube as an array of members, with at most one member per hierarchy, or
 * per dimension when the cube lacks multiple-hierarchy support. Lookup, removal, retention,
 * comparison and XML output all work over that array. The checking constructors call
 * checkDimensionality, which maps each member to a cube-specific ordinal and uses a bit set of
 * longs to reject a repeated ordinal; getDimensionality uses the same mapping to return the
 * ordinals themselves. Whether ordinals come from hierarchies or from dimensions is decided by
 * multipleHierarchySupport, which reads the set cube or else the first member's cube. The hash
 * code and the calculated-member flag are cached in fields, and addMember, replaceMember and
 * setMembers reset the hash through recalcHashcode.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.data.IXmlSerializable;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.SingleHierarchySimpleTupleList;
import com.norbevia.xqe.runtree.olap.mdx.metadata.AggregateMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.NullMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.ROLAPSecurityPaddingMemberProxy;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Tuple contains a list of members, in which no hierarchy should be
 * repeated.
 */
public class Tuple implements ITuple, Comparable<Object>, IXmlSerializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Bits per long in the seen bit sets: ordinal i lives in word i / 64 at bit i % 64.
     */
    private static final int LONG_BIT_COUNT = 64;

    /**
     * Twenty words of 64 bits give bit sets for ordinals 0 through 1279; a higher ordinal would
     * index past the seen array.
     */
    private static final int MAX_LONGS_FOR_DIMENSIONALITY = 20;

    //using prime numbers to as recommended in Bloch, "Effective Java"
    private static final int HASHCODE_PRIME_1 = 17;

    /**
     * hashCode() folds the members as h = 37 * h + memberHash, starting from 17.
     */
    private static final int HASHCODE_PRIME_2 = 37;

    // Members of this tuple, one per dimension or hierarchy
    private IMember[] members;

    /**
     * Cached result of the calculated-member scan; it only means something once checkedForCalc is
     * true.
     */
    private boolean containsCalculation;

    /**
     * Set by containsCalculation() and getTupleType(), so that later calls reuse
     * containsCalculation instead of scanning the members again.
     */
    private boolean checkedForCalc;

    /**
     * -1 means not yet computed: hashCode() fills it lazily and recalcHashcode() puts -1 back.
     */
    private int hashCode;

    // Dimensions registered as current-member dimensions
    private HashSet<IDimension> currentMemberDimensions;

    /**
     * Bit flags that getTupleType() ORs together, and that the static contains* helpers test one
     * at a time. For example, a tuple holding a NullMember and a calculated member yields 0x01 |
     * 0x04 = 0x05.
     */
    public static final int TUPLE_CONTAINS_ALLREGULAR_MEMBERS = 0x00;

    public static final int TUPLE_CONTAINS_NULL_MEMBER = 0x01;

    public static final int TUPLE_CONTAINS_PADDING_MEMBER = 0x02;

    public static final int TUPLE_CONTAINS_CALCULATED_MEMBER = 0x04;

    /**
     * creates a tuplelist, based on the input array of members
     *
     * @param members
     */
    public static ITupleList createTupleList(IMember[] members)
    {
        return SingleHierarchySimpleTupleList.construct(members);
    }

    /**
     * creates an array of tuples, where each tuple contains one member. Each
     * tuple represents a point
     */
    public static Tuple[] createTuplePerMember(IMember[] members)
    {
        // Each tuple is built with checking off, since a single member cannot repeat a hierarchy.
        Tuple[] tuples = new Tuple[members.length];
        for (int i = 0; i < members.length; i++)
        {
            tuples[i] = new Tuple(members[i]);
        }
        return tuples;
    }

    // cube that these members are from
    private ICube cube;

    public Tuple()
    {
        // An empty tuple has nothing to check, so dimensionality checking is off.
        this(new IMember[] {}, false);
    }

    public Tuple(IMember mem)
    {
        this(new IMember[] { mem }, false);
    }

    public Tuple(IMember mem, ICube c)
    {
        this(new IMember[] { mem }, false, c);
    }

    public Tuple(Tuple clone)
    {
        // The array is copied, so replaceMember or setMembers on either tuple does not write into
        // the other; the member objects themselves are shared. The cached flags and hash stay
        // valid because the members are the same.
        members = new IMember[clone.members.length];
        System.arraycopy(clone.members, 0, members, 0, members.length);
        containsCalculation = clone.containsCalculation;
        checkedForCalc = clone.checkedForCalc;
        hashCode = clone.hashCode;
    }

    /**
     * Dimensionality is checked.
     *
     * @param m
     */
    public Tuple(IMember[] m)
    {
        this(m, true, null);
    }

    /**
     * Dimensionality is checked.
     *
     * @param m
     * @param c the cube this Tuple is for
     */
    public Tuple(IMember[] m, ICube c)
    {
        this(m, true, c);
    }

    /*
     * This constructor can be used to skip dimensionality checks
     */
    public Tuple(IMember[] m, boolean checkTuple)
    {
        this(m, checkTuple, null);
    }

    /*
     * This constructor can be used to skip dimensionality checks
     */
    public Tuple(IMember[] m, boolean checkTuple, ICube c)
    {
        cube = c;
        // Start with no cached hash, since the members are new.
        hashCode = -1;
        // The caller's array is kept as given, not copied.
        members = m;
        if (checkTuple)
        {
            // Throws InterpreterRuntimeException if two members map to the same hierarchy or
            // dimension ordinal.
            checkDimensionality();
        }
    }

    public void addCurrentMemberDimension(IDimension d)
    {
        // The set is created on first use; adding a dimension twice leaves one entry.
        if (currentMemberDimensions == null)
        {
            currentMemberDimensions = new HashSet<IDimension>();
        }
        currentMemberDimensions.add(d);
    }

    public void addCurrentMemberDimensions(IDimension[] ds)
    {
        if (currentMemberDimensions == null)
        {
            currentMemberDimensions = new HashSet<IDimension>();
        }
        currentMemberDimensions.addAll(Arrays.asList(ds));
    }

    public Dimension[] getCurrentMemberDimensions()
    {
        if (currentMemberDimensions == null)
        {
            // Never registering a dimension gives an empty array rather than null. The toArray
            // call into Dimension[] needs every registered dimension to be a Dimension instance.
            return new Dimension[] {};
        }
        return currentMemberDimensions.toArray(new Dimension[] {});
    }

    public boolean containsNullMember()
    {
        for (int i = 0; i < members.length; i++)
        {
            if (members[i] != null && members[i] instanceof NullMember)
            {
                return true;
            }
        }
        return false;
    }

    public int getTupleType()
    {
        // Null and padding flags are recomputed on every call. Calculated members are only
        // searched for while no earlier scan has run; after that, the cached containsCalculation
        // decides the flag. Because of the else-if chain, a member that is a NullMember or a
        // padding proxy is not also tested for being calculated.
        int tupleType = TUPLE_CONTAINS_ALLREGULAR_MEMBERS;
        for (int i = 0; i < members.length; i++)
        {
            if (members[i] instanceof NullMember)
            {
                tupleType |= TUPLE_CONTAINS_NULL_MEMBER;
            }
            else if (members[i] instanceof ROLAPSecurityPaddingMemberProxy)
            {
                tupleType |= TUPLE_CONTAINS_PADDING_MEMBER;
            }
            else if (!(checkedForCalc || containsCalculation)
                     && members[i] != null && members[i].isCalculatedMember())
            {
                containsCalculation = true;
            }
        }

        if (containsCalculation)
        {
            tupleType |= TUPLE_CONTAINS_CALCULATED_MEMBER;
        }
        // Marks the calculation scan done, so containsCalculation() returns the cached value from
        // now on.
        checkedForCalc = true;
        return tupleType;
    }

    public static boolean containsNullMember(int tupleType)
    {
        return (tupleType & TUPLE_CONTAINS_NULL_MEMBER) != 0;
    }

    public static boolean containsPaddingMember(int tupleType)
    {
        return (tupleType & TUPLE_CONTAINS_PADDING_MEMBER) != 0;
    }

    public static boolean containsCalculatedMember(int tupleType)
    {
        return (tupleType & TUPLE_CONTAINS_CALCULATED_MEMBER) != 0;
    }

    public static boolean containsAllRegularMember(int tupleType)
    {
        // True only when no flag bit is set at all.
        return tupleType == TUPLE_CONTAINS_ALLREGULAR_MEMBERS;
    }

    public boolean containsNullTag()
    {
        for (int i = 0; i < members.length; i++)
        {
            // Only calculated members can carry the nullTag property; the cast relies on
            // isCalculatedMember() implying CalculatedMember.
            if (members[i] != null && members[i].isCalculatedMember())
            {
                CalculatedMember cm = (CalculatedMember)members[i];
                Boolean isNullTag = (Boolean)cm.getProperty("nullTag");
                // An absent property (null) counts as false.
                if (isNullTag != null && isNullTag)
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o)
    {
        // Tuples are equal when their member arrays are equal element by element in the same
        // order: the same members in a different order are not equal. The cube and the
        // current-member dimensions are ignored.
        if (this == o)
        {
            return true;
        }
        else if (!(o instanceof ITuple))
        {
            return false;
        }

        Tuple tuple = (Tuple)o;

        if (!Arrays.equals(this.members, tuple.members))
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        if (this.hashCode == -1)
        {
            // Example: two members with hashes 5 and 9 give 17 * 37 + 5 = 634, then 634 * 37 + 9 =
            // 23467.
            this.hashCode = HASHCODE_PRIME_1;

            for (int i = 0; i < members.length; i++)
            {
                this.hashCode = HASHCODE_PRIME_2 * this.hashCode
                                + this.members[i].hashCode();
            }
        }
        return this.hashCode;
    }

    /**
     * Invalidates the cached hash code so that it is recomputed on next use.
     */
    public void recalcHashcode()
    {
        hashCode = -1;
    }

    public void removeCurrentMemberDimensions()
    {
        // Replaces the set with an empty one rather than null, so getCurrentMemberDimensions()
        // keeps returning an empty array.
        currentMemberDimensions = new HashSet<IDimension>();
    }

    /**
     * Returns a new tuple without the specified dimension
     */
    @Override
    public ITuple remove(IDimension d)
    {
        // Only this tuple's cached hash is cleared. The result is built unchecked because dropping
        // members cannot create a repeat, and it shares this tuple's cube.
        recalcHashcode();
        ArrayList<IMember> mems = new ArrayList<IMember>();
        for (int i = 0; i < members.length; i++)
        {
            if (!members[i].getDimension().equals(d))
            {
                mems.add(members[i]);
            }
        }
        return new Tuple(mems.toArray(new IMember[mems.size()]), false, cube);
    }

    /**
     * Returns a new tuple without the specified hierarchy
     */
    @Override
    public ITuple remove(IHierarchy h)
    {
        recalcHashcode();
        ArrayList<IMember> mems = new ArrayList<IMember>();
        for (int i = 0; i < members.length; i++)
        {
            // Null members are dropped from the result, along with the members of hierarchy h.
            if (members[i] != null && !members[i].getHierarchy().equals(h))
            {
                mems.add(members[i]);
            }
        }
        return new Tuple(mems.toArray(new IMember[mems.size()]), false, cube);
    }

    public boolean containsCalculation()
    {
        if (!checkedForCalc)
        {
            // Stops at the first calculated member, and records that the scan was done whatever
            // its outcome.
            for (int i = 0; i < members.length; i++)
            {
                if (members[i] != null && members[i].isCalculatedMember())
                {
                    containsCalculation = true;
                    break;
                }
            }
            checkedForCalc = true;
        }
        return containsCalculation;
    }

    public boolean containsMeasure()
    {
        for (int i = 0; i < members.length; i++)
        {
            if (members[i] != null && members[i].isMeasure())
            {
                return true;
            }
        }
        return false;
    }

    public ArrayList<AggregateMember> getAggregateMembers()
    {
        ArrayList<AggregateMember> aggregateMembers =
            new ArrayList<AggregateMember>();
        for (int i = 0; i < members.length; i++)
        {
            // The isAggregateMember() test gates the cast to AggregateMember; the result keeps the
            // tuple order.
            if (members[i] instanceof CalculatedMember && ((CalculatedMember)members[i]).isAggregateMember())
            {
                aggregateMembers.add((AggregateMember)members[i]);
            }
        }
        return aggregateMembers;
    }

    /**
     * Returns the index of the member in this tuple that from the given
     * hierarchy, -1 if it is not found
     */
    public int getHierarchyIndex(IHierarchy h)
    {
        // Returns the first matching position; under the one-member-per-hierarchy rule there is at
        // most one.
        for (int i = 0; i < members.length; i++)
        {
            IMember member = members[i];
            if (member != null && member.getHierarchy().equals(h))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the member in this tuple that from the given
     * dimension, -1 if it is not found
     */
    public int getDimensionIndex(IDimension d)
    {
        for (int i = 0; i < members.length; i++)
        {
            IMember member = members[i];
            if (member != null && member.getDimension().equals(d))
            {
                return i;
            }
        }
        return -1;
    }

    public void addMember(IMember m)
    {
        recalcHashcode();

        // The member to replace is found by hierarchy when the cube supports multiple hierarchies,
        // and by dimension otherwise. Replacing keeps one member per hierarchy or dimension. On an
        // empty tuple multipleHierarchySupport() is false, so the dimension lookup returns -1 and
        // the member is appended.
        int idx = 0;
        if (multipleHierarchySupport())
        {
            idx = getHierarchyIndex(m.getHierarchy());
        }
        else
        {
            idx = getDimensionIndex(m.getDimension());
        }

        if (idx >= 0)
        {
            replaceMember(idx, m);
        }
        else
        {
            // Grows the array by exactly one slot and appends m at the end; no dimensionality
            // check is run here.
            IMember[] temp = new IMember[members.length + 1];
            for (int i = 0; i < members.length; i++)
            {
                temp[i] = members[i];
            }
            temp[members.length] = m;
            members = temp;
        }
    }

    public void replaceMember(int index, IMember m)
    {
        recalcHashcode();
        // Writes into the shared members array; the new member's hierarchy is not checked against
        // the old one.
        members[index] = m;
    }

    /**
     * Create a tuple which does not contain a NullMember
     *
     * @return the current tuple if the tuple does not contain NullMember;
     *         otherwise, returns a NullMember-free tuple
     */
    public Tuple removeNullMembers()
    {
        // When there is no NullMember, this very object is returned, so callers cannot count on
        // getting a new tuple.
        Tuple whereTuple = this;

        if (whereTuple.containsNullMember())
        {
            ArrayList<IMember> whereMembers = new ArrayList<IMember>();

            int sz = whereTuple.size();
            for (int k = 0; k < sz; k++)
            {
                IMember m = whereTuple.getMember(k);

                if (!(m instanceof NullMember))
                {
                    whereMembers.add(m);
                }
            }

            IMember[] newWhereTuple = whereMembers.toArray(new IMember[0]);
            // The reduced tuple is rebuilt with dimensionality checking on, and it keeps this
            // tuple's cube.
            whereTuple = new Tuple(newWhereTuple, this.cube);
        }
        return whereTuple;
    }

    /**
     * Ensures there are no two members that belong to the same Hierarchy in
     * this tuple
     *
     * @throws InterpreterRuntimeException if there are two members that have
     *             the same hierarchy index
     */
    private void checkDimensionality()
    {
        // create data structure with a bit for every Hierarchy
        long[] seen = new long[MAX_LONGS_FOR_DIMENSIONALITY]; // each bit is a
                                                              // different
                                                              // hierarchy
        if (members.length > 0)
        {
            // The first member is read without a null test. When a cube is set, its ordinal always
            // comes from the cube-specific lookup, whereas later members in multi-hierarchy mode
            // use that lookup only for shared ROLAP hierarchies. In dimension mode, every member
            // uses the cube-specific index whenever a cube is set.
            int hierCubeIndex = 0;
            if (multipleHierarchySupport())
            {
                Hierarchy h = (Hierarchy)members[0].getHierarchy();
                if (cube != null)
                {
                    hierCubeIndex = h.getOrdinal(cube.getName());
                }
                else
                {
                    hierCubeIndex = h.getOrdinal();
                }
            }
            else
            {
                Dimension d = (Dimension)members[0].getDimension();
                if (cube != null)
                {
                    hierCubeIndex = d.getIndex(cube.getName());
                }
                else
                {
                    hierCubeIndex = d.getIndex();
                }
            }

            // need to add next hierarchy to list
            seen[(hierCubeIndex / LONG_BIT_COUNT)] =
                (1L << hierCubeIndex % LONG_BIT_COUNT);
        }

        // Null members after the first are skipped and leave no bit set.
        for (int i = 1; i < members.length; i++)
        {
            IMember mem = members[i];

            if (mem != null)
            {
                int hierCubeIndex = 0;
                if (multipleHierarchySupport())
                {
                    Hierarchy h = (Hierarchy)mem.getHierarchy();
                    if (cube != null && h instanceof IROLAPHierarchy
                        && ((IROLAPHierarchy)h).isShared())
                    {
                        hierCubeIndex = ((IROLAPHierarchy)h).getOrdinal(cube.getName());
                    }
                    else
                    {
                        hierCubeIndex = h.getOrdinal();
                    }
                }
                else
                {
                    Dimension d = (Dimension)mem.getDimension();
                    if (cube != null)
                    {
                        hierCubeIndex = d.getIndex(cube.getName());
                    }
                    else
                    {
                        hierCubeIndex = d.getIndex();
                    }
                }

                // Example: ordinal 70 tests word 70 / 64 = 1 at bit 70 % 64 = 6. A later member
                // with ordinal 70 finds that bit already set and throws, naming its hierarchy.
                if ((seen[hierCubeIndex / LONG_BIT_COUNT]
                     & (1L << (hierCubeIndex % LONG_BIT_COUNT))) > 0)
                {
                    // previously saw member of this Hierarchy
                    throw new InterpreterRuntimeException("X01442",
                                                          new String[] { ((Hierarchy)mem.getHierarchy()).getName() });
                }

                // add this hierarchy to the seen list
                seen[hierCubeIndex / LONG_BIT_COUNT] =
                    (seen[hierCubeIndex / LONG_BIT_COUNT] | (1L << (hierCubeIndex % LONG_BIT_COUNT)));
            }
        }
    }

    /**
     * @return whether the cube of this tuple supports multiple hierarchies
     */
    public boolean multipleHierarchySupport()
    {
        // An empty tuple reports false, which makes addMember look members up by dimension.
        if (members.length == 0)
        {
            return false;
        }

        Cube dimCube;
        if (cube != null)
        {
            // An explicitly set cube takes precedence over the first member's cube; either one
            // must be a Cube instance for the cast.
            dimCube = (Cube)cube;
        }
        else
        {
            dimCube = (Cube)members[0].getDimension().getCube();
        }
        return dimCube.multipleHierarchySupport();
    }

    /**
     * @return An Array of indexes in the dimension/hierarchy index numbers
     * @throws InterpreterRuntimeException if there are two members that have
     *             the same hierarchy index
     */
    public int[] getDimensionality() throws InterpreterRuntimeException
    {
        // The same bit-set scheme as checkDimensionality, but the ordinal of every member is also
        // recorded in the returned array.
        long[] seen = new long[MAX_LONGS_FOR_DIMENSIONALITY]; // each
                                                              // bit
                                                              // is
                                                              // a
                                                              // different
                                                              // hierarchy
        int[] dimensionality = new int[members.length];

        if (members.length > 0)
        {
            int index;
            // need to add next hierarchy to list
            if (multipleHierarchySupport())
            {
                Hierarchy h = (Hierarchy)members[0].getHierarchy();
                if (cube != null)
                {
                    index = h.getOrdinal(cube.getName());
                }
                else
                {
                    index = h.getOrdinal();
                }
            }
            else
            {
                Dimension d = (Dimension)members[0].getDimension();
                if (cube != null)
                {
                    index = d.getIndex(cube.getName());
                }
                else
                {
                    index = d.getIndex();
                }
            }

            seen[(index / LONG_BIT_COUNT)] = (1L << (index % LONG_BIT_COUNT));
            // The result runs parallel to members and is not sorted: members with ordinals 3 then
            // 0 give [3, 0].
            dimensionality[0] = index;
        }

        for (int i = 1; i < members.length; i++)
        {
            int index;
            if (multipleHierarchySupport())
            {
                Hierarchy h = (Hierarchy)members[i].getHierarchy();
                // Only a shared ROLAP hierarchy uses the cube-specific ordinal for members after
                // the first; other hierarchies use their plain ordinal.
                if (h instanceof IROLAPHierarchy && ((IROLAPHierarchy)h).isShared() && (cube != null))
                {
                    index = ((IROLAPHierarchy)h).getOrdinal(cube.getName());
                }
                else
                {
                    index = h.getOrdinal();
                }
            }
            else
            {
                Dimension d = (Dimension)members[i].getDimension();
                if (cube != null)
                {
                    index = d.getIndex(cube.getName());
                }
                else
                {
                    index = d.getIndex();
                }
            }

            if ((seen[(index / LONG_BIT_COUNT)]
                 & (1L << (index % LONG_BIT_COUNT))) > 0)
            {
                // previously saw member of this Hierarchy
                if (multipleHierarchySupport())
                {
                    // In multi-hierarchy mode the error names the repeated hierarchy; otherwise it
                    // names the dimension.
                    throw new InterpreterRuntimeException("X01442",
                                                          new String[] { ((Hierarchy)members[i].getHierarchy()).getName() });
                }
                throw new InterpreterRuntimeException("X01442",
                                                      new String[] { ((Dimension)members[i].getDimension()).getName() });
            }

            // add this hierarchy to the seen list
            seen[(index / LONG_BIT_COUNT)] =
                (seen[(index / LONG_BIT_COUNT)] | (1L << (index % LONG_BIT_COUNT)));
            dimensionality[i] = index;
        }

        return dimensionality;
    }

    @Override
    public IDimension[] getDimensions()
    {
        // Parallel to members: a null member leaves a null slot. The cast requires every member's
        // dimension to be a Dimension.
        Dimension[] result = new Dimension[members.length];
        for (int i = 0; i < result.length; i++)
        {
            if (members[i] != null)
            {
                result[i] = (Dimension)members[i].getDimension();
            }
        }
        return result;
    }

    @Override
    public int size()
    {
        return members.length;
    }

    @Override
    public IMember getMember(int index)
    {
        return members[index];
    }

    @Override
    public boolean contains(IMember m)
    {
        for (int i = 0; i < members.length; i++)
        {
            if (members[i] != null && members[i].equals(m))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean contains(ITuple t)
    {
        // True when every member of t equals some member here, wherever it sits, so an empty t is
        // always contained.
        IMember[] tupleMembers = t.getMembers();
        for (int i = 0; i < tupleMembers.length; i++)
        {
            boolean found = false;
            IMember m = tupleMembers[i];
            for (int j = 0; j < members.length; j++)
            {
                if (members[j] != null && members[j].equals(m))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                return false;
            }
        }
        return true;
    }

    public Tuple retain(Dimension[] dims)
    {
        ArrayList<IMember> mems = new ArrayList<IMember>();
        // With multiple hierarchies, every member whose dimension is listed is kept in tuple
        // order, so one dimension can contribute several members. Otherwise, at most one member
        // per listed dimension is taken, in the order of dims. Both results are built with
        // dimensionality checking on.
        if (multipleHierarchySupport())
        {
            for (IMember mem : members)
            {
                for (IDimension dim : dims)
                {
                    if (mem.getDimension().equals(dim))
                    {
                        mems.add(mem);
                        break;
                    }
                }
            }
            return new Tuple(mems.toArray(new IMember[mems.size()]), cube);
        }

        for (int i = 0; i < dims.length; i++)
        {
            IMember member = getMember(dims[i]);
            if (member != null)
            {
                mems.add(member);
            }
        }
        return new Tuple(mems.toArray(new IMember[mems.size()]), cube);
    }

    /**
     * Returns a new tuple that contains only members from the specific
     * hierarchies
     *
     * @param hiers Hierarchies to retain
     * @return Tuple with members in the order of the given hierarchies
     * @throws InterpreterException if there are two members with the same
     *             Hierarchy
     */
    public Tuple retain(IHierarchy[] hiers) throws InterpreterException
    {
        ArrayList<IMember> mems = new ArrayList<IMember>();
        // The result follows the order of hiers. A hierarchy listed twice finds the same member
        // twice and throws; the result is otherwise built unchecked.
        for (int i = 0; i < hiers.length; i++)
        {
            IMember member = getMember(hiers[i]);
            if (member != null)
            {
                if (mems.contains(member))
                {
                    throw new InterpreterRuntimeException("X01442",
                                                          new String[] { hiers[i].getName() });
                }
                mems.add(member);
            }
        }
        return new Tuple(mems.toArray(new IMember[mems.size()]), false, cube);
    }

    @Override
    public IMember getMember(IDimension d)
    {
        IMember result = null;

        boolean found = false;
        int i = 0;
        // A linear scan that stops at the first non-null member of dimension d; it returns null
        // when there is none.
        while (i < members.length && !found)
        {
            if (members[i] != null && members[i].getDimension().equals(d))
            {
                found = true;
            }
            else
            {
                i++;
            }
        }
        if (found)
        {
            result = members[i];
        }
        return result;
    }

    @Override
    public IMember getMember(IHierarchy h)
    {
        IMember result = null;

        boolean found = false;
        int i = 0;
        // Like getMember(IDimension), but it matches on the member's hierarchy.
        while (i < members.length && !found)
        {
            if (members[i] != null && members[i].getHierarchy().equals(h))
            {
                found = true;
            }
            else
            {
                i++;
            }
        }
        if (found)
        {
            result = members[i];
        }
        return result;
    }

    @Override
    public boolean contains(IDimension d)
    {
        // Null slots never match, so a tuple of only nulls contains no dimension.
        return (getMember(d) != null);
    }

    @Override
    public boolean contains(IHierarchy h)
    {
        return (getMember(h) != null);
    }

    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append("("); //$NON-NLS-1$
        // Members are joined by ", " inside parentheses: two members give "(a, b)", and an empty
        // tuple gives "()".
        if (members.length > 0)
        {
            buffer.append(members[0].toString());
        }
        for (int i = 1; i < members.length; i++)
        {
            buffer.append(", "); //$NON-NLS-1$
            buffer.append(members[i].toString());
        }
        buffer.append(")"); //$NON-NLS-1$
        String s = buffer.toString();

        return s;
    }

    /**
     * Compares the members of both Tuples by unique name, hierarchy by
     * hierarchy. If all compared members match, the Tuple with more members
     * is greater; if both have the same length, 0 is returned.
     */
    @Override
    public int compareTo(Object o)
    {
        Tuple t1 = this;
        // The argument must be a Tuple, or the cast throws ClassCastException.
        Tuple t2 = (Tuple)o;

        IMember[] mems1 = t1.getMembers();
        IMember[] mems2 = t2.getMembers();

        int compare = 0;
        for (int i = 0; (compare == 0) && (i < mems1.length)
                        && (i < mems2.length); i++)
        {
            IMember m1 = mems1[i];
            // The counterpart in t2 is found by hierarchy, not by position. When t2 has no member
            // of that hierarchy, the position is skipped and the comparison stays 0.
            IMember m2 = t2.getMember(m1.getHierarchy()); // Assumption is that
                                                          // we are only
                                                          // concerned with
                                                          // similar tuples
            if (m1 != null && m2 != null)
            {
                // compares the members as strings
                compare = m1.getUniqueName().compareTo(m2.getUniqueName());

            }
        }

        // If tuples match for all members, then the one with the longer Tuple
        // is the greater one...
        if (compare == 0)
        {
            // Example: (A) against (A, B) matches on A and then returns -1.
            if (mems1.length > mems2.length)
            {
                compare = 1;
            }
            else if (mems1.length < mems2.length)
            {
                compare = -1;
            }
        }
        return compare;
    }

    @Override
    public IMember[] getMembers()
    {
        // Returns the internal array itself: a caller's writes change this tuple without resetting
        // the cached hash.
        return members;
    }

    @Override
    public IHierarchy[] getHierarchies()
    {
        IHierarchy[] result = new IHierarchy[members.length];
        for (int i = 0; i < result.length; i++)
        {
            if (members[i] != null)
            {
                result[i] = members[i].getHierarchy();
            }
        }
        return result;
    }

    @Override
    public void toXML(XMLWriter xmlWriter)
    {
        String memberTag = "Tuple";
        // Writes a Tuple element with each member's own XML nested inside it, in tuple order.
        xmlWriter.beginElement(memberTag, -1);
        for (int idx = 0; idx < size(); ++idx)
        {
            IMember member = getMember(idx);
            member.toXML(xmlWriter);
        }
        xmlWriter.endElement();
    }

    @Override
    public Object copy()
    {
        // A deep copy: each non-null member is replaced by its copy(), null slots stay null, the
        // cube is shared, and no dimensionality check is run.
        IMember[] memberArray = new IMember[members.length];
        for (int i = 0; i < members.length; i++)
        {
            if (null == members[i])
            {
                memberArray[i] = null;
            }
            else
            {
                memberArray[i] = (IMember)members[i].copy();
            }
        }
        return new Tuple(memberArray, false, cube);
    }

    /**
     * Warning: overwrites the members of this tuple in place.
     *
     * Only use when tuple is definitely not being used elsewhere.
     */
    public void setMembers(IMember[] sourceMembers)
    {
        // sourceMembers must be no longer than the current array. A shorter source overwrites only
        // the leading slots and leaves the rest in place.
        System.arraycopy(sourceMembers, 0, members, 0, sourceMembers.length);
        recalcHashcode();
    }

    public static boolean containsCalculation(IMember[] members)
    {
        // Unlike the instance method, this has no null test and no caching, so every element must
        // be non-null.
        for (int i = 0; i < members.length; i++)
        {
            if (members[i].isCalculatedMember())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the index of the measure in the Tuple.
     *
     * @param tuple Tuple from which the measure index is desired
     * @param throwIfNotFound a flag saying whether to throw exception if the measure not found
     * @return the measureIndex or throws an exception if the measure is not found and throwIfNotFound is true
     */
    public static int getMeasureIndex(ITuple tuple,
                                      boolean throwIfNotFound)
    {
        int measureIndex = -1;
        IMember[] mbrs = tuple.getMembers();
        // Returns the first measure found, or -1 when there is none and throwIfNotFound is false.
        for (int i = 0; i < mbrs.length; i++)
        {
            if (mbrs[i].isMeasure())
            {
                measureIndex = i;
                break;
            }

        }
        if (measureIndex == -1 && throwIfNotFound)
        {
            // Thrown only when no member is a measure and the caller asked for an exception.
            throw new XQERuntimeException();
        }
        return measureIndex;
    }

    /**
     * Returns the cube of this tuple. If none was set, it is taken from the
     * first measure or non-shareable member.
     *
     * @throws UnsupportedOperationException if the cube cannot be determined
     */
    @Override
    public ICube getCube()
    {
        // A set cube is returned directly; a derived one is stored in the field, so the scan runs
        // only once.
        if (cube != null)
        {
            return cube;
        }

        if (members != null)
        {
            for (IMember member : members)
            {
                // Only a measure or a member of a non-shareable dimension ties the tuple to a
                // single cube; members of shareable dimensions are passed over.
                if (member != null
                    && (member.isMeasure() || !member.getDimension().isShareable()))
                {
                    cube = member.getDimension().getCube();
                    break;
                }
            }
        }
        if (cube == null)
        {
            // Reached when no cube was set and every member is null, or belongs to a shareable
            // dimension without being a measure.
            throw new UnsupportedOperationException("Could not determine cube for Tuple.");
        }
        return cube;
    }

    @Override
    public void setCube(ICube c)
    {
        cube = c;
    }
}
