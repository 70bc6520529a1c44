package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression;
import com.norbevia.xqe.ast.olap.CogMDXProperties;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5InExpression;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * This transformation converts a V5InExpression node with a property left operand to a CogMDXIn node.
 */

public class ConvertV5InExpressionOnPropertyToMDX extends AbstractV5ToCogMDXTransformation {

    private static final String TRACE1 = "a propery comparison.";
    /**
     * Constructor for this transformation.  Sets the pass number, type, and trace string 
     * so that it should be invoked on the correct nodes and written correctly to the trace,
     * respectively.
     */
    public ConvertV5InExpressionOnPropertyToMDX() {
        mName = "Transform a V5InExpression node with a MDXProperty left operand into a CogMDXIn node.";
        mPassNumbers = new int[] { 3 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_IN_EXP };
    }

    public void apply(IXQEQueryNode v5InExpression, PlanningEnvironment env) {
        boolean reverseCondition = false;
        IXQEQueryNode parent = v5InExpression.getParent();
        // A parent of type 201003 with subtype 2 is taken to be a negation of the In expression;
        // the builder reverses the condition instead.
        if (parent.getType() == V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP && ((V5LogicalExpression)parent).getSubType() == V5LogicalExpression.SUBTYPE_NOT) {
            // V5LogicalExpression with a v5InExpression with a property in it
            reverseCondition = true;
            // remove the not so that the new MDXExpression doesnt get not above it
            parent.extract();
        }
        // Build a corresponding MDXExpression
        IXQENodeFactory factory = env.getNodeFactory();
        AbstractMDXBooleanExpression cogNode = MDXBuilder.convertV5InExpressionIntoMDX((V5InExpression)v5InExpression, factory, reverseCondition);
        // Replace V5InExpressionNode with the MDX
        v5InExpression.getParent().exchangeChildNode(v5InExpression, cogNode, false);
        
    }

    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {
        XQETrace trace = env.getTrace ();
        boolean status = false;
        StringBuilder msgStr = null;
        
        // The message is built only when tracing is on; the helpers accept a null buffer.
        if (trace.getTraceLevel() != 0)
            msgStr = new StringBuilder();

        status = isValueComparison(node, msgStr);
        
        if (msgStr != null)
            traceQueryCondition(status, msgStr.toString(), trace);
        
        return status;
    }
    
    /**
     * Determines whether the V5InExpression node is a property comparison or a value comparison
     * and so eligible to be converted to an MDX Expression.
     * @param node the V5InExpression node
     * @param msgStr trace message buffer, may be null
     * @return true if the node can be converted
     */
    public static boolean isValueComparison(IXQEQueryNode node, StringBuilder msgStr) {
        // A property comparison is tried first; otherwise the node still passes when the left
        // operand is of category 1061.
        boolean status = isPropertyComparison(node, msgStr);

        if (status == false) {
            // Otherwise the left operand must be of category 1061
            IXQEQueryNode leftOperand = node.getChild(0);

            status = leftOperand.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION);
            
            if (msgStr != null) {
                if (status == true) {
                    // The text left by the failed property check is cleared, so the trace shows
                    // only the value comparison result.
                    msgStr.delete(0, msgStr.length());
                    msgStr.append("The V5InExpression node is a value comparison expression.");
                }
                else {
                    msgStr.append("The V5InExpression node is not a value comparison expression.");
                }
            }
        }
        return status;
    }
    
    /**
     * Determines if this v5InExpressionNode is a valid use of a V5InExpressionNode on a property.
     * Return a status value.  true for a valid use false for an invalid use.            
     * Currently only a property can be on the left side of an v5InExpression.  
     * Ex:
     *    [Time].&[Tag] in ([2001].&[True])
     */
    public static boolean isPropertyComparison(IXQEQueryNode node, StringBuilder msgStr) {
    	return isPropertyComparison(node, msgStr, null);
    }
    /**
     * When a CogMDXProperties is passed in, the left operand is not inspected, and status stays
     * true.
     */
    public static boolean isPropertyComparison(IXQEQueryNode node, StringBuilder msgStr, CogMDXProperties cogMDXProperties) {
        boolean status = true;
        
        if (msgStr != null)
            msgStr.append("The node is");
        

        // 1st statement
        //   if node child 0 is a CogMDXProperties, use it as the property
    	if (cogMDXProperties == null) {
            IXQEQueryNode leftOperand = node.getChild(0);
    		// The assignment inside the if sets status, and its value decides the property branch.
    		if (status = leftOperand.isOfCategory(OLAPNodeTypeEnum.COGMDX_PROPERTIES)) {
    			cogMDXProperties = (CogMDXProperties)leftOperand;
    		}
    	}
        if (status) {
            if (msgStr != null) {
                msgStr.append(" ");
                msgStr.append(TRACE1);
            }
            
            // A single right operand of category 1061 needs no further checks
            if ((node.getNumberChildren() == 2)  && (node.getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION))) {
                return status;
            }

            // 2nd statement 
            // Without projected hierarchies on the property's levels there is nothing more to check
            MDXLevelInfo propertyLevels = cogMDXProperties.getLevelInfo();
            // If the property has no level info, or projects no hierarchies, it is accepted
            // without checking the operands.
            if (propertyLevels == null || propertyLevels.getHierarchyInfo().getNumProjectedHierarchies() == 0) {
                return status;
            }

            // 3rd statement
            // If there is more than just the property on the left, all the operands must be from the same
            // levels.
            for (int i = 1; i < node.getNumberChildren(); i++) {
                
                if (node.getChild(i).isOfCategory(OLAPNodeTypeEnum.COGMDX_PROPERTIES)) {
                    // associated to the same level (i.e. comparing two properties from the same level)
                    MDXLevelInfo rightOperandLevels = ((CogMDXProperties)node.getChild(i)).getLevelInfo();

                    if (!propertyLevels.compareProjectedLevels(rightOperandLevels)) {
                        status = false;
                        if (msgStr != null) {
                            msgStr.append(" ");
                            msgStr.append("Is a comparison of two properties associated to different levels.");
                        }
                        return status;
                    }
                }
                else if (node.getChild(i).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION)) {
                    // accepted operand
                }
                else if (node.getChild(i).isOfCategory(OLAPNodeTypeEnum.MDX_PARAMETER_MEMBER)) {
                    // accepted operand
                }
                else {
                    

                    status = false;
                    if (msgStr != null) {
                        msgStr.append(" ");
                        msgStr.append("The V5InExpression node contains at least one invalid operand.");
                    }
                    return status;
                }
            }
        } else {
            if (msgStr != null) {
                msgStr.append(" ");
                msgStr.append("not");
                msgStr.append(" ");
                msgStr.append(TRACE1);
            }
        }
        return status;
    }
}
