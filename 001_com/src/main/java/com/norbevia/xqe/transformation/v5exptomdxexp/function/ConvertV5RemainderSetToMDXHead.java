/*
 * Rewrites a V5 RemainderSet(member, set, n) node during pass 3 so that it yields the member only
 * when the set holds more than n members, and otherwise yields an empty set. apply first tries a
 * DMR shortcut that replaces the node with just {member} when the set's estimated order of
 * magnitude is above a governor threshold. Otherwise it builds Head({member}, IIF(Count(Head(set,
 * n + 1)) > n, 1, 0)). passesNodeCondition must have accepted the member, set and
 * numeric-coercible arguments, in that order, before apply runs.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.AbstractMDXValueExpression;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.MDXCount;
import com.norbevia.xqe.ast.olap.MDXHeadTailFunction;
import com.norbevia.xqe.ast.olap.MDXNumericOperator;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.optimization.IdentifyPushdownCandidate;
import com.norbevia.xqe.transformation.olap.optimization.IdentifyPushdownCandidateNamedSet;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

public final class ConvertV5RemainderSetToMDXHead extends AbstractV5ToCogMDXTransformation {
	
	public ConvertV5RemainderSetToMDXHead() {

		mName = "Convert V5RemainderSet To MDXHead.";
		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_REMAINDERSET_FCN };
	}

	/**
	 * The argument count that passesNodeCondition requires: member, set and count.
	 */
	public static final int NUMBEROFCHILDREN = 3;

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

	        // When the DMR shortcut rewrites the node, it has already been replaced in the tree,
	        // so the general rewrite must not run.
	        if(generateSimpleSetForLargeDMRLevel(node, environment))
        		return;

		// Each detachChild(0) below shifts the remaining children left: the member is removed
		// first, then the set, which leaves the count as child 0.
		IXQENodeFactory factory = environment.getNodeFactory();
		// get the first operand of the V5RemainderSet which is a MDXMember.
		AbstractMDXMember member = (AbstractMDXMember) node.detachChild(0);
		// get the second operand, the set
		IXQEQueryNode set = node.detachChild(0);
		// the remaining operand is now the first child; coerce it to a
		// MDXNumericValueExpression
		MDXBuilder.coerceToNumericValueExpression(node.getChild(0), factory);

		// The count is coerced while it is still attached as child 0, and it is read from that
		// position again afterwards.
		IXQEQueryNode numericValue = node.detachChild(0);

		// set the operator type
		MDXHeadTailFunction mdxHead = (MDXHeadTailFunction) factory.createNode(OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION);
		mdxHead.setOperatorType(MDXHeadTailFunction.HEAD);
		// Records the V5 function type on the outer Head so that later steps can tell it came from
		// RemainderSet.
		mdxHead.setPropertyValue("originalExpression", V5ExpNodeTypeEnum.V5_EXP_REMAINDERSET_FCN);
		// replace "V5Remainder" with "MDXHead"
		node.getParent().exchangeChildNode(node, mdxHead);

		// The member becomes the one-element set that the outer Head either keeps or drops. For
		// example, with n = 3 and a set of 5 members, Head(set, 4) counts 4, and 4 > 3 gives 1, so
		// the result is {member}. A set of 3 counts 3, which gives 0 and an empty set.
		mdxHead.addChild(MDXBuilder.buildMDXSetExpr(factory, member));
		// the count argument is IIF(Count(Head(set, n + 1)) > n, 1, 0)
		IXQEQueryNode mdxIIF = factory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_IIF);
		mdxHead.addChild(mdxIIF);

		// The variable is reused for the inner Head(set, n + 1). The outer Head is already
		// attached to the tree, so it is not lost.
		mdxHead = (MDXHeadTailFunction) factory.createNode(OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION);
		mdxHead.setOperatorType(MDXHeadTailFunction.HEAD);
		mdxHead.addChild(set);

		// Build MDXNUmericOperator plus one
		MDXNumericOperator numericValuePlusOne = MDXBuilder.buildMDXNumericOperator(factory,
				1, (AbstractMDXValueExpression) numericValue,
				MDXBuilder.buildMDXNumericConstant(factory, XQEIntegerPool.getInteger(1)));

		// Taking n + 1 members means the count can exceed n only when the set really has more than
		// n members, without counting the whole set.
		mdxHead.addChild(numericValuePlusOne);
		MDXCount mdxCount = (MDXCount) factory.createNode(OLAPNodeTypeEnum.MDX_COUNT);

		mdxCount.addChild(mdxHead);

		// Get a deep copy of User numer of members to exclude.
		numericValue = factory.deepCopyNode(numericValue);
		// The original count node is already a child of the n + 1 operator, so the comparison
		// receives its deep copy instead.
		MDXComparisonOperator gt = MDXBuilder.buildMDXComparisonExpr(factory, 3,
				mdxCount, (AbstractMDXValueExpression) numericValue);

		// The IIF children are ordered condition, then the true value 1, then the false value 0.
		mdxIIF.addChild(gt);
		// IIF true and false values
		mdxIIF.addChild(MDXBuilder.buildMDXNumericConstant(factory, XQEIntegerPool.getInteger(1)));
		mdxIIF.addChild(MDXBuilder.buildMDXNumericConstant(factory, XQEIntegerPool.getInteger(0)));
	}

	/**
	 * Applies only to DMR queries whose governors set a positive pushdown level threshold. The
	 * node must also have a constant count and a member and set in the expected positions, and the
	 * set's pushdown child must estimate above the threshold. In that case the node becomes
	 * {member}, the set and count are discarded, and the method returns true. On every other path
	 * it returns false and leaves the tree unchanged.
	 */
	protected boolean generateSimpleSetForLargeDMRLevel(IXQEQueryNode node, PlanningEnvironment environment) 
        {
		MDXQuery mdxQuery =(MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
                if(mdxQuery!=null && mdxQuery.isDMR())
                {

                    Governors gv = mdxQuery.getGovernors();
                    if (gv == null )
                        return false;
                    double oom = gv.getEnablePushdownLevelOOM();
                    // A threshold of zero or less turns the shortcut off.
                    if(oom<=0) 
			return false;

                    if(node.getNumberChildren()!=3)
                       return false;

                    // The 3rd argument must be a numeric constant.
                    if(node.getChild(2).getType()!=OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT)
                       return false;

                    if(!node.getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
                       return false;
                    if(!node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER))
                       return false;

                   AbstractMDXSet st = (AbstractMDXSet)  node.getChild(1);
                   // The order-of-magnitude estimate is taken from the set child that this helper
                   // selects for the pushdown types, not from the set node itself.
                   IXQEQueryNode setChild = IdentifyPushdownCandidate.getSetChild( st, IdentifyPushdownCandidateNamedSet.PUSHDOWNTYPES);

                   if(!setChild.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
                       return false;

                   MDXOOMContext context = new MDXOOMContext("dmr");
                   MDXOOMInfo r = ((AbstractMDXSet)setChild).computeOOM(context);
                   // An estimate equal to the threshold does not qualify, so only estimates
                   // strictly above it trigger the shortcut.
                   if (r.getOOM() <=oom)
                       return false;


          
                AbstractMDXMember member = (AbstractMDXMember)  node.detachChild(0); 

                    IXQENodeFactory factory = environment.getNodeFactory();
                    MDXSet newSet = MDXBuilder.buildMDXSetExpr(factory, member);
                    // Without the descendant-transfer flag, the set and count that are still
                    // attached to the V5 node are left behind with it.
                    node.getParent().exchangeChildNode(node, newSet);
                                       return true;
                }
                return false;
        }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) 
    {
        XQETrace trace = environment.getTrace();

        // The checks run in argument order. The first failure is traced and returns false, and the
        // count only needs to be coercible to a numeric value expression.
        if (node.getNumberChildren() != NUMBEROFCHILDREN) 
        {
            traceNodeCondition(false, "The target V5RemainderSetFunction node does not have 3 operands.", trace);
            return false;
        }
        if (!node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)) 
        {
            traceNodeCondition(false, "The first child of the target V5RemainderSetFunction node is not an AbstractMDXMembreExpression node.", trace);
            return false;
        }
        if (!node.getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) 
        {
            traceNodeCondition(false, "The second child of the target V5RemainderSetFunction node is not coerable to an AbstractMDXSet node.", trace);
            return false;
        }
        if (!V5ToCogMDXUtilities.isCoercableToNumericValueExpression(node.getChild(2))) 
        {
            traceNodeCondition(false,"The third child of the target V5RemainderSetFunction node is not coerable to an AbstractMDXNumericValueExpression node.", trace);
            return false;
        }
        return true;
    }
}
