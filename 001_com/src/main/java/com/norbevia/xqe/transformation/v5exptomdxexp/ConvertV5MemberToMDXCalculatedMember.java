package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXHierarchy;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXValueExpression;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXStringConstant;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberFunction;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

/**
 * This transformation converts the V5 Member function to an MDX
 * calculated member on a hierarchy.
 */
public final class ConvertV5MemberToMDXCalculatedMember extends AbstractV5ToCogMDXTransformation
{
    // Supported versions of the V5 member function:
    // 1. Member(valueExpression)
    // 2. Member(valueExpression, mun)
    // 3. Member(valueExpression, mun, caption)
    // 4. Member(valueExpression, mun, caption, hierarchyReference)

    private static final int CHILDPOS0 = 0;
    /**
     * Child 0 is the value expression, which becomes the calculated member's definition and is
     * detached from this node.
     */
    private static final int CHILDPOS1 = 1;  // mun
    private static final int CHILDPOS2 = 2;  // caption
    private static final int CHILDPOS3 = 3;  // hierarchy

    /**
     * apply treats only this exact child count as carrying an explicit hierarchy argument.
     */
    private static final int V5MEMBERFUN_MAX_NUM_CHILDREN = 4;

    // Trace message
    private static final String VALID_EXPRESSION = "The V5 Member function is a valid supported expression.";

    // MUN separator
    private static final String STRING_UNDERSCORE = "_";

    /**
     * Creates the transformation for the V5 Member function.
     */
    public ConvertV5MemberToMDXCalculatedMember()
    {
        mName = "Convert V5 Member function to a MDX Calculated Member on a hierarchy.";

        mPassNumbers = new int[] {3};

        // This transformation only runs in pass 3, and only on nodes of this type.
        mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN};
    }

    /**
     * Execute the transformation on the AST.
     *
     * @param node AST node
     * @param planningEnv Planning environment
     */
    @Override
    public void apply(IXQEQueryNode node,
                      PlanningEnvironment planningEnv)
    {
        // The enclosing query supplies the referenced cube, the list-report flag and the shell
        // hierarchies, so apply assumes one is always present.
        MDXQuery mdxQuery =
            (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        // V5 member node
        V5MemberFunction v5MemberFunc = (V5MemberFunction) node;

        IXQENodeFactory nodeFactory = planningEnv.getNodeFactory();

        // default MUN name
        StringBuilder buffMun = new StringBuilder("_V5M");

        //Get the mun if any 
        String memberMun = null;
        // A second child is taken as the MUN only when it is a string constant; otherwise the name
        // falls back to the default prefix.
        if (node.getNumberChildren() >= 2) {
            IXQEQueryNode munNode = node.getChild(CHILDPOS1);

            if (munNode.getType() == OLAPNodeTypeEnum.MDX_STRING_CONSTANT) {

                memberMun = ((MDXStringConstant) munNode).getConstantValue();
                if (memberMun.length() > 0) {
                    // For example, a MUN of "Sales" gives the name "_V5M_Sales". An empty MUN
                    // leaves just "_V5M".
                    buffMun.append(STRING_UNDERSCORE + memberMun);
                }
            }

        } else {
            // if there is no mun, name it after the data item it applies to
            V5DataItemRef v5DataItemRef =
                (V5DataItemRef) node.getAncestorOfType(V5NodeTypeEnum.DATAITEMREF);
            // With no MUN argument, the name comes from the enclosing data item, so "Rev" gives
            // "_V5M_Rev". With no data item, or an empty reference, the bare prefix is kept.
            if (null != v5DataItemRef) {

                if (v5DataItemRef.getDataItemRefProperty() != null
                    && !v5DataItemRef.getDataItemRefProperty().isEmpty()) {
                    buffMun.append(STRING_UNDERSCORE + v5DataItemRef.getDataItemRefProperty());
                }
            }
        }
        String mun = buffMun.toString();

        String memberCaption = null;
        if (node.getNumberChildren() >= 3) {
            IXQEQueryNode captionNode = node.getChild(CHILDPOS2);
            //Get the caption if any 
            if (captionNode.getType() == OLAPNodeTypeEnum.MDX_STRING_CONSTANT) {

                memberCaption = ((MDXStringConstant) captionNode).getConstantValue();
            }
        }
        // Without a caption string, the caption falls back to the MUN, which is null when no MUN
        // string was given.
        if (memberCaption == null) {
            memberCaption = memberMun;
        }

        // get the hierarchy
        IHierarchy hier = null;

        V5ValueSet v5ValueSet =
            (V5ValueSet) node.getAncestorOfType(V5NodeTypeEnum.VALUESET);
        String refDataItem = null;
        if (null != v5ValueSet) {
            refDataItem = v5ValueSet.getRefDataItemProperty();
        }
        // default to a planner hierarchy
        boolean isPlannerHierarchy = true;
        // default to not a user hierarchy
        boolean isUserHierarchy = false;
        if (node.getNumberChildren() == V5MEMBERFUN_MAX_NUM_CHILDREN) {
            // The fourth child has passed the hierarchy category check in passesNodeCondition, so
            // this cast holds.
            hier = ((AbstractMDXHierarchy) node.getChild(CHILDPOS3)).getHierarchy();

            // an explicitly specified hierarchy is not a planner hierarchy
            isPlannerHierarchy = false;
            //if this is a member function, but is not a planner v5 function, then it is a user one
            isUserHierarchy = !v5MemberFunc.isPlannerV5MemberFn();
            // A shell hierarchy given explicitly is swapped for the edge group's hierarchy only
            // when that group's depth has been redone. This dereferences v5ValueSet, so a shell
            // hierarchy here expects an enclosing value set.
            if (hier.isShell()) {

                V5EdgeGroup v5EdgeGroup =
                    (V5EdgeGroup) v5ValueSet.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
                if (v5EdgeGroup != null) {

                    // the enclosing edge group has a different hierarchy
                    if (v5EdgeGroup.getPropertyHierarchy() != null
                        && !v5EdgeGroup.getPropertyHierarchy().equals(hier)) {

                        // if its hierarchy is a redone hierarchy then we can use it
                        if (v5EdgeGroup.isHierarchyDepthRedone()) {
                            hier = v5EdgeGroup.getPropertyHierarchy();
                        }
                    }
                }
            }
        } else if (!mdxQuery.isListReport() && null != refDataItem) {
            // get the parent edge group
            V5EdgeGroup v5Grp =
                (V5EdgeGroup) node.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);

            // resolve the hierarchy from V5EdgeGroup
            hier = v5Grp.getPropertyHierarchy();

            // When the parent and grandparent edge groups share the same shell hierarchy, it is a
            // parent-child arrangement and the shell is discarded.
            if (hier != null && hier.isShell()) {
                V5EdgeGroup grandParentV5Grp =
                    (V5EdgeGroup) v5Grp.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);

                if (grandParentV5Grp != null) {
                    IHierarchy grandParentHierarchy = grandParentV5Grp.getPropertyHierarchy();
                    if (grandParentHierarchy != null && grandParentHierarchy.isShell()
                        && grandParentHierarchy.equals(hier)) {
                        // we are dealing with a parent-child edge-group
                        hier = null;
                    }
                }
            }

            // check for parent-child case
            // throw away the shell hierarchy
            IXQEQueryNode[] childEdgeGroups =
                v5ValueSet.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP);
            // A nested edge group under the value set with the identical hierarchy instance
            // (reference equality) also marks parent-child, so the shell is dropped again.
            if (v5ValueSet.getParent() == v5Grp && childEdgeGroups.length > 0) {
                // a nested edge group with the same hierarchy
                for (IXQEQueryNode v5GrpChild : childEdgeGroups) {
                    IHierarchy nestedHierarchy =
                        ((V5EdgeGroup) v5GrpChild).getPropertyHierarchy();
                    if (hier == nestedHierarchy) {
                        // we are dealing with a parent-child edge-group
                        hier = null;
                        break;
                    }
                }
            }

            if (hier == null) {
                // if the refDataItem is from an edge-group create a shell(dummy)
                hier = generateShellHierarchy(mdxQuery, v5ValueSet);
            }
            // The dummy hierarchy is required on this path, so failing to get one is reported as
            // an internal error instead of falling to the measures default.
            if (hier == null) {
                v5ValueSet.throwInternalError("Fail to get a dummy hierarchy");
            }
        }

        if (hier == null) {
            // determine if this node is the only child of a data item node
            IXQEQueryNode nodeParent = node.getParent();

            // A member that stands alone, either outside any value set or as the sole child of a
            // node of type 201101, goes on the cube's measures hierarchy and is not a planner
            // hierarchy.
            if (v5ValueSet == null
                || (nodeParent.getNumberChildren() == 1 && nodeParent.getType() == V5ExpNodeTypeEnum.V5_EXP_SET_FCN)) {

                ICube cube = mdxQuery.getReferencedCube();
                hier = cube.getMeasuresHierarchy();

                isPlannerHierarchy = false;
            } else {
                // otherwise stand up the dummy hierarchy for the value set
                hier = generateShellHierarchy(mdxQuery, v5ValueSet);
            }
        }

        // A missing solve order means 0.
        int solveOrder = 0;
        if (v5MemberFunc.getSolveOrder() != null) {
            solveOrder = (v5MemberFunc.getSolveOrder()).intValue();
        }

        // Read the properties before the node is detached and exchanged below.
        ILevel level = (ILevel) node.getPropertyValue("level");
        MDXCalculatedMemberReference mdxCM =
            MDXBuilder.buildMDXCalculatedMemberReference(nodeFactory, mdxQuery, hier, mun,
                                                         (AbstractMDXNode) node.detachChild(CHILDPOS0),
                                                         solveOrder);

        if (level != null) {
            mdxCM.getDefinition().setLevel(level);
        }

        String format = (String) node.getPropertyValue("format");
        if (format != null) {
            mdxCM.getDefinition()
            .setPropertyValue("FORMAT_STRING", format);
        }
        mdxCM.getDefinition().setV5Caption(memberCaption);
        mdxCM.getDefinition().setV5Name(memberMun);
        mdxCM.getDefinition().setV5ParsedNodeId(v5MemberFunc.getV5ParsedNodeId());

        // set property plannerHierarchy to the current v5 calculated member
        mdxCM.getDefinition().setPlannerHierarchy(isPlannerHierarchy);
        //set property userHierarchy to the current v5 calculated member
        mdxCM.getDefinition().setUserHierarchy(isUserHierarchy);

        // transfer the absolute solve order flag
        if (v5MemberFunc.isAbsoluteSolveOrder()) {
            mdxCM.getDefinition().setAbsoluteSolveOrder(v5MemberFunc.isAbsoluteSolveOrder());
        }

        IXQEQueryNode oldParent = node.getParent();

        // The node leaves the tree here, but is still read afterwards for its rollup aggregate.
        // The false flag means its remaining children do not move to the new node.
        oldParent.exchangeChildNode(node, mdxCM, false);

        mdxCM.setRollupAggregate(((V5SimpleNode) node).getRollupAggregate());
        mdxCM.getDefinition().setRollupAggregate(
                                                 ((V5SimpleNode) node).getRollupAggregate());

        //mark as V5 calculated member unless it is a query calculation
        if (!v5MemberFunc.isQueryCalculation()) {
            mdxCM.setIsV5CalculatedMember();
        }
        //set isQueryCalculation property to the current v5 calculated member
        mdxCM.setIsQueryCalculation(v5MemberFunc.isQueryCalculation());

        //pass the ROLAPcalcMember property in 'true' value if v5MemberFunc has this property set
        if (Boolean.TRUE.equals(v5MemberFunc.getPropertyValue("createdFromROLAPCalcMember"))) {
            mdxCM.getDefinition().setPropertyValue("createdFromROLAPCalcMember", Boolean.TRUE);
        }

        // pass on the report summary flag of the value set
        if (null != v5ValueSet) {
            Boolean asReportSummary =
                (Boolean) v5ValueSet.getPropertyValue("treatedAsReportSummary");
            // Only a true flag is copied; false or absent leaves the definition untouched.
            if (null != asReportSummary && asReportSummary.equals(true)) {
                mdxCM.getDefinition()
                .setPropertyValue("treatedAsReportSummary", asReportSummary);
            }
        }
    }

    /**
     * The shell hierarchy is looked up by a name built from the enclosing edge and the value set's
     * depth, so value sets at the same edge and depth share one hierarchy.
     */
    public static IHierarchy generateShellHierarchy(MDXQuery mdxQuery, V5ValueSet v5ValueSet)
    {
        // Generate a dummy hierarchy, named after the edge and the
        // depth of the value set.
        int depth = v5ValueSet.getDepth();
        Integer iDepth = XQEIntegerPool.getInteger(depth);
        IXQEQueryNode v5Edge = v5ValueSet.getAncestorOfType(V5NodeTypeEnum.EDGE);
        String hierName =
            MDXQuery.getShellHierarchyName((V5Edge)v5Edge, iDepth);

        IHierarchy hierarchy = mdxQuery.getShellHierarchy(hierName, depth);

        return hierarchy;
    }

    /**
     * Check it if we should execute the apply method defined in this derived
     * class.
     * 
     * @param node
     *            AST node
     * @param env
     *            Planning environment
     * 
     * @return true if the apply method should be executed, false otherwise.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
        boolean status = false;
        int nbrChildren = node.getNumberChildren();

        // Zero children, or more than four, is an error instead of a plain rejection, so the query
        // fails outright.
        if ((nbrChildren == 0) || (nbrChildren > 4)) {
            throw new XQEOlapUnsupportedQueryException(
                    XQEMessageKeys.PLN_InvalidChildNode, node.getNodeTypeName());
        }

        // V5 member functions appear with 1, 2, 3 or 4 children.
        // ChildPos0 is the value expression
        // ChildPos1 is the mun
        // ChildPos2 is the caption
        // ChildPos3 is the hierarchy
        if ((nbrChildren >= 1) && (nbrChildren <= 4)) {
            IXQEQueryNode valueExpr = node.getChild(CHILDPOS0);
            if (valueExpr.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION)
                || valueExpr.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)
                || valueExpr.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE)) {

                // Every optional argument must be a string value expression; a single-child call
                // needs only the value expression check.
                if (nbrChildren == 2) {
                    if (isString(node.getChild(CHILDPOS1))) {
                        status = true;
                        traceNodeCondition(status, VALID_EXPRESSION, trace);
                    }
                } else if (nbrChildren == 3) {
                    if (isString(node.getChild(CHILDPOS1))
                        && isString(node.getChild(CHILDPOS2))) {
                        status = true;
                        traceNodeCondition(status, VALID_EXPRESSION, trace);
                    }
                } else if (nbrChildren == 4) {
                    if (isString(node.getChild(CHILDPOS1))
                        && isString(node.getChild(CHILDPOS2))
                        && node.getChild(CHILDPOS3).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_HIERARCHY)) {

                        status = true;
                        traceNodeCondition(
                                           status,
                                           "The V5 Member function is a valid supported expression, for the specified hierarchy.",
                                           trace);
                    }
                } else {
                    status = true;
                    traceNodeCondition(status, VALID_EXPRESSION, trace);                   
                }
            }
        }

        if (status == false) {
            traceNodeCondition(status,
                               "The V5 Member function is not a valid supported expression.",
                               trace);
        }
        return status;
    }

    /**
     * This is true only for a value expression whose result is a string, not just for string
     * constants.
     */
    private boolean isString(IXQEQueryNode node)
    {
        boolean bString = false;

        if (node.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION)
            && ((AbstractMDXValueExpression) node).isString()) {
            bString = true;
        }
        return bString;
    }
}
