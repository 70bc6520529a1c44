package com.norbevia.xqe.transformation.olap.provider.msas.msas2005;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Converts the tuple on the dimension line into a set (or a crossjoin of
 * sets). Calculated members defined as nested AGGREGATE functions are replaced
 * by copies of their aggregation sets where this is possible.
 */
public final class ConvertDimensionLineTupleToSet extends YukonTransformation
{
    /**
     * Constructor.
     */
    public ConvertDimensionLineTupleToSet()
    {
        // Runs in pass 41 on nodes of type 1008, which the node condition and trace messages treat
        // as the dimension line.
        mName = "Convert Dimension Line Tuple To Set.";
        mPassNumbers = new int []
                {
                    41
                };
        mTypes = new int []
                {
                    OLAPNodeTypeEnum.MDX_DIMENSIONLINE
                };
    }

    /**
     * @see IXQETransformation#apply(IXQEQueryNode, PlanningEnvironment)
     */
    @Override
    public void apply(
        IXQEQueryNode targetNode,
        PlanningEnvironment environment)
    {
        // Replaces the dimension line tuple with one set per member, or with a crossjoin of those
        // sets. A calculated member whose AGGREGATE chain qualifies is expanded into copies of its
        // aggregation sets. Otherwise it stays as a single-member set.
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        // The tuple referenced at child(0) of the dimension line.
        IXQEQueryNode tuple = (MDXTuple) targetNode.getChild(0);
        // The members of the tuple.
        IXQEQueryNode [] tupleMembers = tuple.getChildren();
        // The sets that will replace the tuple.
        List<AbstractMDXSet> children = new ArrayList<AbstractMDXSet>();
        // The multiple hierarchies referenced in the MDXQuery.
        Set<IHierarchy> refMultHiers =
            ((AbstractMDXNode) targetNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY)).
                getReferencedMultipleHierarchies();
        // Get the MDXQuery which contains the dimension line.
        MDXQuery mdxQuery =
            (MDXQuery) targetNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // Collect all of the dimensions referenced on the axes of the query.
        Set<IDimension> dimsRefdOnEdges =
            mdxQuery.getReferencedDimensionsOnEdges();
        // Check each  member in the tuple to determine if it is a calculated
        // member that can be converted into an MDX aggregate set.
        for (IXQEQueryNode member : tupleMembers)
        {
            // If it is not an MDXCalculatedMemberReference add its corresponding
            // MDXSet to the list to be added to the converted tuple.
            if (member.getType() != OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
            {
                // A member that is not a calculated member reference is wrapped as a set of that
                // one member.
                children.add(
                    MDXBuilder.buildMDXSetExpr(
                        nodeFactory,
                        (AbstractMDXMember) member));
            }
            else
            {
                // Sets for this calculated member only. They reach children only if the whole
                // chain passes, so a failure part way through adds none of them.
                List<AbstractMDXSet> sets =
                    new ArrayList<AbstractMDXSet>();
                MDXCalculatedMemberReference ref =
                    (MDXCalculatedMemberReference) member;
                // A calculated member whose hierarchy is one of the multiple
                // hierarchies referenced in the query is kept as a member set,
                // unless autoexists is allowed in the slicer.
                boolean allowAutoExistsInSlicer =
                    XQEConfigurationManager.getInstance().getConfiguration(
                        ServiceEnumeration.XQE).getBooleanProperty(
                        "queryPlanning.AllowAutoexistsWithSlicer[@enabled]",
                        false);
                // The configuration flag is read once per calculated member. When it is off, a
                // member on a multiply referenced hierarchy is never expanded.
                if (!allowAutoExistsInSlicer &&
                        refMultHiers.contains(ref.getHierarchy()))
                {
                    children.add(
                        MDXBuilder.buildMDXSetExpr(
                            nodeFactory,
                            ref));
                }
                else
                {
                    // A list of the MDXCalculatedMemberDefinitions that match
                    // the required pattern on the rhs of the first level calc
                    // members and deeper.
                    List<MDXCalculatedMemberDefinition> defs = new ArrayList<MDXCalculatedMemberDefinition>();
                    // defs is filled outermost definition first, then each nested one. If this
                    // returns false, defs may hold a partial chain and is not used.
                    boolean success = collectNestedMDXCalculatedMemberDefinitions(ref.getDefinition(), defs);
                    // If success is true then the nodes in the tuple can be
                    // removed and replaced by their corresponding sets.
                    if (success)
                    {
                        // A list of all of the hierarchies referenced in the
                        // MDXCalculatedMemberDefinitions; need to check that none
                        // of the hierarchies are repeated.
                        List<IHierarchy> hiers =
                            new ArrayList<IHierarchy>();
                        // A list of all of the dimensions referenced in the
                        // MDXCalculatedMemberDefinitions; need to check that
                        // none of the dimensions are repeated.
                        List<IDimension> dimensions =
                            new ArrayList<IDimension>();
                        // Iterate through the MDXCalculatedMemberDefinitions
                        // to verify that one hierarchy is projected per
                        // definition.
                        Iterator<MDXCalculatedMemberDefinition> iter =
                            defs.iterator();
                        // Checks stop at the first failure. The break also exits, so later
                        // definitions are neither checked nor copied.
                        while (iter.hasNext() && success == true)
                        {
                            MDXCalculatedMemberDefinition def =
                                iter.next();
                            // The MDXSet AST node that contains the info about
                            // the hierarchies projected on the given axis.
                            AbstractMDXSet aggrSet = (AbstractMDXSet) def.
                                getChild(0).getChild(0);
                            // The HierarchyInfo object that contains the
                            // projected hierarchies.
                            MDXHierInfo hierInfo =
                                aggrSet.getHierarchyInfo();
                            // Each aggregation set must project exactly one
                            // hierarchy.
                            if (hierInfo.getNumProjectedHierarchies() != 1)
                            {
                                success = false;
                                break;
                            }
                            IHierarchy hier = hierInfo.
                                getProjectedHierarchy(0);
                            // No hierarchy may be projected twice.
                            if (hiers.contains(hier))
                            {
                                success = false;
                                break;
                            }
                            // The projected hierarchy must not be one of the
                            // multiple hierarchies referenced in the query.
                            if (!allowAutoExistsInSlicer &&
                                    refMultHiers.contains(hier))
                            {
                                success = false;
                                break;
                            }
                            // With autoexists in the slicer disallowed, two aggregation sets whose
                            // hierarchies share a dimension reject the chain.
                            if (!allowAutoExistsInSlicer &&
                                    dimensions.contains(hier.getDimension()))
                            {
                                success = false;
                                break;
                            }
                            // Recorded only after every check passes, so a rejected hierarchy
                            // never counts as a duplicate for later checks.
                            hiers.add(hier);
                            dimensions.add(hier.getDimension());
                            // Create a copy of the aggregate set and add it to
                            // the sets collected for this calculated member.
                            AbstractMDXSet set =
                                (AbstractMDXSet) def.getChild(0).
                                    getChild(0);
                            // A deep copy, so the aggregate set stays in place inside the
                            // calculated member definition.
                            sets.add((AbstractMDXSet) nodeFactory.deepCopyNode(set));
                        }
                        // None of the dimensions may be referenced on the
                        // edges of the query.
                        if (!allowAutoExistsInSlicer)
                        {
                            // All dimensions are scanned even after a match; only the final value
                            // of success matters.
                            Iterator<IDimension> it = dimensions.iterator();
                            while (it.hasNext())
                            {
                                if (dimsRefdOnEdges.contains(it.next()))
                                {
                                    success = false;
                                }
                            }
                        }
                    }
                    // On failure, any sets already copied for this member are discarded, and the
                    // reference is kept as one set.
                    if (!success)
                    {
                        // Provide a default behaviour if the MDXCalculatedMember
                        // definition does not match the required pattern.
                        children.add(
                            MDXBuilder.buildMDXSetExpr(
                                nodeFactory,
                                ref));
                    }
                    else
                    {
                        // If all of the recored MDXCalculatedMemberDefinitions
                        // satisfy the criteria of being able to be evaluated
                        // as a set, simply append the sets to the List to be
                        // used for constructing the dimension line set
                        children.addAll(children.size(), sets);
                    }
                }
            }
        }
        // With more than one set the tuple is replaced by their crossjoin.
        if (children.size() > 1)
        {
            // Crossjoin order follows the tuple's member order, and for an expanded member its
            // chain order. Example: tuple (A, C) with C = AGGREGATE(s1, [D]) and D = AGGREGATE(s2)
            // gives crossjoin({A}, s1, s2). A tuple yielding exactly one set skips the crossjoin.
            // The node condition validates the tuple before this transformation runs.
            IXQEQueryNode [] setDefs =
                new IXQEQueryNode[children.size()];
            children.toArray(setDefs);
            IXQEQueryNode newTuple =
                MDXBuilder.buildMDXCrossjoinExpr(nodeFactory, setDefs);
            // Switch the converted set for the tuple on the MDXDimensionLine.
            targetNode.exchangeChildNode(tuple, newTuple);
        }
        else
        {
            // Only one set; it replaces the tuple directly.
            targetNode.exchangeChildNode(tuple, children.get(0));
        }
    }

    /**
     * @see IXQETransformation#passesNodeCondition(IXQEQueryNode, PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(
        IXQEQueryNode targetNode,
        PlanningEnvironment environment)
    {
        // Get the output trace from the PlanningEnvironment.
        XQETrace trace =
            environment.getTrace();
        // Messages from nodeCondition are gathered here and traced once with the result.
        StringBuilder traceMasg = new StringBuilder();
        boolean result = nodeCondition(targetNode, traceMasg);
        traceNodeCondition(result, traceMasg.toString(), trace);
        return result;
    }

    /**
     * Passes as soon as any one calculated member in the tuple can be expanded. Other members, and
     * members that fail, only add trace text. traceMasg may be null to skip messages. Messages are
     * appended with no separator.
     */
    public static boolean nodeCondition(IXQEQueryNode targetNode,
                                        StringBuilder traceMasg)
    {
        // Check that all child nodes of the DimensionLine are valid.
        if (!targetNode.validateChildCategories())
        {
            if (traceMasg != null)
            {
                traceMasg.append("The child nodes of the target MDXDimensionLine ");
                traceMasg.append("node are invalid.");
            }
            return false;
        }
        // Check that the first child node of the target node is an MDXTuple.
        if (targetNode.getChild(0).getType() != OLAPNodeTypeEnum.MDX_TUPLE)
        {
            if (traceMasg != null)
            {
                traceMasg.append("The first child of the target MDXDimensionLine ");
                traceMasg.append("node is not an MDXTuple node.");
            }
            return false;
        }
        // Validate that the child categories of the first child of the target
        // node are all valid.
        IXQEQueryNode tuple = (MDXTuple) targetNode.getChild(0);
        // The tuple's children must be valid before each member's type is inspected.
        if (!tuple.validateChildCategories())
        {
            if (traceMasg != null)
            {
                traceMasg.append("The child nodes of the MDXTuple child of the target ");
                traceMasg.append("MDXDimensionLine node are invalid.");
            }
            return false;
        }
        // Get the MDXQuery which contains the dimension line.
        MDXQuery mdxQuery =
            (MDXQuery) targetNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // Collect all of the dimensions referenced on the axes of the query.
        Set<IDimension> dimsRefdOnEdges =
            mdxQuery.getReferencedDimensionsOnEdges();
        // The multiple hierarchies referenced in the MDXQuery.
        Set<IHierarchy> refMultHiers =
            mdxQuery.getReferencedMultipleHierarchies();
        // Check each  member in the tuple to determine if it is a calculated
        // member that can be converted into an MDX aggregate set.
        IXQEQueryNode [] children = tuple.getChildren();
        // Trace text from every member checked before a passing one is kept in the message.
        for (IXQEQueryNode child : children)
        {
            if (child.getType() != OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
            {
                // Only calculated member references can be converted; other
                // children are skipped.
                if (traceMasg != null)
                {
                    traceMasg.append("The child node is not a calculated member reference.");
                }
            }
            else
            {
                MDXCalculatedMemberReference ref = (MDXCalculatedMemberReference)
                        child;
                // The chain of nested MDXCalculatedMemberDefinitions starting
                // at the referenced calculated member.
                List<MDXCalculatedMemberDefinition> defs = new ArrayList<MDXCalculatedMemberDefinition>();
                boolean success = collectNestedMDXCalculatedMemberDefinitions(ref.getDefinition(), defs);
                if (success)
                {
                    // A list containing all of the hierarchies projected by
                    // the aggregation sets; no hierarchy may be repeated.
                    List<IHierarchy> hiers =
                        new ArrayList<IHierarchy>();
                    // A list of all of the dimensions referenced in the
                    // MDXCalculatedMemberDefinitions; need to check that
                    // none of the dimensions are repeated.
                    List<IDimension> dimensions =
                        new ArrayList<IDimension>();
                    Iterator<MDXCalculatedMemberDefinition> iter =
                        defs.iterator();
                    // The flag is read again for each calculated member.
                    boolean allowAutoExistsInSlicer =
                        XQEConfigurationManager.getInstance().getConfiguration(
                            ServiceEnumeration.XQE).getBooleanProperty(
                            "queryPlanning.AllowAutoexistsWithSlicer[@enabled]",
                            false);
                    while (iter.hasNext())
                    {
                        MDXCalculatedMemberDefinition def =
                            iter.next();
                        // The MDXSet AST node that contains the info about
                        // the hierarchies projected on the given axis.
                        AbstractMDXSet aggrSet = (AbstractMDXSet) def.
                            getChild(0).getChild(0);
                        // The HierarchyInfo object that contains the
                        // projected hierarchies.
                        MDXHierInfo hierInfo =
                            aggrSet.getHierarchyInfo();
                        // Each aggregation set must project exactly one
                        // hierarchy.
                        if (hierInfo.getNumProjectedHierarchies() != 1)
                        {
                            if (traceMasg != null)
                            {
                                traceMasg.append("One of the aggregation sets in the nested ");
                                traceMasg.append("MDXCalculatedMemberDefinition");
                                traceMasg.append(" chain does not project a single hierarchy.");
                            }
                            success = false;
                            break;
                        }
                        IHierarchy hier = hierInfo.
                            getProjectedHierarchy(0);
                        // No hierarchy may be projected twice.
                        if (hiers.contains(hier))
                        {
                            if (traceMasg != null)
                            {
                                traceMasg.append("The same hierarchy is projected by two or more aggregation sets");
                                traceMasg.append(" in the nested MDXCalculatedMemberDefinition chain.");
                            }
                            success = false;
                            break;
                        }
                        // The calculated member's hierarchy must not be one of
                        // the multiple hierarchies referenced in the query.
                        if (!allowAutoExistsInSlicer &&
                                refMultHiers.contains(ref.getHierarchy()))
                        {
                            if (traceMasg != null)
                            {
                                traceMasg.append("The hierarchy belongs to a dimension with multiple referenced hierarchies.");
                            }
                            success = false;
                            break;
                        }
                        if (!allowAutoExistsInSlicer &&
                            dimensions.contains(hier.getDimension()))
                        {
                            if (traceMasg != null)
                            {
                                traceMasg.append("Two or more aggregation sets in the nested MDXCalculatedMemberDefinition chain ");
                                traceMasg.append("project hierarchies from the same dimension.");
                            }
                            success = false;
                            break;
                        }
                        hiers.add(hier);
                        dimensions.add(hier.getDimension());
                    }
                    // None of the dimensions may be referenced on the edges
                    // of the query.
                    Iterator<IDimension> it = dimensions.iterator();
                    // Runs even after a break above; success then stays false.
                    while (it.hasNext())
                    {
                        IDimension dimension = it.next();
                        if (!allowAutoExistsInSlicer &&
                            dimsRefdOnEdges.contains(dimension))
                        {
                            if (traceMasg != null)
                            {
                                traceMasg.append("One of the aggregation sets projects a hierarchy that belongs ");
                                traceMasg.append("to a dimension that ");
                                traceMasg.append("is referenced on one or more of the edges ");
                                traceMasg.append("in the associated MDXQuery.");
                            }
                            success = false;
                        }
                    }
                    if (success)
                    {
                        // The target node satisfies the node condition,
                        // signify this and return.
                        if (traceMasg != null)
                        {
                            traceMasg.append("The transformation can be applied to the target node.");
                        }
                        return true;
                    }
                }
                else
                {
                    if (traceMasg != null)
                    {
                        traceMasg.append("The MDXCalculatedMemberDefinition associated with the MDXCalculatedMemberReference on ");
                        traceMasg.append("the MDXDimension line does not match the required pattern.");
                    }
                }
            }
        }
        // Reached when no member qualifies, including a tuple with no members.
        return false;
    }

    /**
     * Collects the chain of nested calculated member definitions, each defined
     * as an AGGREGATE whose optional value argument is a single calculated
     * member reference.
     *
     * @param def The calculated member definition to start with.
     * @param defs Receives the MDXCalculatedMemberDefinitions of the chain.
     * @return true if the whole chain matches the pattern.
     */
    private static boolean
    collectNestedMDXCalculatedMemberDefinitions(
        MDXCalculatedMemberDefinition def,
        List<MDXCalculatedMemberDefinition> defs)
    {
        // Recursive walk down the chain. Each step needs an AGGREGATE whose optional second
        // argument is a value holding a tuple of exactly one calculated member reference.
        if (!def.validateChildCategories())
        {
            return false;
        }
        if (def.getChild(0).getType() == OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION &&
            ((MDXSummaryFunction) def.getChild(0)).
                getSummaryType() == MDXSummaryFunctionTypeEnum.AGGREGATE)
        {
            IXQEQueryNode aggr = def.getChild(0);
            // Check that the aggregate function has valid child nodes.
            if (!aggr.validateChildCategories())
            {
                return false;
            }
            // Stays null for a one-argument AGGREGATE, which ends the chain with success.
            MDXCalculatedMemberDefinition nestedDef = null;
            // Verify that the aggregate references a nested calc member.
            if (aggr.getNumberChildren() == 2)
            {
                // The second argument must be an MDXValue.
                if (aggr.getChild(1).getType() != OLAPNodeTypeEnum.MDX_VALUE)
                {
                    return false;
                }
                IXQEQueryNode value = aggr.getChild(1);
                if (!value.validateChildCategories())
                {
                    // Invalid nesting.
                    return false;
                }
                IXQEQueryNode tuple = value.getChild(0);
                // Check the tuple node.
                if (!tuple.validateChildCategories())
                {
                    return false;
                }
                // The tuple must hold exactly one calculated member reference,
                // for example: AGGREGATE(level.members, [CalculatedMember1]).
                if (tuple.getNumberChildren() != 1 ||
                        tuple.getChild(0).getType() != OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
                {
                    return false;
                }
                MDXCalculatedMemberReference ref = (MDXCalculatedMemberReference) tuple.getChild(0);
                nestedDef = ref.getDefinition();
            }
            // Added before recursing, so the outer definition comes before its nested ones in
            // defs.
            defs.add(def);
            // Recursively check for nested MDXCalculatedMembers.
            if (nestedDef != null)
            {
                return collectNestedMDXCalculatedMemberDefinitions(nestedDef, defs);
            }
            // Signify that the current definition matched the criteria.
            return true;
        }
        else
        {
            // The MDXCalculatedMemberDefinition did not match the criteria.
            return false;
        }
    }
}
