package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.ast.mdx.parser.ASTElement;
import com.norbevia.xqe.ast.mdx.parser.ASTInlineNamedSet;
import com.norbevia.xqe.ast.mdx.parser.ASTSet;
import com.norbevia.xqe.ast.mdx.parser.MDXParserVisitorBase;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import java.util.Iterator;

/*
 * Visits MDX syntax nodes. Inline named sets and set expressions turn their
 * operands into sets and record named sets with the calculation engine.
 */
public class Interpreter extends MDXParserVisitorBase {
    /**
     * Supplies the calculation engine for named sets and calculated members, and the cube for
     * member lookup.
     */
    private final InterpreterContext interpreterContext;

    /**
     * Creates a runtime calculation named set from an inline named set.
     * <p>
     * The first child is evaluated; when the keyword is "InlineSet" the
     * second child gives the name under which the result is registered
     * with the calculation engine.
     * </p>
     *
     * @param node The current node
     * @param childCount The number of child nodes
     * @param data Data obtain from visiting the parent node
     * @return the value of the first child node
     * @throws InterpreterException Cannot create the calculation named set
     */
    private Object processInlineNamedSet(ASTInlineNamedSet node, int childCount, Object data)
            throws InterpreterException
    {
        Object result = node.jjtGetChild(0).accept(this, data);
        if (node.getKeyword() != null && "InlineSet".equalsIgnoreCase(node.getKeyword())) {
            // This parameter is set before the second child is visited. That child's value is cast
            // to String, so it must yield the set name.
            node.setParameter("InlineIdentifier", "true");
            String setName = (String) node.jjtGetChild(1).accept(this, data);
            // The first child's value must be castable to Set[], or registration fails here.
            Set[] sets = (Set[]) Caster.cast(result, Set[].class);

            NamedSet namedSet = new NamedSet(setName, sets);
            ICalculationEngine calculationEngine = interpreterContext.getCalculationEngine();
            calculationEngine.addNamedSet(namedSet);
        }
        // The evaluated value is returned whether or not it was registered as a named set.
        return result;
    }

    /**
     * Returns a runtime {@link Set} object from a set operation or element.
     * <p>
     * <b>Composite keyword:</b>
     * The set may contain composites.
     * </p>
     *
     * @param node The current node
     * @param childCount The number of child nodes
     * @param data Data obtain from visiting the parent node
     * @return the result from its child nodes
     * @throws InterpreterException Cannot resolve the child node or failed casting
     */
    private Object processSet(ASTSet node, int childCount, Object data) throws InterpreterException
    {
        Object result = null;
        int elementCount = 0;

        // Count how many child elements are part of the set
        for (int j = 0; j < childCount; j++) {
            if (node.jjtGetChild(j) instanceof ASTElement) {
                elementCount++;
            }
        }

        // A set with no children is empty, whatever its keyword.
        if (childCount == 0) {
            result = new Set(new Tuple[0]);
        }
        // Process a set expression that starts with a "set"
        // expression [cat], [dog], [bird].  The set can contain a
        // set of members or of tuples.
        else if ((node.getKeyword() != null) && ("Set".equals(node.getKeyword()))) {
            // Special case - this will create an empty set
            if ((childCount - elementCount) <= 0) {
                // Only element children or none: the set itself is empty, though the composite
                // pass below still runs for the elements.
                result = new Set(new Tuple[0]);
            } else if ((childCount - elementCount) > 1) {
                // The union starts from an empty set, so every operand is combined through
                // unionSets the same way.
                Set[] currSets = { new Set(new Tuple[0]) };
                // Operands are assumed to come before any element children. With 4 children of
                // which 1 is an element, children 0 to 2 are unioned here and child 3 is left for
                // the composite pass below.
                for (int i = 0; i < (childCount - elementCount); i++) {
                    Object operand = node.jjtGetChild(i).accept(this, data);
                    // The operand is a set so just add the operand to the set of sets
                    if (operand instanceof ISet) {
                        // Any ISet operand must be a Set, because it is cast to one here.
                        if (((Set) operand).isCurrentMemberSet()) {
                            ISet set = (ISet) operand;
                            Dimension[] currMemberDims = ((Set) set).getCurrentMemberDimensions();
                            // size() returns a long
                            int setSize = (int) set.size();
                            // Create a Set that we will union with the other the hard way
                            Set[] nextSets = new Set[setSize];
                            // A current member set is split into one set per tuple. Each piece
                            // keeps the set's current member dimensions and its tuple's
                            // hierarchies; a 3-tuple set becomes 3 sets.
                            for (int j = 0; j < setSize; j++ ) {
                                // make a new set from each tuple
                                nextSets[j] = new Set(set.getTuple(j));
                                //add the currentmemberdimension
                                nextSets[j].addCurrentMemberDimensions(currMemberDims);
                                nextSets[j].addCurrentMemberHierarchies(set.getTuple(j).getHierarchies());
                            }
                            currSets = unionSets(currSets, nextSets);
                        } else {
                            currSets = unionSets(currSets, new Set[] { (Set) operand });
                        }
                    }
                    // the operand is a tuple so we must make it into a set before we can add
                    else if (operand instanceof Tuple) {
                        // need to make must create a set array that contains one tuple
                        Tuple[] tups = { (Tuple) operand };
                        currSets = unionSets(currSets, new Set[] { new Set(tups) });
                    }
                    else if (operand instanceof Set[]) {
                        Set[] nextSets = (Set[]) operand;
                        currSets = unionSets(currSets, nextSets);
                    } else if (operand instanceof Tuple[]) {
                        Tuple[] tups = (Tuple[]) operand;
                        currSets = unionSets(currSets, new Set[] { new Set(tups) });
                    }
                    // Individual members within the set should be tuples
                    else if (operand instanceof IMember) {
                        currSets = unionSets(currSets, new Set[] { new Set(new Tuple((IMember) operand)) });
                    }
                    // could be an array of members, we should turn this into a series of tuples
                    else if (operand instanceof IMember[]) {
                        IMember[] mems = (IMember[]) operand;
                        for (int j = 0; j < mems.length; j++) {
                            // Null entries in a member array are skipped rather than rejected.
                            if (mems[j] != null) {
                                currSets = unionSets(currSets, new Set[] { new Set(new Tuple(mems[j])) });
                            }
                        }
                    }
                    // The operand is a hierarchy or a dimension.
                    else if ((operand instanceof Hierarchy) || (operand instanceof Dimension)) {
                        // A hierarchy or dimension is converted with the interpreter context. A
                        // metadata failure is reported as a failed conversion to a set.
                        try {
                            Set currMemberSet = (Set) Caster.cast(operand, Set.class, getInterpreterContext());
                            currSets = unionSets(currSets, new Set[] { currMemberSet });
                        } catch (MetadataException e) {
                            // operand is a Dimension or Hierarchy
                            String className = getClassNameCode(operand.getClass().getSimpleName());
                            throw new InterpreterException("X01461", new String[] { className,
                                    "CMP_TYPESET" }, e);
                        } // if the operand is a String try and resolve the name of the set
                    } else if (operand instanceof String) {
                        // could be name of a set or a named set
                        ICalculationEngine calculationEngine = interpreterContext.getCalculationEngine();
                        // A string is resolved in order: named set, then calculated member, then
                        // cube member. The first match wins.
                        NamedSet namedSet = calculationEngine.getNamedSet((String) operand);
                        if (namedSet != null) {
                            Set[] nextSets = namedSet.getSet(interpreterContext);
                            // tack the new sets onto the end of the sets we have
                            currSets = unionSets(currSets, nextSets);
                        } else {
                            // possibly its a calculated member
                            IMember member = calculationEngine.getCalculatedMember((String) operand);
                            if (member == null) {
                                // maybe its a member of the cube
                                Cube cube = (Cube) interpreterContext.getCube();
                                member = cube.findMember((String) operand);
                                if (member != null) {
                                    if (!(member instanceof IMember)) {
                                        member = null;
                                    }
                                }
                            }
                            if (member != null) {
                                currSets = unionSets(currSets, new Set[] { new Set(new Tuple(member)) });
                            } else {
                                // Reached only when no named set, calculated member or cube member
                                // matches the string.
                                throw new InterpreterException("X01433", new String[] { (String) operand,
                                        "CMP_TYPEMEMBER, CMP_TYPECALCMEMBER, CMP_TYPENAMEDSET" });
                            }
                        }
                    }
                    // If it is not one of the things that we expect raise an error
                    else {
                        String className = getClassNameCode(operand.getClass().getSimpleName());
                        throw new InterpreterException("X01433", new String[] { className,
                                "CMP_TYPEHIERARCHY, CMP_TYPEDIMENSION, CMP_TYPEMEMBER, CMP_TYPESET, CMP_TYPETUPLE" });
                    }
                }
                result = currSets;
            } else {
                // There is exactly one operand child here. With 2 children of which 1 is an
                // element, only child 0 is evaluated.
                result = node.jjtGetChild(0).accept(this, data);
                boolean currentMembers = false;
                // A member array gives one single-tuple set per member. It is flagged so that each
                // set later records its own dimensions as current member dimensions.
                if (result instanceof IMember[]) {
                    currentMembers = true;
                    result = Tuple.createTupleList((IMember[]) result);
                    Tuple[] tups = (Tuple[]) result;
                    Set[] sets = new Set[tups.length];
                    for (int j = 0; j < tups.length; j++ ) {
                        sets[j] = new Set(tups[j]);
                    }
                    result = sets;
                }
                else if (result instanceof ITuple[]) {
                    // Tuple arrays are split the same way, but are not flagged as current members.
                    ITuple[] tups = (ITuple[]) result;
                    Set[] sets = new Set[tups.length];
                    for (int j = 0; j < tups.length; j++ ) {
                        sets[j] = new Set(tups[j]);
                    }
                    result = sets;
                } else if (result instanceof ISet) {
                    // Only current member sets are split here; any other set passes through to the
                    // Set[] cast below.
                    if (((Set) result).isCurrentMemberSet()) {
                        ISet set = (ISet) result;
                        currentMembers = true;
                        // size() returns a long
                        int setSize = (int) set.size();
                        Set[] sets = new Set[setSize];
                        for (int j = 0; j < setSize; j++ ) {
                            // make a new set from each tuple
                            sets[j] = new Set(set.getTuple(j));
                        }
                        result = sets;
                    }
                }

                // Result sets and values that cannot be cast to Set[] need explicit conversion.
                // Everything else is cast directly.
                if ((result instanceof ResultSet) || !Caster.isCastable(result, Set[].class)) {
                    if (result instanceof Level) {
                        try {
                            IMember[] members;
                            // All members of a level form a single set, not one set per member.
                            members = ((Level) result).getMembers().toArray(new IMember[0]);
                            Set[] rs = new Set[1];
                            // create a set of tuples based on the tuples of members
                            rs[0] = new Set(Tuple.createTupleList(members));
                            result = rs;
                        } catch (MetadataException e) {
                            Cube c = (Cube) interpreterContext.getCube();
                            throw new InterpreterException("X01508", new String[] { c.getUniqueName(),
                                    ((Level) result).getDimension().getUniqueName(), result.toString(),
                                    e.toString() }, e);
                        }
                    } else {
                        // there should be a Hierarchy or Dimension here
                        if ((result instanceof Hierarchy) || (result instanceof Dimension)) {
                            try {
                                result = Caster.cast(result, Set[].class, getInterpreterContext());
                            } catch (MetadataException e) {
                                // should be Hierarchy or Dimension
                                String className = getClassNameCode(result.getClass().getSimpleName());
                                throw new InterpreterException("X01461", new String[] { className,
                                        "CMP_TYPESET" }, e);
                            }
                        } else {
                            if (result instanceof ResultSet) {
                                // If we still have a result set, then we go ahead and make the set
                                ResultSet rs = (ResultSet) result;
                                // An empty result set is rejected with a blank type name, because
                                // there is no cell to name.
                                if (rs.isEmpty()) {
                                    throw new InterpreterException("X01461", new String[] { "", "CMP_TYPESET" });
                                }
                                Iterator<ICell> it = rs.iterator();
                                // The array is sized by cellCount and filled in step with the
                                // iterator. Every cell must hold a dimension, hierarchy, level or
                                // member, or the whole conversion fails.
                                Set[] resultSets = new Set[rs.cellCount()];
                                for (int k = 0; k < resultSets.length; k++) {
                                    Object resultObject = ((Cell) it.next()).getObjectValue();
                                    if ((resultObject instanceof Dimension) || (resultObject instanceof Hierarchy)) {
                                        try {
                                            resultSets[k] = (Set) Caster.cast(resultObject, Set.class, getInterpreterContext());
                                        } catch (MetadataException e) {
                                            String classCode = getClassNameCode(resultObject.getClass().getSimpleName());
                                            throw new InterpreterException("X01461", new String[] { classCode,
                                                    "CMP_TYPESET" }, e);
                                        }
                                    }
                                    else {
                                        // We might have a set of levels
                                        if (resultObject instanceof Level) {
                                            IMember[] members = ((Level) resultObject).getMembers().toArray(new IMember[0]);
                                            resultSets[k] = new Set(Tuple.createTupleList(members));
                                        }
                                        // might be a single member
                                        else if (resultObject instanceof IMember) {
                                            resultSets[k] = new Set(new Tuple((IMember) resultObject));
                                        } else {
                                            String classCode = getClassNameCode(resultObject.getClass().getSimpleName());
                                            throw new InterpreterException("X01461", new String[] { classCode,
                                                    "CMP_TYPESET" });
                                        }
                                    }
                                }
                                result = resultSets;
                            } else {
                                // this cannot be a set
                                String classCode = getClassNameCode(result.getClass().getSimpleName());
                                throw new InterpreterException("X01461", new String[] { classCode, "CMP_TYPESET" });
                            }
                        }
                    }
                }
                // At this point we just have a pile of Set[]
                else {
                    Set[] sets = (Set[]) Caster.cast(result, Set[].class);
                    // currentMembers is true only after the member array or current member set
                    // branches above.
                    if (currentMembers) {
                        for (int j = 0; j < sets.length; j++ ) {
                            // each set records its own dimensions as current member dimensions
                            IDimension[] ds = sets[j].getDimensions();
                            sets[j].addCurrentMemberDimensions(ds);
                        }
                    }
                    result = sets;
                }
            }
        } else {
            // not a Set(...) expression: use the value of the first child
            result = node.jjtGetChild(0).accept(this, data);
        }

        // Every child is visited again here, including operands already evaluated above. Each
        // visit's value replaces the result, so the value of the last child is what gets returned.
        if (elementCount > 0) {
            // We can process composites, if any.
            String setElement = node.getParameter("setElement");
            if ((setElement != null) && ("true".equals(setElement))) {
                // When setElement is "true", elementSet flips on each visit. The first visit
                // stores the result and the next one clears it.
                if (node.getParameterObject("elementSet") == null) {
                    node.setParameterObject("elementSet", result);
                } else {
                    node.setParameterObject("elementSet", null);
                }
            }

            // The composite parameter holds the running result while each child is visited. It is
            // cleared afterwards so later visits of this node do not see a stale value.
            node.setParameterObject("composite", result);
            for (int j = 0; j < childCount; j++) {
                result = node.jjtGetChild(j).accept(this, data);
                node.setParameterObject("composite", result);
            }
            node.setParameterObject("composite", null);
        }

        return result;
    }
}
