package com.norbevia.xqe.transformation.olap.slicer_detailfilter.normalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXIn;
import com.norbevia.xqe.ast.olap.CogMDXProperties;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.MDXFilter;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.v5exptomdxexp.ConvertV5InExpressionOnPropertyToMDX;

/**
 * This transformation coerce a EQ comparison operator that contains
 * a 'PropertyNode' within a CogMDXDetailFilter node into a CogMDXIn node.
 */
public class CoercePropertyComparisonToCogMDXIn extends Transformation
{
    /**
     * Constructor.
     */
    public CoercePropertyComparisonToCogMDXIn()
    {
        // Runs in pass 7 on comparison nodes of type 1070. The name text does not match the result
        // apply() builds, a CogMDXIn node.
        mName = "Coerce a EQ comparison to a MDXProperties" //$NON-NLS$
                       + " node within a CogMDXDetailFilter into a " //$NON-NLS$
                       + "MDXFilter node."; //$NON-NLS$

        mPassNumbers = new int[] { 7 };

        mTypes    = new int[] { OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR };
    }

    /**
     * Transform the 'TypeMDXComparisonOperator' with 'Property node' to a 'CogMDXIn' node to match the case
     * of creating MDXProperties through a CogMDXIn etc...
     *
     * @param node The IXQEQueryNode object to apply this transformation to.
     * @param env  reference to the Query Compiler environment.
     */
    @Override
    public void apply(IXQEQueryNode     node,
                      PlanningEnvironment env)
    {
        IXQENodeFactory nodeFactory = env.getNodeFactory();

        // the node is a MDXComparisonOperator, with a 'PropertyNode' operand.
        // Mark this 'MDXComparisonOperator' as converted to a 'CogMDXIn'.
        MDXComparisonOperator comparison = (MDXComparisonOperator) node;
        // Marking the node first makes nodeCondition() return false for it afterwards, so the same
        // comparison is never converted twice.
        comparison.setConvertToCogMDXIn(true);

        // First we need to replace the 'MDXComparisonOperator' with 'CogMDXIn' node.
        CogMDXIn cogMDXInNode = (CogMDXIn) nodeFactory.createNode(OLAPNodeTypeEnum.COGMDX_IN);
        // The comparison leaves its parent here but is still used below: it becomes the condition
        // inside the new MDXFilter.
        comparison.getParent().exchangeChildNode(comparison,
                                                 cogMDXInNode,
                                                 false);

        // Get the 'PropertyNode'.
        CogMDXProperties mdxProperties = getCogMDXPropertiesNode(comparison.getChild(0));
        // getCogMDXPropertiesNode may return null. apply() relies on nodeCondition() having
        // already found a properties node.
        IHierarchy hierarchy = mdxProperties.getHierarchy();

        // The properties node's second child is its context. It is moved out and replaced by
        // CurrentMember so the property is evaluated per filtered member.
        AbstractMDXNode context =
            (AbstractMDXNode)mdxProperties.detachChild(1);

        // Add 'CurrentMember()' to the 'MDXProperties', no context.
        mdxProperties.addChild(MDXBuilder.buildMDXCurrentMemberExpr(nodeFactory, hierarchy));

        // Build the first child of the 'CogMDXIn' node.
        // set the first child of the 'CogMDXIn' node.
        AbstractMDXSet set = null;
        // A single member context (category 1022) is wrapped into a set so that it can act as the
        // CogMDXIn set operand.
        if (context.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)) {
            set = MDXBuilder.buildMDXSetExpr(nodeFactory, (AbstractMDXMember)context);
        } else {
            set = (AbstractMDXSet) context;
        }
        // A deep copy goes into the CogMDXIn node, while set itself is also passed to the filter
        // below, so the same node is never attached to two parents.
        cogMDXInNode.addChild(nodeFactory.deepCopyNode(set));

        // Build the second child of the 'CogMDXIn' node, the MDXFilter node.
        MDXFilter mdxFilter = null;
        // Put the original comparison inside a filter.
        mdxFilter = MDXBuilder.buildMDXFilterExpr(nodeFactory,
                                                  set,
                                                  comparison);

        cogMDXInNode.addChild(mdxFilter);
    }

    /**
     * Indicate if the node is within a CogMDXDetailFilter.
     *
     * @param node    The IXQEQueryNode object to apply this transformation to.
     * @param env     a reference to the PlanningEnvironment.
     *
     * @return  boolean indicating if this transformation can be applied.
     */
    @Override
    public boolean passesQueryCondition(IXQEQueryNode     node,
    		PlanningEnvironment env)
    {
        // Query condition: the comparison must sit somewhere under a detail filter ancestor
        // (category 1010).
        XQETrace trace =env.getTrace();

        // Find the 'CogMDXDetailFilter' ancestor.
        IXQEQueryNode cogMDXDetailFilter = node.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_DETAILFILTER);

        boolean status = cogMDXDetailFilter != null;

        // Do string generation only if trace level requires it.
        if (trace.getTraceLevel() != 0)
        {
            // The message is built only when tracing is on, to avoid string work on untraced runs.
            final String detailFilterText = "within a CogMDXDetailFilter node.";        // $NON-NLS$

            StringBuilder msgStr = new StringBuilder("The node is");         // $NON-NLS$

            if (status)
            {
                msgStr.append(" ");
                msgStr.append(detailFilterText);
            }
            else
            {
                msgStr.append(" ");
                msgStr.append("not");                                                   // $NON-NLS$
                msgStr.append(" ");
                msgStr.append(detailFilterText);
            }

            traceQueryCondition(status, msgStr.toString(), trace);
        }

        return status;
    }

    /**
     * Determines if this comparison operator, directly within a detail filter,
     * compares a 'PropertyNode'.
     *
     * @param node    The IXQEQueryNode object to apply this transformation to.
     * @param env    a reference to the PlanningEnvironment.
     *
     * @return  boolean indicating if this transformation can be applied.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode     node,
    		PlanningEnvironment env)
    {
        XQETrace trace  = env.getTrace();

        // Do string generation only if trace level requires it.
        StringBuilder msgStr = null;
        if (trace.getTraceLevel() != 0)
        {
            msgStr = new StringBuilder();
        }

        // msgStr stays null when tracing is off; nodeCondition checks for null before appending.
        boolean status = nodeCondition(node, msgStr);

        if (msgStr != null)
        {
            traceNodeCondition(status, msgStr.toString(), trace);
        }

        return status;
    }

    /**
     * Determine if we can convert the node or not.
     *
     * @param node
     * @param msgStr
     * @return true if the node is convertible or not.
     */
    public static boolean nodeCondition(IXQEQueryNode node, StringBuilder msgStr)
    {
        // Shared with DropDuplicateDetailFilter, which calls it with a null msgStr.
        boolean status = false;

        // Check comparison value
        MDXComparisonOperator comparison = (MDXComparisonOperator) node;
        if (comparison.isConvertToCogMDXIn()) {
            if (msgStr != null) {
                msgStr.append("Comparison already converted to CogMDXIn");
            }
        }
        else {

            // Walk up past the enclosing operator nodes.
            IXQEQueryNode parent = node.getParent();
            // Boolean operator nodes (category 1071) are skipped, so comparisons nested in AND/OR
            // still count as being directly under the filter. This assumes the walk reaches a
            // non-1071 ancestor before running out of parents.
            while(parent.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_BOOLEAN_EXPRESSION)){
                parent = parent.getParent();
            }

            if(parent.getType() == OLAPNodeTypeEnum.COGMDX_DETAILFILTER)
            {
                // Find a 'MDXProperties' node within the first operand of this comparison operator.
                CogMDXProperties propertyNode = getCogMDXPropertiesNode(node.getChild(0));

                // If the 'PropertyNode' is invalid then we cannot apply this transformation.
                if(propertyNode == null)
                {
                    if (msgStr != null) {
                        msgStr.append("No CogMDXProperties node found in comparison");
                    }
                }
                else
                {
                    status = ConvertV5InExpressionOnPropertyToMDX.isPropertyComparison(node, msgStr, propertyNode);
                }
            }
            else
            {
                if (msgStr != null) {
                    msgStr.append("Parent of comparison not a detail filter.");
                }
            }
        }

        return status;
    }

    /**
     * Function node types whose children are searched recursively for a properties node.
     */
    private static final int[] VALUE_FUNCTION_TYPES = new int[] {
        OLAPNodeTypeEnum.COGMDX_SCALAR_FUNCTION,
        OLAPNodeTypeEnum.COGMDX_STRING_FUNCTION,
        OLAPNodeTypeEnum.MDX_NUMERIC_OPERATOR,
        OLAPNodeTypeEnum.MDX_STRTOVALUE
    };


    private static CogMDXProperties getCogMDXPropertiesNode(IXQEQueryNode valueNode)
    {
        CogMDXProperties propertyNode = null;
        if (valueNode.getType() == OLAPNodeTypeEnum.COGMDX_PROPERTIES)
        {
            propertyNode = (CogMDXProperties)valueNode;
        }

        else if (valueNode.getType() == OLAPNodeTypeEnum.MDX_INSTR)
        {
             // For type 1176 only the third child is searched.
             propertyNode = getCogMDXPropertiesNode(valueNode.getChild(2));
        }
        else if (valueNode.isOfTypes(VALUE_FUNCTION_TYPES)) {
            // Returns the first properties node found in child order; later children are ignored.
            for (IXQEQueryNode child: valueNode.getChildren()) {
                propertyNode = getCogMDXPropertiesNode(child);
                if (propertyNode != null) {
                    return propertyNode;
                }
            }
        }
        return propertyNode;
    }
}
