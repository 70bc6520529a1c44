package com.norbevia.xqe.transformation.v5exptomdxexp.function.todeprecate;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5CaseExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.Iterator;

/**
 * This transformation creates Nested IIF expressions to represent the V5
 * function CASE...WHEN.
 * 
 * This transformation will execute under the following conditions:
 * 
 * 1. The node is a V5 case expression
 */

public final class ConvertV5CaseWhenToMDXIIF extends
        AbstractV5ToCogMDXTransformation {

    /**
     * Default constructor.
     */
    public ConvertV5CaseWhenToMDXIIF() {
        super();
        mName = "Convert the V5 Case function by the MDX IIF function.";
        mPassNumbers = new int[] { 3 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_CASE_EXP };
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
    }

    /**
     * Main transformation method. The Case...When will be represented by a
     * series of nested IIF expressions. The IIF conditions will be populated by
     * the conditions of the case.. when expessions. The THEN clause will be
     * populated by the correct result clause of the case.. when expression.
     * 
     * @param aNode
     *            The node that is the v5 case expression.
     * @param aPlanningEnv
     *            The planning environment specifies scrap space to work.
     */
    @Override
    public void apply(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnv) {
        // The head IIF is kept so the whole nested chain can replace the case node at the end,
        // while theIIFNode walks down to the innermost IIF.
        IXQENodeFactory theFactory = aPlanningEnv.getNodeFactory();
        IXQEQueryNode theIIFNode = theFactory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_IIF);
        IXQEQueryNode theHead = theIIFNode;
        IXQEQueryNode theThenNode = null;
        // Children arrive in order: an optional case operand, then WHEN/THEN pairs, then an
        // optional ELSE; passesNodeCondition checks this shape before apply runs.
        for (int i = 0; i < aNode.getNumberChildren(); i++) {// Process Items,
                                                             // WHEN/THEN Pairs
            IXQEQueryNode theChild = aNode.getChild(i);
            if (theChild.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE)) { // Process
                                                 // WHEN
                                                 // and
                                                 // THEN
                if (theIIFNode.getNumberChildren() > 0) {
                    theIIFNode.addChild(theFactory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_IIF));
                    theIIFNode = theIIFNode.getChild(2);
                }
                // With a case operand, each WHEN becomes a comparison of a copy of the operand
                // with the WHEN value; the operand is deep copied because every pair needs its own
                // instance.
                if (theThenNode != null) {
                    MDXComparisonOperator cop = (MDXComparisonOperator) theFactory
                            .createNode(OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR);
                    cop.setOperatorType(MDXComparisonOperator.COMP_OP_EQ);
                    cop.addChild(theFactory.deepCopyNode(theThenNode));
                    theChild.getChild(0).move(cop);
                    theIIFNode.addChild(cop);
                }
                else {
                    // Without an operand, the WHEN expression itself becomes the IIF condition.
                    theChild.getChild(0).move(theIIFNode);
                }
                // After the WHEN child has been moved out, the THEN result is now at index 0, so
                // child 0 is read a second time.
                theChild.getChild(0).move(theIIFNode); // Transfer THEN result
                                                       // of case statement
            }
            else { // Process case operand or ELSE clause
                // An IIF that already has children means at least one pair has been handled, so
                // this child is the ELSE and becomes the false branch of the innermost IIF.
                if (theIIFNode.getNumberChildren() > 0) { // Translating the ELSE
                                                          // clause
                    theChild.move(theIIFNode);
                }
                else {
                    // Before any pair, the non-pair child is the case operand; it stays in place
                    // and is only copied into each comparison.
                    theThenNode = theChild;// Save the case operand for the comparisons
                }
            }
        } // End For Processing Items
        // An innermost IIF with only a condition and a THEN has no ELSE, so an MDX NULL is added
        // as its third argument to fill it.
        if (theIIFNode.getNumberChildren() == 2) { // We don't have a Else clause
                                                   // in statement so add MDX
                                                   // NULL function to IIF
            IXQEQueryNode theNullNode = theFactory.createNode(OLAPNodeTypeEnum.MDX_NULL);
            theIIFNode.addChild(theNullNode);
        }
        aNode.exchange(theHead);
    }

    /**
     * Transformation condition method. The node is a V5 case expression.
     * 
     * @param aNode
     *            The node to test for applicability of the transformation.
     * @param aPlanningEnv
     *            The planning environment is the scrap space to work.
     * @return true if the transformation should apply to the node, false
     *         otherwise.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode aNode,
            PlanningEnvironment aPlanningEnv) {
        XQETrace theTrace = aPlanningEnv.getTrace();
        final int[] theCaseChildTypes = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION,
                OLAPNodeTypeEnum.ABSTRACT_MDX_BOOLEAN_EXPRESSION };// Expected type of the WHEN part per case sub type
        final boolean[] thePatternFlags = new boolean[] { true, false }; // Whether
                                                                         // the case
                                                                         // has an
                                                                         // operand
        final int[] theChildrenCountFlags = new int[] { 2, 1 }; // Minimum
                                                                // number of
                                                                // children
        String theFailedText = "V5CaseExpression expression is not in valid form yet.";
        // The sub type indexes the three lookup arrays below, so only 0 and 1 are handled; 0
        // expects an operand and at least 2 children, 1 has no operand and needs at least 1 child.
        int theCaseType = ((V5CaseExpression) aNode).getSubType();
        if (aNode.getNumberChildren() < theChildrenCountFlags[theCaseType])
            aNode.throwInternalError("V5CaseExpression does not have the minimum number of children");
        boolean doesMatchPattern = thePatternFlags[theCaseType];
        // Without an operand the scan begins directly in the WHEN/THEN state.
        boolean doesMatchWhenCase = !doesMatchPattern;
        boolean doesMatchThenCase = false;
        // Children should follow the pattern of an optional case operand,
        // WHEN..THEN pairs and an optional ELSE
        for (Iterator<IXQEQueryNode> iterChildren = aNode.getChildrenIterator(); iterChildren.hasNext();) {
            IXQEQueryNode child = iterChildren.next();
            if (doesMatchPattern) {
                if (!child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION)) {// If the case
                                                // operand is not
                                                // of the
                                                // correct type
                    traceNodeCondition(false, theFailedText, theTrace);
                    return false;
                }
                else {// Looking for a WHEN..THEN pair now
                    doesMatchPattern = false;
                    doesMatchWhenCase = true;
                }
            }
            else if (child.getType() == V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE
                     && doesMatchWhenCase) { // Found When THEN expression.
                // A pair must hold exactly a WHEN of the kind its sub type expects and a THEN
                // value.
                if ((child.getNumberChildren() == 2)
                     && child.getChild(0).isOfCategory(theCaseChildTypes[theCaseType])
                     && child.getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION)) {
                    doesMatchThenCase = true;
                }
                else {// When THEN expression not properly formed
                    traceNodeCondition(false, theFailedText, theTrace);
                    return false;
                }
            }
            else if (doesMatchThenCase) {// Check for the ELSE clause
                if (!child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION)) {
                    traceNodeCondition(false, theFailedText, theTrace);
                    return false;
                }
                else {// The ELSE clause is ok, nothing may follow it
                    // Clearing both flags makes any child after the ELSE fall through to the
                    // internal error branch.
                    doesMatchThenCase = false;
                    doesMatchWhenCase = false;
                }
            }
            else {// If we reach here, something was not handled properly
                  // State of parser invalid
                aNode.throwInternalError("V5CaseExpression expression has an invalid expression.");
            }
        }// End For Loop Through Children
        // True is returned whether or not an ELSE was found.
        traceNodeCondition(true, "The V5CaseExpression case statement is valid and has no ELSE caluse.", theTrace);
        return true;
    }
}
