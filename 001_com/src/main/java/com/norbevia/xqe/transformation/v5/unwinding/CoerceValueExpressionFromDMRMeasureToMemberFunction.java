package com.norbevia.xqe.transformation.v5.unwinding;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberFunction;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;

/**
 * This class is able to coerce the data from the Value Expression type
 * to the MemberFunctionReference type.
 * This is to be applied to an MFWMeasure substitution in the V5Model.
 */
public class CoerceValueExpressionFromDMRMeasureToMemberFunction extends Transformation {
    /**
     * The substitution transformation sets this flag, with this exact spelling, on the expression
     * tree that replaces a calculated measure; the key must match it character for character.
     */
    public static final String CREATEDFROMDMRMEASURE = "createdFromDMRMEasure";
    public static final String V5MEMBERUNIQUENAME = "V5UniqueName";
    public static final String CAPTION = "caption";
    public static final String DATATYPE = "datatype";

    /**
     * Runs in pass 4, the same pass as the measure substitution, so it sees the property flags
     * that the substitution set on the replacing tree.
     */
    public CoerceValueExpressionFromDMRMeasureToMemberFunction() {
        mName = "Coerce value expression projected by a V5ValueSet to a MDXCalculatedMemberReference.";
        mPassNumbers = new int[1];
        mPassNumbers[0] = 4;
        mTypes = new int[1];
        mTypes[0] = V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP;
    }

    /**
     * This method returns true if the Value Expression was properly
     * bound to a DMRMeasure
     * 
     * @param environment is the environment to trace the transformation to.
     * @param node is the node to determine if the transformation should be made.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        // Both checks are needed: a missing flag is null, and a flag explicitly set to false must
        // also be rejected.
        if ((node.getPropertyValue(CREATEDFROMDMRMEASURE) != null) && ((Boolean) node.getPropertyValue(CREATEDFROMDMRMEASURE)).booleanValue()) {
            // Once the flag is set, a missing or empty unique name is an internal error rather
            // than a plain false, because apply() cannot build the member reference without it.
            if ((node.getPropertyValue(V5MEMBERUNIQUENAME) == null) || ((node.getPropertyValue(V5MEMBERUNIQUENAME)).equals(""))) {
                node.throwInternalError("The V5MemberUnique name property should not be null");
            }
            if ((node.getPropertyValue(CAPTION) == null) || (node.getPropertyValue(CAPTION)).equals("")) {
                node.throwInternalError("The Caption property should not be null");
            }
            traceQueryCondition(true, "The V5Expression originates from the substitution of a DMRMeasure", environment.getTrace());
            return true;
        }
        traceQueryCondition(false, "The V5Expression is not V5ValueExpression created from an MFWMeasure.", environment.getTrace());
        return false;
    }

    /**
     * This transformation converts the V5Expression to a V5MemberFunction.
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        // The properties are read before they are removed below; reversing this order would pass
        // nulls to the member-expression builder.
        V5MemberFunction coercedExpression = V5ToCogMDXUtilities.createV5MemberExpression(node, environment, (String) node.getPropertyValue(V5MEMBERUNIQUENAME), (String) node.getPropertyValue(CAPTION));
        // Clearing the flag keeps this node from matching the condition again in a later
        // iteration.
        node.removeProperty(CREATEDFROMDMRMEASURE);
        node.removeProperty(V5MEMBERUNIQUENAME);
        node.removeProperty(CAPTION);
        IXQENodeFactory factory = environment.getNodeFactory();
        CubeWrapper cube = DMRUtilities.findCubeWrapper(node, environment, true);
        // The new child is cast to V5BoundModelIdentifier, so this node type must produce that
        // class.
        V5BoundModelIdentifier firstOperand = (V5BoundModelIdentifier) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
        // The measures hierarchy of the enclosing cube becomes the first operand of the member
        // function.
        IHierarchy CubeMeasuresHierarchy = cube.getMeasuresHierarchy();
        firstOperand.setMetadata(CubeMeasuresHierarchy);
        firstOperand.setIdentifier(CubeMeasuresHierarchy.getV5UniqueName());
        coercedExpression.addChild(firstOperand);
        // The flag moves to the new member function, so later stages can still tell that it came
        // from a DMR measure.
        coercedExpression.setPropertyValue(CREATEDFROMDMRMEASURE, true);
    }
}
