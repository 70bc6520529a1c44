package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXValueExpression;
import com.norbevia.xqe.ast.olap.BaseHierarchy;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5MemberSet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5GroupBody;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5MemberFunction;
import com.norbevia.xqe.ast.v5Exp.V5RoleValueFunction;
import com.norbevia.xqe.ast.v5Exp.V5RollupAggregateEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * A utility class that contains static methods to query and change the XQE AST for the V5
 * planner.
 */
public final class V5ToCogMDXUtilities
{

    /**
     * This class is not meant to be instantiated
     */
    private V5ToCogMDXUtilities()
    {
    }

    /**
     * Checks to see whether the given node is a value expression that can be coerced to a numeric
     * value expression when parsed in as a child of a numeric value function.
     * 
     * @param node
     *            - the node to check
     * @return true if node can be coerced
     */
    public static boolean isCoercableToNumericValueExpression(IXQEQueryNode node)
    {
        // A node of category 1022 qualifies unless it is a calculated member reference (1013);
        // that case is judged by its definition in isNumericMDXValueExpression.
        return (node.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER) && node.getType() != OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
            || (node.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE)) || isNumericMDXValueExpression(node);
    }

    /**
     * Checks to see whether the given node is a value expression that can be coerced to a value
     * expression when parsed in as a child of a numeric value function.
     * 
     * @param node
     *            - the node to check
     * @return true if node can be coerced
     */
    public static boolean isCoercableToValueExpression(IXQEQueryNode node)
    {
        return (node.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)) || (node.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE)) || (node
            .isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION));
    }

    /**
     * This method is associated with the refDataItem property existing for the member reference and
     * query measure reference. It is trying to find a summary node for the detail data item which
     * it is referring to. This method doesn't look into the children of the value set.
     * 
     * @param type -
     *            the node type to look for
     * @param valueSet -
     *            measure data item
     * @param refDataItemName -
     *            the refDataItem property of the measure data item node
     * @param throwWhenNotFound -
     *            Is an exception thrown if not found?
     * @return the referenced node, or null if not found.
     * @throws XQEOlapUnsupportedQueryException -
     *             when the reference is not supported or cannot be resolved.
     */
    public static IXQEQueryNode getReferencedSiblingOfType(int type, V5ValueSet valueSet, String refDataItemName,
        boolean throwWhenNotFound)
    {
        IXQEQueryNode parentToScanFrom = null;

        // This method rejects a value set without a refDataItem; the node-based overload further
        // down does not make this check.
        String summaryDataItemName = (String)valueSet.getPropertyValue("refDataItem");

        if (summaryDataItemName == null)
        {
            throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_UnsupportedWithinDetailReference,
                refDataItemName, valueSet.getNameProperty());
        }

        // A detail value set whose second child is a sort item (type 101056, the type the sort
        // helpers below use) cannot be a within-detail reference unless it refers to the same data
        // item it summarises.
        if ((valueSet.getNumberChildren() >= 2) && (valueSet.getChild(1).getType() == V5NodeTypeEnum.SORTITEM)
            && (summaryDataItemName.compareTo(refDataItemName) != 0))
        {
            // The detail value set contains a sortList
            throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_UnsupportedWithinDetailReference,
                refDataItemName, summaryDataItemName);
        }

        parentToScanFrom = valueSet.getParent();

        // Handling projectionList
        // the parentToScanFrom is sequence then to parent
        if ((parentToScanFrom.getType() == V5NodeTypeEnum.EDGEGROUP) && (parentToScanFrom.getNumberChildren() == 1))
        {
            parentToScanFrom = parentToScanFrom.getParent();
        }

        // If there is a parent ValueSet which has a rowset, that's the scope of the
        // reference.
        while (parentToScanFrom.getType() == V5NodeTypeEnum.VALUESET)
        {
            V5ValueSet vSet = (V5ValueSet)(parentToScanFrom);
            RSAPIEdgeRowset rowSet = vSet.getRSAPIEdgeRowset();
            if (rowSet != null)
            {
                // found ValueSet with rowset
                break;
            }
            parentToScanFrom = vSet.getParent();

            // Handling projectionList
            // the parentToScanFrom is sequence then to parent
            if ((parentToScanFrom.getType() == V5NodeTypeEnum.EDGEGROUP) && (parentToScanFrom.getNumberChildren() == 1))
            {
                parentToScanFrom = parentToScanFrom.getParent();
            }
        }

        IXQEQueryNode matchingSibling = getReferencedSiblingOfType(type, parentToScanFrom, refDataItemName,
            summaryDataItemName, throwWhenNotFound);

        return matchingSibling;
    }

    public static IXQEQueryNode getReferencedSiblingOfType(int type, IXQEQueryNode parentToScanFrom,
        String refDataItemName, String summaryDataItemName, boolean throwWhenNotFound)
    {
        // Handling projectionList
        // the parentToScanFrom is sequence then to parent
        if ((parentToScanFrom.getType() == V5NodeTypeEnum.EDGEGROUP) && (parentToScanFrom.getNumberChildren() == 1))
        {
            parentToScanFrom = parentToScanFrom.getParent();
        }

        IXQEQueryNode referencedSibling = null;
        IXQEQueryNode[] nodes;
        // Sequence nodes (101050) are collected along with the wanted type so the wrapped node
        // inside them can be examined. Type 1117 is collected as a further candidate.
        int[] types = new int[]
            { type, OLAPNodeTypeEnum.TNODE_SORT, V5NodeTypeEnum.EDGEGROUP };
        nodes = parentToScanFrom.getChildrenOfTypes(types);

        for (int i = 0; i < nodes.length; i++)
        {
            IXQEQueryNode sibling = nodes[i];
            if (sibling.getType() == V5NodeTypeEnum.EDGEGROUP)
            {
                // Only the first child of a sequence is examined.
                sibling = sibling.getChild(0);
            }

            // check the siblings rowSet, and if it's there, we are done looking.
            while ((sibling.getType() == V5NodeTypeEnum.VALUESET)
                || (sibling.getType() == OLAPNodeTypeEnum.COGMDX_GROUP))
            {
                RSAPIEdgeRowset rowSet = getRSAPIEdgeRowset(sibling);
                // A node with a rowset starts a separate scope, so its descendants are not
                // searched.
                if (rowSet != null)
                {
                    break;
                }

                // No rowset so find next level child to look for memberReferences
                IXQEQueryNode[] childNodes = sibling.getChildrenOfTypes(types);
                if (childNodes.length == 1)
                {
                    sibling = childNodes[0];
                    if (sibling.getType() == V5NodeTypeEnum.EDGEGROUP)
                    {
                        sibling = sibling.getChild(0);
                    }
                }
                else
                {
                    break;
                }
            }

            // Only the first sibling in child order whose refDataItem equals the requested name is
            // returned. Later duplicates are ignored.
            if (sibling.getType() == type)
            {
                // a node without a refDataItem never matches
                String groupRefDataItem = (String)sibling.getPropertyValue("refDataItem");
                if (groupRefDataItem != null && refDataItemName.compareTo(groupRefDataItem) == 0)
                {
                    // found reference
                    referencedSibling = sibling;
                    break;
                }
            }
        }

        if (throwWhenNotFound && (referencedSibling == null))
        {
            // Only throw if there is exactly one sequence child.
            if (parentToScanFrom.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP).length == 1)
            {
                throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_UnsupportedWithinDetailReference,
                    refDataItemName, summaryDataItemName);
            }
        }

        return referencedSibling;
    }

    /**
     * This method is associated with the refDataItem property existing for the member reference and
     * query measure reference. It is trying to find a summary node for the detail data item which
     * it is referring to. Unlike getReferencedSiblingOfType, this method goes up the tree level by
     * level until the reference is found or the query scope is reached.
     * 
     * @param type -
     *            the node type to look for
     * @param valueSet -
     *            measure data item
     * @param refDataItemName -
     *            the refDataItem property of the measure data item node
     * @param throwWhenNotFound -
     *            Is an exception thrown if not found?
     * @return the referenced node, or null if not found.
     * @throws XQEOlapUnsupportedQueryException -
     *             when the reference is not supported or cannot be resolved.
     */
    public static IXQEQueryNode getReferencedNodeOfType(int type, V5ValueSet valueSet, String refDataItemName,
        boolean throwWhenNotFound)
    {
        IXQEQueryNode parentToScanFrom = null;
        String summaryDataItemName = (String)valueSet.getPropertyValue("refDataItem");

        if ((valueSet.getNumberChildren() >= 2) && (valueSet.getChild(1).getType() == V5NodeTypeEnum.SORTITEM)
            && (summaryDataItemName.compareTo(refDataItemName) != 0))
        {
            // The detail value set contains a sortList
            throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_UnsupportedWithinDetailReference,
                refDataItemName, summaryDataItemName);
        }

        parentToScanFrom = valueSet.getParent();

        // Handling projectionList
        // the parentToScanFrom is sequence then to parent
        if ((parentToScanFrom.getType() == V5NodeTypeEnum.EDGEGROUP) && (parentToScanFrom.getNumberChildren() == 1))
        {
            parentToScanFrom = parentToScanFrom.getParent();
        }

        // If there is a parent ValueSet which has a rowset, that's the scope of the
        // reference.
        while (parentToScanFrom.getType() == V5NodeTypeEnum.VALUESET)
        {
            V5ValueSet vSet = (V5ValueSet)(parentToScanFrom);
            RSAPIEdgeRowset rowSet = vSet.getRSAPIEdgeRowset();
            if (rowSet != null)
            {
                // found ValueSet with rowset
                break;
            }
            parentToScanFrom = vSet.getParent();

            // Handling projectionList
            // the parentToScanFrom is sequence then to parent
            if ((parentToScanFrom.getType() == V5NodeTypeEnum.EDGEGROUP) && (parentToScanFrom.getNumberChildren() == 1))
            {
                parentToScanFrom = parentToScanFrom.getParent();
            }
        }

        IXQEQueryNode matchingSibling = getReferencedNodeOfType(type, parentToScanFrom, refDataItemName,
            summaryDataItemName, throwWhenNotFound);

        return matchingSibling;
    }

    /**
     * Unlike the sibling search, this repeats the one-level scan at each ancestor, moving outward
     * until a match is found or a node of type 101049 ends the search.
     */
    public static IXQEQueryNode getReferencedNodeOfType(int type, IXQEQueryNode parentToScanFrom,
        String refDataItemName, String summaryDataItemName, boolean throwWhenNotFound)
    {
        // Handling projectionList
        // the parentToScanFrom is sequence then to parent
        if ((parentToScanFrom.getType() == V5NodeTypeEnum.EDGEGROUP) && (parentToScanFrom.getNumberChildren() == 1))
        {
            parentToScanFrom = parentToScanFrom.getParent();
        }

        IXQEQueryNode referencedSibling = null;

        int[] types = new int[]
            { type, OLAPNodeTypeEnum.TNODE_SORT, V5NodeTypeEnum.EDGEGROUP };
        // A null parent ends the loop, so reaching the root without a match leaves
        // parentToScanFrom null.
        while (parentToScanFrom != null)
        {
            IXQEQueryNode[] nodes = parentToScanFrom.getChildrenOfTypes(types);

            for (int i = 0; i < nodes.length; i++)
            {
                IXQEQueryNode sibling = nodes[i];
                if (sibling.getType() == V5NodeTypeEnum.EDGEGROUP)
                {
                    sibling = sibling.getChild(0);
                }
                while ((sibling.getType() == V5NodeTypeEnum.VALUESET)
                    || (sibling.getType() == OLAPNodeTypeEnum.COGMDX_GROUP))
                {
                    RSAPIEdgeRowset rowSet = getRSAPIEdgeRowset(sibling);
                    if (rowSet != null)
                    {
                        break;
                    }

                    IXQEQueryNode[] childNodes = sibling.getChildrenOfTypes(types);
                    if (childNodes.length == 1)
                    {
                        sibling = childNodes[0];
                        if (sibling.getType() == V5NodeTypeEnum.EDGEGROUP)
                        {
                            sibling = sibling.getChild(0);
                        }
                    }
                    else
                    {
                        break;
                    }
                }

                if (sibling.getType() == type)
                {
                    // a node without a refDataItem never matches
                    String groupRefDataItem = (String)sibling.getPropertyValue("refDataItem");
                    if (groupRefDataItem != null && refDataItemName.compareTo(groupRefDataItem) == 0)
                    {
                        // found reference
                        referencedSibling = sibling;
                        break;
                    }
                }
            }

            if (referencedSibling != null)
            {
                break;
            }

            // do not search beyond a node of type 101049
            if (parentToScanFrom.getType() == V5NodeTypeEnum.EDGE)
            {
                break;
            }

            parentToScanFrom = parentToScanFrom.getParent();
            // A sequence ancestor is skipped so that the next scan looks at its parent. This skip
            // happens regardless of how many children the sequence has.
            if ((parentToScanFrom != null) && (parentToScanFrom.getType() == V5NodeTypeEnum.EDGEGROUP))
            {
                parentToScanFrom = parentToScanFrom.getParent();
            }
        }

        if (throwWhenNotFound && (referencedSibling == null))
        {
            // Throw if there is no scope left or exactly one sequence child.
            if ((parentToScanFrom == null)
                || (parentToScanFrom.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP).length == 1))
            {
                throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_UnsupportedWithinDetailReference,
                    refDataItemName, summaryDataItemName);
            }
        }

        return referencedSibling;
    }

    /**
     * Any node that is not a value set (101057) is cast to CogMDXGroup. The searches above call
     * this only for types 101057 and 1027.
     */
    public static RSAPIEdgeRowset getRSAPIEdgeRowset(IXQEQueryNode node)
    {
        RSAPIEdgeRowset rowSet = null;

        if (node.getType() == V5NodeTypeEnum.VALUESET)
        {
            rowSet = ((V5ValueSet)node).getRSAPIEdgeRowset();
        }
        else
        {
            rowSet = ((CogMDXGroup)node).getRSAPIEdgeRowset();
        }

        return rowSet;
    }

    /**
     * Removes the non detail group body subGroups off of this group.
     * 
     * @param currentGroup
     *            - the group to remove subTree from.
     */
    public static void removeGroupBodyMeasureGroupsFromDescendant(CogMDXGroup currentGroup)
    {
        // Walk the whole subTree looking for them.
        IXQEQueryNode[] descGroups = currentGroup.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_GROUP, false);
        // The descendant array is fetched once before any detaching. A group that was already
        // removed along with its parent is still visited, but it is only detached again.
        for (int i = 0; i < descGroups.length; i++)
        {
            // Remove any subGroups marked as non detail group body values
            if (descGroups[i].getPropertyValue("nonDetailGroupBodyValue") != null)
            {
                IXQEQueryNode parent = descGroups[i].getParent();
                // Detaching first lets the emptied parent be detected and removed too. Only one
                // level of emptied ancestors is cleaned up.
                descGroups[i].detach();
                if (parent.getNumberChildren() == 0)
                {
                    parent.detach();
                }
            }
        }
    }

    /**
     * Returns any V5MemberSets that are associated with this ValueSet
     * 
     * @param valueSet
     *            the valueSet to analyze.
     * @return the list of memberSets.
     */
    public static List<IXQEQueryNode> getMemberSetsForV5ValueSet(V5ValueSet valueSet)
    {
        List<IXQEQueryNode> memberSets = new ArrayList<IXQEQueryNode>();
        String valueSetRef = (String)valueSet.getPropertyValue("refDataItem");
        if (valueSetRef == null)
        {
            // no members for no data item. Keep the memberSets collection empty
            return memberSets;
        }

        V5Query v5Query;
        v5Query = (V5Query)valueSet.getAncestorOfType(V5NodeTypeEnum.QUERY);
        // The V5 query comes from a V5 ancestor first. When there is none, it comes from the
        // enclosing MDX query's referenced V5 query. Member sets are always read from the original
        // V5 query, not the current one.
        if (v5Query == null)
        {
            // get the V5 query from the MDXQuery
            MDXQuery mdxQuery = (MDXQuery)valueSet.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
            if (mdxQuery == null)
            {
                // No query means no matching memberSets; the list remains empty
                return memberSets;
            }
            v5Query = mdxQuery.getRefV5Query();
            if (v5Query == null)
            {
                // No query means no matching memberSets; the list remains empty
                return memberSets;
            }
        }
        V5Query origV5Query = v5Query.getOriginalV5Query();
        // The list is in document order and is filtered in place. Every member set is expected to
        // carry a refDataItem; a null one makes equals throw.
        memberSets = origV5Query.getDescendantsOfTypeOrdered(V5NodeTypeEnum.MEMBERSET, false);

        // If there are members associated with this ValueSet, then they will have a refDataItem
        // value equal to the valueSetRef value.
        ListIterator<IXQEQueryNode> it = memberSets.listIterator();
        while (it.hasNext())
        {
            V5MemberSet memberSet = (V5MemberSet)it.next();
            String memberSetRef = (String)memberSet.getPropertyValue("refDataItem");
            if (!memberSetRef.equals(valueSetRef))
            {
                it.remove();
            }
        }
        return memberSets;
    }

    /**
     * Checks to see whether the given V5 node is within an MDX query
     * 
     * @param transformation
     * @param node
     *            - the node to check context of.
     * @param environment
     *            - the planning environment
     * @return status true or false
     */
    public static boolean isNodeWithinMDXQuery(Transformation transformation, IXQEQueryNode node,
        PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        boolean status = false;
        // An MDX query node counts as its own context. Any other node must lie within MDX query
        // scope as isWithinScope judges it with the two codes given.
        if ((node.getType() != OLAPNodeTypeEnum.MDX_QUERY)
            && (!node.isWithinScope(OLAPNodeTypeEnum.MDX_QUERY, RSAPINodeTypeEnum.DATASET)))
        {
            transformation.traceQueryCondition(status, "The V5 node is not in the context of a MDX query to be planned.",
                trace);
        }
        else
        {
            status = true;
            transformation.traceQueryCondition(status, "The V5 node is in the context of a MDX query to be planned.",
                trace);
        }
        return status;
    }

    /**
     * Checks to see whether the given V5 node is the V5 query set
     * 
     * @param transformation
     * @param node
     *            - the node to check.
     * @param environment
     *            - the planning environment
     * @return status true or false
     */
    public static boolean isV5QuerySet(Transformation transformation, IXQEQueryNode node,
        PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        boolean status = false;
        if (node.getType() == V5NodeTypeEnum.QUERYSET)
        {
            status = true;
            transformation.traceQueryCondition(status, "The V5 node is the V5QuerySet", trace);
        }
        else
        {
            transformation.traceQueryCondition(status, "The V5 node is not the V5QuerySet.", trace);
        }
        return status;
    }

    /**
     * the process is collect parent first and then descendant.
     * 
     * @param rowset
     * @param subTree
     */
    public static void collectSubTree(RSAPIEdgeRowset rowset, Set<RSAPIEdgeRowset> subTree)
    {
        // Ancestors are added before the rowset itself and its descendants. Because the target is
        // a set, repeated rowsets are stored once.
        RSAPIEdgeRowset parentRowset = rowset.getParentRowset();
        while (parentRowset != null)
        {
            subTree.add(parentRowset);
            parentRowset = parentRowset.getParentRowset();
        }

        subTree.add(rowset);
        collectDescendants(rowset, subTree);
    }

    /**
     * All children of one level, the nested rowset followed by its sibling chain, are added before
     * recursing into any of them. Recursion depth equals the nesting depth of the rowsets.
     */
    private static void collectDescendants(RSAPIEdgeRowset rowset, Set<RSAPIEdgeRowset> decendanceSet)
    {
        // always add the children in set and then go down.

        ArrayList<RSAPIEdgeRowset> childrenRowset = new ArrayList<RSAPIEdgeRowset>();

        // add the child rowset
        RSAPIEdgeRowset nested = rowset.getNestedRowset();
        if (nested != null)
        {
            childrenRowset.add(nested);

            // add its sibling
            RSAPIEdgeRowset sibling = nested.getSiblingRowset();
            while (sibling != null)
            {
                childrenRowset.add(sibling);
                sibling = sibling.getSiblingRowset();
            }
        }

        decendanceSet.addAll(childrenRowset);

        // go down again
        Iterator<RSAPIEdgeRowset> it = childrenRowset.iterator();
        while (it.hasNext())
        {
            RSAPIEdgeRowset aChild = it.next();
            collectDescendants(aChild, decendanceSet);
        }
    }

    /**
     * Determines whether a node is projected directly in a value set.
     * 
     * @param node
     *            - the node to check
     * @param bFooterHeader
     *            - whether header/footer positions count for non measure expressions
     * @return true if the node is projected in a value set, otherwise false
     */
    public static boolean isProjectedNode(IXQEQueryNode node, boolean bFooterHeader)
    {
        // When bFooterHeader is false, every expression counts as a measure, so header and footer
        // positions (101052, 101053) never qualify.
        if ((node.getParent() != null) && (node.getParent().getType() == V5NodeTypeEnum.DATAITEM))
        {
            boolean bMeasure = true;
            if (bFooterHeader)
            {
                IXQEQueryNode exprNode = node;
                // Skip down through nested wrappers of type 101003 to reach the expression they
                // hold, always taking the first child.
                while (exprNode.getType() == V5NodeTypeEnum.DATAITEM)
                {
                    exprNode = exprNode.getChild(0);
                }

                if (exprNode.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
                {
                    // A value expression with no metadata is treated as a non-measure. Only a
                    // non-null result goes on to the measure-dimension check.
                    bMeasure = (((V5SimpleNode)exprNode).getMetadata() != null);
                }

                if (bMeasure)
                {
                    bMeasure = MetadataType.isMeasureDimension(((V5SimpleNode)exprNode).getMetadata());
                }
            }

            IXQEQueryNode nodeParent = node;
            // Climb past every 101003 wrapper to reach the first real container.
            do
            {
                nodeParent = nodeParent.getParent();
            }
            while (nodeParent.getType() == V5NodeTypeEnum.DATAITEM);

            // A data item (101015) under 101051 is always stepped over. One under 101052 or 101053
            // is stepped over only for non-measure expressions, and the jump lands on the
            // grandparent of the data item.
            if ((nodeParent.getType() == V5NodeTypeEnum.DATAITEMREF) && (//
                (nodeParent.getParent().getType() == V5NodeTypeEnum.GROUPBODY) || (//
                    !bMeasure && ((nodeParent.getParent().getType() == V5NodeTypeEnum.GROUPFOOTER) || //
                    (nodeParent.getParent().getType() == V5NodeTypeEnum.GROUPHEADER)))))
            {
                nodeParent = nodeParent.getParent().getParent();
            }

            if (nodeParent.getType() == V5NodeTypeEnum.VALUESET)
            {
                return true;
            }

            return false;
        }
        return false;
    }

    /**
     * Determines whether a V5 value function is projected directly.
     * 
     * @param node
     *            - the node to check
     * @return true if the node is directly projected, otherwise false
     */
    public static boolean isDirectProjectedNode(IXQEQueryNode node)
    {
        boolean status = false;
        // A role value function without rollup aggregate is directly projected.
        if ((node.getType() == V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN)
            && (node.getParent().getType() == V5NodeTypeEnum.DATAITEMREF)
            && ((node.getParent().getParent().getType() == V5NodeTypeEnum.GROUPHEADER) || //
                (node.getParent().getParent().getType() == V5NodeTypeEnum.GROUPFOOTER)))
        {
            V5RoleValueFunction v5RoleValueFunction = (V5RoleValueFunction)node;
            V5RollupAggregateEnum rollupValue = v5RoleValueFunction.getRollupAggregate();
            if ((rollupValue == V5RollupAggregateEnum.UNKNOWN) || //
                (rollupValue == V5RollupAggregateEnum.NONE) || //
                (rollupValue == V5RollupAggregateEnum.UNDEFINED))
            {
                return true;
            }
        }

        // These checks dereference the parent and grandparent unguarded, so the node must have
        // both.
        if ((node.getParent().getType() == V5NodeTypeEnum.DATAITEMREF) && //
            (node.getParent().getParent().getType() == V5NodeTypeEnum.GROUPBODY))
        {
            status = true;
        }
        else if (node.getParent().getType() == V5NodeTypeEnum.VALUESET)
        {
            status = true;
        }

        return status;
    }

    public static IXQEQueryNode getChildOverSet(IXQEQueryNode node, int type)
    {
        IXQEQueryNode newNode = node;
        // Single-child wrappers of the given type are peeled off. For example, a 101101 inside
        // another 101101 around a member yields the member. A wrapper with two or more children,
        // or with none, is returned as is.
        while ((newNode.getType() == type) && (newNode.getNumberChildren() == 1))
        {
            newNode = newNode.getChild(0);
        }
        return newNode;
    }

    public static IXQEQueryNode getParentOverSet(IXQEQueryNode node)
    {
        IXQEQueryNode parent = node.getParent();
        // if member function has a set, sibling must look for the parent of the set
        if ((parent.getType() == V5ExpNodeTypeEnum.V5_EXP_SET_FCN) && (parent.getNumberChildren() == 1))
        {
            parent = parent.getParent();
        }

        return parent;
    }

    public static boolean isNumericValueExpression(IXQEQueryNode node)
    {
        boolean isNumeric = false;
        if (node.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
        {
            V5SimpleNode valueExpression = (V5SimpleNode)node;
            IDataType dataType = null;
            // A member function (201085) reports the type of its definition rather than its own.
            if (valueExpression.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN)
            {
                dataType = ((V5MemberFunction)valueExpression).getDefinitionDataType();
            }
            else
            {
                dataType = valueExpression.getDataType();
            }

            // An unknown data type is treated as numeric so that coercion is still attempted.
            if (dataType == null)
            {
                // If we just don't know, always assume it is numeric.
                isNumeric = true;
            }
            else
            {
                isNumeric = dataType.isNumeric();
            }
        }
        else
        {
            isNumeric = isNumericMDXValueExpression(node);
        }
        return isNumeric;
    }

    public static boolean isNumericMDXValueExpression(IXQEQueryNode node)
    {
        boolean isNumeric = false;
        if (node.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION))
        {
            AbstractMDXValueExpression valueExpression = (AbstractMDXValueExpression)node;
            isNumeric = valueExpression.isNumeric();
        }
        else if (node.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
        {
            // A calculated member's numeric nature is taken from the first child of its
            // definition, which must be an MDX value expression.
            isNumeric = ((AbstractMDXValueExpression)(((MDXCalculatedMemberReference)node).getDefinition().getChild(0)))
                .isNumeric();
        }
        else if (node.getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER)
        {
            IMember member = ((BaseMember)node).getMember();
            // A member without metadata is treated as non-numeric. Only a measure with a numeric
            // data type counts as numeric.
            if (member != null)
            {
                isNumeric = (member.isMeasure() && member.getDataType().isNumeric());
            }
        }
        return isNumeric;
    }

    /**
     * Creates a V5 Member function with the specified mun and caption and inserts it as the parent
     * of the node. If the member function is projected, it is wrapped in a set expression.
     * 
     * @param node
     *            - the node to wrap; also used to find the MDX query
     * @param environment
     * @param mun
     *            - member unique name
     * @param caption
     * @return - v5 MemberFunction
     */
    public static V5MemberFunction createV5MemberExpression(IXQEQueryNode node, PlanningEnvironment environment,
        String mun, String caption)
    {
        // With no enclosing MDX query, the measures hierarchy stays null and no hierarchy child is
        // added.
        MDXQuery mdxQuery = (MDXQuery)(node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY));
        IHierarchy hierarchy = null;
        if (mdxQuery != null)
        {
            hierarchy = mdxQuery.getMeasuresHierarchy();
        }
        return createV5MemberExpression(node, environment, mun, caption, hierarchy);
    }

    /**
     * Creates a V5 Member function with the specified mun and caption and inserts it as the parent
     * of the node. If the member function is projected, it is wrapped in a set expression.
     * 
     * @param node
     *            - the node to wrap
     * @param environment
     * @param mun
     *            - member unique name
     * @param caption
     * @param measuresHierarchy
     *            - the measures hierarchy, may be null
     * @return - v5 MemberFunction
     */
    public static V5MemberFunction createV5MemberExpression(IXQEQueryNode node, PlanningEnvironment environment,
        String mun, String caption, IHierarchy measuresHierarchy)
    {
        IXQENodeFactory factory = environment.getNodeFactory();
        V5MemberFunction memberFn = (V5MemberFunction)factory.createNode(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN);
        memberFn.setPlannerV5MemberFn(true);
        memberFn.setIsCoercion(true);

        // The member function takes the node's place, so the node becomes its first child. The
        // literals added next follow it: node, member unique name, caption, then optionally the
        // hierarchy.
        node.insertParent(memberFn);

        V5LiteralValue memberName = (V5LiteralValue)factory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
        memberName.setIsCoercion(true);
        IDataType valueDataType = DataTypeFactory.getStringType();
        memberName.setDataType(valueDataType);
        memberName.setValue(mun);
        memberFn.addChild(memberName);

        memberName = (V5LiteralValue)factory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
        memberName.setIsCoercion(true);
        memberName.setDataType(valueDataType);
        memberName.setValue(caption);
        memberFn.addChild(memberName);

        // This is tested after insertParent, so getParent is the node's former parent. The
        // hierarchy is appended only under 101065 or 201032 and only when one is known.
        if ((measuresHierarchy != null) && (//
            (memberFn.getParent().getType() == V5NodeTypeEnum.REPORT_MEASURE) || //
                (memberFn.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN)))
        {
            BaseHierarchy measureHier = MDXBuilder.buildMDXBaseHierarchyExpr(factory, measuresHierarchy);
            memberFn.addChild(measureHier);
        }

        // The set wrapper goes on after the hierarchy check, so that check still sees the original
        // parent.
        if (isProjectedNode(memberFn, false))
        {
            V5SimpleNode setExpression = (V5SimpleNode)factory.createNode(V5ExpNodeTypeEnum.V5_EXP_SET_FCN);
            setExpression.setIsCoercion(true);
            memberFn.insertParent(setExpression);
        }

        // The rollup is copied from the wrapped node, which must therefore be a V5SimpleNode.
        memberFn.setRollupAggregate((((V5SimpleNode)node).getRollupAggregate()));

        return memberFn;
    }

    public static void addV5SortItemToProperValueSet(V5ValueSet valueSet, V5GroupBody groupBody, V5SortItem sortItem,
        V5DataItemRef dataItemRef)
    {
        // Without a group body, there is no data item order to follow, so the sort is appended.
        if (groupBody == null)
        {
            // just add to the end
            valueSet.addChild(sortItem);
            return;
        }

        IXQEQueryNode[] dataItems = groupBody.getChildrenOfTypeOrdered(V5NodeTypeEnum.DATAITEMREF);
        IXQEQueryNode[] sortItems = valueSet.getChildrenOfTypeOrdered(V5NodeTypeEnum.SORTITEM);

        // Count the sort items that belong to data items preceding this data item.
        int sortItemInx = 0;

        Object dataItemStr = dataItemRef.getDataItemRefProperty();
        // Count the leading sort items that match data items before dataItemRef, in group body
        // order. For example, with data items A, B, C, existing sorts on A and C, and a new sort
        // for C, A matches and sortItemInx becomes 1. B does not advance it, and the loop stops at
        // C, so the new sort is inserted before the existing sort on C.
        for (int dataItemInx = 0; dataItemInx < dataItems.length; dataItemInx++)
        {
            // The walk ends at dataItemRef itself, compared by identity, or when all existing
            // sorts are consumed.
            if ((sortItemInx < sortItems.length) && (dataItems[dataItemInx] != dataItemRef))
            {
                dataItemStr = dataItems[dataItemInx].getPropertyValue("refDataItem");
                Object sortItemStr = sortItems[sortItemInx].getPropertyValue("refDataItem");
                // Each sort item is expected to have a refDataItem; a null one makes equals throw.
                if (sortItemStr.equals(dataItemStr))
                {
                    sortItemInx++;
                }
                continue;
            }
            break;
        }

        // When every existing sort was matched, there is nothing to insert before, so the sort is
        // appended.
        if (sortItemInx >= sortItems.length)
        {
            valueSet.addChild(sortItem);
        }
        else
        {
            valueSet.addChildBeforeNode(sortItem, sortItems[sortItemInx]);
        }
    }

    public static void addV5SortItemToProperValueSet(V5ValueSet valueSet, V5GroupBody groupBody, V5SortItem sortItem)
    {
        IXQEQueryNode[] sortItems = valueSet.getChildrenOfTypeOrdered(V5NodeTypeEnum.SORTITEM);
        if (groupBody == null)
        {
            valueSet.addChild(sortItem);
        }
        else
        {
            // An empty sort list takes the append path directly.
            if (sortItems.length == 0)
            {
                valueSet.addChild(sortItem);
                return;
            }

            List<V5SortItem> groupSortItems = new ArrayList<V5SortItem>();
            List<V5SortItem> dataItemSortItems = new ArrayList<V5SortItem>();

            // A sort counts as a data item sort only when sortType is exactly "dataItemSort".
            // Anything else, including a missing sortType, is a group sort, and group sorts never
            // bound the insertion point.
            for (int i = 0; i < sortItems.length; i++)
            {
                if ((sortItems[i].getPropertyValue("sortType") != null) && //
                    (sortItems[i].getPropertyValue("sortType").equals("dataItemSort")))
                {
                    dataItemSortItems.add((V5SortItem)sortItems[i]);
                }
                else
                {
                    groupSortItems.add((V5SortItem)sortItems[i]);
                }
            }
            IXQEQueryNode[] dataItems = groupBody.getChildrenOfTypeOrdered(V5NodeTypeEnum.DATAITEMREF);

            int pos1 = 0;
            int pos2 = 0;

            // Step 1: find the position of the sort item's data item in the group body
            for (int m = 0; m < dataItems.length; m++)
            {
                String s1 = (String)dataItems[m].getPropertyValue("refDataItem");
                String s2 = (String)sortItem.getPropertyValue("refDataItem");

                // The last matching index wins. If nothing matches, pos1 stays 0.
                if (s1.equals(s2))
                {
                    pos1 = m;
                }
            }
            // Step 2: find the positions of the data items of the existing data item sorts
            for (IXQEQueryNode dataItemSortItem : dataItemSortItems)
            {
                String s1 = (String)dataItemSortItem.getPropertyValue("refDataItem");
                for (int n = 0; n < dataItems.length; n++)
                {
                    String s2 = (String)dataItems[n].getPropertyValue("refDataItem");
                    if (s1.equals(s2))
                    {
                        pos2 = n;
                    }
                    // pos2 is checked on every inner step and keeps its value across sort items.
                    // For example, if the new sort's item is at index 1 and the first data item
                    // sort's item is at index 2, the insert lands before that sort as soon as n
                    // reaches 2.
                    if (pos2 > pos1)
                    {
                        // Step 3: insert before the first sort whose data item comes later
                        valueSet.addChildBeforeNode(sortItem, dataItemSortItem);
                        return;
                    }
                }
            }

            // just add to the end
            valueSet.addChild(sortItem);
        }
    }
}
