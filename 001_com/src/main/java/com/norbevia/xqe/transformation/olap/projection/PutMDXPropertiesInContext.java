package com.norbevia.xqe.transformation.olap.projection;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.BaseProperty;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXProperties;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.finalization.RemoveAndPropagateMDXPropertiesScopeSet;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.List;

/**
 * CogMDXProperties must be in context. This means that the context set of scope expression should
 * be the CogMDXProperties node's ancestor MDXSet if any, otherwise the context set is the calculated
 * member that the CogMDXProperties is in if the node is under a Calculated Member, otherwise the
 * context set is the MDXQuery. After the context processing, if the context set does not intersect the
 * scoping expression, then the context is set to be empty. If the context set and the scoping expression
 * are on the same hierarchy and on the same level, then the scope expression is scoped to CurrentMember().
 * If the context set and the scoping expression are on the same hierarchy and on different levels, then the
 * scoping expression is scoped to Intersect([scoping expression], CurrentMember()). Otherwise, the
 * CogMDXProperties are with out of context, so we do nothing.
 */
public final class PutMDXPropertiesInContext extends Transformation
{
    public static final String OUT_OFF_CONTEXT_MDX_PROPERTY = "OutOfContextMDXProperty";

    /**
     * These are the actions which the {@link PutMDXPropertiesInContext#apply(IXQEQueryNode, PlanningEnvironment)}
     * method takes. We determine which action to take by analyzing the context and scope set.
     */
    private enum ContextAction
    {
        NOTHING,                            //If the MDXProperties are already in context, or they are so out of context
                                            //that it's not worth scoping them into current member.
        REPLACE_WITH_EMPTY_SET,             //The property is out of it's natural context; check to see if the property
                                            //is inside a grouped member on a report.
        SCOPE_CURRENTMEMBER,                //The value of the property should be the value of the natural context
                                            //current member.
        INTERSECT_SCOPE_WITH_CURRENTMEMBER  //The value of the property should be in the value of the intersection
                                            //between the value of the scope expr and the natural context current member
    }

    /**
     * A default constructor for this transformation
     */
    public PutMDXPropertiesInContext() {
        mName = "Put a CogMDXProperties node in context.";
        mPassNumbers = new int[] { 13 };
        mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_PROPERTIES };
    }

    /**
     * the <code>apply</code> method rewrites the input MDXproperty node in context if
     * it is needed to.
     *
     * @param aNode
     *            input node to apply the <code>apply</code> method
     * @param env
     *            the planning environment
     */
    public void apply(IXQEQueryNode aNode, PlanningEnvironment env)
    {
        IXQENodeFactory nodeFactory = env.getNodeFactory();
        CogMDXProperties mdxProperties = (CogMDXProperties) aNode;
        AbstractMDXNode scopeExpr = (AbstractMDXNode) aNode.getChild(1);

        ContextAction action = ContextAction.NOTHING;

        //First, we need to determine the context and scope set
        MDXLevelInfo scopeLevelInfo = scopeExpr.getLevelInfo();
        // Only the first projected hierarchy of the scope expression is used; every later check
        // and the replacement node are built on this one hierarchy.
        IHierarchy scopeHierarchy = scopeLevelInfo.getHierarchyInfo().getProjectedHierarchy(0);
        boolean setIsHierarchy = scopeExpr.getType() == OLAPNodeTypeEnum.MDX_MEMBERS
                && scopeExpr.getChild(0).getType() == OLAPNodeTypeEnum.MDX_BASE_HIERARCHY;
        boolean setIsLevel = scopeExpr.getType() == OLAPNodeTypeEnum.MDX_MEMBERS
                && scopeExpr.getChild(0).getType() == OLAPNodeTypeEnum.MDX_BASE_LEVEL;

        // Members are tested before the hierarchy case, so a member-category scope is never
        // rewritten here even when it would also match the set tests below.
        if (scopeExpr.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)) {
            //Can't deal with members. They are either a constant or effectively an atTimeOfCreation scope... no point
            //putting them in context one-at-a-time anyway.
            action = ContextAction.NOTHING;
        } else if (setIsHierarchy) {
            //In this case, we want to scope the set to current member, as only one context member exists on this
            //hierarchy.
            action = ContextAction.SCOPE_CURRENTMEMBER;
        } else {
            // Otherwise, we want to determine if we should scope to current member
            // first determine the context set

            MDXQuery mdxQuery = (MDXQuery) mdxProperties.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_QUERY);
            AbstractMDXSet abstractMDXSet = (AbstractMDXSet) aNode
                    .getAncestorOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET);
            MDXCalculatedMemberDefinition calcDef = (MDXCalculatedMemberDefinition) aNode
                    .getAncestorOfCategory(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
            AbstractMDXNode contextBoundary = null;
            if (abstractMDXSet == null) {
                //if the MDXProperties is in a calculated member, then use the calculated
                //member as the contextBoundary
                if (calcDef != null) {
                    List<MDXCalculatedMemberReference> calcRefs = calcDef.getCalcMemberRefs();
                    // Scoping into the calculated member's context is valid only if that member is
                    // referenced from one place; otherwise the context would differ per reference.
                    if (calcRefs.size() != 1) {
                        mdxProperties.throwInternalError(
                                "Calculated member with CogMDXProperties referenced from multiple locations");
                    }
                    contextBoundary = calcDef;
                }
            } else {
                contextBoundary = abstractMDXSet;
            }

            AbstractMDXNode contextNode = mdxProperties;
            // With no enclosing set and no calculated member the boundary stays null, so the
            // context is taken up to the enclosing query.
            MDXLevelInfo contextLevelInfo = contextNode.getContextLevelInfo(contextBoundary);

            // Calculation levels on the scope hierarchy are dropped from both context and scope
            // before comparison, so calculated members do not count toward a level match.
            contextLevelInfo.removeCalculationLevels(scopeHierarchy);

            //If the MDXProperty is inside a calculated member but it doesn't talk about the scope hierarchy...
            if (calcDef != null && !contextLevelInfo.getHierarchyInfo().projectsHierarchy(scopeHierarchy)) {
                // A calculated member that says nothing about the scope hierarchy takes its
                // context from a node outside it; a null result keeps the earlier context and
                // falls through to the checks below.
                contextNode = MakeNestedGroupedMDXMemberOnHierarchyContextDependent
                        .getNodeToCheckContextFrom(mdxProperties, mdxQuery);
                //if there is not such a node, then just try everything
                if (contextNode != null) {
                    contextLevelInfo = contextNode.getContextLevelInfo();
                    contextLevelInfo.removeCalculationLevels(scopeHierarchy);
                }
            }

            //if we still don't have a projection for the property on the scope set hierarchy..
            if (!contextLevelInfo.getHierarchyInfo().projectsHierarchy(scopeHierarchy)) {
                //use the default context
                contextLevelInfo = mdxProperties.getContextLevelInfo();
                if (!contextLevelInfo.getHierarchyInfo().projectsHierarchy(scopeHierarchy)) {
                    //if the property is completely out of context, then get scope it back into it's natural context
                    //by default context will be the "all"
                    contextLevelInfo = new MDXLevelInfo();
                    // Level 0 of the scope hierarchy becomes the fallback context, so a property
                    // with no context on its hierarchy is still compared against that level rather
                    // than left unscoped.
                    contextLevelInfo.addProjectedHierarchy(scopeHierarchy.getLevel(0));
                }
            }

            scopeLevelInfo.removeCalculationLevels(scopeHierarchy);
            // Overlap on the scope hierarchy decides between intersecting with the current member
            // and emptying the property; no overlap always yields the empty set.
            if (contextLevelInfo.projectedLevelsOverlap(scopeLevelInfo, scopeHierarchy)) {
                action = ContextAction.INTERSECT_SCOPE_WITH_CURRENTMEMBER;
                List<ILevel> contextLevels = contextLevelInfo.getProjectedLevels(scopeHierarchy);
                // These levels are read again from the scope expression, so they may differ from
                // scopeLevelInfo, whose calculation levels were removed above.
                List<ILevel> scopeLevels = scopeExpr.getLevelInfo().getProjectedLevels(scopeHierarchy);
                // The cheaper current-member form is used only when both sides project one
                // identical level and the scope is a level set, since then the intersection would
                // equal the current member.
                if (contextLevels.size() == 1 && scopeLevels.size() == 1 && contextLevels.get(0).equals(scopeLevels.get(0))
                    && setIsLevel)
                {
                    //We optimize a really common case: the MDXProperties scopes into it's natural context.
                    action = ContextAction.SCOPE_CURRENTMEMBER;
                }
            } else {
                //there is nothing in context for this property, so it's context is now empty
                action = ContextAction.REPLACE_WITH_EMPTY_SET;
            }
        }

        switch (action) {
            case SCOPE_CURRENTMEMBER:
                {
                    IXQEQueryNode member =
                            MDXBuilder.buildMDXCurrentMemberExpr(nodeFactory, scopeHierarchy);
                    mdxProperties.exchangeChildNode(scopeExpr, member);
                    break;
                }
            case INTERSECT_SCOPE_WITH_CURRENTMEMBER:
                {
                    // The copy is wrapped instead of the original because scopeExpr is swapped out
                    // of the tree just below.
                    AbstractMDXNode scopeExprCopy = (AbstractMDXNode) nodeFactory.deepCopyNode(scopeExpr);
                    AbstractMDXSet set = null;
                    if (scopeExpr.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)) {
                        // Intersect needs a set, so a member scope is first wrapped in a set
                        // expression.
                        set = MDXBuilder.buildMDXSetExpr(nodeFactory, (AbstractMDXMember) scopeExprCopy);
                    } else {
                        set = (AbstractMDXSet) scopeExprCopy;
                    }
                    // The copied scope is marked context independent so later context passes do
                    // not scope it a second time inside the intersect.
                    set.flagContextIndependent();
                    IXQEQueryNode member = MDXBuilder.buildMDXIntersectCurrentMemberWithSetReturnMember(
                            nodeFactory, set, scopeHierarchy);
                    mdxProperties.exchangeChildNode(scopeExpr, member);
                    break;
                }
            case REPLACE_WITH_EMPTY_SET:
                {
                    IXQEQueryNode nullNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_NULL);
                    CogMDXGroup cogMDXGroup = (CogMDXGroup) aNode.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
                    // Only a property two levels under a group, with these parent and grandparent
                    // types, keeps the property name and the group's refDataItem on the null node,
                    // because the exchange drops its context attachment.
                    if (cogMDXGroup != null && mdxProperties.getParent().getType() == OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR
                            && mdxProperties.getParent().getParent().getType() == OLAPNodeTypeEnum.MDX_FILTER) {
                        // The replaced NULL node is in a COGMDX_GROUP. We need to ensure correct handling of refDataItem
                        // since this operation has wiped out any context attachment.
                        BaseProperty baseProperty = (BaseProperty) mdxProperties.getChild(0);
                        String propertyName = baseProperty.getPropertyName();

                        nullNode.setPropertyValue(OUT_OFF_CONTEXT_MDX_PROPERTY, propertyName);
                        nullNode.setPropertyValue("refDataItem", cogMDXGroup.getRefDataItemProperty());
                    }
                    mdxProperties.exchange(nullNode, false);
                    break;
                }
            default:
                break;
        }
        // Set for every action, including NOTHING, so passesNodeCondition rejects this node on
        // later visits and the pass ends.
        mdxProperties.setContextDone(true);
    }

    /**
     * applies the selection criteria for the input node.
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
        boolean status = false;

        CogMDXProperties mdxProperties = (CogMDXProperties) aNode;
        if (mdxProperties.isContextDone()) {
            traceNodeCondition(status, "The context processing is already done.", trace);
        } else {
            // we check the declared variables scope set compared to the
            // corresponding scope set in MDXProperties to find a new
            // MDXProperty node to be contexted.
            StringBuilder reason = new StringBuilder();

            boolean propagationRequired = RemoveAndPropagateMDXPropertiesScopeSet.scopeSetNeedsToBePropagated(
                    mdxProperties, reason);

            // Contexting waits until the scope set has been propagated; the node stays unmarked,
            // so it can be selected again later.
            if (propagationRequired) {
                traceNodeCondition(false, "The target MDXProperties needs to have it scope set propagated.", trace);
                return false;
            }
            status = true;
            traceNodeCondition(status, "The context processing has not been done.", trace);
        }
        return status;
    }
}
