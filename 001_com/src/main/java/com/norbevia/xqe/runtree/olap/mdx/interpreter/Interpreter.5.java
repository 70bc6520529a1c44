package com.norbevia.xqe.runtree.olap.mdx.interpreter;
import com.norbevia.xqe.ast.mdx.parser.MDXParserVisitorBase;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MemberOperations;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.NullMember;
import com.norbevia.xqe.runtree.olap.mdx.mockprovider.NoddyDimension;
import com.norbevia.xqe.runtree.olap.mdx.platform.Environment;
import com.norbevia.xqe.trace.XQELogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class Interpreter extends MDXParserVisitorBase
{
    private static XQELogger logger = CommonClassesFactory.createXQELogger("MDXEngine");
    private final InterpreterContext interpreterContext;

    public String getClassNameCode(String className)
    {
        // Names ending in TupleValue, ResultSet or MetaData, or their arrays, give "". Otherwise
        // the first matching suffix wins, and a name matching none is returned unchanged. Example:
        // "Member[]" gives "CMP_TYPEMEMBER", and "ResultSet" gives "".
        if (!className.endsWith("TupleValue") && !className.endsWith("TupleValue[]") &&
            !className.endsWith("ResultSet") && !className.endsWith("ResultSet[]") &&
            !className.endsWith("MetaData") && !className.endsWith("MetaData[]")) {
        if (className.endsWith("Set") || className.endsWith("Set[]")) {
            className = "CMP_TYPESET";
             } else if (className.endsWith("Tuple") || className.endsWith("Tuple[]")) {
            className = "CMP_TYPETUPLE";
             } else if (className.endsWith("Member") || className.endsWith("Member[]")) {
            className = "CMP_TYPEMEMBER";
             } else if (className.endsWith("Cube") || className.endsWith("Cube[]")) {
            className = "CMP_TYPECUBE";
             } else if (className.endsWith("Dimension") || className.endsWith("Dimension[]")) {
            className = "CMP_TYPEDIMENSION";
             } else if (className.endsWith("Hierarchy") || className.endsWith("Hierarchy[]")) {
            className = "CMP_TYPEHIERARCHY";
             } else if (className.endsWith("Level") || className.endsWith("Level[]")) {
            className = "CMP_TYPELEVEL";
             } else if (className.endsWith("String") || className.endsWith("String[]")) {
            className = "CMP_TYPESTRING";
             } else if (className.endsWith("Double") || className.endsWith("Double[]") ||
                       className.endsWith("Integer") || className.endsWith("Integer[]")) {
            className = "CMP_TYPENUMERIC";
             } else if (className.endsWith("CalculatedMember") || className.endsWith("CalculatedMember[]")) {
            className = "CMP_TYPECALCMEMBER";
             } else if (className.endsWith("NamedSet") || className.endsWith("NamedSet[]")) {
            className = "CMP_TYPENAMEDSET";
             }
        } else {
            className = "";
        }
        return className;
    }

    /**
     * Handle the Children function
     *
     * @param o A member, member array, dimension, current-member set or single-member tuple.
     * @return An array of child sets, one per member.
     * @throws InterpreterException if the argument is not of a supported type or the children cannot be read
     */
    private Object childrenFunction(Object o)
      throws InterpreterException
    {
        IMember mems[] = null;
        IDimension[] currentMemberDims = null;
        IHierarchy[] currentMemberHiers = null;

        try {
            if (o instanceof IMember[]) {
                mems = (IMember[]) o;

                // Current-member dimension and hierarchy are recorded only for more than one
                // member. They are taken from the first member and attached to every result set.
                if (mems.length > 1) {
                    currentMemberDims = new IDimension[] {mems[0].getDimension()};
                    currentMemberHiers = new IHierarchy[] {mems[0].getHierarchy()};
                }
            } else if (o instanceof IMember) {
                mems = new IMember[]{(IMember) o};
            } else if (o instanceof IDimension) {
                // Any IDimension passed here must be a Dimension, because of the cast.
                IMember m = ((Dimension) o).getDefaultMemberWithSecurity();
                mems = new IMember[]{m};
            } else if (o instanceof Set && ((Set)o).isCurrentMemberSet()) {
                mems = (IMember[]) Caster.cast(o, IMember[].class);
                currentMemberDims = ((Set)o).getCurrentMemberDimensions();
                currentMemberHiers = ((Set)o).getCurrentMemberHierarchies();
            } else if (o instanceof Tuple && ((Tuple) o).size() == 1) {
                Tuple tuple = (Tuple) o;
                mems = tuple.getMembers();
            } else {
                String classCode = getClassNameCode(o.getClass().getSimpleName());
                // Any other type, including a Tuple of more than one member, is reported as X01461
                // with the received type code and the expected member type.
                throw new InterpreterException("X01461", new String[] { classCode, "CMP_TYPEMEMBER" });
            }
        } catch (MetadataException e) {
            String classCode = getClassNameCode(o.getClass().getSimpleName());
            throw new InterpreterException("X01461", new String[] { classCode, "CMP_TYPEMEMBER" }, e);
        }

        // It's legal to pass in a set len>0 but one or more of the members may be in error...
        Set sets[] = new Set[mems.length];
        for (int i = 0; i < mems.length; i++) {
            IMember m = mems[i];

            // A member that fails security becomes a NullMember and yields an empty set, so sets
            // stays aligned index for index with mems.
            if (MemberOperations.applySecurityToMember(m, interpreterContext) == null) {
                m = NullMember.getNullMember(m);
            }

            if (m instanceof NullMember) {
                sets[i] = new Set(new Tuple[0]);
            } else {
                IMember childMems[];
                try {

                    List<IMember> children = MemberOperations.getChildrenOp((IMemberCubics) m, false, interpreterContext);
                    childMems = children.toArray(new IMember[0]);
                } catch (MetadataException e) {
                    // One failing children lookup aborts the whole call, not just its own entry.
                    throw new InterpreterException("X01493", new String[] { m.getUniqueName(), e.toString() }, e);
                }

                Tuple t[] = new Tuple[childMems.length];
                for (int j = 0; j < childMems.length; j++) {
                    t[j] = new Tuple(new IMember[] { childMems[j] });
                }

                sets[i] = new Set(t);
            }

            if (currentMemberDims != null) {
                sets[i].addCurrentMemberDimensions(currentMemberDims);
            }

            if (currentMemberHiers != null) {
                sets[i].addCurrentMemberHierarchies(currentMemberHiers);
            }
        }

        return sets;
    }


    /**
     * Appends the members and their children into the member array.
     * This recursive method appends the member m and the subtree beneath
     * the member m to the members array.  It also adds any calculated
     * members associated with the member m to the members array.
     * iNext is the index of the member following m; the index of the first
     * member not yet appended is returned.
     */
    private int appendOne(IMember m, IMember[] mems, int iNext,
            ArrayList<IMember> memArrayList,
            HashMap<IMember, ArrayList<CalculatedMember>> parentToCalcMembers,
            boolean appendCalcs)
    {
        // mems must list every member before its descendants, with each subtree in one contiguous
        // run. Parent links are compared by reference, so the members must be the same instances.
        // Example: for [A, A1, A2, B], with A1 and A2 under A and calculated member C under A, the
        // output is A, A1, A2, C, B, and the call for A returns 3.
        final IMember parent = m.getParent();

        memArrayList.add(m);

        // This consumes every following member whose parent is m. Grandchildren are consumed
        // inside the recursive call for their own parent.
        while (iNext < mems.length)
        {
            IMember mNext = mems[iNext];
            IMember nextParent = mNext.getParent();
            if (nextParent != m)
            {
               break;
            }

            iNext = appendOne(mNext, mems, iNext + 1,
                    memArrayList, parentToCalcMembers, true);
        }

        // If the next member is a sibling of member m, stop here.
        if (iNext < mems.length) {
            IMember nextMember = mems[iNext];
            if (nextMember.getParent() == parent) {
                // A leaf member that is followed by a sibling gets its own calculated children
                // placed directly after it.
                if (m.getChildrenCardinality() == 0 &&
                        appendCalcs &&
                        parentToCalcMembers.containsKey(m))
                {
                    ArrayList<CalculatedMember> calcs = parentToCalcMembers.get(m);
                    for (int k = 0; k < calcs.size(); k++)
                    {
                        CalculatedMember mem = calcs.get(k);
                        memArrayList.add(mem);
                    }
                }
                return iNext;
            }
        }

        // This is reached when m is the last of its siblings in mems, or when the array ends. The
        // calculated members under m's parent are therefore placed after the parent's whole
        // subtree, which is how a non-leaf member's calculated children are emitted: by its last
        // child.
        if (appendCalcs && parentToCalcMembers.containsKey(m.getParent()))
        {
            ArrayList<CalculatedMember> calcs = parentToCalcMembers.get(parent);
            for (int k = 0; k < calcs.size(); k++)
            {
                CalculatedMember mem = calcs.get(k);
                memArrayList.add(mem);
            }
        }

       return iNext;
    }

    /**
     * Convenience method to handle the Members function
     *
     * @param identifier The name of the function on which we do
     * processing.
     * @param md The Dimension, Hierarchy or Level that we evaluate
     * @return The set of tuple values.
     */
    private Object getMembersOrAllMembers(final String identifier,
    		final IMetadata md)
            throws InterpreterException
    {
        IMember[] mems = null;

        logger.log("Members :" + md);

        IHierarchy hier = null;

        try
        {
           switch (md.getObjectType())
           {
               case HIERARCHY:
                   mems = ((IHierarchy) md).getMembers();
                   hier = (IHierarchy) md;
                   break;
               case DIMENSION:
                   IDimension dim = (IDimension) md;
                   mems = dim.getMembers();
                   // A hierarchy for the security check is known only when the dimension has
                   // exactly one.
                   if (dim.getHierarchyCount() == 1)
                   {
                       hier = dim.getHierarchy(0);
                   }
                   break;
               case MEMBER:
                   // Members has no meaning on a member, so this is reported with the same code as
                   // a metadata failure.
                   throw new InterpreterException("X01431", new String[] { md.getName() });
               case LEVEL:
                   Level l = (Level) md;
                   mems = MemberOperations.getMembers(l, interpreterContext);
                   hier = l.getHierarchy();
                   break;
               default:
                   break;
           }
        }
        catch (MetadataException e)
        {
            throw new InterpreterException("X01431", new String[] { md.getName() }, e);
        }

        ArrayList<IMember> memArrayList = new ArrayList<IMember>();

        // If this is the MEMBERS function, strip out any calculated and formula members...
        if (identifier.equals("MEMBERS"))
        {
            // Members drops calculated members and any member whose MEMBER_TYPE property, given as
            // a String or an Integer, equals memberTypeFormula. A missing property, or one of
            // another type, keeps the member.
            for (int j = 0; j < mems.length; j++)
            {
                IMember member = mems[j];

                boolean isCalcMember = member.isCalculatedMember();

                int memberTypeFormula = 4;

                Object memberType = member.getProperty("MEMBER_TYPE");

                boolean isFormulaMember = false;

                if (memberType != null)
                {
                    if (memberType instanceof String) {
                        int mtype = Integer.parseInt((String) memberType);
                        isFormulaMember = (mtype == memberTypeFormula);

                    } else if (memberType instanceof Integer) {
                        isFormulaMember = ((Integer) memberType).intValue() == memberTypeFormula;
                    }
                }

                if (!isCalcMember && !isFormulaMember)
                {
                    memArrayList.add(member);
                }
            }

            // Copy the ArrayList to an array again...
            mems = memArrayList.toArray(new IMember[0]);
        }
        else if (identifier.equals("ALLMEMBERS"))
        {
            // The calculated members of the dimension are placed after the subtree of
            // their parent member, in the order in which the parents appear

            if (mems.length > 0) {
                // Calculated members are looked up only for the dimension of the first member.
                IMember testMember = mems[0];

                Dimension testDimension = (Dimension) testMember.getDimension();

                ArrayList<IMember> calcMembers = interpreterContext.getCalculationEngine().getCalculatedMembers(testDimension);

                HashMap<IMember, ArrayList<CalculatedMember>> parentToCalcMembers =
                        new HashMap<IMember, ArrayList<CalculatedMember>>();

                // Calculated members already in the set are not added a second time

                HashSet<IMember> calcMembersInSet = new HashSet<IMember>();

                int sz = mems.length;
                for (int i = 0; i < sz; i++)
                {
                    IMember m = mems[i];
                    if (m instanceof CalculatedMember)
                    {
                        calcMembersInSet.add(m);
                    }
                }

                for (int i = 0; i < calcMembers.size(); i++)
                {
                    CalculatedMember cal = (CalculatedMember) calcMembers.get(i);

                    if (calcMembersInSet.contains(cal))
                    {
                        continue;
                    }

                    // Dimensions are compared by reference, so calculated members of any other
                    // dimension are left out.
                    if (cal.getDimension() != testDimension)
                    {
                        continue;
                    }

                    IMember parent = cal.getParent();
                    ArrayList<CalculatedMember> calcs = parentToCalcMembers.get(parent);

                    if (calcs == null)
                    {
                        calcs = new ArrayList<CalculatedMember>();
                    }

                    // Within one parent, calculated members keep the order returned by the
                    // calculation engine.
                    calcs.add(cal);
                    parentToCalcMembers.put(parent, calcs);
                }

                // With no calculated members to place, the members are copied unchanged and
                // appendOne is never called.
                if (parentToCalcMembers.size() > 0)
                {
                    int iNext = 0;

                    while (iNext<sz)
                    {
                        IMember m = mems[iNext];
                        // Each call consumes one top-level member together with the run of its
                        // descendants. It returns the index of the next unconsumed member, so the
                        // loop always advances.
                        iNext = appendOne(m, mems, iNext + 1, memArrayList, parentToCalcMembers, true);
                    }
                } else {
                    for (int j = 0; j < mems.length; j++)
                    {
                           IMember member = mems[j];
                           memArrayList.add(member);
                    }
                }
            }

            // Copy the ArrayList to the member array for security purposes and the set conversion later...
            mems = memArrayList.toArray(new IMember[0]);
        }

        // Security is applied after the calculated members are inserted, so they are filtered as
        // well. hier is still null here for a dimension with more than one hierarchy.
        mems = MemberOperations.applySecurityToMembers(mems, hier, interpreterContext);

        Tuple[] t = new Tuple[mems.length];
        for (int j = 0; j < mems.length; j++) {
            t[j] = new Tuple(new IMember[] {mems[j]});
        }

        Set result = new Set(t);
        return result;
    }


    /**
     * @param member The parent member
     * @param identifier The identifier to process
     * @return A member which has Security applied, is a null member, or an Object.
     */
    private Object processMemberIdentifierPart(IMember member,
                                               String identifier,
                                               boolean isLastPartOfIndentifier)
      throws InterpreterException 
    {
        Object result = null;
        boolean identIsMemberFunction = true;

        try {
            if (identifier.equals("LASTSIBLING")) {
                // If we have a null member, we return a null member...
                if (member instanceof NullMember) {
                    result = member;
                } else if (MemberOperations.applySecurityToMember(member, interpreterContext) == null) {
                    result = NullMember.getNullMember(member);
                } else {
                    IMember[] siblings = MemberOperations.getSiblingsOp(member, true, interpreterContext);

                    if ((siblings != null) && (siblings.length > 0)) {
                        result = siblings[siblings.length - 1];
                    } else {
                        result = NullMember.getNullMember(member);
                    }
                }
            }
            else if (identifier.equals("FIRSTSIBLING")) {
                // If we have a null member, we return a null member...
                if (member instanceof NullMember) {
                    result = member;
                } else if (MemberOperations.applySecurityToMember(member, interpreterContext) == null) {
                    result = NullMember.getNullMember(member);
                } else {
                    IMember[] siblings = MemberOperations.getSiblingsOp(member, true, interpreterContext);

                    if ((siblings != null) && (siblings.length > 0)) {
                        result = siblings[0];
                    } else {
                        result = NullMember.getNullMember(member);
                    }
                }
            } else if (identifier.equals("FIRSTCHILD")) {
                // If we have a null member, we return a null member...
                if (member instanceof NullMember) {
                    result = member;
                } else if (MemberOperations.applySecurityToMember(member, interpreterContext) == null) {
                    result = NullMember.getNullMember(member);
                } else {
                    IMember[] children = member.getChildMembers();
                    IHierarchy hier = member.getHierarchy();
                    // Children are filtered by security before the end is picked, so the result is
                    // the first visible child.
                    children = MemberOperations.applySecurityToMembers(children, hier, interpreterContext);
                    if ((children.length > 0)) {
                        result = children[0];
                    } else {
                        result = NullMember.getNullMember(member);
                    }
                }
            } else if (identifier.equals("LASTCHILD")) {
                // If we have a null member, we return a null member...
                if (member instanceof NullMember) {
                    result = member;
                } else if (MemberOperations.applySecurityToMember(member, interpreterContext) == null) {
                    result = NullMember.getNullMember(member);
                } else {
                    IMember[] children = member.getChildMembers();
                    IHierarchy hier = member.getHierarchy();
                    // As with FIRSTCHILD, the result is the last child that passes security.
                    children = MemberOperations.applySecurityToMembers(children, hier, interpreterContext);
                    if ((children.length > 0)) {
                        result = children[children.length - 1];
                    } else {
                        result = NullMember.getNullMember(member);
                    }
                }
            } else if (identifier.equals("PARENT"))
            {
                // If we have a null member, we return a null member...
                if (member instanceof NullMember) {
                    result = member;
                } else if (MemberOperations.applySecurityToMember(member, interpreterContext) == null) {
                    result = NullMember.getNullMember(member);
                } else {
                    result = MemberOperations.getParentOp(member.getParent(), false, interpreterContext);
                }
            } else if (identifier.equals("PREVMEMBER")) {
                // Unlike the functions above, a NullMember input is not returned directly here. It
                // goes through the security check.
                if (MemberOperations.applySecurityToMember(member, interpreterContext) == null) {
                    result = NullMember.getNullMember(member);
                } else {
                    result = MemberOperations.getPreviousMemberOp(member, false, interpreterContext);
                }
            } else if (identifier.equals("NEXTMEMBER")) {
                if (MemberOperations.applySecurityToMember(member, interpreterContext) == null) {
                    result = NullMember.getNullMember(member);
                } else {
                    result = MemberOperations.getNextMemberOp(member, false, interpreterContext);
                }
            } else if (identifier.equals("UNIQUENAME")) {
                logger.log("Returning the UniqueName.");
                // Return special value if this member is the null member
                if (member instanceof NullMember) {
                    // A null member gives NullObject, but a member that fails security gives a
                    // NullMember.
                    result = NullObject.instance();

                } else if (MemberOperations.applySecurityToMember(member, interpreterContext) == null) {
                    result = NullMember.getNullMember(member);

                } else {
                    result = member.getUniqueName();
                }
            } else if (identifier.equals("NAME") ||
                       identifier.equals("DESCRIPTION") ||
                       identifier.equals("CAPTION")) {
                if (member instanceof NullMember) {
                    // Return special value if this member is the null member
                    result = NullObject.instance();
                } else if (MemberOperations.applySecurityToMember(member, interpreterContext) == null) {
                    // A member that fails security is treated the same as a null member.
                    result = NullObject.instance();
                } else {
                    // Name, Description and Caption all return the Caption property, falling back
                    // to the member name when that is absent.
                    result = member.getProperty("Caption");

                    if (result == null) {
                        result = member.getName();
                    }
                }

                logger.log("Returning the Name:" + result);
            } else {
                identIsMemberFunction = false;
                
                // Name lookup is tried in order: direct child, calculated member by unique name,
                // any descendant, then a created child for a NoddyDimension. The first non-null
                // result wins.
                result = member.getChildMember(identifier);
                if (result == null) {   // if didn't represent an existing child then try parse root identifier as unique name and search for calc member by that unique name
                    // Example: a parent with unique name "[Geo].[All]" and identifier "Canada"
                    // gives "[Geo].[All].[Canada]".
                    String memberUniqueName = member.getUniqueName() + ".[" + identifier + "]";
                    ICalculationEngine calculationEngine = interpreterContext.getCalculationEngine();
                    result = calculationEngine.getCalculatedMember(memberUniqueName);
                }
                if (result == null) {
                    result = ((Dimension) member.getDimension()).findDescendant(member, identifier);
                }
                if (result == null) {
                    // allow the possibility of a dimension formula
                    IDimension dim = member.getDimension();
                    if (dim instanceof NoddyDimension) {
                        result = ((IMemberCubics) member).createChild(identifier);
                    }
                }
                if (result == null) {
                	// The first variable takes precedence over the second. Matching by code is
                	// enabled only by the value "true", ignoring case. Any other value, or no
                	// value, disables it.
                	String strMemberFindByCode = Environment.getEnvironmentVariable("memberFindByCode");
                	if (strMemberFindByCode == null) {
                		strMemberFindByCode = Environment.getEnvironmentVariable("DigitalAspects/MemberFindByCode");
                	}
                    boolean memberFixup =
                    	(strMemberFindByCode == null)
                         ? false
                         : ("true".equalsIgnoreCase(strMemberFindByCode));
                	
                	if (memberFixup) {
	                    // Locate a child member by the identifier's first token,
                		// up to the first space only (not tabs or carriage returns etc)
                    	int spaceIndex = identifier.indexOf(' ');
                    	// Example: "100 Sales" gives id "100". This matches the first direct child
                    	// whose name starts with "100", which includes "1000 Other".
                    	String id = (spaceIndex < 0) ? identifier : identifier.substring(0, spaceIndex);
	                    
                    	// Only the direct children are searched
                    	IMember[] mems = member.getChildMembers();
	                    for (int j=0; (j<mems.length) && (result == null); j++) {
	                        IMember mem = mems[j];
	                        String memName = mem.getName();
	        
	                        if (memName.startsWith(id)) {
	                            result = mem;
	                        }
	                    }
	     
	                    // With matching by code enabled, an unmatched name part never returns
	                    // null.
	                    if (result == null) {
	                        // Return the default member - we know there's no match...
	                        result = MemberOperations.getDefaultMemberOp(member.getHierarchy(), interpreterContext);
	                    }
	                }
                }
            }
        } catch (MetadataException e) {
            throw new InterpreterException("X01434",
                    new String[] { identifier, "LASTSIBLING, FIRSTSIBLING, FIRSTSIBLING, ..." }, e);
        }
        
        // A navigation function that finds nothing yields a NullMember of the input. A failed name
        // lookup instead returns null.
        if (identIsMemberFunction && result == null) {	// if we know it was a member function then we return a null member if nothing found
        	result = NullMember.getNullMember(member);
        }

        // No function was present: a member found by name is checked for security
        if ((result != null) &&
                !(result instanceof NullMember) && 
                !identIsMemberFunction &&
        		(result instanceof IMember)) {
			// Security is checked only on the final part of an identifier. A member that fails it
			// is replaced by a NullMember derived from the parent member argument, not from the
			// member found.
			if (isLastPartOfIndentifier) {
				// need to check whether we have security if id points at a member and if this was the last
				// part of the identifier
				if (MemberOperations.applySecurityToMember((IMember) result, interpreterContext) == null) {
					result = NullMember.getNullMember(member);
				}
			}
		}
        return result;
    }
}
