/*
 * Resolves a placeholder node that pairs a summary set (child 0) with a member (child 1) by
 * bringing the member into the set's context through a crossjoin, or by dropping the member when
 * the set needs no such context. passesNodeCondition defers a placeholder while unresolved
 * placeholders of the same type remain below it, so the rewrites run innermost first. apply then
 * either wraps the whole set in a crossjoin, or uses addMemberToNestedSet to descend through
 * nested set operators and crossjoin the member beside the sub-set that needs it. removeExists
 * then drops an Exists on the same member under the new crossjoin.
 */
package com.norbevia.xqe.transformation.olap.provider.msas.msas2005.multihier;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeYukonAddMemberToSummarySet;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.msas.msas2005.YukonTransformation;

import java.util.Iterator;
import java.util.List;

/**
 * Insert a member to the context of a set within the context of Summary() function application: Crossjoin({}, member)
 */
public final class AddMemberToSummarySet
        extends YukonTransformation
{
    /**
     * Node types whose evaluation depends on the implicit context; addMemberToNestedSet descends
     * only toward sub-sets containing one of these, so the member lands next to the operator that
     * reads it.
     */
    private int[] implicitContextRequired = {
                                                // All nodes that require implicit context for evaluation
                                                OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION,
                                                OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION,
                                                OLAPNodeTypeEnum.MDX_FILTER,
                                                OLAPNodeTypeEnum.MDX_ORDER
    };

    /**
     * Registers the rule on the placeholder node type for pass 44, the same pass as the
     * implicit-member tuple rule.
     */
    public AddMemberToSummarySet()
    {
        mName = "Add Multiple Hierarchy Member To Context Of Summary Set.";
        mPassNumbers = new int[] {44
        };

        mTypes = new int[] {OLAPNodeTypeEnum.TNODE_YUKON_ADD_MEMBER_TO_SUMMARY_SET
        };
    }

    @Override
    public void apply(
            IXQEQueryNode inNode,
            PlanningEnvironment queryEnvironment)
    {
        IXQENodeFactory nodeFactory = queryEnvironment.getNodeFactory();

        AbstractMDXMember member = (AbstractMDXMember)inNode.getChild(1);
        AbstractMDXSet summarySet = (AbstractMDXSet)inNode.getChild(0);

        MDXHierInfo summarySetHierInfo = summarySet.getHierarchyInfo();

        // Same test as in passesNodeCondition: if the set already has the member's hierarchy, or
        // has no other hierarchy of the member's dimension, nothing is missing, so the placeholder
        // is replaced by its bare set and the member is discarded. A set holding an alias
        // reference reaches this path after passing the condition.
        if (summarySetHierInfo.projectsHierarchy(member.getHierarchy()) ||
                !summarySetHierInfo.projectsSameDimensionDiffHierarchy(member.getHierarchy()))
        {
            inNode.getParent().exchangeChildNode(inNode, summarySet);
            return;
        }

        // The autoexists-with-slicer setting defaults to false when absent; only when it is
        // enabled can a current-member already fixed by the slicer be skipped.
        boolean allowAutoExistsWithSlicer = XQEConfigurationManager.getInstance()
                .getConfiguration(ServiceEnumeration.XQE).getBooleanProperty(
                        "queryPlanning.AllowAutoexistsWithSlicer[@enabled]",
                        false);

        if (allowAutoExistsWithSlicer)
        {
            MDXQuery mdxQueryNode = (MDXQuery)inNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
            // A current-member of a hierarchy the slicer projects is dropped only if the set lies
            // in a calculated member definition that is referenced from inside some edge.
            if (mdxQueryNode.getDimensionLine() != null && member.getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER &&
                    mdxQueryNode.getDimensionLine().getHierarchyInfo().projectsHierarchy(member.getHierarchy()))
            {
                boolean msasCURRENTMEMBERError = false;
                MDXCalculatedMemberDefinition summaryCalcmDef = (MDXCalculatedMemberDefinition)
                            summarySet.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
                if (summaryCalcmDef != null)
                {
                    List<MDXCalculatedMemberReference> calcMemberRefs = summaryCalcmDef.getCalcMemberRefs();

                    // The flag ends true as soon as one reference has an edge ancestor and false
                    // if none has; with three references where only the second is under an edge,
                    // the loop stops at the second with true.
                    for (MDXCalculatedMemberReference calcMemberRef : calcMemberRefs)
                    {
                        MDXEdge mdxEdge = (MDXEdge)calcMemberRef.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
                        if (mdxEdge == null)
                        {
                            msasCURRENTMEMBERError = false;
                        }
                        else
                        {
                            msasCURRENTMEMBERError = true;
                            break;
                        }
                    }
                }

                if (msasCURRENTMEMBERError)
                {
                    inNode.getParent().exchangeChildNode(inNode, summarySet);
                    return;
                }
            }
        }

        /* If SummarySet is not nested in a set operator, place a cartesian product between the member
          * and the set */
        TNodeYukonAddMemberToSummarySet tnodeYukonAddMemberToSummarySet = (TNodeYukonAddMemberToSummarySet)inNode;
        MDXQuery mdxQuery = (MDXQuery)inNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        // Uses the hierarchy info recorded on the placeholder rather than the set's current one,
        // with hierarchies of other dimensions removed, before the nesting test.
        MDXHierInfo hierInfo = tnodeYukonAddMemberToSummarySet.getOriginalMDXHierInfo();
        hierInfo.removeHierarchiesFromOtherDimensions(member.getHierarchy().getDimension());
        // Three cases push the member down into the set instead of crossjoining around it: a
        // calculated member reference, a hierarchy nested ahead of the set's hierarchies on an
        // edge, or a Filter directly under Count, Summary or Rank.
        if ((member.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE) ||
                containsNestedHierarchy(mdxQuery, hierInfo, member.getHierarchy()) ||
                ((inNode.getParent().getType() == OLAPNodeTypeEnum.MDX_COUNT ||
                inNode.getParent().getType() == OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION ||
                inNode.getParent().getType() == OLAPNodeTypeEnum.MDX_RANK) &&
                inNode.getChild(0).getType() == OLAPNodeTypeEnum.MDX_FILTER))
        {
            // The member's parent is the placeholder, so this detaches the member before it is
            // re-parented deeper in the set.
            member.getParent().detachChild(1);
            addMemberToNestedSet(nodeFactory, ((AbstractMDXSet)tnodeYukonAddMemberToSummarySet.getChild(0)), member);
        }
        else
        {
            // Otherwise the whole summary set is crossjoined with a one-member set; the member is
            // moved rather than copied, and the crossjoin is inserted above the original set node.
            IXQEQueryNode crossjoin = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
            IXQEQueryNode set = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
            inNode.getChild(1).move(set);
            crossjoin.addChild(set);
            inNode.getChild(0).insertParent(crossjoin);

            removeExists(set, member);
        }

        // Both branches leave the rewritten set under the placeholder, which is then extracted so
        // that set stands in its place.
        inNode.extract();
    }

    /**
     * Recursively finds where the member must be crossjoined; each case either recurses and
     * returns, or breaks to the shared tail, which wraps nestedSet itself in a crossjoin with a
     * one-member set and strips a matching Exists below it.
     */
    private void addMemberToNestedSet(
            IXQENodeFactory nodeFactory,
            AbstractMDXSet nestedSet,
            AbstractMDXMember member)
    {
        boolean memberAdded = false;

        switch (nestedSet.getType())
        {
            case OLAPNodeTypeEnum.MDX_CROSSJOIN:
                AbstractMDXSet crossFirstSet = (AbstractMDXSet)nestedSet.getChild(0);
                AbstractMDXSet crossSecondSet = (AbstractMDXSet)nestedSet.getChild(1);
                MDXHierInfo crossFirstSetHierInfo = crossFirstSet.getHierarchyInfo();
                MDXHierInfo crossSecondSetHierInfo = crossSecondSet.getHierarchyInfo();
                // A crossjoin side is a target when it contains a context-dependent operator and
                // projects another hierarchy of the member's dimension. The first side is
                // preferred; when both qualify, only a nested crossjoin on the second side can be
                // descended, and any other second side goes to throwInternalError.
                if (crossFirstSet.getDescendantsOfTypes(implicitContextRequired, false).length > 0 &&
                        crossFirstSetHierInfo.projectsSameDimensionDiffHierarchy(member.getHierarchy()))
                {
                    if (crossSecondSet.getDescendantsOfTypes(implicitContextRequired, true).length > 0 &&
                            crossSecondSetHierInfo.projectsSameDimensionDiffHierarchy(member.getHierarchy()))
                    {
                        if (crossSecondSet.isOfCategory(OLAPNodeTypeEnum.MDX_CROSSJOIN))
                        {
                            addMemberToNestedSet(nodeFactory, crossSecondSet, member);
                            return;
                        }
                        else
                        {
                            nestedSet.throwInternalError("Error resolving hierarchy relationships.");
                        }
                    }

                    addMemberToNestedSet(nodeFactory, crossFirstSet, member);
                    return;
                }
                else if (crossSecondSet.getDescendantsOfTypes(implicitContextRequired, true).length > 0 &&
                        crossSecondSetHierInfo.projectsSameDimensionDiffHierarchy(member.getHierarchy()))
                {
                    addMemberToNestedSet(nodeFactory, crossSecondSet, member);
                    return;
                }
                break;

            case OLAPNodeTypeEnum.MDX_EXCEPT:
            case OLAPNodeTypeEnum.MDX_INTERSECT:
            case OLAPNodeTypeEnum.MDX_SET:
                // If any set operand holds a context-dependent operator, every operand receives
                // its own deep copy of the member, since one node can have only one parent;
                // otherwise the whole operator is wrapped.
                for (int i = 0; i < nestedSet.getNumberChildren(); i++)
                {
                    if (nestedSet.getChild(i).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) &&
                            nestedSet.getChild(i).getDescendantsOfTypes(implicitContextRequired, false).length > 0)
                    {
                        memberAdded = true;
                        break;
                    }
                }

                if (memberAdded)
                {
                    for (int i = 0; i < nestedSet.getNumberChildren(); i++)
                    {
                        member = (AbstractMDXMember)nodeFactory.deepCopyNode(member);
                        addMemberToNestedSet(nodeFactory, (AbstractMDXSet)nestedSet.getChild(i), member);
                    }
                    return;
                }
                break;

            case OLAPNodeTypeEnum.MDX_DISTINCT:
            case OLAPNodeTypeEnum.MDX_HIERARCHIZE:
                // Only operands holding a context-dependent operator are descended; the first gets
                // the member itself, later ones a copy. With operands A (no Filter), B and C (each
                // with a Filter), B gets the member and C a copy.
                for (int i = 0; i < nestedSet.getNumberChildren(); i++)
                {
                    if (nestedSet.getChild(i).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) &&
                            nestedSet.getChild(i).getDescendantsOfTypes(implicitContextRequired, false).length > 0)
                    {
                        if (memberAdded)
                        {
                            member = (AbstractMDXMember)nodeFactory.deepCopyNode(member);
                        }
                        addMemberToNestedSet(nodeFactory, (AbstractMDXSet)nestedSet.getChild(i), member);
                        memberAdded = true;
                    }
                }

                if (memberAdded)
                {
                    return;
                }
                break;
            case OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION:
            case OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION:
            case OLAPNodeTypeEnum.MDX_FILTER:
            case OLAPNodeTypeEnum.MDX_ORDER:
                // These are the context-dependent operators themselves; the member goes into their
                // first child, the set they operate on, not around the operator.
                addMemberToNestedSet(nodeFactory, (AbstractMDXSet)nestedSet.getChild(0), member);
                return;
            case OLAPNodeTypeEnum.MDX_GENERATE:
                // Each Generate operand that projects another hierarchy of the member's dimension
                // is descended, the second one with a deep copy of the member.
                AbstractMDXSet unionFirstSet = (AbstractMDXSet)nestedSet.getChild(0);
                AbstractMDXSet unionSecondSet = (AbstractMDXSet)nestedSet.getChild(1);
                MDXHierInfo unionFirstSetHierInfo = unionFirstSet.getHierarchyInfo();
                MDXHierInfo unionSecondSetHierInfo = unionSecondSet.getHierarchyInfo();
                if (unionFirstSetHierInfo.projectsSameDimensionDiffHierarchy(member.getHierarchy()))
                {
                    addMemberToNestedSet(nodeFactory, unionFirstSet, member);
                }
                if (unionSecondSetHierInfo.projectsSameDimensionDiffHierarchy(member.getHierarchy()))
                {
                    addMemberToNestedSet(nodeFactory,
                                         unionSecondSet,
                                         (AbstractMDXMember)nodeFactory.deepCopyNode(member));
                }
                return;
            default:
                break;
        }

        IXQEQueryNode crossjoin = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
        IXQEQueryNode mdxSet = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
        mdxSet.addChild(member);
        crossjoin.addChild(mdxSet);
        nestedSet.insertParent(crossjoin);

        // The crossjoin now supplies the member, so an Exists below nestedSet that tests the same
        // member is removed.
        removeExists(nestedSet, member);
    }

    /*
     * Remove the nested Exists.
     */
    private void removeExists(
            IXQEQueryNode initialSet,
            AbstractMDXMember member)
    {
        // Walks a chain where a crossjoin is followed into its second operand and an Exists into
        // its first, stopping at any other node type. At most one Exists is removed: the first
        // whose second operand is a set whose first child matches the member; that operand is
        // detached and the Exists extracted.
        IXQEQueryNode setUsedForMDXExists = initialSet;
        while (setUsedForMDXExists.getType() == OLAPNodeTypeEnum.MDX_EXISTS ||
                setUsedForMDXExists.getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN)
        {
            if (setUsedForMDXExists.getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN)
            {
                setUsedForMDXExists = setUsedForMDXExists.getChild(1);
                continue;
            }

            if (setUsedForMDXExists.getChild(1).getType() == OLAPNodeTypeEnum.MDX_SET &&
                    member.isSameExpression(setUsedForMDXExists.getChild(1).getChild(0), false))
            {
                setUsedForMDXExists.detachSecondChild();
                setUsedForMDXExists.extract();
                return;
            }

            setUsedForMDXExists = setUsedForMDXExists.getChild(0);
        }
    }

    public static boolean containsNestedHierarchy(
            MDXQuery mdxQuery,
            MDXHierInfo setHierInfo,
            IHierarchy hierarchy)
    {
        // Decided by the first edge projecting the hierarchy: true only if that edge also projects
        // all the set's hierarchies and lists the hierarchy, matched by reference, before any of
        // them. Edge City then Region, set Region, member on City gives true; Region then City
        // gives false; no such edge gives false.
        MDXEdge[] edges = mdxQuery.getEdges();
        for (int i = 0; i < edges.length; i++)
        {
            MDXEdge edge = edges[i];
            MDXHierInfo edgeHierInfo = edge.getHierarchyInfo();
            if (edgeHierInfo.projectsHierarchy(hierarchy))
            {
                if (!edgeHierInfo.projectsHierarchies(setHierInfo))
                {
                    return false;
                }
                List<IHierarchy> hierarchies = edgeHierInfo.getProjectedHierarchies();
                for (Iterator<IHierarchy> it = hierarchies.iterator(); it.hasNext();)
                {
                    IHierarchy hier = it.next();
                    if (hier == hierarchy)
                    {
                        return true;
                    }
                    else if (setHierInfo.projectsHierarchy(hier))
                    {
                        return false;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public boolean passesNodeCondition(
            IXQEQueryNode inNode,
            PlanningEnvironment queryEnvironment)
    {
        XQETrace queryPass = queryEnvironment.getTrace();
        inNode.throwOnInvalidChildCategories();

        // Defers this placeholder while any same-type placeholder remains below it, so the outer
        // one sees the sets already rewritten by the inner ones.
        IXQEQueryNode[] tnodeYukonAddMemberToSummarySetNodes =
                inNode.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_YUKON_ADD_MEMBER_TO_SUMMARY_SET, false);
        if (tnodeYukonAddMemberToSummarySetNodes.length > 0)
        {
            traceNodeCondition(false,
                               "There are unresolved descendant " +
                                    "TNodeYukonAddMemberToSummarySet nodes.",
                               queryPass);
            return false;
        }

        /*
         * If the summary set already projects the hierarchy of the MDXMember, or does not project its dimension,
         * the TNode is invalid unless the summary set contains a hierarchy expression.
         */
        AbstractMDXSet summarySet = (AbstractMDXSet)inNode.getChild(0);
        MDXHierInfo hierInfo = summarySet.getHierarchyInfo();
        AbstractMDXMember member = (AbstractMDXMember)inNode.getChild(1);

        // An already covered or unrelated member is an internal error unless the set contains a
        // set alias reference; in that case the node passes and apply discards the member.
        if (hierInfo.projectsHierarchy(member.getHierarchy()) ||
                !hierInfo.projectsSameDimensionDiffHierarchy(member.getHierarchy()))
        {
            StringBuilder errString = new StringBuilder();
            errString.append("Invalid TNode.  Hierarchy of AbstractMDXMember is already projected in the");
            errString.append(" set expression or the same dimension is not projected in the expression.");

            if (summarySet.getDescendantsOfType(OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE, false).length == 0)
            {
                inNode.throwInternalError(errString.toString());
            }
        }

        traceNodeCondition(true,
                           "The node has valid categories and can be applied.",
                           queryPass);
        return true;
    }
}
