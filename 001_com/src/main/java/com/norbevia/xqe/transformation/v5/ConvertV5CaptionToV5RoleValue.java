package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5RoleValueFunction;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation class is used to convert V5Caption node to V5RoleValue node
 * with property "_memberCaption".
 * That is for v5Caption conversion -> create V5RoleValue with one child with
 local string token "_memberCaption"
 *
 */
public final class ConvertV5CaptionToV5RoleValue  extends Transformation {

    public ConvertV5CaptionToV5RoleValue()
    {
        mName = "Convert V5 Caption function to V5 RoleValue function."; //$NON-NLS-1$
        mPassNumbers      = new int[] {6};
        mTypes            = new int[] {V5ExpNodeTypeEnum.V5_EXP_CAPTION_FCN};
    }

    /**
     * This operation performs the transform action.
     *
     * @param node the root node of the sub-tree
     *             that is to be acted upon by the transformation
     * @param env environment of this compilation
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        /*    V5Caption    <-- node(to be converted)
         *        |
         *    V5ItemReference /  V5ResolvedReference / V5ComplexExpression
         *
        */
        /*    V5RoleValue   <-- roleValueFn
         *        |
         *        +-- V5LiteralValue   <-- propertyName ( "_memberCaption")
         *         |
         *        +-- V5ItemReference /  V5ResolvedReference / V5ComplexExpression
         *
        */

        //Create and exchange a V5RoleValue for the input V5Caption node.
        IXQENodeFactory factory = env.getNodeFactory();

        V5RoleValueFunction roleValueFn = (V5RoleValueFunction)factory.createNode(V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN);
        // The exchange uses true, unlike a plain replace, so the caption's argument is carried
        // over to roleValueFn; the literal is then inserted ahead of it.
        node.exchange(roleValueFn, true);

        V5LiteralValue propertyName = (V5LiteralValue)factory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
        // The varchar length matches the literal, which is 14 characters long.
        propertyName.setDataType(DataTypeFactory.getVarcharType("_memberCaption".length()));
        propertyName.setValue("_memberCaption");
        // Index 0 makes the property name the first argument, ahead of the original caption
        // argument.
        roleValueFn.addChild(propertyName, 0);

        // set a flag "convertedFromCaption" to indicate this is a node
        // converted from V5 Caption node
        roleValueFn.setPropertyValue("convertedFromCaption", Boolean.TRUE);

    }

    /**
     * This operation performs a logical test to see if the input
     * node should be acted upon by this transformation.  If so then
     * it returns true otherwise false.
     *
     * @param node The node to be converted to new structure
     * @param env The planning environment
     * @return true is the transformation is to be applied to the node
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        /*    V5Caption    <-- node
         *        |
         *    V5ItemReference /  V5ResolvedReference / V5ComplexExpression
         *
        */
        XQETrace trace = env.getTrace();
        boolean status = false;
        int childCount = node.getNumberChildren();
        // The rule applies only when the caption has exactly one argument; zero or several
        // arguments leave the node unchanged.
        if (childCount == 1)    // do not have default, all Caption must have an argument.
        {
            status = true;
            traceNodeCondition(status, "The Caption function has one argument.", trace);
        }
        else
            traceNodeCondition(status, "The Caption function doesn't have one argument.", trace);

        return status;
    }
}
