/*
 * Turns a V5 Descendants call into an MDX Descendants node. When the first argument is not a
 * member, the node is also wrapped in a Generate that walks that argument. passesNodeCondition
 * accepts one or two arguments: the first must be a single-hierarchy set, or a member, level or
 * hierarchy; the optional second must be a level on the same hierarchy or a numeric expression. It
 * then folds the option bits and throws on unsupported combinations rather than returning false.
 * apply copies the flags, exchanges the nodes and then rewrites the first argument.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXCurrentMember;
import com.norbevia.xqe.ast.olap.MDXDescendants;
import com.norbevia.xqe.ast.olap.MDXGenerate;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5DescendantsFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * Converts a V5 Descendants function call into a MDX Descendants.
 */
public final class ConvertV5DescendantsToCogMDXConstruct extends AbstractV5ToCogMDXTransformation
{
    public ConvertV5DescendantsToCogMDXConstruct()
    {
        mName        = "Convert V5 Expression Function to CogMDX Function";
        mPassNumbers = new int[] {3};
        mTypes       = new int[] {V5ExpNodeTypeEnum.V5_EXP_DESCENDANTS_FCN};
    }

    @Override
    public void apply( final IXQEQueryNode node, final PlanningEnvironment environment ) {
        final IXQENodeFactory         factory   = environment.getNodeFactory();
        MDXDescendants              newNode     = (MDXDescendants)factory.createNode( OLAPNodeTypeEnum.MDX_DESCENDANTS );
        // Only a false value is copied; when the V5 flag is true, the MDX node keeps the value it
        // was created with.
        if (!((V5DescendantsFunction)node).getIncludeMemberWithBefore()) {
            newNode.setIncludeMemberWithBefore(false);
        }
        newNode.setRangeFlag(((V5DescendantsFunction)node).getMDXRangeFlag());
        node.getParent().exchangeChildNode(node, newNode, true);

        // When the argument is not of category 1022, apply the descendants to the current member
        // of its hierarchy inside a Generate over the original argument.
        AbstractMDXNode secondExpr = (AbstractMDXNode) newNode.getChild(0); 
        if (!secondExpr.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)) {
            secondExpr = (AbstractMDXNode) newNode.getChild(0); 
            // The hierarchy is read before the exchange below takes secondExpr out of newNode.
            // CurrentMember is built on its first projected hierarchy; for a set argument,
            // passesNodeCondition limited that count to exactly one.
            final MDXCurrentMember currentMemberNode = MDXBuilder.buildMDXCurrentMemberExpr(factory,secondExpr.getHierarchyInfo().getProjectedHierarchy(0));
            final MDXGenerate generateNode =  (MDXGenerate)factory.createNode(OLAPNodeTypeEnum.MDX_GENERATE);
            generateNode.setAll(true);
            newNode.exchangeChildNode(secondExpr, currentMemberNode, false);
            generateNode.addChild(secondExpr);
            // The Generate holds the original argument and is inserted above newNode, which now
            // starts with the CurrentMember of that argument's hierarchy.
            newNode.insertParent(generateNode);
        }
    }

    @Override
    public boolean passesNodeCondition( final IXQEQueryNode node, final PlanningEnvironment environment )
    {
        final XQETrace trace = environment.getTrace();
        boolean status = false;
        boolean firstExprStatus = false;
        
        final int nbrChildren = node.getNumberChildren();
        
        // Any child count other than 1 or 2 skips every check and leaves status false.
        if ((nbrChildren >= 1) && (nbrChildren <= 2)) {
            // Check if 1st child is a valid type
            final IXQEQueryNode firstExpr = node.getChild(0);
            // The set category is tested first, so a set must project exactly one hierarchy;
            // member, level and hierarchy arguments pass here with no count check.
            if (firstExpr.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) && (((AbstractMDXNode)firstExpr).getHierarchyInfo().getNumProjectedHierarchies() == 1)) {
                firstExprStatus = true;
                traceNodeCondition(status, "The V5 descendants first child node is a valid set expression.", trace);
            } else if(firstExpr.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER) || firstExpr.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL) || firstExpr.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_HIERARCHY)) {
                firstExprStatus = true;
                traceNodeCondition(status, "The V5 descendants first child node is a member expression.", trace);
            } 
        
            // When the first argument passed and a second exists, the second decides; otherwise
            // status takes the result of the first check.
            if (firstExprStatus && (nbrChildren == 2)){
                // Check if 2nd child is a valid type
                final IXQEQueryNode secondExpr = node.getChild(1);
                if (secondExpr.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL)) {
                    final MDXHierInfo firstExprInfo = ((AbstractMDXNode)firstExpr).getHierarchyInfo();
                    final MDXHierInfo secondExprInfo = ((AbstractMDXNode)secondExpr).getHierarchyInfo();
                    // A level argument must share the first argument's single projected hierarchy.
                    // For example, a level of H after a member of H passes, while a level of
                    // another hierarchy fails.
                    if ((firstExprInfo.getNumProjectedHierarchies() == 1) && firstExprInfo.compareProjectedHierarchies(secondExprInfo)) {
                        status = true;
                    }
                } else if(secondExpr.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION)){
                    status = true;
                }
                else{
                    status = false;
                }
            } else {
                status = firstExprStatus;
            }
        }
        if (status) {
            int option = ((V5DescendantsFunction)node).getOption();
            //Leaf flag doesn't exist in cogMDX. Will convert to LEAVES-MDXflag
            if (V5DescendantsFunction.OPT_BEFOREWITHMEMBER == (option & V5DescendantsFunction.OPT_BEFOREWITHMEMBER)) {
                option |= V5DescendantsFunction.OPT_BEFORE;
                option ^= V5DescendantsFunction.OPT_BEFOREWITHMEMBER;
            }
            
            // The accepted values are 0 to 3 and 8 to 11, that is, any mix of the bits 1, 2 and 8
            // and nothing else; 4 or 16 left after folding is refused.
            if((option == 1)          || (option == 2) ||
               (option == 8)          || (option == 10) || 
               (option == 9)          || (option == 3) ||
               (option == 11)         || (option == 0))
            {
                status = true;
            } else {
                // We throw an exception because the user really created an unsupported query.
                final V5ValueSet refData = (V5ValueSet)node.getAncestorOfType(V5NodeTypeEnum.VALUESET);
                throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_InvalidDescendantsFlag, refData.getRefDataItemProperty());
            }
        }
        if (!status) {
            traceNodeCondition(status, "The V5 descendants  child node is not resolved to a valid type.", trace);
        }
        return status;
    }
   
}
