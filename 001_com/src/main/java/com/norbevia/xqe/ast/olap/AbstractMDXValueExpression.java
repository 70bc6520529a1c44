package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.ParameterValues;
import com.norbevia.xqe.query.parameters.RequestParameters;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Base for value-expression nodes. Every scalar-type test here answers false, so subclasses must
 * override the one that fits their result; an unknown type reads as "not that type".
 */
public abstract class AbstractMDXValueExpression extends AbstractMDXNode {

	public final static String PROP_STRING_NAME = "name";

    /*
     * Returns the type of the node referenced as an interger.
     */
    public int getType() {
        return OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION;
    } //end getType

    /*
     * Indicates if the current object is a descendant of the object type
     * parameter passed.
     *
     * @param objectType An interger contextType identifier for the objectType to be tested agains
     * @return true if the current object is a descendant of the objectType, or the objectType itself.
     *         false otherwise and if objectType is not registered
     */
    public boolean isOfCategory(int objectType) {
        boolean rc = false;

        // The category test is inclusive: the node's own type counts, and anything else is
        // delegated up the hierarchy of categories.
        if (objectType == OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION) {
            rc = true;
        } else {
            rc = super.isOfCategory(objectType);
        } // end else
        return rc;
    }

    /**
     * Returns the hierarchy info used in the attached expression tree.  This hierarchy
     * info is NOT context sensitive.
     * @param contextBoundary Not used in this method
     * @return The hierarchy information
     */
    public MDXHierInfo getResolvedHierarchyInfo(AbstractMDXNode contextBoundary) {
        MDXHierInfo hierInfo = new MDXHierInfo();
        Set<IHierarchy> hierarchies = getReferencedHierarchies();

        // A value under a calculated member definition does not project a shell hierarchy that is
        // the definition's own hierarchy, so that hierarchy is dropped from the referenced set
        // before projection.
        if (this.getParent().getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION) {
        	IHierarchy parentHierarchy = ((MDXCalculatedMemberDefinition)this.getParent()).getHierarchy();
        	if (parentHierarchy.isShell()) {
        		// remove
        		hierarchies.remove(parentHierarchy);
        	}
        }

        // Only hierarchies that are not context dependent are projected, which is why the result
        // does not vary with the context boundary argument.
        for (IHierarchy hierarchy : hierarchies) {
            if (!isContextDependent(hierarchy)) {
                hierInfo.appendProjectedHierarchy(hierarchy);
            }
        } //end for
        return hierInfo;
    } //end getResolvedHierarchyInfo

    public boolean isNumericValueOfCubeTuple() {
    	return false;
    }

    /**
     * Returns whether the value represented by this expression is
     * boolean in nature.  In cases where the result is unknown, the
     * return value will be false.
     *
     * @return true if the result of the value expression is boolean
     */
    public boolean isBoolean() {
        return false;
    } //end isBoolean

    /**
     * Returns whether the value represented by this expression is
     * date-time in nature.  In cases where the result is unknown, the
     * return value will be false.
     *
     * @return true if the result of the value expression is date-time
     */
    public boolean isDateTime() {
        return false;
    } //end isDateTime

    /**
     * Returns whether the value represented by this expression is
     * numeric in nature.  In cases where the result is unknown, the
     * return value will be false.
     *
     * @return true if the result of the value expression is numeric
     */
    public boolean isNumeric() {
        return false;
    } //end isNumeric

    /**
     * Returns whether the value represented by this expression is
     * string in nature.  In cases where the result is unknown, the
     * return value will be false.
     *
     * @return true if the result of the value expression is a string
     */
    public boolean isString() {
        return false;
    } //end isString

    /**
     * @return true if the this is a literal type node (eg. not an aggregate and not
     * anything containing a member expression)
     */
    public boolean isLiteral() {
        boolean isLiteral = true;
        int numberChildren = getNumberChildren();
        int start = 0;

        // For a node of this type the first child is skipped, so only children from index 1 on
        // decide whether the value is literal.
        if (getType() == OLAPNodeTypeEnum.MDX_NUMERIC_IIF) {
            start = 1;
        }

        // A node with no children (or only the skipped first child) counts as literal. The loop
        // stops at the first non-literal child, and each child is cast to a value expression.
        for (int i = start; i < numberChildren; i++) {
            AbstractMDXValueExpression node = (AbstractMDXValueExpression) getChild(i);
            if (!node.isLiteral()) {
                isLiteral = false;
                break;
            }
        } //end for
        return isLiteral;
    } //end isLiteral

    /**
     * Get the name for the value.
     *
     * @return the name, or null if none is set
     */
    public String getName() {
        // It is the responsibility of the caller to make sure a name is set
        // before calling this method.
        String vet_name = (String)getPropertyValue(PROP_STRING_NAME);
        return vet_name;
    }

    /**
     * Set the name for the value.
     *
     * @param name the name
     */
    public void setName(String name) {
        setPropertyValue(PROP_STRING_NAME, name);
    }

    /**
     * If a value expression is parameterized, this method will return the
     * string value(s) that the parameter will substitute.
     *
     * @return list of values as strings.  List is empty if node is not parameterized
     */
    public List<String> getExternalValues() {
        List<String> externalValues = new ArrayList<>();
        MultiRequestContext multiRequestContext = ExecutionEnvironmentContext.getExecutionEnvironment().getMultiRequestContext();
        RequestParameters requestParameters = multiRequestContext.getRequestParameters();
        // The parameter is looked up by this node's name, so a name must be set first; no matching
        // parameter leaves the list empty.
        Parameter parameter = requestParameters.getParameters().getParameter(this.getName());

        if (parameter != null) {
            ParameterValues parameterValues = requestParameters.getParameterValueItems(parameter);
            externalValues = parameterValues.getExternalValues(true);
        } //end if

        return externalValues;
    } //end getExternalValues

    /**
     * Given the childNode and the hierarchy info for that child node,
     * get the hierarchy info for the 'targetNode', assuming that it is
     * within an expression (directly or indirectly) of the childNode.
     * The hierarchy info for the 'targetNode' will be added to the result
     * (based on context).
     *
     * When building an instance of this hierarchy info you must pass in the
     * top level value expr node. If you don't pass in the top level value exp node the
     * hierarchy info returned will NOT be context dependent.
     *
     * @param targetNode the node for which context hierarchy info is being requested
     * @param targetNodeHierInfo the hierarchy info for the target node
     * @param result the resulting set of hierarchy infos (based on context) added references
     *        to the 'targetNode' into the passed in result set.
     */
    public static void getContextDependentHierarchyInfoForValueExpressionOperand(AbstractMDXNode targetNode,
            MDXHierInfo targetNodeHierInfo, AbstractMDXNode contextBoundary,
            Set<MDXHierInfo> result) {
        // Context is added only while the target is below the boundary, has a parent and is a
        // value expression operand. Otherwise nothing is added to the result.
        if ((targetNode != contextBoundary)
                && (targetNode.getParent() != null)
                && targetNode.isValueExpressionOperand()) {
            MDXHierInfo contextHierInfo = ((AbstractMDXNode)targetNode.getParent()).getContextHierarchyInfoForChild(
                    targetNode,contextBoundary);
            // The parent's context info for this child is merged with the target's own info, and
            // the merged info is the one added.
            contextHierInfo.unionHierInfo(targetNodeHierInfo);
            result.add(contextHierInfo);
        } //end if
    } //end getContextDependentHierarchyInfoForValueExpressionOperand

    /**
     * This static method checks targetNode for any context dependent hierarchy info
     * caused by child.   It does this by taking child's hier info
     * and calling getContextDependentHierarchyInfoForValueExpressionOperand to get any
     * additional dependent members from targetNode.  If a dependent member is found
     * on targetNode because of child, the hier info of the dependent member is returned
     * otherwise child's hier info is returned.
     *
     * @param targetNode the node we are interested in finding any dependencies for
     * @param child the node whose hierarchy info is checked for context dependent members
     */
    public static void getContextDependentValueExprHierInfoFromChild(AbstractMDXNode targetNode,
             AbstractMDXNode contextBoundary, AbstractMDXNode child, Set<MDXHierInfo> result) {
        MDXHierInfo childHierInfo = child.getHierarchyInfo();
        Set<MDXHierInfo> tmpResult = new LinkedHashSet<>();

        getContextDependentHierarchyInfoForValueExpressionOperand(targetNode, childHierInfo,contextBoundary,tmpResult);

        // If no context-dependent info was found, the child's plain hierarchy info is used, so the
        // result always gains at least one entry.
        if (tmpResult.isEmpty()) {
            result.add(childHierInfo);
        } else {
            result.addAll(tmpResult);
        } //end else
    } //end getContextDependentValueExprHierInfoFromChild

    /**
     * Returns true if this value expression node is partially evaluated inside a CogMDXDetailCalculation
     * node (referred to as a "detail calculation" going forward).  Why partially?  Well, the expression
     * cannot be completely evaluated in a detail calculation because some constant values may only get
     * materialized at report time.  For instance, you could have a measure ("[a].[measure1] - 1.0") in
     * a detail calculation where "1.0" is an expression parameter and would only be materialized during
     * report build.
     * @return true if this node is partially evaluated inside a CogMDXDetailCalculation
     */
    public boolean isWithinDetailCalc() {
        return false;
    } //end isWithinDetailCalc

    /**
     * @param cogMDXAggregate the aggregate we're distributing
     * @param aggrSolveOrder the calculated solve order of this value expression.
     * @param contextMembers the list of context members..
     * @param nodeFactory a node factory needed to create the summary function
     * @return returns a summary function created by distributing cogMDXAggregate
     */
    public AbstractMDXValueExpression distributeCogMDXAggregate(CogMDXAggregate cogMDXAggregate, int aggrSolveOrder,
            List<AbstractMDXMember> contextMembers, IXQENodeFactory nodeFactory) {
        MDXSummaryFunction mdxSummary = distributeCogMDXAggregate(this, cogMDXAggregate, aggrSolveOrder,
                        contextMembers, nodeFactory);
        return mdxSummary;
    }

    /**
     * Distributes cogMDXAggregate by assigning it's set to the first child of the summary function
     * and it's value expression to the second child of the summary function.  This method assumes
     * that valueExpr is within cogMDXAggregate, but does not need to be a child (i.e. directly or
     * indirectly).  It is required that the summary function not have an existing parent, but that
     * CogMDXAggregate has a parent that allows aggregates.  There are also no guarantees that the
     * tree structure will be consistent if it is allowed that valueExpr is outside cogMDXAggregate.
     * The same factory used to create "this" must be passed in.
     *
     * @param valueExpr
     * @param cogMDXAggregate
     * @param aggrSolveOrder
     * @param contextMembers
     * @param nodeFactory
     *
     * @return returns a summary function created by distributing cogMDXAggregate
     */
    public static MDXSummaryFunction distributeCogMDXAggregate(AbstractMDXValueExpression valueExpr,
            CogMDXAggregate cogMDXAggregate, int aggrSolveOrder,
            List<AbstractMDXMember> contextMembers, IXQENodeFactory nodeFactory) {
        // The summary function is built from deep copies of the aggregate's set (child 0) and the
        // value expression. The aggregate and the value are left unchanged, and the children are
        // added in that order because later steps reach the value as child 1.
        MDXSummaryFunction mdxSummary = (MDXSummaryFunction) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION);
        mdxSummary.setIsWithinDetailCalc(cogMDXAggregate.isWithinDetailCalc());

        AbstractMDXSet summarySet = (AbstractMDXSet)nodeFactory.deepCopyNode(cogMDXAggregate.getChild(0));
        mdxSummary.addChild(summarySet);
        mdxSummary.addChild(nodeFactory.deepCopyNode(valueExpr));
        // The aggrSolveOrder value is not used; the measure roll up aggregate is applied
        // before the context members are added.
        mdxSummary.applyMeasureRollupAggregate(nodeFactory);

        // Make group shells project details only
        IXQEQueryNode[] cogMDXGroupNodes = mdxSummary.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_GROUP, false);
        // Every group node inside the new summary is set to project details only.
        for (int i = 0; i < cogMDXGroupNodes.length; i++) {
            ((CogMDXGroup)cogMDXGroupNodes[i]).setProjectDetailsOnly();
        }

        // Context members go onto the copied value expression (child 1), after the measure rollup
        // aggregate has been applied.
        for (AbstractMDXMember contextMember : contextMembers) {
            ((AbstractMDXNode)mdxSummary.getChild(1)).addMemberToContext(nodeFactory, contextMember, true);
        } //end for

        return mdxSummary;
    } //end distributeCogMDXAggregate
} //end AbstractMDXValueExpression
