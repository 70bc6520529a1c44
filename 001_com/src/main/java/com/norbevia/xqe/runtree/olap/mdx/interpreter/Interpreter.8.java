package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.ast.mdx.parser.ASTComposite;
import com.norbevia.xqe.ast.mdx.parser.ASTElement;
import com.norbevia.xqe.ast.mdx.parser.ASTExpression;
import com.norbevia.xqe.ast.mdx.parser.ASTExpressionList;
import com.norbevia.xqe.ast.mdx.parser.ASTTuple;
import com.norbevia.xqe.ast.mdx.parser.MDXParserVisitorBase;
import com.norbevia.xqe.ast.mdx.parser.SimpleNode;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.NullMember;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.trace.XQEDebugLog;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * MDX interpreter. Evaluates tuple, member range, composite, element,
 * expression list and expression nodes and turns their results into
 * sets, tuples and named sets.
 */
public class Interpreter extends MDXParserVisitorBase
{

    //	Interpreter context used while evaluating nodes.
    private final InterpreterContext interpreterContext;

    /**
     * Dispatches on the node keyword. "NewsCurrentDate" yields null. "Tuple" builds tuples from
     * the children. "MemberRange" builds one set per pair of endpoints. Any other keyword returns
     * the first child's value, with named sets resolved.
     */
    private Object processTuple(ASTTuple node, int childCount, Object data) throws InterpreterException
    {
        Object result = null;
        Tuple[] tups;

        XQEDebugLog.out.println("Tuple keyword: " + node.getKeyword());

        if (node.getKeyword() == null ||
                !"NewsCurrentDate".equals(node.getKeyword()))
        {
            if (node.getKeyword() != null &&
                    "Tuple".equalsIgnoreCase(node.getKeyword()))
            {
                if (childCount > 1)
                {
                    Object theResult = null;

                    IMetadata md = null;
                    // This is the accumulator. Children are crossjoined onto it in order, so the
                    // child order fixes the member order inside each tuple.
                    Set s = new Set(new Tuple[0]);
                    for (int i = 0; i < childCount; i++)
                    {
                        if (node.jjtGetChild(i) instanceof ASTElement)
                        {
                            // Element children read the accumulator through the parent's
                            // "tupleElement" parameter (see processElement), so the parameter must
                            // be set before the child is visited. The element's result replaces
                            // the accumulator instead of being crossjoined onto it.
                            node.setParameterObject("tupleElement", s);
                            Object o = node.jjtGetChild(i).accept(this, data);
                            s = (Set) Caster.cast(o, Set.class);
                        } else
                        {
                            Object o = node.jjtGetChild(i).accept(this, data);
                            // Only sets flagged as current-member sets are crossjoined here.
                            if (o instanceof Set && ((Set) o).isCurrentMemberSet())
                            {
                                s = s.crossjoin((Set) o);
                            } else if (o instanceof IMetadata)
                            {
                                md = (IMetadata) o;

                                if (md.getObjectType() == MetadataType.MEMBER)
                                {
                                    s = s.crossjoin(new Set(new Tuple((IMember) md)));
                                } else if (md.getObjectType() == MetadataType.DIMENSION ||
                                        md.getObjectType() == MetadataType.HIERARCHY)
                                {
                                    try
                                    {
                                        // A dimension or hierarchy becomes its current-member set
                                        // through the context. A MetadataException is reported as
                                        // X01461 with the class code.
                                        Set currMemberSet = (Set) Caster.cast(o, Set.class, getInterpreterContext());
                                        s = s.crossjoin(currMemberSet);
                                    } catch (MetadataException e)
                                    {
                                        String classCode = getClassNameCode(o.getClass().getSimpleName());
                                        throw new InterpreterException("X01461", new String[]{classCode, "CMP_TYPESET"}, e);
                                    }
                                } else // cannot process tuples with metadata objects other than member/hierarchy/dimension
                                {
                                    // Any other metadata type ends the evaluation and is returned
                                    // as it is, dropping the accumulated set.
                                    return o;
                                }
                            } else if (o instanceof IMember[])
                            {
                                IMember[] ms = (IMember[]) o;

                                IDimension currentDimension = null;
                                IHierarchy currentHierarchy = null;
                                tups = new Tuple[ms.length];
                                for (int j = 0; j < ms.length; j++)
                                {
                                    if (ms[j] == null) // null member gives an empty tuple
                                    {
                                        tups[j] = new Tuple();
                                    } else
                                    {
                                        tups[j] = new Tuple(ms[j]);
                                        // The first non-null member decides the current-member
                                        // dimension and hierarchy recorded on the joined set.
                                        if (currentDimension == null)
                                            currentDimension = ms[j].getDimension();
                                        if (currentHierarchy == null)
                                            currentHierarchy = ms[j].getHierarchy();
                                    }
                                }
                                s = s.crossjoin(new Set(tups));
                                if (currentDimension != null)
                                    s.addCurrentMemberDimension(currentDimension);
                                if (currentHierarchy != null)
                                    s.addCurrentMemberHierarchy(currentHierarchy);
                            } else if (o instanceof ResultSet)
                            {
                                ResultSet rs = (ResultSet) o;
                                Iterator<ICell> it = rs.iterator();
                                Cell c;
                                Tuple[] tuples = new Tuple[rs.cellCount()];
                                int j = 0;
                                while (it.hasNext())
                                {
                                    c = (Cell) it.next();
                                    Object cellValue = c.getObjectValue();
                                    if (cellValue instanceof IMember)
                                    {
                                        IMember m = (IMember) c.getObjectValue();
                                        tuples[j++] = new Tuple(m);
                                    } else if (cellValue instanceof Hierarchy)
                                    {
                                        Set currMemberSet = (Set) Caster.cast(cellValue, Set.class, getInterpreterContext());
                                        s = s.crossjoin(currMemberSet);
                                    }
                                }

                                // Hierarchy cells were already joined inside the loop, so their
                                // sets come before the member set. The member set is joined only
                                // if at least one cell held a member.
                                if (j > 0)
                                    s = s.crossjoin(new Set(tuples));
                            } else if (o instanceof Tuple || o instanceof Tuple[])
                            {
                                if (o instanceof Tuple)
                                {
                                    s = s.crossjoin(new Set((Tuple) o), true);
                                } else if (o instanceof Tuple[])
                                {
                                    s = s.crossjoin(new Set((Tuple[]) o), true);
                                }
                            } else
                            {
                                String classCode = getClassNameCode(o.getClass().getSimpleName());
                                throw new InterpreterException("X01461", new String[]{classCode, "CMP_TYPETUPLE, CMP_TYPEMEMBER"});
                            }
                        }
                    }
                    if (theResult == null)
                    {
                        // An array cannot hold more than Integer.MAX_VALUE entries, so a larger
                        // set is rejected with X01491.
                        if (s.size() > Integer.MAX_VALUE)
                            throw new InterpreterException("X01491");

                        tups = new Tuple[(int) s.size()];
                        int j = 0;
                        IIterator it = s.iterator();
                        while (it.hasNext())
                        {
                            tups[j] = (Tuple) ((ITuple) it.next()).copy();
                            // The set's current-member dimensions are attached to each returned
                            // tuple so they survive once the set is turned into an array.
                            tups[j].addCurrentMemberDimensions(((Set) s).getCurrentMemberDimensions());
                            j++;
                        }
                        theResult = tups;
                    }
                    result = theResult;
                } else
                {
                    // With a single child, members and tuples become Tuple[]. A Set, or a Set[] of
                    // length one, passes through unchanged. A ResultSet becomes Set[]. A dimension
                    // or hierarchy becomes its current-member tuples.
                    Object o = node.jjtGetChild(0).accept(this, data);

                    if ((o instanceof IMember) ||
                            (o instanceof IMember[]) ||
                            (o instanceof ITuple) ||
                            (o instanceof ITuple[]))
                    {
                        result = Caster.cast(o, Tuple[].class);
                    } else if ((o instanceof Set) ||
                            (o instanceof Set[] && ((Set[]) o).length == 1))
                    {
                        result = o;
                    } else if (o instanceof ResultSet)
                    {
                        result = Caster.cast(o, Set[].class);
                    } else if ((o instanceof Dimension) ||
                            (o instanceof Hierarchy))
                    {
                        result = Caster.cast(o, Tuple[].class, interpreterContext);
                    } else
                    {
                        String classCode = getClassNameCode(o.getClass().getSimpleName());
                        throw new InterpreterException("X01461", new String[]{classCode, "CMP_TYPESET, CMP_TYPETUPLE"});
                    }
                }
            }
            //  Member range: build the set of members between the two endpoints.
            else if (node.getKeyword() != null &&
                    "MemberRange".equalsIgnoreCase(node.getKeyword()))
            {
                //  Evaluate the 2 member range child expressions.
                Object obj1 = node.jjtGetChild(0).accept(this, data);
                Object obj2 = node.jjtGetChild(1).accept(this, data);

                IDimension[] cmd1 = null;
                IHierarchy[] cmh1 = null;

                IDimension[] cmd2 = null;
                IHierarchy[] cmh2 = null;

                // Current-member dimensions and hierarchies are read before the down-casts below.
                // The casts replace the Set objects, so this information would otherwise be lost.
                if (obj2 instanceof Set)
                {
                    cmd2 = ((Set) obj2).getCurrentMemberDimensions();
                    cmh2 = ((Set) obj2).getCurrentMemberHierarchies();
                }

                if (obj1 instanceof Set)
                {
                    cmd1 = ((Set) obj1).getCurrentMemberDimensions();
                    cmh1 = ((Set) obj1).getCurrentMemberHierarchies();
                }

                // Each endpoint may come out as a single member or a member array. Single members
                // are wrapped below so that both sides are arrays and are paired by position. For
                // example, {A,B}:{C,D} gives the two sets A:C and B:D.
                if (Caster.isDownCastable(obj1, IMember.class, interpreterContext))
                {
                    obj1 = Caster.castDown(obj1, IMember.class, interpreterContext);
                } else if (Caster.isDownCastable(obj1, IMember[].class, interpreterContext))
                {
                    obj1 = Caster.castDown(obj1, IMember[].class, interpreterContext);
                }

                if (Caster.isDownCastable(obj2, IMember.class, interpreterContext))
                {
                    obj2 = Caster.castDown(obj2, IMember.class, interpreterContext);
                } else if (Caster.isDownCastable(obj2, IMember[].class, interpreterContext))
                {
                    obj2 = Caster.castDown(obj2, IMember[].class, interpreterContext);
                }

                if (obj1 instanceof IMember)
                {
                    obj1 = new IMember[]{(IMember) obj1};
                }

                if (obj2 instanceof IMember)
                {
                    obj2 = new IMember[]{(IMember) obj2};
                }

                if ((obj1 instanceof IMember[]) && (obj2 instanceof IMember[]))
                {
                    List<IMember> left = Arrays.asList((IMember[]) obj1);
                    List<IMember> right = Arrays.asList((IMember[]) obj2);

                    Iterator<IMember> leftIt = left.iterator();
                    Iterator<IMember> rightIt = right.iterator();

                    if (left.size() != right.size())
                    {
                    }

                    Set[] outputSets = new Set[left.size()];
                    int setCount = 0;

                    // Pairs are taken by position, and the loop stops at the end of the shorter
                    // list.
                    while (leftIt.hasNext() && rightIt.hasNext())
                    {
                        IMember member1 = leftIt.next();
                        IMember member2 = rightIt.next();

                        boolean returnEmpty = false;

                        // A NullMember endpoint means an open end. An open left end starts at the
                        // first member of the other endpoint's level, and an open right end stops
                        // at that level's last member. Two open ends give an empty set.
                        if ((member1 instanceof NullMember) &&
                                !(member2 instanceof NullMember))
                        {
                            List<IMember> siblingsList = member2.getLevel().getMembers();
                            IMember[] siblings = siblingsList.toArray(new IMember[0]);
                            member1 = siblings[0];
                        } else if ((member2 instanceof NullMember) &&
                                !(member1 instanceof NullMember))
                        {
                            List<IMember> siblingsList = member1.getLevel().getMembers();
                            IMember[] siblings = siblingsList.toArray(new IMember[0]);
                            member2 = siblings[siblings.length - 1];
                        } else if ((member1 instanceof NullMember) &&
                                (member2 instanceof NullMember))
                        {
                            returnEmpty = true;
                        } else if (member1.getLevel() != member2.getLevel())
                        {
                            throw new InterpreterException("X01430", new String[]{member1.getLevel().getName(),
                                    member2.getLevel().getName()});
                        }

                        if (!returnEmpty)
                        {
                            Level level = (Level) member1.getLevel();

                            IMember firstMember;
                            IMember lastMember;

                            // Endpoints are ordered by their index in the level, so A:C and C:A
                            // give the same ascending set.
                            if (level.getMemberIndex(member1) <= level.getMemberIndex(member2))
                            {
                                firstMember = member1;
                                lastMember = member2;
                            } else
                            {
                                firstMember = member2;
                                lastMember = member1;
                            }

                            ArrayList<Tuple> setTuples = new ArrayList<Tuple>();
                            IMember memberInRange = firstMember;

                            // This walks the next-member links and compares members by identity.
                            // The last member is added only when the walk actually reaches it. If
                            // the chain ends first, the set stops at the end of the chain.
                            while (memberInRange != null &&
                                    memberInRange != lastMember)
                            {
                                setTuples.add(new Tuple(memberInRange));
                                memberInRange = ((IMemberCubics) memberInRange).getNextMember();
                            }

                            if (memberInRange == lastMember)
                            {
                                setTuples.add(new Tuple(lastMember));
                            }

                            result = new Set(setTuples.toArray(new Tuple[0]));

                            // Security is applied to each range set only when a cube is present
                            // and it has a security manager. The secured set replaces the
                            // unsecured one.
                            if (interpreterContext.getCube() != null)
                            {
                                SecurityManagerInterface sec =
                                        ((Cube) interpreterContext.getCube()).getSecurityManager(interpreterContext.getProvider());
                                if (sec != null)
                                {
                                    Set[] input = {(Set) result};
                                    ISet[] output = sec.applySecurity(input, interpreterContext);
                                    result = output[0];
                                }
                            }
                        } else
                        {
                            result = new Set(new Tuple[0]);
                        }

                        outputSets[setCount] = (Set) result;

                        // Current-member information from both endpoints is merged into every
                        // output set.
                        if (cmd1 != null)
                            outputSets[setCount].addCurrentMemberDimensions(cmd1);
                        if (cmd2 != null)
                            outputSets[setCount].addCurrentMemberDimensions(cmd2);

                        if (cmh1 != null)
                            outputSets[setCount].addCurrentMemberHierarchies(cmh1);
                        if (cmh2 != null)
                            outputSets[setCount].addCurrentMemberHierarchies(cmh2);

                        setCount++;
                    }

                    // A member range always returns a Set[] with one set per endpoint pair.
                    result = outputSets;
                } else
                {
                    Object invalidObj;

                    if (!(obj1 instanceof IMember[]))
                    {
                        invalidObj = obj1;
                    } else
                    {
                        invalidObj = obj2;
                    }

                    // The error names the left endpoint if it is not a member array, otherwise the
                    // right one.
                    throw new InterpreterException("X01461", new String[]{invalidObj.getClass().toString(),
                            "IMember"});
                }
            } else
            {
                // Any other keyword returns the first child's value. A NamedSet is resolved to its
                // set through the context.
                Object o = node.jjtGetChild(0).accept(this, data);
                if (o instanceof NamedSet)
                {
                    result = ((NamedSet) o).getSet(interpreterContext);
                } else
                {
                    result = o;
                }
            }
        }
        return result;
    }

    /**
     * Children are evaluated left to right, and each child sees the previous result through the
     * "composite" parameter. The last child is flagged with "lastCompositePart". The parameter is
     * cleared before and after the loop so no later evaluation sees a stale value. The result is
     * the last child's value.
     */
    private Object processComposite(ASTComposite node, int childCount, Object data) throws InterpreterException
    {
        Object result = null;

        //  Clear the execution state
        node.setParameterObject("composite", null);
        for (int j = 0; j < childCount; j++)
        {
            SimpleNode childNode = (SimpleNode) node.jjtGetChild(j);

            childNode.setParameterObject("lastCompositePart", (j == childCount - 1));
            result = childNode.accept(this, data);

            node.setParameterObject("composite", result);
        }

        node.setParameterObject("composite", null);
        return result;
    }

    /**
     * The element's input is normally the parent's "composite" result, but a non-null
     * "tupleElement" set on the parent takes priority.
     */
    private Object processElement(ASTElement node, int childCount, Object data) throws InterpreterException
    {
        Object result = null;
        SimpleNode pn = (SimpleNode) node.jjtGetParent();
        result = pn.getParameterObject("composite");
        if (pn.getParameterObject("tupleElement") != null)
        {
            result = pn.getParameterObject("tupleElement");
        }
        result = processElement(node, result, data);
        return result;
    }

    private Object processExpressionList(ASTExpressionList node, int childCount, Object data) throws InterpreterException
    {
        Object result = null;
        // The caller must set "parameterToFetch" to the child index before visiting this node.
        Integer index = (Integer) node.getParameterObject("parameterToFetch");
        result = node.jjtGetChild(index.intValue()).accept(this, data);
        return result;
    }

    /**
     * A node with no children gives null. For "InlineSet", the first child's value is registered
     * as a named set with the calculation engine, and that value, not the NamedSet, is returned.
     */
    private Object processExpression(ASTExpression node, int childCount, Object data) throws InterpreterException
    {
        if (node.getNumberChildren() > 0)
        {
            Object result = node.jjtGetChild(0).accept(this, data);
            if (node.getKeyword() != null &&
                    "InlineSet".equalsIgnoreCase(node.getKeyword()))
            {
                // The flag is set before the second child is visited, and that child's value is
                // then used as the set name.
                node.setParameter("InlineIdentifier", "true");
                String setName = (String) node.jjtGetChild(1).accept(this, data);
                Set[] sets = (Set[]) Caster.cast(result, Set[].class);
                NamedSet namedSet = new NamedSet(setName, sets);
                ICalculationEngine calculationEngine = interpreterContext.getCalculationEngine();
                calculationEngine.addNamedSet(namedSet);
            }
            return result;
        }
        return null;
    }


}
